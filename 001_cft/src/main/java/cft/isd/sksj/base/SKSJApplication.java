/*
 * Reads colour, mode and callback launch parameters from an applet, hands them to the UI manager
 * and the attach handler, and then asks the browser to run a named JavaScript function. It also
 * derives the directory, file name, decoded full URL and protocol of the code source this class
 * was loaded from. Each of those getters swallows any failure and returns an empty string instead.
 */
package cft.isd.sksj.base;

import cft.isd.sksj.applet.SKSJApplet;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.UIManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Вспомогательные методы для работы с апплетов.
 */
public class SKSJApplication
{
    private static final Logger logger = LoggerFactory.getLogger(SKSJApplication.class);
    private static final String ENCODING_URL = "UTF-8";

    /**
     * Задает параметры 'цветовой палитры' апплета и вызывает javascript callback,
     * если он указан в параметрах запуска.
     *
     * @param applet апплет
     */
    public static void initializeApplet(SKSJApplet applet)
    {
        String theme_color = loadParameter(applet, "theme_color");
        UIManager.setTitleBackground(theme_color);
        String text_color = loadParameter(applet, "text_color");
        UIManager.setTitleForeground(text_color);
        String trnmod = loadParameter(applet, "trnmod");
        SKSJAttachHandler.setTRNMOD(trnmod);
        String applet_loaded_callback = loadParameter(applet, "applet_loaded_callback");
        addJSCallbackOnAppletInit(applet, applet_loaded_callback);
    }

    /**
     * Every parameter read goes through here, so each key and its value are logged at debug level.
     */
    private static String loadParameter(SKSJApplet applet, String key)
    {
        String value = applet.getParameter(key);
        if (logger.isDebugEnabled())
        {
            logger.debug("Load applet parameter key=[{}] value=[{}]", key, value);
        }
        return value;
    }

    private static void addJSCallbackOnAppletInit(SKSJApplet applet, String callback)
    {
        try
        {
            // A null or empty callback means no JavaScript is run.
            if (callback != null && callback.length() != 0)
            {
                // A callback of "onReady" becomes the URL "javascript:onReady()", which the applet
                // context passes to the browser to execute.
                applet.getAppletContext().showDocument(new URL("javascript:" + callback + "()"));
            }
        }
        catch (Throwable ignore)
        {
            // Any failure, including a missing applet context, is only logged as a warning, so
            // applet start-up carries on.
            logger.warn("Failed setup JS callback handler [{}]", callback);
        }
    }

    /**
     * Resolved once when the class loads; all four getters below read this same location.
     */
    private static final URL CODE_LOCATION = SKSJApplication.class.getProtectionDomain().getCodeSource().getLocation();

    /**
     * @return путь к каталогу с jar апплета
     */
    public static String getJarPath()
    {
        try
        {
            // The URL file part is percent-decoded as UTF-8, so "%20" in a path becomes a space
            // before it reaches File.
            String jarPath = URLDecoder.decode(CODE_LOCATION.getFile(), ENCODING_URL);
            String parentPath = (new File(jarPath)).getParentFile().getPath();
            // For example "/home/u/app/sksj.jar" gives "/home/u/app/", so callers can append a
            // file name directly.
            parentPath += File.separator;
            return parentPath;
        }
        catch (Throwable ignore)
        {
            // Also returned when the decoded path has no parent.
            return "";
        }
    }

    /**
     * @return наименование jar файла апплета
     */
    public static String getJarName()
    {
        try
        {
            return (new File(URLDecoder.decode(CODE_LOCATION.getFile(), ENCODING_URL))).getName();
        }
        catch (Throwable ignore)
        {
            return "";
        }
    }

    /**
     * @return путь с наименованием jar файла апплета (url)
     */
    public static String getJarURLtoString()
    {
        try
        {
            return URLDecoder.decode(CODE_LOCATION.toString(), ENCODING_URL);
        }
        catch (Throwable ignore)
        {
            return "";
        }
    }

    /**
     * @return протокол запуска jar файла апплета
     */
    public static String getJarURLProtocol()
    {
        try
        {
            return CODE_LOCATION.getProtocol();
        }
        catch (Throwable ignore)
        {
            return "";
        }
    }

    // Не предназначен для создания экземпляров.
    private SKSJApplication() {}
}
