/*
 * Builds and shows the client's Swing window: a top strip with a connection indicator, an
 * activity-log tab with a status line below it, and an HTML about tab. Other components drive the
 * window through its public methods and the two listener callbacks it implements. Synchronization
 * results become timestamped log lines, and current-task messages become the status label text.
 * The Reconnect menu item fans out to every registered ReconnectServerListener, while the other
 * menu items get their own listener objects bound to the window. The window actually shown is the
 * frame field created in the constructor, not this object itself.
 */
package Client;

import Client.Events.CurrentProcessListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

public class ClientWindow extends JFrame implements FileSynchronizedListener, CurrentProcessListener {
    
    private JTextArea jtaLog;
    private JTextArea jtaDebug;
    private JButton     btnOnline;
    private Color       red;
    private Color       green;
    /**
     * Starts false and is passed to the Indicator when it is built; setConnected() keeps the two
     * in step.
     */
    private boolean     isConnected;
    private Indicator   jpIndicator;
    private JLabel      picLabel;
    private JLabel      currentTaskLabel;
    Indicator           ii;
    JPanel              main;
    JPanel              top;
    JPanel              debugTab;
    JFrame              frame;
    
    
    /**
     * Notified in insertion order when Reconnect is chosen; duplicates are allowed, so a listener
     * added twice runs twice.
     */
    private ArrayList<ReconnectServerListener> rsListeners = new ArrayList<ReconnectServerListener>();
    
