package Client.Events;

/**
 * With one abstract method, a lambda can implement this listener.
 */
public interface CurrentProcessListener {
	
	/**
	 * Слушатель событий, связанных с процессом обработки файла
	 * 
	 * @param str	строка с названием процесса
	 */
	void current(String str);
	
}
