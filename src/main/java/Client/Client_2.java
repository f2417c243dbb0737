package Client;

import Client.Events.LogeventListener;
import Client.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;

/**
 * Does all of its work in the constructor: window, connection, initial sync, then the file
 * watcher. Each failure returns early, leaving the later fields unset.
 */
public class Client_2 implements ReconnectServerListener, LogeventListener {
	/** Сокет канал клиента.  */ 
	SocketChannel clientChannel;
	/** Входной поток. */
	private BufferedReader inMessage;
	/** Флаг работы потока. Принимает значение TRUE, если поток работает. */
	boolean receiving_flag = false;
	/** Флаг работы потока. Принимает значение TRUE, если поток работает. */
	boolean sending_flag = false;
	/** Главное окно программы. */
	ClientWindow appWindow; 	
	/** Объект ServerHandler. */
	SSLClient serverHandler;	
	/** Файл конфигурации. */
	ClientSettings config;
	/** Флаг отладочного режима. Если флаг true, программа работает в отладочном режиме. */
	public boolean verbose = true;
	/** SSL клиент, через который происходит соединение с сервером. */
	SSLClient sslclient;
	/** Объект класса FilesWatchService. Отслеживает изменения в каталоге пользователя */
	FilesWatchService fws;

	public static void main(String[] args) {
		new Client_2();
	}

