/*
 * Static helpers that prefix messages with a dd.MM.uu HH:mm:ss timestamp and print them to
 * standard output or append them to the log file named in Config.
 */
package Client;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {
    
    Logger() {
        
    }
    
    public static void console(String message) {
           // Получить текущую дату и время
           LocalDateTime dateTime = LocalDateTime.now();
           System.out.println(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")) + " " + message);
    }
    
    public static void syscons(String message) {
    }
    
    public static void debug(String message) {
    }
    
    /**
     * Prints only when debugLevel is at most Config.VERBOSE; with VERBOSE at 0, level 0 prints and
     * level 1 is dropped.
     */
    public static void debug(int debugLevel, String message) {
        if (debugLevel <= Config.VERBOSE) {
            console(message);
        }
    }
    
    public static void write2log(String message) {
      LocalDateTime dateTime = LocalDateTime.now();
      // The true argument opens the file in append mode, so each call adds one line after the
      // existing content.
      try (FileWriter fileWriter = new FileWriter(Config.LOGFILE, true);) {
        fileWriter.write(dateTime.format(DateTimeFormatter.ofPattern("dd.MM.uu HH:mm:ss")) + " " + message + "\n");
        fileWriter.flush();  // Принудительно записываем в файл.
      } catch (IOException e) {
          
      }

    } 
    
    
}
