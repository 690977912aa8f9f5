package cft.isd.sksj.xml.transform;

import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;

import com.taltavia.bankplus.StylesheetResource;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Хранилище XSL-файлов.
 */
public class SksjXslStorage {
    private static final String XSL_SUB_DIR = "templates";
    public static final String FTC_XSL_WORKER = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIC9TCCAl6gAwIBAgICNYUwDQYJKoZIhvcNAQEFBQAwTTELMAkGA1UEBhMCUlUx"
                    + "KTAnBgNVBAoTIENlbnRlciBvZiBGaW5hbmNpYWwgVGVjaG5vbG9naWVzMRMwEQYD"
                    + "VQQDEwpDbGFzcyAzIENBMB4XDTA5MDMyNjA5NDY0MVoXDTI4MDMyMTA5NDY0MVow"
                    + "WDELMAkGA1UEBhMCUlUxFDASBgNVBAcTC05vdm9zaWJpcnNrMQwwCgYDVQQKEwND"
                    + "RlQxDDAKBgNVBAsTA0NGVDEXMBUGA1UEAxMORlRDIFhTTCB3b3JrZXIwgZ8wDQYJ"
                    + "KoZIhvcNAQEBBQADgY0AMIGJAoGBAMpp2X0O8XBZp+7NsyFPOnXdTLqVe2kXLo+O"
                    + "pbQsfIMy9peCWp6ZWfOfhJTKz9vtQpQa4pY43WyRntYIyi9XDIaisNj895pu4acb"
                    + "kYIyWP3xV9LfzIJ0US8Lcia1MBVN+GBU/urSBNI79vD0POT1xdqIkx5bYyepQQi6"
                    + "+unqlrCXAgMBAAGjgdgwgdUwCQYDVR0TBAIwADARBglghkgBhvhCAQEEBAMCBaAw"
                    + "CwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENlcnRp"
                    + "ZmljYXRlMB0GA1UdDgQWBBR36Tfs/0seVVheruWL7pp1q0DiRzBfBgNVHSMEWDBW"
                    + "oVGkTzBNMQswCQYDVQQGEwJSVTEpMCcGA1UEChMgQ2VudGVyIG9mIEZpbmFuY2lh"
                    + "bCBUZWNobm9sb2dpZXMxEzARBgNVBAMTClByaW1hcnkgQ0GCAQMwDQYJKoZIhvcN"
                    + "AQEFBQADgYEAlqoK95XRg0kqRf+5vqROFIO4YNG59fd424YaJcDTNm/TCc81HRPp"
                    + "th6+7mm3yJUuEsg7y+VhPEM8Dl5ECWxO06M6ep7KZBPbbE0vk/3cv7XnnoaVoGPW"
                    + "yLc1xVq7w73vOz8BzOZQ4DSlQgG8iZaCdx4Mxs+D+PuCDWtRkXD02eQ=\n"
                    + "-----END CERTIFICATE-----";
    
    private static final Logger logger = LoggerFactory.getLogger(SksjXslStorage.class);

    protected static String xslStoragePath;
    
    private SksjXslStorage() { }

    /** Установить базовый путь для хранилища с шаблонами XSL.
     * 
     * @param baseDir базовый путь
     */
    public static void initialize(String baseDir) {
        xslStoragePath = Paths.get(baseDir, XSL_SUB_DIR).toString();
    }

    public static String getXslSubDirName() {
        return XSL_SUB_DIR;
    }

    /** Получить путь к каталогу с XSL.
     * @return путь к каталогу с XSL
     */
    public static String getPath() {
        return xslStoragePath;
    }
    