	/**
	 * Конструктор
	 */
	public Client_2() {		
		
		// Делаем свои настройки и вешаем обработчики
		config = new ClientSettings();
		appWindow = new ClientWindow(config); 		  		
		Logger.write2log("*****************");
		appWindow.addReconnectServerListener(this);
		

		// Если нет каталога пользователя, прерываемся
		File f = new File(config.getRootDir());		
		// The directory is checked before the SSL client is created, so no connection is opened
		// for a bad root directory.
		if (!f.isDirectory()) {		
			appWindow.setRedIcon();			
			appWindow.addLogItem(Message.WRONG_USER_DIRECTORY);
			Logger.write2log(Message.WRONG_USER_DIRECTORY);
			return;
		}

		// Создаем и запускаем SSL клиент
		sslclient = new SSLClient(config);
		// run() is called directly on this thread, so the connection attempt ends before
		// isConnected() is checked.
		sslclient.run();		
				
		try {
			// Если нет ответа от сервера
			if (!sslclient.isConnected()) {				
				appWindow.addLogItem(Message.SERVER_NOT_ANSWER);
				Logger.write2log(Message.SERVER_NOT_ANSWER);
				return;
			}

			
			appWindow.addLogItem(Message.SERVER_CONNECTION_ESTABLISHED + config.getServerAddress() + ":" + config.getServerPort());
			Logger.write2log(Message.SERVER_CONNECTION_ESTABLISHED + config.getServerAddress() + ":" + config.getServerPort());

			appWindow.addLogItem(Message.WORK_DIR_IS+config.getRootDir());
			Logger.write2log(Message.WORK_DIR_IS+config.getRootDir());

			appWindow.setConnected(true);

			// Получаем входной поток
			inMessage = sslclient.inMessage;	
			
			// Создаем объект наблюдателя за файлами пользователя и регистрируем его слушателей
	    	fws = new FilesWatchService(sslclient, appWindow, config.getRootDir());
	    	fws.addFileSynchronizedListener(appWindow);
	    	
	    	// Выполняем стартовую синхронизацию слиентом и сервером
	    	Protocol2 protocol = new Protocol2(sslclient);
	    	// Listeners are attached before initialSync() so its progress messages reach the
	    	// window and the log.
	    	protocol.addLogeventListener(this);
	    	protocol.addCurrentProcessListener(appWindow);
			appWindow.addLogItem(Message.DO_SYNC_WITH_SERVER);
			Logger.write2log(Message.DO_SYNC_WITH_SERVER);
			
			if (protocol.initialSync()) {				
				appWindow.addLogItem(Message.CURRENT_SERVER_BASE_VERSION+protocol.serverSyncVersion());
				appWindow.addLogItem(Message.CURRENT_CLIENT_BASE_VERSION+protocol.clientSyncVersion());
				Logger.write2log(Message.CURRENT_SERVER_BASE_VERSION+protocol.serverSyncVersion());
				Logger.write2log(Message.CURRENT_CLIENT_BASE_VERSION+protocol.clientSyncVersion());
				appWindow.setCurrentTaskLabel(Message.STATUS_WAIT);
			}
			else {
				appWindow.setRedIcon();
				Logger.console(Message.CLIENT_DID_NOT_FINISH_SYNC);
				Logger.write2log(Message.CLIENT_DID_NOT_FINISH_SYNC);
				appWindow.addLogItem(Message.CLIENT_DID_NOT_FINISH_SYNC_ASK_SYSADMIN);
				return;
			}
			
			/* Если версия клиента меньше версии сервера,
			 * значит клиент пока не имеет данной версии.
			 */				
			if (protocol.clientSyncVersion() < protocol.serverSyncVersion()) {	
				try {
					// Client is behind the server, so both move one past the server version.
					// Example: client 3, server 5 makes both 6. The local number changes only if
					// the server accepted the new value. A refusal stops the start, as the message
					// says.
					if (protocol.setServerSyncVersion(protocol.serverSyncVersion()+1)) DBHelper.setSyncNum(protocol.serverSyncVersion()+1);
					else {
						Logger.console(Message.CAN_NOT_SETUP_SYNC_VERSION_ON_SERVER);												
						appWindow.addLogItem(Message.CAN_NOT_SETUP_SYNC_VERSION_ON_SERVER);
						Logger.write2log(Message.CAN_NOT_SETUP_SYNC_VERSION_ON_SERVER);	
						appWindow.setRedIcon();
						return;
					}
				} catch (SQLException e) {
					Logger.console(Message.SQL_ERROR_CAN_NOT_SET_CLIENT_SYNC_VERSION);
					appWindow.addLogItem(Message.SQL_ERROR_CAN_NOT_SET_CLIENT_SYNC_VERSION);
					Logger.write2log(Message.SQL_ERROR_CAN_NOT_SET_CLIENT_SYNC_VERSION);
					return;
				}
			}
			else {
				try {
					// Client is level with or ahead of the server. It pushes the next local number
					// and bumps the local number once the server accepted it. Example: client 5,
					// server 5 makes both 6. A refusal stops the start, as the message says.
					if (!protocol.setServerSyncVersion(DBHelper.getSyncNum()+1)) {
						Logger.console(Message.CAN_NOT_SYNC_WITH_SERVER);												
						appWindow.addLogItem(Message.CAN_NOT_SYNC_WITH_SERVER);
						Logger.write2log(Message.CAN_NOT_SYNC_WITH_SERVER);	
						appWindow.setRedIcon();
						return;
					}
					DBHelper.incrementSyncNum();
				} catch (SQLException e) {
					Logger.console(Message.SQL_ERROR_CAN_NOT_UPDATE_CLIENT_SYNC_VERSION);
					appWindow.addLogItem(Message.SQL_ERROR_CAN_NOT_UPDATE_CLIENT_SYNC_VERSION);
					Logger.write2log(Message.SQL_ERROR_CAN_NOT_UPDATE_CLIENT_SYNC_VERSION);
					return;
				}
			}
			Logger.debug("----------------");
			Logger.debug(Message.NEW_VERSION_OF_SYNC+DBHelper.getSyncNum());
			Logger.debug("----------------");
			appWindow.addLogItem(Message.NEW_VERSION_OF_SYNC+DBHelper.getSyncNum());
			Logger.write2log(Message.NEW_VERSION_OF_SYNC+DBHelper.getSyncNum());
			 						
			appWindow.setConnected(true);
			// Отправляеи серверу информация о том что клиент готов к работе
			sslclient.sendMessage("CLNT_READY");
			
			// Ждем "SRV_READY" от сервера; при закрытии потока прерываемся
			String msg;
			do {
				// Lines before SRV_READY are read and dropped. A null means the stream closed, so
				// the constructor returns without starting the watcher or setting the green icon.
				if ((msg = inMessage.readLine()) == null) {
					return;
				}
			} while (!msg.equals("SRV_READY"));
			appWindow.addLogItem(Message.START_SYNC_FINISHED);																
			Logger.write2log(Message.START_SYNC_FINISHED);																
					
			appWindow.setGreenIcon();
	    	
	    	// Запускаем наблюдателя за домашним каталогом пользователя
	    	new Thread(fws).start();	    		    	
		} catch (ConnectException e) {
			// ConnectException is a subclass of IOException, so this catch has to come before the
			// general one.
			appWindow.setConnected(false);
			appWindow.setRedIcon();
			Logger.console(Message.SERVER_NOT_ANSWER);
			Logger.write2log(Message.SERVER_NOT_ANSWER);
			appWindow.addLogItem(Message.SERVER_NOT_ANSWER);
		} catch (IOException e1) {
			appWindow.setConnected(false);
			appWindow.setRedIcon();
			e1.printStackTrace();
		}
	}
	
	/**
	 * 	Переподключение к серверу.
	 */
	@Override
	public void reconnectServer() {		
		Logger.console("reconnectServer() starts.");
		// The result is only written to the console. The window icon and connected state are not
		// changed here. With a wrong user folder no SSL client was made, and none can reconnect.
		if (sslclient != null && sslclient.reconnect()) Logger.console("Reconnected!");
		else Logger.console("Can't reconnect!");
	}

	/**
	 * 	Обработка сообщения.
	 */
	@Override
	public void logevent(String message) {
		appWindow.addLogItem(message);
		Logger.write2log(message);
		appWindow.setCurrentTaskLabel(message);
	}	
}
