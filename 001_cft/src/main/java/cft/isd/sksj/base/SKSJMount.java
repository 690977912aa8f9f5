/*
 * Lays out a per-user working tree under the home directory and works out the config, version, log
 * and temp paths inside it once, when the class loads. initialize loads config.xml, starts the two
 * log files with levels taken from that config, and roots XSL storage at the same base directory;
 * printLoggerInfo reports those same config values. sessionSetup creates the XSL and tmp
 * subdirectories, and sessionCleanup deletes tmp recursively. The class also supplies the product
 * version from product.properties and a random per-process session ID.
 */
package cft.isd.sksj.base;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.config.Worker;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.SystemUtils;
import cft.isd.tools.logging.SKSJLogger;
import cft.isd.ui.UIManager;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Вспомогательные методы для работы с файловой системой.
 */
public class SKSJMount
{
    /**
     * Joined under the user home with Paths.get, so the trailing slash has no effect on the
     * result.
     */
    private static final String BASE_DIR = ".sksj/.applet/";
    private static final String LIB_DIR = "libraries/";

    public static final String DEF_SKSJ_LOG_LEVEL = "OFF";
    public static final int DEF_FUN_LOG_LEVEL = 0;

    private static final String LOG_SUB_DIR = "logs";
    private static final String TMP_SUB_DIR = "tmp";

    /**
     * Empty when the home tree cannot be resolved; every path derived below then becomes relative
     * to the working directory, e.g. plain "config.xml".
     */
    private static final String baseDir;
    private static final Path CONFIG_XML;
    private static final Path VERSION_INFO;
    private static final Path logPathSksj;
    private static final Path logPathFun;
    private static final Path tmpPath;

