/*
 * Reads and writes string properties in an XML file through java.util.Properties, kept in memory
 * between calls. loadConfig fills the map, lookups read from it, and each single-key change
 * rewrites the entire file.
 */
package cft.isd.sksj.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class XMLConfigurator {

    private static final String ENCODING_CONFIG_FILE = "cp1251";
    /**
     * These fields are static, so each new instance replaces the file name, comment and property
     * map seen by every instance.
     */
    private static String fileConfig;
    private static String comment;
    private static Properties properties;

    public XMLConfigurator(String fileConfig, String comment) {
        this.fileConfig = fileConfig;
        this.comment = comment;
        this.properties = new Properties();
    }

    public void loadConfig() {
        System.out.println("Load configuration from [" + fileConfig + "]");
        try {
            properties.loadFromXML(new FileInputStream(fileConfig));
        } catch (Throwable ex) {
            System.out.println("Load configuration failed: " + ex);
        }
    }

    public void saveProperty(String key, String value) {
        try {
            properties.setProperty(key, value);
            saveConfig();
        } catch (Throwable ex) {
            System.out.println("Failed to save new value [" + value + "] of key [" + key + "]: " + ex.getMessage());
        }
    }

    public String getProperty(String key) {
        try {
            return properties.getProperty(key);
        } catch (Throwable ex) {
            System.out.println("Failed to load key [" + key + "] : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Overwrites the file with the whole map in cp1251. Unlike the other methods, it passes
     * IOException on to the caller.
     */
    public void saveConfig() throws IOException {
        // storeToXML does not close the stream itself
        try (FileOutputStream out = new FileOutputStream(fileConfig)) {
            properties.storeToXML(out, comment, ENCODING_CONFIG_FILE);
        }
    }
}
