/*
 * Reads the client configuration from client.conf into fields that start with built-in defaults,
 * and exposes the values through getters. The constructor runs init(), which sets up a Properties
 * object and the File shared by the loader and the saver. If the file exists, init() loads it with
 * loadSettings(); otherwise it creates the file and writes the current defaults with
 * saveSettings(). loadSettings() copies each key it finds over the matching default and reports
 * false when a required key is missing or invalid. Values already read stay applied after a
 * failure. Problems are reported only by printing to the console.
 */
package Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ClientSettings {
    
    /**
     * The name is relative, so the file is looked up in and created in the process working
     * directory.
     */
    String settingsFile     = "client.conf";
    /**
     * These defaults stay in effect whenever loadSettings() skips a key because it is absent,
     * invalid or unparsable, and they are what saveSettings() writes to a newly created file.
     */
    private String rootDir          = "";
    private String serveraddress    = "127.0.0.1";
    private int serverport = 5556;
    private File file;
    private Properties properties;
    /**
     * The version is neither read from nor written to the file; only getClientVersion() exposes
     * it.
     */
    private String clientVersion = "0.1.3";
    private String keyStoreType = "";
    private String keyStorePass = "";
    private String keyStore = "";
    private String caStorePass = "";
    private String caKeyStore = "";
    
    ClientSettings() {
        init();
    }
    
    @Override
    public String toString() {
        // Only rootDir, address and port are included; the keystore paths and passwords are left
        // out of this text.
        return "Settings:\n"+
               "rootDir: "+ rootDir +"\n"+
               "serveraddress: "+ serveraddress +"\n"+
               "serverport: "+ serverport;
    }
    
    public String getServerAddress() {
        return this.serveraddress;
    }
    
    public int getServerPort(){
        return this.serverport;
    }
    
    public String getRootDir(){
        return this.rootDir;
    }
    
    public String getStoreType() {
        return this.keyStoreType;
    }
    
    public String getKeyStore() {
        return this.keyStore;
    }
    
    public String getKeyStorePass() {
        return this.keyStorePass;
    }
    
    public String getCAStore() {
        return this.caKeyStore;
    }
    
    public String getCAStorePass() {
        return this.caStorePass;
    }
    
    public String getClientVersion() {
        return this.clientVersion;
    }

    /**
     * Returns true only when the file existed and every required key loaded with a valid value;
     * the branch that creates a new file returns false even when saving succeeds.
     */
    private boolean init(){
        boolean result = false;
        // Both objects are created here first because loadSettings() and saveSettings() both read
        // these fields.
        properties  = new Properties();
        file = new File(settingsFile);
        if (file.exists()) {            
            if (loadSettings()) {
                result = true;
            } else {
                System.out.println("Не удалось загрузить настройки из конфигурационного файла.");
            }
        } else {
            System.out.println("Файл настроек не найден.");            
            try {
                // createNewFile returns false if the file appeared after the exists() check;
                // saving still goes ahead and overwrites it.
                boolean created  = file.createNewFile();
                if (created) {
                    System.out.println("Создан новый файл настроек "+ settingsFile);                    
                }
                System.out.println("Текущие (или по-умолчанию) настройки будут сохранены в новый файл конфигурации.");
                saveSettings();
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Writes only these seven keys, every key that loadSettings() requires among them, into the
     * shared Properties object. store() also adds its own timestamp comment line.
     */
    private void saveSettings() {
        properties.setProperty("rootDir",       rootDir);
        properties.setProperty("serveraddress", serveraddress);
        properties.setProperty("serverport",    Integer.toString(serverport));
        properties.setProperty("keyStoreType",  keyStoreType);
        properties.setProperty("keyStore",      keyStore);
        properties.setProperty("keyStorePass",  keyStorePass);
        properties.setProperty("caKeyStore",    caKeyStore);
        // Opening FileOutputStream truncates the file, so the stored keys replace its old content;
        // try-with-resources closes the stream even if store() throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
            System.out.println("Настройки сохранены в файл "+ settingsFile);
        } catch (IOException e) {
            System.out.println("Ошибка сохранения настроек в файл "+ settingsFile);
            e.printStackTrace();
        }
    }

    /**
     * Loads every key first, then checks each one on its own, so later keys are still applied
     * after an earlier one fails.
     */
    private boolean loadSettings() {
        boolean result = true;
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
            if (properties.containsKey("rootDir")) {
                rootDir         = properties.getProperty("rootDir");
            } else {
                result          = false;
            }
            
            // The value must be exactly pkcs12 or jks, case-sensitive; any other value, including
            // an empty one, keeps the default and fails the load.
            if (properties.containsKey("keyStoreType")) {
                if (properties.getProperty("keyStoreType").equals("pkcs12")
                    || properties.getProperty("keyStoreType").equals("jks")) {
                        keyStoreType    = properties.getProperty("keyStoreType");
                } else {
                    result          = false; 
                }
            } else {
                result          = false;
            }
            
            if (properties.containsKey("keyStore")) {
                keyStore        = properties.getProperty("keyStore");
            } else {
                result          = false;
            }
            
            // keyStorePass and caStorePass are optional: a missing key keeps the default and does
            // not fail the load.
            if (properties.containsKey("keyStorePass")) {
                keyStorePass    = properties.getProperty("keyStorePass");
            }

            if (properties.containsKey("caKeyStore")){
                caKeyStore      = properties.getProperty("caKeyStore");
            } else {
                result          = false;
            }
            
            if (properties.containsKey("caStorePass")) {
                caStorePass     = properties.getProperty("caStorePass");
            }

            if (properties.containsKey("serveraddress")) {
                serveraddress   = properties.getProperty("serveraddress");
            } else {
                result          = false;
            }

            // A non-numeric value such as 55a6 makes parseInt throw, which keeps the default 5556
            // and fails the load.
            if (properties.containsKey("serverport")) {
                try {
                    serverport  = Integer.parseInt(properties.getProperty("serverport"));
                } catch (NumberFormatException ex) { 
                    System.out.println("Ошибка в конфигурационном файле в опции serverport.");
                    result      = false;
                    ex.printStackTrace();
                }
            } else {
                result          = false;
            }

        } catch (IOException ex) {
            // An I/O error from reading or closing the stream fails the load; the message is
            // printed and the exception is not rethrown.
            result              = false;
            System.out.println(ex.getMessage());
        }
        return result;
    }
}
