package Client;

/**
 * Слушатель команды переподключения к серверу.
 */
public interface ReconnectServerListener {

    void reconnectServer();
}
