/*
 * Holds the client's fixed user-facing texts as public static final String constants, with no
 * methods or state. Some are complete sentences, mostly fatal errors ending with "further work is
 * impossible". Others end with ": " or a space, so a value such as a directory, server address or
 * version number can be appended after them.
 */
package Client;

/**
 * Класс не имеет функциональности.
 * Предназначен для хранения текстовых сообщений клиента.
 */

public class Message {

	public static final String WRONG_USER_DIRECTORY = "Неверно указана директория с файлами пользователя. Проверьте настройки и перезапустите программу.";

	public static final String SERVER_NOT_ANSWER = "Сервер не отвечает. Проверьте доступность сервера и перезапустите клиент.";

	/**
	 * Ends with ": ", so the text only reads complete once a value is appended; the same holds for
	 * the version labels below.
	 */
	public static final String SERVER_CONNECTION_ESTABLISHED = "Соединение с сервером установлено: ";

	public static final String WORK_DIR_IS = "Рабочая папка: ";

	public static final String DO_SYNC_WITH_SERVER = "Выполняется синхронизация с сервером...";

	public static final String CURRENT_SERVER_BASE_VERSION = "Текущая версия базы сервера: ";

	public static final String CURRENT_CLIENT_BASE_VERSION = "Текущая версия базы клиента: ";

	public static final String CAN_NOT_SYNC_WITH_SERVER = "Не удалось синхронизировать версию синхронизации на сервере. Дальнейшая работа невозможна.";

	public static final String SQL_ERROR_CAN_NOT_UPDATE_CLIENT_SYNC_VERSION = "SQL Error. Не удалось обновить версию синхронизации на клиенте. Дальнейшая работа невозможна.";

	public static final String CAN_NOT_SETUP_SYNC_VERSION_ON_SERVER = "Не удалось установить новую версию синхронизации на сервере. Дальнейшая работа невозможна.";

	public static final String SQL_ERROR_CAN_NOT_SET_CLIENT_SYNC_VERSION = "SQL Error. Не удалось установить версию синхронизации на клиенте. Дальнейшая работа невозможна.";

	public static final String NEW_VERSION_OF_SYNC = "Новая версия базы синхронизации: ";

	public static final String START_SYNC_FINISHED = "Начальная синхронизация с сервером завершена.";

	public static final String CLIENT_DID_NOT_FINISH_SYNC = "Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна.";

	/**
	 * The embedded \n and three tabs put the advice to contact the system administrator on a
	 * separate, indented second line.
	 */
	public static final String CLIENT_DID_NOT_FINISH_SYNC_ASK_SYSADMIN = "Клиент не выполнил начальную синхронизацию. Дальнейшая работа невозможна. Перезапустите клиент.\n"
			+ "\t\t\tЕсли ошибка повторится, обратитесь к системному администратору.";

	public static final String CAN_NOT_PREPARE_LOCAL_FILES_LIST = "Не удалось сформировать список локальных файлов клиента. Продолжение невозможно.";

	/**
	 * The four status texts after this one repeat its wording literally rather than being built
	 * from it, so editing this prefix does not change them.
	 */
	public static final String STATUS = "Статус: ";
	public static final String STATUS_WAIT = "Статус: готов";
	public static final String STATUS_START_SYNC = "Статус: стартовая синхронизация клиента и сервера.";
	/**
	 * Ends with ": " and RECEIVING ends with a space, so a file name can follow each.
	 */
	public static final String STATUS_SENDING = "Статус: отправка файла на сервер: ";
	public static final String STATUS_RECEIVING = "Статус: получение файла ";

}