    /** Получить стандартное отображение документов из файла свойств.
     * Используется, если XSL не задан.
     * 
     * @return поток на стандартный шаблон XSL
     * @throws IOException в случае проблем доступа к файлу
     */
    public static InputStream getDefault() throws IOException {
        final String PROPERTY_FILE = "/com/taltavia/bankplus/stylesheets.properties";
        final String PROPERTY_NAME = "xslt.stylesheet.default";
        
        final Properties props = new Properties();
        try (InputStream is = new StylesheetResource (PROPERTY_FILE).getAsStream()) {
            if (is == null) {
                throw new IOException (String.format("No found property file '%s'", PROPERTY_FILE));
            }
            props.load(is);
        }

        final String defaultXslName = props.getProperty(PROPERTY_NAME);
        if (defaultXslName == null) {
            throw new IOException ("No default XSLT document property found");
        }

        final InputStream defaultStream = StylesheetResource.class.getResourceAsStream(defaultXslName);
        if (defaultStream == null) {
            throw new IOException (String.format("No default XSLT document found, '%s'", defaultXslName));
        }
        return defaultStream;
    }

    /** Проверить, имеется ли в хранилище шаблон XSL с заданным хешем.
     *
     * @param name имя файла шаблона
     * @param hash информация о хеше шаблона
     * @return true, если файл найден и хеш совпадает
     */
    public static boolean checkXsl(String name, String hash) {
        try {
            URIBody bURI = URIBody.create(name, hash);
            logger.debug("{}", bURI);
            bURI.checkLocalXSLFile(xslStoragePath);
            return true;
        } catch (SKSJException | NullPointerException e) {
            return false;
        }
    }

    /** Проверить подпись шаблона XSL и записать результат в журнал.
     *
     * @param xmls подписанный документ
     * @param xsl шаблон XSL
     * @throws SKSJException в случае ошибки проверки подписи
     */
    public static void storeXsl(String xmls, String xsl) throws SKSJException {
        boolean res = XmlSignatureWorker.verifySignature(xmls, xsl);
        logger.info("xsl verify = [{}]", res);
    }
    
    private static boolean verify(String doc, String alg, String dgs, final Path path) throws SKSJException {
        boolean res = XmlSignatureWorker.verifySignature(doc, alg, dgs, path);
        logger.info("xsl verify = [{}]", res);
        return res;
    }

    /** Найти файл с заданным адресом (uri) локально или загрузить с сервера
     * и вернуть поток на данные преобразования.
     * 
     * @param uri адрес xsl в формате http(s)://server/target_file?algorithm=digest_value
     * @return поток на преобразование
     * @throws SKSJException при ошибке проверки или загрузки шаблона
     * @throws IOException при ошибке чтения шаблона
     */
    public static InputStream getStreamFromURI(String uri) throws SKSJException, IOException {
        logger.info("xsl store = [{}]", xslStoragePath);
        if (uri == null) {
            logger.debug("отображение по шаблону из дистрибутива");
            return getDefault();
        }
        final URIBody bURI = URIBody.parseURI(uri);
        logger.debug("{}", bURI);
        try {
            return new FileInputStream(bURI.checkLocalXSLFile(xslStoragePath));
        } catch (SKSJException ex) {
            if (bURI.isLocal) {
                throw ex;
            }
            Path path = Paths.get(xslStoragePath, bURI.fileName);
            final Path storageDir = Paths.get(xslStoragePath).toAbsolutePath().normalize();
            final Path target = path.toAbsolutePath().normalize();
            if (!target.startsWith(storageDir) || target.equals(storageDir)) {
                throw new SKSJException.UnexpectedErrorException();
            }
            String xmls_uri = bURI.xslFile.substring(0, bURI.xslFile.length() - 3) + "xmls";
            logger.info("try to download [{}]", xmls_uri);
            String doc = getStringFromUri(xmls_uri);
            if (verify(doc, bURI.digestInfo.getAlgorithm(), bURI.digestInfo.getDigest(), path)) {
                return new FileInputStream(path.toFile());
            }
            throw new SKSJException.UnexpectedErrorException();
        }
    }
    
    private static String getStringFromUri(String uri) throws SKSJException.UnexpectedErrorException {
        String str;
        try {
            final URL url = new URL(uri);
            URLConnection con = (new FileManagerClient()).openDownloadConnection(url);
            str = IOUtils.toString(con.getInputStream());
            str = str.replace('\u0000', ' ');
            logger.trace(str);
        } catch (IOException e) {
            logger.error("Failed to download [{}]: {}", uri, e.getMessage());
            throw new SKSJException.UnexpectedErrorException(e);
        }
        return str;
    }
}
