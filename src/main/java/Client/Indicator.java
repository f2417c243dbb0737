/*
 * Draws a round status light as a filled circle whose colour follows a boolean flag.
 */
package Client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Индикатор соединения с сервером: зелёный, если соединение есть, иначе красный.
 */
public class Indicator extends JPanel {

    private boolean connected;

    public Indicator(boolean connected) {
        this.connected = connected;
        // A fixed 20x20 preferred and maximum size keeps layouts from stretching it.
        setPreferredSize(new Dimension(20, 20));
        setMaximumSize(new Dimension(20, 20));
    }

    /**
     * Only stores the flag; the new colour appears on the next repaint.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(connected ? Color.GREEN : Color.RED);
        // Leaves a 2 px margin on every side of the circle.
        g.fillOval(2, 2, getWidth() - 4, getHeight() - 4);
    }
}
