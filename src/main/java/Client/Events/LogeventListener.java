package Client.Events;

/**
 * With one abstract method, a lambda can implement this listener.
 */
public interface LogeventListener {
	
	/**
	 * Слушатель событий ведения журнала программы
	 * 
	 * @param event строка с параметрами события
	 */
	void logevent(String event);

}
