/*
 * Represents one attachment of a signed document. It takes its reference fields from a base file
 * reference, or has them set directly. It works out a display name and folder from the remote or
 * manifest URI, and turns the remote URI into a local file, checking the declared digest when an
 * algorithm is set. resolve keeps a localized error message, and sets a flag that blocks viewing
 * and saving when the digest check fails or cannot run. open and save first show any such message,
 * then pass the local file to the attachment handler; open falls back to saving when opening
 * throws.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AttachmentInfo;

import com.taltavia.xml.dsig.DigestMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cft.web.xmlsig.attach.FileReference;

public class AttachmentToken extends FileReference implements AttachmentInfo {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentToken.class);

    private String name;
    private String location;

    private String digestAlg;
    private String digestValue;

    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public String getDigestAlg() {
        return digestAlg;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    public String getDigestValue() {
        return digestValue;
    }

    /**
     * An empty string means no error so far; resolveWithView tests for exactly "", and nothing
     * here resets the message once it is set.
     */
    private String errMsg = "";
    /**
     * Set only by the digest check, on a mismatch or on failure; it makes both open and save0 skip
     * the file.
     */
    private boolean skipView;

    public AttachmentToken() {
    }

    /**
     * A null reference leaves every field at its default, the same as the no-argument constructor.
     */
    public AttachmentToken(FileReference fileReference) {
        if (fileReference == null) {
            return;
        }

        fileLink = fileReference.getFileLink();
        originalName = fileReference.getOriginalName();
        manifestUri = fileReference.getManifestUri();
        localFile = fileReference.getLocalFile();
        remoteUri = fileReference.getRemoteUri();
        transformed = fileReference.isTransformed();
    }

    /**
     * Runs on every getName and getLocation call. If neither remoteUri nor manifestUri is set,
     * name and location keep their earlier values, which are null if they were never built.
     */
    private void build() {
        if (remoteUri == null && manifestUri == null) {
            return;
        }
        String localFilePath = localFile == null ? "" : localFile.toString();
        String sourceUri = remoteUri == null ? manifestUri : remoteUri;
        String uri = Objects.equals(sourceUri, localFilePath) ? localFile.toString() : sourceUri;

        String originalName = "";
        String filePath = "";
        try {
            URL url = new URL(uri);
            String query = url.getQuery();
            if (query != null) {
                // Each '&' becomes a newline so that Properties.load reads every key=value pair as
                // its own line. For example, "a=1&localURI=x.txt" gives the name "x.txt", and the
                // location becomes the URI up to its '?'.
                query = query.replace('&', '\n');
                Properties p = new Properties();
                p.load(new ByteArrayInputStream(query.getBytes()));
                // The value is percent-decoded with the windows-1251 charset.
                originalName = URLDecoder.decode(p.getProperty("localURI", ""), "windows-1251");
                filePath = uri.substring(0, uri.indexOf("?"));
            }
        } catch (IOException ignore) {
        }

        // With no localURI in a query, or when the URI is a plain path (which makes new URL fail),
        // the name and location come from the file name and parent path (of the URI without its
        // query).
        if (originalName == null || originalName.length() == 0) {
            File f = new File(filePath.length() == 0 ? uri : filePath);
            // For example, the plain path "docs/a.pdf" makes new URL fail, so the name is "a.pdf"
            // and the location is "docs".
            originalName = f.getName();
            // A bare file name has no parent, so the location becomes an empty string.
            filePath = Objects.toString(f.getParent(), "");
        }

        this.name = originalName;
        this.location = filePath;

    }

    public String getName() {
        build();
        return name;
    }

    public String getLocation() {
        build();
        return location;
    }

    /**
     * Does work only while there is no local file and a remote URI is set, so calls after a
     * successful resolution do nothing.
     */
    public void resolve() {
        if (localFile == null && remoteUri != null) {
            try {
                localFile = SKSJAttachHandler.resolveURI(remoteUri);

                // After resolution the remote URI also becomes the manifest URI, the local file's
                // name becomes the original name, and the transformed flag is cleared.
                setRemoteUri(remoteUri);
                setOriginalName(localFile.getName());
                setLocalFile(localFile);
                setTransformed(false);
                setManifestUri(remoteUri);
            } catch (Exception ex) {
                // An access failure keeps the message and returns before the digest check, so
                // skipView stays false.
                errMsg = SksLanguage.getBundle().getString("err_access_attach_file");
                logger.error(errMsg + ": " + ex.getMessage());
                return;
            }

            // проверяем цифровой образ файла
            if (localFile != null && digestAlg != null) {
                try {
                    // Reads the whole file into memory, hashes it, Base64-encodes the digest and
                    // compares it as a string with the declared value. A null declared value
                    // throws here and ends in the "not verified" branch.
                    DigestMethod md = DigestMethod.getInstance(digestAlg);
                    md.write(Files.readAllBytes(localFile.toPath()));
                    byte[] digest = md.getDigest();
                    String digestCalc = Base64.getEncoder().encodeToString(digest);
                    if (!digestValue.equals(digestCalc)) {
                        errMsg = SksLanguage.getBundle().getString("err_hash_mismatch");
                        logger.error("Hash mismatch, declared " + digestValue + ", calculated " + digestCalc);
                        skipView = true;
                    }
                } catch (Exception ex) {
                    errMsg = SksLanguage.getBundle().getString("err_hash_not_verified");
                    logger.error(errMsg + ": " + ex.getMessage());
                    skipView = true;
                }
            }
        }
    }

    /**
     * If an error is already stored, it is shown again without resolving again; otherwise the
     * attachment is resolved, and any new error is shown.
     */
    private void resolveWithView() {
        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
            return;
        }

        resolve();

        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
        }
    }

    /**
     * Nothing is opened when there is no local file or viewing is blocked. Any Throwable from
     * opening shows a warning and then offers to save the file.
     */
    public void open() {
        resolveWithView();

        try {
            if (localFile != null && !skipView) {
                SKSJAttachHandler.openAttachment(localFile.toPath(), getName(), SKSJMount.getTmpDir());
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
            // Сохраняем при неудаче просмотра
            save0();
        }
    }

    /**
     * Resolves and shows any error first, so saving follows the same rules as open.
     */
    public void save() {
        resolveWithView();
        save0();
    }

    private void save0() {
        try {
            if (localFile != null && !skipView) {
                SKSJAttachHandler.saveAttachment(localFile.toPath(), getName());
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("SAVE_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
        }
    }
}
