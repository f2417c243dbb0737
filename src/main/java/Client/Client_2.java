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
			appWindow.addLogItem("Неверно указана директория с файлами пользователя. Проверьте настройки и перезапустите программу.");
			Logger.write2log("Неверно указана директория с файлами пользователя. Проверьте настройки и перезапустите программу.");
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
				appWindow.addLogItem("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
				Logger.write2log("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
				return;
			}

			
			appWindow.addLogItem("Соединение с сервером установлено: " + config.getServerAddress() + ":" + config.getServerPort());
			Logger.write2log("Соединение с сервером установлено: " + config.getServerAddress() + ":" + config.getServerPort());

			appWindow.addLogItem("Рабочая папка: "+config.getRootDir());
			Logger.write2log("Рабочая папка: "+config.getRootDir());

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
			appWindow.addLogItem("Выполняется синхронизация с сервером...");
			Logger.write2log("Выполняется синхронизация с сервером...");
			
			if (protocol.initialSync()) {				
				appWindow.addLogItem("Текущая версия базы сервера: "+protocol.serverSyncVersion());
				appWindow.addLogItem("Текущая версия базы клиента: "+protocol.clientSyncVersion());
				Logger.write2log("Текущая версия базы сервера: "+protocol.serverSyncVersion());
				Logger.write2log("Текущая версия базы клиента: "+protocol.clientSyncVersion());
				appWindow.setCurrentTaskLabel("Статус: готов");
			}
			else {
				appWindow.setRedIcon();
				Logger.console("Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна.");
				Logger.write2log("Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна.");
				appWindow.addLogItem("Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна. Перезапустите клиент.\n"+
										"\t\t\tЕсли ошибка повторится, обратитесь к системному администратору.");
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
						Logger.console("Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.");												
						appWindow.addLogItem("Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.");
						Logger.write2log("Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.");	
						appWindow.setRedIcon();
						return;
					}
				} catch (SQLException e) {
					Logger.console("SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					appWindow.addLogItem("SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					Logger.write2log("SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					return;
				}
			}
			else {
				try {
					// Client is level with or ahead of the server. It pushes the next local number
					// and bumps the local number once the server accepted it. Example: client 5,
					// server 5 makes both 6. A refusal stops the start, as the message says.
					if (!protocol.setServerSyncVersion(DBHelper.getSyncNum()+1)) {
						Logger.console("Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.");												
						appWindow.addLogItem("Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.");
						Logger.write2log("Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.");	
						appWindow.setRedIcon();
						return;
					}
					DBHelper.incrementSyncNum();
				} catch (SQLException e) {
					Logger.console("SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					appWindow.addLogItem("SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					Logger.write2log("SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.");
					return;
				}
			}
			Logger.debug("----------------");
			Logger.debug("Новая версия базы синхронизации: "+DBHelper.getSyncNum());
			Logger.debug("----------------");
			appWindow.addLogItem("Новая версия базы синхронизации: "+DBHelper.getSyncNum());
			Logger.write2log("Новая версия базы синхронизации: "+DBHelper.getSyncNum());
			 						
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
			appWindow.addLogItem("Начальная синхронизация с сервером завершена.");																
			Logger.write2log("Начальная синхронизация с сервером завершена.");																
					
			appWindow.setGreenIcon();
	    	
	    	// Запускаем наблюдателя за домашним каталогом пользователя
	    	new Thread(fws).start();	    		    	
		} catch (ConnectException e) {
			// ConnectException is a subclass of IOException, so this catch has to come before the
			// general one.
			appWindow.setConnected(false);
			appWindow.setRedIcon();
			Logger.console("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
			Logger.write2log("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
			appWindow.addLogItem("Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.");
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
