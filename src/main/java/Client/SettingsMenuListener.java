/*
 * Shows the text of a newly built ClientSettings in an information dialog over the given frame
 * whenever its menu action fires.
 */
package Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SettingsMenuListener implements ActionListener {
    
    JFrame frame;
    
    SettingsMenuListener(JFrame frame) {
        this.frame = frame;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The settings are read from client.conf anew.
        JOptionPane.showMessageDialog(frame, new ClientSettings().toString(), "Настройки", JOptionPane.INFORMATION_MESSAGE);
    }
    
}
