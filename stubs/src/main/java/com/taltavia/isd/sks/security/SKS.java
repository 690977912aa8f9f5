package com.taltavia.isd.sks.security;

import cft.isd.security.sks.card.CardController;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the crypto layer's entry point: starts the providers (all handing on to
 * BouncyCastle and the JDK), keeps the base folder, the current provider and the virtual card.
 */
public final class SKS {
    private static final Logger logger = LoggerFactory.getLogger(SKS.class);

    /** names of the system properties the layer's function log reads */
    public enum PARAM_NAMES {
        FUN_LOG_NAME("sks.fun.log.name"),
        FUN_LOG_LEVEL("sks.fun.log.level");

        private final String name;

        PARAM_NAMES(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static File baseDir;
    private static SKSProvider currentProvider;
    private static CardController cardController;
    private static String language = "ru";

    private SKS() {
    }

    /** the library folder must be a readable and writable folder; it is created when missing */
    public static void mount(String libDir) throws IOException {
        Path path = Paths.get(libDir);
        Files.createDirectories(path);
        if (!Files.isDirectory(path)) throw new FileSystemException(libDir, null, "not a folder");
        if (!Files.isReadable(path) || !Files.isWritable(path)) throw new AccessDeniedException(libDir);
    }

    public static synchronized void init(String baseDir, String libDir) throws EngineException.UnsatisfiedLinkError {
        try {
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
        } catch (LinkageError e) {
            throw new EngineException.UnsatisfiedLinkError("crypto library not available", e);
        }
        SKS.baseDir = new File(baseDir);
        ProviderFactory.install();
        cardController = new CardController(new File(baseDir, "card"));
        logger.info("SKS started, base dir [{}], lib dir [{}]", baseDir, libDir);
    }

    public static synchronized void terminate() {
        ProviderFactory.uninstall();
        currentProvider = null;
        cardController = null;
        baseDir = null;
    }

    /** drops the keys the providers hold and the current provider */
    public static synchronized void clean() {
        ProviderFactory.forgetKeys();
        currentProvider = null;
    }

    public static SKSProvider getCurrentProvider() {
        return currentProvider;
    }

    static void setCurrentProvider(SKSProvider provider) {
        currentProvider = provider;
    }

    public static CardController getCardController() {
        return cardController;
    }

    /** base folder given to init, null before init */
    public static File getBaseDir() {
        return baseDir;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static String getLanguage() {
        return language;
    }

    /** the Windows store (MS_RSA) is not installed here, so there is nothing to keep the key in */
    public static void setKeepKeyInWinStore(boolean keep) {
    }

    /** selects the card's container by name (unknown name: IllegalArgumentException) */
    public static void setContainer(String name) {
        cardController.setCardContainer(name);
    }

    /** 1 when the GOST file provider (CPRO2) is installed, else 0 */
    public static int getCryptoProInfo() {
        return ProviderFactory.getInstallProvidersList().contains(SKS_PROVIDER.CPRO2) ? 1 : 0;
    }

    /**
     * flags pick the facts (0: all): 1 OS name, 2 OS version, 4 architecture, 8 Java version,
     * 16 Java vendor; joined by "; ".
     */
    public static String getSystemInfo(int flags) {
        String[] keys = {"os.name", "os.version", "os.arch", "java.version", "java.vendor"};
        List<String> facts = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            if (flags == 0 || (flags & (1 << i)) != 0) facts.add(keys[i] + "=" + System.getProperty(keys[i]));
        }
        return String.join("; ", facts);
    }
}
