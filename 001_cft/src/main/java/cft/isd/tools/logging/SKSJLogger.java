/*
 * Builds a Log4j 2 configuration in code and installs it, sending the root logger and a fixed list
 * of package loggers to one daily rolling file at sks_path. A single level string drives all of
 * them, except two packages that are never set below INFO. The FUN path and level play no part in
 * this configuration; they are only published as JVM system properties under names from
 * SKS.PARAM_NAMES.
 */
package cft.isd.tools.logging;

import cft.isd.sksj.base.SKSJMount;

import com.taltavia.isd.sks.security.SKS;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class SKSJLogger {

    public static void initialize(String sks_log_level, String sks_path, String fun_log_level, String fun_path) {
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_NAME.getName(), fun_path);
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_LEVEL.getName(), fun_log_level);
        // Level.toLevel returns DEBUG when the string is null or not a known level name, so a bad
        // setting turns on verbose logging.
        Level level = Level.toLevel(sks_log_level);

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.ERROR);
        builder.setConfigurationName("sksj_log_configuration");

        // %pid prints the process id, and the text in braces, SKSJMount.sksjID, is what it prints
        // when the id cannot be found.
        LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
                .addAttribute("pattern", "%d [%pid{" + SKSJMount.sksjID + "}] %-5p [%c{1}] %m%n");
        ComponentBuilder triggeringPolicy = builder.newComponent("Policies")
                .addComponent(builder.newComponent("TimeBasedTriggeringPolicy")
                        .addAttribute("modulate", "true"));

        AppenderComponentBuilder rollingFile = builder.newAppender("rolling", "RollingFile");
        rollingFile.addAttribute("fileName", sks_path);
        // The smallest unit in the date pattern is a day, so the time-based policy rolls once per
        // day, aligned to the day boundary by modulate, and the closed file gets the date appended
        // to sks_path.
        rollingFile.addAttribute("filePattern", sks_path + "_%d{yyyy-MM-dd}");
        rollingFile.add(layoutBuilder);
        rollingFile.addComponent(triggeringPolicy);
        builder.add(rollingFile);

        RootLoggerComponentBuilder rootLogger = builder.newRootLogger(level);
        rootLogger.add(builder.newAppenderRef("rolling"));

        // isMoreSpecificThan is true for the same or a more severe level: WARN stays WARN, while
        // DEBUG or TRACE is raised to INFO for this package and the next.
        addLogger(builder, "com.taltavia.xml.dsig", level.isMoreSpecificThan(Level.INFO)? level : Level.INFO);
        addLogger(builder, "com.taltavia.appmod", level.isMoreSpecificThan(Level.INFO)? level : Level.INFO);
        addLogger(builder, "ru.cft.web.xmlsig.safetouch", level);
        addLogger(builder, "com.taltavia.bankplus", level);
        addLogger(builder, "cft.isd.security.sks", level);
        addLogger(builder, "cft.isd.tools", level);
        addLogger(builder, "com.taltavia.isd.sks", level);
        addLogger(builder, "com.taltavia.isd.tools", level);
        addLogger(builder, "funaux", level);

        builder.add(rootLogger);


        // Nothing takes effect until this call replaces the running configuration, so every logger
        // and the root must be added to the builder before build.
        Configurator.reconfigure(builder.build());
    }

    /**
     * Additivity is off because root also writes to "rolling", and each event would otherwise
     * appear twice.
     */
    private static void addLogger(ConfigurationBuilder<BuiltConfiguration> builder, String packageName, Level level) {
        builder.add(builder.newLogger(packageName, level)
                .add(builder.newAppenderRef("rolling"))
                .addAttribute("additivity", false)
        );
    }
}
