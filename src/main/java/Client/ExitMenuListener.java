/*
 * Menu action that disposes the frame it was given, closing that window and releasing its native
 * resources.
 */
package Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class ExitMenuListener implements ActionListener {
    
    JFrame frame;
    
    ExitMenuListener(JFrame frame) {
        this.frame = frame;
        
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        frame.dispose();
    }
    
}
