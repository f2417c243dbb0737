package Client;

import java.awt.event.ActionListener;

/**
 * Обработчик пункта меню Reconnect.
 */
public interface ReconnectMenuListener extends ActionListener {
}
