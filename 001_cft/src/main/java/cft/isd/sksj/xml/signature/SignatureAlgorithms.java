package cft.isd.sksj.xml.signature;

import cft.isd.tools.SystemUtils;

import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Выбор поставщика в зависимости от используемого алгоритма
 */
public final class SignatureAlgorithms {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(SignatureAlgorithms.class);

    /**
     * Пространство имен XML Signature Syntax and Processing
     */
    private static final String SignatureSpecNS =
            "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Пространство имен XML Security: Additional Algorithms
     */
    private static final String MoreAlgorithmsSpecNS =
            "http://www.w3.org/2001/04/xmldsig-more#";

    /**
     * RSA
     * Поддерживаемые методы
     */
    public static final String RSA = SignatureSpecNS + "rsa-sha1";

    /**
     * ГОСТ Р 34.11-94 в сочетании с ГОСТ Р 34.10-94.
     * Поддерживаемые методы
     */
    public static final String CPROv10 = SignatureSpecNS + "GOST_R34.11-94withGOST_R34.10-94";

    /**
     * ГОСТ Р 34.11-94 в сочетании с ГОСТ Р 34.10-2001
     * Поддерживаемые методы
     */
    public static final String CPROv2 = MoreAlgorithmsSpecNS + "gostr34102001-gostr3411";

    /**
     * ГОСТ Р 34.11-2012 (256 бит) в сочетании с ГОСТ Р 34.10-2012 (256 бит)
     * Поддерживаемые методы
     */
    public static final String CPROv4_GOST3411_2012_256 = MoreAlgorithmsSpecNS + "gostr34102012-gostr34112012-256";

    /**
     * ГОСТ Р 34.11-2012 (512 бит) в сочетании с ГОСТ Р 34.10-2012 (512 бит)
     * Поддерживаемые методы
     */
    public static final String CPROv4_GOST3411_2012_512 = MoreAlgorithmsSpecNS + "gostr34102012-gostr34112012-512";

    /**
     * Выбор поставщика в зависимости от переданного алгоритма подписи
     *
     * @param sigMethodURI идентификатор алгоритма подписи
     * @return Тип поставщика
     */
    public static SKS_PROVIDER selectAppropriateProvider(final String sigMethodURI) {
        // Null is rejected up front so the equals checks below never throw on it.
        if (sigMethodURI == null) {
            throw new IllegalArgumentException("sigMethodURI is null");
        }
        // Stays null for any URI not matched below, so an unsupported algorithm returns null
        // rather than throwing.
        SKS_PROVIDER p = null;
        if (sigMethodURI.equals(RSA)) {
            logger.debug("rsa");
            // On Windows, RSA keeps the current provider when it is GPK_RSA or SUN and otherwise
            // uses MS_RSA. On other systems, anything but GPK_RSA falls back to SUN.
            if (SystemUtils.isWinOS()) {
                if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_RSA)) {
                    p = SKS_PROVIDER.GPK_RSA;
                } else if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.SUN)) {
                    p = SKS_PROVIDER.SUN;
                } else {
                    p = SKS_PROVIDER.MS_RSA;
                }
            } else {
                if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_RSA)) {
                    p = SKS_PROVIDER.GPK_RSA;
                } else {
                    p = SKS_PROVIDER.SUN;
                }
            }
        } else if (sigMethodURI.equals(CPROv10) ||
                sigMethodURI.equals(CPROv2) ||
                sigMethodURI.equals(CPROv4_GOST3411_2012_256) ||
                sigMethodURI.equals(CPROv4_GOST3411_2012_512)) {
            // All four GOST URIs get the same choice. The current provider is kept when it is
            // GPK_GOST or CPRO2. Otherwise CPRO2 is used if it is installed, and GPK_GOST is the
            // last resort without any installation check.
            if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_GOST)) {
                p = SKS_PROVIDER.GPK_GOST;
            } else if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.CPRO2)) {
                p = SKS_PROVIDER.CPRO2;
            } else if (ProviderFactory.getInstallProvidersList().contains(SKS_PROVIDER.CPRO2)) {
                logger.debug("gost -> cpro2");
                p = SKS_PROVIDER.CPRO2;
            } else {
                logger.debug("gost -> gpk");
                p = SKS_PROVIDER.GPK_GOST;
            }
        }

        return p;
    }

    /**
     * служебный класс
     */
    private SignatureAlgorithms() {
    }
}
