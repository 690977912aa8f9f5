/*
 * Holds a fixed set of named settings, each with a property key and a default, backed by an XML
 * properties file. load builds the shared configurator, reads the file, gives each constant its
 * stored value or default, then writes the file back. set relies on that configurator, so load
 * must run before any set call.
 */
package cft.isd.sksj.config;

import cft.isd.sksj.base.SKSJMount;

public enum SKSJ_CONFIG {
    KEY_STORE("key.store", SKSJMount.getBaseDir()),
    KEY_STORE_EX("external.key.store", SKSJMount.getBaseDir()),
    SKS_LOG_LVL("sks.log.level", "OFF"),
    FUN_LOG_LVL("fun.log.level", "0"),
    CURRENT_FOLDER("current.folder", SKSJMount.getBaseDir()),
    LANGUAGE("current.language", "ru");

    private final String key;
    private final String defValue;
    private String value;
    private static XMLConfigurator configurator;

    SKSJ_CONFIG(String key, String defValue) {
        this.key = key;
        this.defValue = defValue;
        this.value = defValue;
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
        configurator.saveProperty(key, value);
    }

    public static void load(String configFileName, String comment) {
        configurator = new XMLConfigurator(configFileName, comment);
        configurator.loadConfig();
        for (SKSJ_CONFIG next : SKSJ_CONFIG.values()) {
            String property = configurator.getProperty(next.key);
            // A missing key (null) and an empty string both fall back to the default, so a blank
            // entry in the file cannot clear a setting.
            next.value = (property == null || property.length() == 0) ? next.defValue : property;
        }
        try {
            // Written back at once, so the file is there from the first start on.
            configurator.saveConfig();
        } catch (java.io.IOException ex) {
            System.out.println("Save configuration failed: " + ex);
        }
    }
}