    /**
     * Builds every component and makes the frame visible as the very last step, so the window
     * first appears fully assembled.
     */
    public ClientWindow(ClientSettings clientSettings) {
        
        green       = Color.GREEN;
        red         = Color.RED;
        isConnected = false;
        
        frame       = new JFrame();
        main        = new JPanel();
        top         = new JPanel();
        
        // Looked up relative to the working directory, like the red and green icons that
        // setRedIcon() and setGreenIcon() switch to later.
        Image icon  = Toolkit.getDefaultToolkit().getImage("icon.png");
        frame.setIconImage(icon);
        
        // build the help tab
        JPanel aboutTab     = new JPanel();
        aboutTab.setLayout(new BorderLayout());
        JTextPane aboutTP = new JTextPane();
                
        aboutTab.setFont(new Font("Monospaced", Font.PLAIN, 12));
        aboutTP.setContentType("text/html");                

        // The content type was set to text/html before this call, which is why the markup is
        // rendered; only the version number here is dynamic.
        aboutTP.setText(new StringBuilder()
                .append("<html><h2>О приложении</h2>")
                .append("<p><strong>FileClient</strong>")
                .append(" (версия ").append(clientSettings.getClientVersion()).append(")")
                .append(" - клиент для синхронизации файлов с сервером FileServer.</p>")
                .append("<p>Перед использованием убедитесь в корректности конфига client.conf в директории с исполняем файлом FileClient.jar.</p>")
                .append("<p>Запуск клиента: java -jar FileClient.jar</p>")
                .append("<p>...или просто двойным кликом на файле FileClient.jar</p>")
                .append("<p>Настройки по-умолчанию:")
                    .append("<ul>")
                    .append("<li>директория с рабочими файлами (документы, изображения и т.п.) клиента: \"C:/temp/JavaFileClient/\".<br />")
                    .append("<li>адрес:порт сервера по-умолчанию: \"127.0.0.1:5556\", протокол tcp.</li>")
                    .append("</ul>")
                .append("</p>")                
                .append("<p><strong>Конфиденциальность</strong></p>")
                .append("<p>Программа совершает обмен данными только с указанным в настройках сервером FileServer ")
                    .append("и не отправляет никакой статистики и/или иных данных куда-либо.</p>")                
                .append("<p><strong>Отказ от ответственности</strong></p>")
                .append("<p>Приложение распространяется \"как есть\", разработчик не несет ответственности ")
                    .append("за прямые и/или косвенные убытки, понесенные в результате использования программы.</p>")
                .append("<p>(c) 2023 filesync.example</p>")
                
                .toString());
        
        aboutTP.setEditable(false);
        aboutTab.add(aboutTP);

        // tabbed pane
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("Activity log", main);
        tabbedPane.add("О приложении", aboutTab);
        
        
        // place the components
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        
        frame.getContentPane().add("North", top);
        frame.getContentPane().add("Center", tabbedPane);
        frame.setBounds(600, 300, 1100, 600);
        frame.setTitle("FileClient (вер."+ clientSettings.getClientVersion() +")");
        // Clicking the title-bar close button does nothing; the Exit menu item disposes the frame
        // instead.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        JMenuBar menuBar = new JMenuBar();
        JMenu menuMenu = new JMenu("Menu");
        JMenuItem reconnectMenuItem = new JMenuItem("Reconnect");
        JMenuItem settingsMenuItem = new JMenuItem("Settings");
        JMenuItem aboutMenuItem = new JMenuItem("About");
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        menuMenu.add(reconnectMenuItem);
        menuMenu.add(settingsMenuItem);
        menuMenu.add(aboutMenuItem);
        menuMenu.add(exitMenuItem);        
        menuBar.add(menuMenu);
        frame.setJMenuBar(menuBar);
        
        // Forwards the click to every registered listener by iterating the list directly, so a
        // listener must not add or remove listeners while this loop runs.
        reconnectMenuItem.addActionListener(new ReconnectMenuListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("Reconnect action in ClienWindow");
                for (ReconnectServerListener rsl : rsListeners) {
                    rsl.reconnectServer();
                }
            }
        });
        settingsMenuItem.addActionListener(new SettingsMenuListener(frame));
        aboutMenuItem.addActionListener(new AboutMenuListener(frame));
        exitMenuItem.addActionListener(new ExitMenuListener(frame));

        jtaLog = new JTextArea();
        jtaLog.setEditable(false);
        jtaLog.setLineWrap(true);
        jtaLog.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane jspLog = new JScrollPane(jtaLog);        
        main.add(jspLog);     
        
        currentTaskLabel = new JLabel();
        currentTaskLabel.setText(Message.STATUS_WAIT);
        currentTaskLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Minimum and maximum size share main's maximum width and a fixed 16 px height, so
        // BoxLayout stretches the label across the panel but never makes it taller.
        currentTaskLabel.setMinimumSize(new Dimension(main.getMaximumSize().width, 16));
        currentTaskLabel.setMaximumSize(new Dimension(main.getMaximumSize().width, 16));
        // BoxLayout ignores the "Last" constraint, so the label simply follows the log scroll pane
        // in insertion order.
        main.add(currentTaskLabel, "Last");
        
        
        // The indicator gets the initial false state and is the only component in the top strip.
        jpIndicator = new Indicator(isConnected); 
        top.add(jpIndicator);

        frame.setVisible(true);
    }
    
    public void setCurrentTaskLabel (String text) {                        
            currentTaskLabel.setText(text);
            currentTaskLabel.repaint();        
    }
    
    public String getCurrentTaskLabel() {
        return currentTaskLabel.getText();
    }
    
    /**
     * Stores the state, then pushes it to the indicator and repaints so the change shows right
     * away.
     */
    public void setConnected(boolean state) {
        if (state) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        
        jpIndicator.setConnected(isConnected);
        jpIndicator.repaint();
    }
        
    /**
     * Each line is a timestamp of two-digit day, month and year plus 24-hour time, then a space,
     * the message and a newline; the log is never trimmed.
     */
    public void addLogItem(String message){
        // Получить текущую дату и время
        LocalDateTime dateTime = LocalDateTime.now();
        jtaLog.append(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")) + " " + message + "\n");
    }    
    
    /**
     * While jtaDebug is null the message is dropped, so debug output appears only once a debug
     * area exists.
     */
    public void addDebugItem(String message) {
        if (jtaDebug != null) {
            // Получить текущую дату и время
            LocalDateTime dateTime = LocalDateTime.now();
            jtaDebug.append(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")) + " " + message + "\n");
        }
    }

    /**
     * Same null check as addDebugItem, but the message is appended without a timestamp.
     */
    public void addDebugSimpleItem(String message) {
        if (jtaDebug != null) {
            
            jtaDebug.append(message + "\n");
        }
    }
        
    /**
     * Logs the file's absolute path, whatever form the File was created with.
     */
    @Override
    public void fileSynchronizedFinished(File file) {
        addLogItem("Файл \""+ file.getAbsolutePath() +"\" успешно синхронизирован с сервером.");
    }

    @Override
    public void fileSynchronizedResult(String message) {
        // The message goes to standard output with its own timestamp as well as into the log area.
        Logger.console(message);
        addLogItem(message);
    }
    
    /**
     * Replaces the frame icon by file name; setGreenIcon() below does the same with the green
     * image.
     */
    public void setRedIcon() {
        Image icon  = Toolkit.getDefaultToolkit().getImage("icon_red.png");
        frame.setIconImage(icon);
    }
    
    public void setGreenIcon() {
        Image icon  = Toolkit.getDefaultToolkit().getImage("icon_green.png");
        frame.setIconImage(icon);
    }
    
    public void addReconnectServerListener(ReconnectServerListener listener) {
        rsListeners .add(listener);
    }

    /**
     * Returns a snapshot array, so callers can iterate it while listeners are added or removed.
     */
    public ReconnectServerListener[] getReconnectServerListeners() {
        return rsListeners.toArray(new ReconnectServerListener[rsListeners.size()]);
    }

    /**
     * ArrayList.remove drops only the first entry equal to the listener; a duplicate stays
     * registered.
     */
    public void removeReconnectServerListener(ReconnectServerListener listener) {
        rsListeners.remove(listener);
    }

    /**
     * Every current-task message replaces the status label text below the log.
     */
    @Override
    public void current(String message) {
        setCurrentTaskLabel(message);
    }
}
