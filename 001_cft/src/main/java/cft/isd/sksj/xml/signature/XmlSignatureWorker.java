package cft.isd.sksj.xml.signature;

import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.InputXslResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.ui.SksjView;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSignatureWorker
{
    private static final Logger logger = LoggerFactory.getLogger(XmlSignatureWorker.class);

    /**
     * Тип структуры, используемой для представления подписанных
     * данных.
     */
    private static int standardXMLDSig = XML_FORMAT.OLD_SKSB.getId();

    /**
     * Задание структуры, используемой для представления подписанных
     * данных.
     *
     * @param id тип структуры для подписи
     */
    public static void setStandardXMLDSig(final int id)
    {
        // Static and shared by every caller: the new id applies to all later createSignature
        // calls, and it is not checked here.
        XmlSignatureWorker.standardXMLDSig = id;
    }

    /**
     * Структура, используемая для представления подписанных данных.
     *
     * @return тип структуры для подписи
     */
    public static int getStandardXMLDSig()
    {
        return XmlSignatureWorker.standardXMLDSig;
    }

    /**
     * Подпись переданных данных.
     *
     * @param dataToken Обертка для документа.
     * @param key Закрытый ключ для подписи.
     * @param cert Сертификат ключа {@code key}.
     * @param isSafeTouchPresent Наличие безопасного касания
     * @param version - версия формата подписи
     * @param meaning - назначение подписи
     * @param digestMethodUri - алгоритм формирования хеш-значения
     * @return новый DataToken с результатами операции
     */
    public static SignedDataToken createSignature(final DataToken dataToken,
                                                  final PrivateKey key,
                                                  final X509Certificate cert,
                                                  final boolean isSafeTouchPresent,
                                                  final String version, final int meaning, final String digestMethodUri) {

        // A token that already carries an error is not signed. The result gets that error's code
        // and null signed data, and the error also becomes the last error.
        if (!dataToken.getError().isEmpty()) {
            SKSJException.SignatureException ex = new SKSJException.SignatureException(dataToken.getError());
            SKSJCore.setLastError(ex);
            return new SignedDataToken(ex.getCode(), dataToken.isDisplayable(), null);
        }

        // Stays 0 only when signing completes, and signedData stays null on any failure.
        int error = 0;
        String signedData = null;
        try {
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance(XmlSignatureWorker.standardXMLDSig);
            // Attachments are resolved inside the same try, so a failure here is reported through
            // the error code like a signing failure.
            dataToken.resolveAllAttachments();

            signedData = xmlSignature.sign(dataToken, key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
            if (signedData == null) { // sign answers null for a failure it has logged
                throw new SKSJException.SignatureException("no signed data");
            }

        } catch (SKSJException ex) {
            error = ex.getCode();
            SKSJCore.setLastError(ex);
        } catch (Exception ex) {
            SKSJException.UnexpectedErrorException e = new SKSJException.UnexpectedErrorException();
            error = e.getCode();
            SKSJCore.setLastError(e);
            ex.printStackTrace();
        }

        return new SignedDataToken(error, dataToken.isDisplayable(), signedData);
    }

    /**
     * Подпись нескольких документов
     *
     * @param dataTokens Список документов
     * @param key Закрытый ключ для подписи.
     * @param cert Сертификат ключа {@code key}.
     * @param isSafeTouchPresent Наличие безопасного касания
     * @param version - версия формата подписи
     * @param meaning - назначение подписи
     * @param digestMethodUri - алгоритм формирования хеш-значения
     * @return список DataToken с результатами операций
     */
    public static SignedDataList createSignature(final DataToken[] dataTokens,
                                                 final PrivateKey key,
                                                 final X509Certificate cert,
                                                 final boolean isSafeTouchPresent,
                                                 final String version, final int meaning, final String digestMethodUri) {
        // Tokens are signed one at a time, and one failure does not stop the rest. status counts
        // the failed tokens: for 3 tokens with 1 failure, status is 1.
        SignedDataToken[] signedDataTokens = new SignedDataToken[dataTokens.length];

        int status = 0;

        for (int i = 0; i < dataTokens.length; i++) {
            SignedDataToken signedDataToken =
                    createSignature(dataTokens[i], key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);

            if (signedDataToken.getError() != 0) {
                status++;
            }

            signedDataTokens[i] = signedDataToken;
        }

        // The last error is cleared after the batch, so failures are reported only through status
        // and each token's own error code.
        SKSJCore.resetLastError();

        return new SignedDataList(status, signedDataTokens);
    }

    /**
     * Steps run in this order: verify, show signature info, record any transform error, then check
     * certificate validity.
     */
    public static boolean verifySignature(final String doc, final boolean showDocument) throws SKSJException {
        DataToken dataToken = DataToken.create(doc, null);

        DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();

        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());

        boolean success = xmlSignature.verify(dataToken, dseFileResolver);

        X509Certificate[] certificates = xmlSignature.getCertificates();
        AttachmentToken[] attachments = xmlSignature.getAttachments(); // аттачи
        dataToken.setAttaches(attachments);

        // Runs before the validity check, so the info is shown even when the exception below
        // follows.
        SksjView.showInfoAboutSignatures(dataToken, certificates, showDocument);


        if (!dataToken.getError().isEmpty()) {
            SKSJCore.setLastError(new SKSJException.TransformerException(dataToken.getError()));
        }
        // Expired certificates throw even when the signature verified, so the result is not
        // returned in that case.
        if (!xmlSignature.isAllCertsValid())
        {
            throw new SKSJException.CertificateExpiredException();
        }
        return success;
    }

    /**
     * Валидация документа с динамическим шаблоном
     * @param doc - xml подписанный документ
     * @param alg - алгоритм хеширования шаблона
     * @param dgs - дайджест шаблона
     * @param destFile - путь к локальному хранилищу шаблонов
     * @return результат верификации
     * @throws SKSJException в результате проверки
     */
    public static boolean verifySignature(final String doc, final String alg, final String dgs, final Path destFile) throws SKSJException {
        DataToken dataToken = DataToken.create(doc, null);
        DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);

        // The template is saved and its hash checked only after the signature verifies.
        if (success) {
            // сохранить шаблон
            processXsl(xmlSignature.getCertificates(), xmlSignature.getAttachments());
            logger.info("xsl in store [{}]", destFile);
            logger.info("xsl in uri  [{}={}]", alg, dgs);
            logger.info("xsl in xmls [{}={}]", dataToken.getAttaches()[0].getDigestAlg(),
                    dataToken.getAttaches()[0].getDigestValue());

            // check locally saved xsl hash
            try (InputStream is = new FileInputStream(destFile.toFile())) {
                MessageDigest md = MessageDigest.getInstance(alg);
                int read;
                byte[] buffer = new byte[4096];
                // read returns -1 only at end of stream, and a zero-length read just loops again.
                while ((read = is.read(buffer)) >= 0) { // в цикле повторно, если вход поток блочный
                    md.update(buffer, 0, read);
                }
                String digestCalc = new String(Base64.getEncoder().encode(md.digest()));

                if (!dgs.equals(digestCalc)) {
                    logger.error("in uri transmitted hash [{}] doesn't match with actual file hash [{}]", dgs, digestCalc);
                    // SecurityException is unchecked and not an SKSJException, so callers catching
                    // only SKSJException will not catch it.
                    throw new SecurityException("incorrect xsl digest");
                }
            }catch (IOException|NoSuchAlgorithmException ex) {
                logger.error("check hash: " + ex.getMessage());
                // A missing file or an unknown alg also fails as SecurityException.
                throw new SecurityException(ex);
            }
        }
        if (!xmlSignature.isAllCertsValid())
        {
            throw new SKSJException.CertificateExpiredException();
        }
        return success;
    }

    /**
     * Проверка документа с динамически подставляемым стилем
     * @param doc xml данные
     * @param xsl xsl стиль
     * @return результат верификации
     * @throws SKSJException в результате проверки
     */
    public static boolean verifySignature(final String doc, final String xsl) throws SKSJException {
        DataToken dataToken = DataToken.create(doc, null);
        // The stylesheet is resolved from the given xsl string instead of the shared resolver.
        DseFileResolver dseFileResolver = new InputXslResolver(xsl);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance(dataToken.getRootElement());
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);
        if (success) {
            // сохранить шаблон
            processXsl(xmlSignature.getCertificates(), xmlSignature.getAttachments());
        }

        if (!xmlSignature.isAllCertsValid())
        {
            throw new SKSJException.CertificateExpiredException();
        }
        return success;
    }

    /**
     * сохранить шаблон отображения.
     * @param certificates подписавший сертификат
     * @param attachments подписанное содержимое
     * @throws SKSJException при фатальных ошибках во время верификации
     */
    private static void processXsl(final X509Certificate[] certificates,
                                   final AttachmentToken[] attachments) throws SKSJException {
        // Both arrays must be non-empty. Only the first element of each is used.
        if (certificates == null || certificates.length == 0) {
            throw new SKSJException.IllegalArgumentException("certificates xsl signed document null or empty");
        }
        if (attachments == null || attachments.length == 0) {
            throw new SKSJException.IllegalArgumentException("attachments xsl signed document null or empty");
        }
        byte[] expectedSignerCert;
        byte[] signerCert;
        try {
            // expected XSL signer certificate
            byte[] expectedSignerPem = SksjXslStorage.FTC_XSL_WORKER.getBytes();
            // The embedded PEM is parsed and re-encoded so that two DER encodings are compared.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream is = new ByteArrayInputStream(expectedSignerPem);
            expectedSignerCert = cf.generateCertificate(is).getEncoded();
            signerCert = certificates[0].getEncoded();
        } catch (Exception e) {
            // Any parse or encoding failure becomes UnexpectedErrorException.
            throw new SKSJException.UnexpectedErrorException(e);
        }
        // validate signer
        logger.info("XSL signed by : [{}] + [{}]", certificates[0].getSubjectDN(), certificates[0].getIssuerDN());

        // Byte-for-byte match of the whole certificate, not a chain check: any other certificate
        // is rejected, even one for the same key.
        if (!Arrays.equals(signerCert, expectedSignerCert)) {
            throw new SKSJException.VerifySignatureException("Шаблон подписан не тем ключом");
        }
        // save xsl
        try {
            // сохранить шаблон в хранилище приложения
            SKSJAttachHandler.saveAttachment_XSL(attachments[0], SksjXslStorage.getPath());
        } catch (IOException e) {
            throw new SKSJException.UnexpectedErrorException(e);
        }
    }
}
