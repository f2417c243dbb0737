/*
 * Shows the given frame's title in an information dialog positioned over that frame whenever the
 * menu action fires.
 */
package Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AboutMenuListener implements ActionListener {
    
    /**
     * The dialog's parent, and the source of its text.
     */
    JFrame frame;
    
    AboutMenuListener(JFrame frame) {
        this.frame = frame;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The frame's title names the program and its version.
        JOptionPane.showMessageDialog(frame, frame.getTitle(), "О программе", JOptionPane.INFORMATION_MESSAGE);
    }
    
}