    static
    {
        String base_dir;

        try
        {
            // Creates the home and base directories as a side effect; any failure here is
            // swallowed so that class loading still succeeds.
            base_dir = getSKSJAppletDir();
        }
        catch (Throwable ignore)
        {
            base_dir = "";
        }

        baseDir = base_dir;
        CONFIG_XML = Paths.get(baseDir, "config.xml");
        VERSION_INFO = Paths.get(baseDir, "product.properties");
        logPathSksj = Paths.get(baseDir, LOG_SUB_DIR, "SKSJLog.txt");
        logPathFun = Paths.get(baseDir, LOG_SUB_DIR, "FUNLog.txt");
        tmpPath = Paths.get(baseDir, TMP_SUB_DIR);

        // Set JVM-wide at class load, so later java.net connections pick up the operating system's
        // proxy settings.
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Версия продукта.
     */
    public static String getProductVersion() throws SKSJException
    {
        final String PRODUCT_VERSION = "product.version";
        final int VERSION_LENGTH = 64;

        // A missing file, a directory at that path, a missing key or any read error all surface as
        // IncorrectSetupException.
        if (Files.exists(VERSION_INFO)) {
            if (Files.isDirectory(VERSION_INFO)) {
                throw new SKSJException.IncorrectSetupException(String.format("It is not a file: %s", VERSION_INFO));
            }

            try (InputStream is = new FileInputStream(VERSION_INFO.toFile())) {
                Properties prop = new Properties();
                prop.load(is);

                String version = prop.getProperty(PRODUCT_VERSION);
                // The exception thrown here is inside the try, so the catch below wraps it a
                // second time.
                if (version == null) {
                    throw new SKSJException.IncorrectSetupException(String.format("Property '%s' not found", PRODUCT_VERSION));
                }

                // The result is capped at 64 characters; a 100-character value keeps only its
                // first 64.
                int length = Math.min(version.length(), VERSION_LENGTH);
                return version.substring(0, length);
            } catch (Exception ex) {
                throw new SKSJException.IncorrectSetupException(ex);
            }
        }
        else
            throw new SKSJException.IncorrectSetupException(String.format("File not found: %s", VERSION_INFO));
    }

    /**
     * Версия SKSJ.
     */
    public static final String version = readVersion();

    /**
     * ID сессии SKSJ (4 цифры и PID процесса).
     */
    public static final String sksjID = createSksjID();

    /**
     * @return путь к "домашней" директории приложения для работы с файлами SKSJ
     */
    public static String getBaseDir()
    {
        return baseDir;
    }

    private static String readVersion()
    {
        // Comes from the Implementation-Version entry of the jar manifest, with "x.x.x" used when
        // there is none.
        String ver = SKSJMount.class.getPackage().getImplementationVersion();
        return ver == null ? "x.x.x" : ver;
    }

    private static String createSksjID()
    {
        Random rand = new Random();
        int min = 1000;
        int max = 9999;
        // nextInt(9000) yields 0..8999, and adding 1000 gives four digits from 1000 to 9999; for
        // example 4321 with PID 5120 gives "4321-5120".
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return "" + randomNum + "-" + getPid();
    }

    private static String getPid()
    {
        try
        {
            // The runtime name usually has the form "pid@host", so the part before "@" is taken;
            // "0" is returned on any failure.
            return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        }
        catch (Throwable t)
        {
            return "0";
        }
    }

    /**
     * Инициализация sksj.
     */
    public static void initialize()
    {
        // The config has to load first, because the log levels on the next line are read from it.
        SKSJ_CONFIG.load(CONFIG_XML.toString(), "JDSE Client configuration");
        SKSJLogger.initialize(SKSJ_CONFIG.SKS_LOG_LVL.get(), logPathSksj.toString(), SKSJ_CONFIG.FUN_LOG_LVL.get(), logPathFun.toString());
        SksjXslStorage.initialize(baseDir);
    }

    /**
     * Вывод в лог информации по окружению.
     */
    public static void printLoggerInfo()
    {
        final Logger logger = LoggerFactory.getLogger(SKSJMount.class);
        // Output is tiered: OS and JVM basics at info, class and library paths at debug, jar
        // location at trace, then versions and directories at info again.
        if (logger.isInfoEnabled())
        {
            logger.info("OS {} ({})", System.getProperty("os.name"), System.getProperty("os.version"));
            logger.info("JAVA {} ({}) {}, {}", System.getProperty("java.runtime.version"), System.getProperty("os.arch"), System.getProperty("java.vm.name"), System.getProperty("java.vendor"));
            logger.info("user.dir = {}", System.getProperty("user.dir"));
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("java.library.path = {}", System.getProperty("java.library.path"));
            logger.debug("java.class.path = {}", System.getProperty("java.class.path"));
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("jar = {}", SKSJApplication.getJarName());
            logger.trace("protocol = {}", SKSJApplication.getJarURLProtocol());
            logger.trace("jar path = {}", SKSJApplication.getJarPath());
            logger.trace("jar url = {}", SKSJApplication.getJarURLtoString());
        }
        if (logger.isInfoEnabled())
        {
            logger.info("VERSION SKSJ      [{}]", version);
            logger.info("VERSION SKS-LAYER [{}]", SKS.class.getPackage().getImplementationVersion());
            logger.info("VERSION SKS-GUI   [{}]", UIManager.class.getPackage().getImplementationVersion());
            if (Worker.isDebug())
            {
                logger.info("DEBUG ON [{}]", "003");
            }
            logger.info("HOME DIR = [{}]", baseDir);
            logger.info("XSL DIR = [{}]", SksjXslStorage.getPath());
            logger.info("TMP DIR = [{}]", tmpPath);
            logger.info("SKSJ log [level: {}, file: {}]", SKSJ_CONFIG.SKS_LOG_LVL.get(), logPathSksj);
            logger.info("FUN log [level: {}, file: {}]", SKSJ_CONFIG.FUN_LOG_LVL.get(), logPathFun);
            logger.info("===== **** =====");
        }
    }

    /**
     * Создание структуры каталогов и настройка сессии SKSJ.
     */
    public static void sessionSetup() throws SKSJException
    {
        // Both names are resolved against the base directory by checkDir.
        sessionSetup(SksjXslStorage.getXslSubDirName(), TMP_SUB_DIR);
    }

    /**
     * Очистка сессии SKSJ (удаление временных каталогов).
     */
    public static void sessionCleanup()
    {
        // Errors from resolving the home tree are dropped, so this never throws to the caller;
        // deletion errors are already only printed.
        try
        {
            sessionCleanup(TMP_SUB_DIR);
        }
        catch (SKSJException.IncorrectSetupException ignore) {}
    }

    public static String getTmpDir()
    {
        // Fixed at class load, so it may be a relative "tmp" if the home tree could not be
        // resolved at that time.
        return tmpPath.toString();
    }

    /**
     * Формирование пути к "домашней" директории приложения для работы с файлами SKSJ
     */
    public static String getSKSJAppletDir() throws SKSJException.IncorrectSetupException
    {
        // An unset variable leads Paths.get to throw NullPointerException rather than
        // IncorrectSetupException; the static initializer catches that.
        final String HOME = SystemUtils.isWinOS() ? System.getenv("USERPROFILE") : System.getenv("HOME");
        final Path homePath = Paths.get(HOME);
        // Home and base are created on demand together with any missing parents, so repeated calls
        // are harmless.
        if (Files.notExists(homePath))
        {
            try
            {
                Files.createDirectories(homePath);
            }
            catch (IOException e)
            {
                throw new SKSJException.IncorrectSetupException("HOME dir [" + homePath + "] no exists: " + e.getMessage());
            }
        }
        // For example, a home of "/home/u" gives "/home/u/.sksj/.applet".
        final Path basePath = Paths.get(homePath.toString(), BASE_DIR);
        if (Files.notExists(basePath))
        {
            try
            {
                Files.createDirectories(basePath);
            }
            catch (IOException e)
            {
                throw new SKSJException.IncorrectSetupException("BASE dir [" + basePath + "] no exists: " + e.getMessage());
            }
        }
        return basePath.toString();
    }

    /**
     * Формирование пути к каталогу с указанной (или по умолчанию) библиотекой.
     * <p/>Если путь НЕ будет указан, по умолчанию будет использован ({@code getSKSJAppletDir()+LIB_DIR}).
     *
     * @param libDir путь к каталогу с библиотекой, или {@code null}
     */
    public static String getLibDir(String libDir) throws SKSJException.IncorrectSetupException
    {
        // With null, the default is base/libraries; a given path is used as is, either absolute or
        // relative to the working directory.
        Path libPath = libDir == null ? Paths.get(getSKSJAppletDir(), LIB_DIR) : Paths.get(libDir);
        if (Files.notExists(libPath))
        {
            try
            {
                Files.createDirectories(libPath);
            }
            catch (IOException e)
            {
                // Unlike the home and base errors, the IOException message is not included here.
                throw new SKSJException.IncorrectSetupException("LIB dir [" + libPath + "] no exists");
            }
        }
        return libPath.toString();
    }

    /**
     * Создание структуры внутренних каталогов и дополнительных директорий (если указаны).
     *
     * @param dirs наименования директорий (подкаталогов) для создания
     * @throws SKSJException.FailureSetupException    невозможно создать дополнительную директорию
     * @throws SKSJException.IncorrectSetupException  невозможно создать корневой каталог
     */
    public static void sessionSetup(String ... dirs) throws SKSJException.FailureSetupException, SKSJException.IncorrectSetupException
    {
        getSKSJAppletDir();  // без этого вызова нет создания корневого каталога

        // With null or empty varargs, only the root is ensured; names are handled in order, and
        // the first failure stops the rest.
        if (dirs != null && dirs.length != 0)
        {
            // Progress goes to standard output, not to the logger.
            System.out.println("Session setup " + Arrays.toString(dirs));
            for (String dir : dirs)
            {
                checkDir(dir);
            }
        }
    }

    /**
     * Удаление дополнительных директорий вместе со всем содержимым (если указаны).
     *
     * @param dirs наименования директорий (подкаталогов) для удаления
     */
    public static void sessionCleanup(String ... dirs) throws SKSJException.IncorrectSetupException
    {
        getSKSJAppletDir();  // без этого вызова нет создания корневого каталога

        // Deletion failures do not stop this loop, because deleteDir only prints them.
        if (dirs != null && dirs.length != 0)
        {
            System.out.println("Session cleanup " + Arrays.toString(dirs));
            for (String dir : dirs)
            {
                deleteDir(dir);
            }
        }
    }

    // Создание в корне базового каталога указанной поддиректории.
    private static void checkDir(String subDir) throws SKSJException.IncorrectSetupException, SKSJException.FailureSetupException
    {
        // Null entries are skipped silently.
        if (subDir == null)
        {
            return;
        }
        // Resolved against the base directory on each call, which re-creates it if it is missing.
        Path dir = Paths.get(getSKSJAppletDir(), subDir);
        try
        {
            if (Files.exists(dir))
            {
                // An existing regular file with that name is reported as FailureSetupException,
                // wrapped from this IOException.
                if (!Files.isDirectory(dir))
                {
                    throw new IOException(String.format("%s isn't a directory", dir));
                }
            }
            else
            {
                Files.createDirectories(dir);
            }
        }
        catch (IOException e)
        {
            throw new SKSJException.FailureSetupException(String.format("Directory creation failed [%s]: %s", subDir, e), e);
        }
    }

    // Рекурсивное удаление поддиректории.
    private static void deleteDir(String subDir)
            throws SKSJException.IncorrectSetupException
    {
        if (subDir == null)
        {
            return;
        }
        Path dir = Paths.get(getSKSJAppletDir(), subDir);
        try
        {
            // A path that does not exist, or is not a directory, is left alone without any
            // message.
            if (Files.isDirectory(dir))
            {
                // Files are deleted as they are visited, and each directory only after its
                // contents, so it is empty when removed; by default the walk does not follow
                // symbolic links.
                Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
                {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                    {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
                    {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
        catch (IOException e)
        {
            // The first failed delete aborts the walk and leaves the remaining entries in place;
            // only standard output reports it.
            System.out.println("Directory deleting failed [" + subDir + "]: " + e);
        }
    }

    private SKSJMount() {}
}
