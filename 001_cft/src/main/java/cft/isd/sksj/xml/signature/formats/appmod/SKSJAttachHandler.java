/*
 * Keeps a process-wide static list of attachment tokens, along with the operations that fill, read
 * and export it. Attachments enter in three ways: as a local file chosen in a dialog and posted
 * through a DseFileResolver, as a remote URI downloaded into a temp file, or as a pair of local
 * path and remote URI. Each one becomes an AttachmentToken appended to the shared list. TRNMOD is
 * shared state that each resolver is built with and that appears in the upload logs, so it should
 * be set before addFile posts. Export methods copy a token's local file to a user-chosen path or
 * into the temp folder, where it can be opened, and the last folder used is kept in configuration.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.tools.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.CopyUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKSJAttachHandler
{
    private static final Logger logger = LoggerFactory.getLogger(SKSJAttachHandler.class);

    /**
     * Static list shared by every method; its insertion order defines the indexes used by
     * getAttachURI and getManifestURI.
     */
    private static final List<AttachmentToken> attaches = new ArrayList<AttachmentToken>();
    /**
     * Captured by each DseFileResolver built in getDseFileResolver; it stays empty until setTRNMOD
     * is called.
     */
    private static String TRNMOD = "";
    public static boolean DISABLE_STRONG_MODE = false;

    public static String getTRNMOD()
    {
        return TRNMOD;
    }

    public static void setTRNMOD(String trnmod)
    {
        TRNMOD = trnmod;
    }

    /**
     * Saves the parent folder of the file in CURRENT_FOLDER, after passing it through
     * StringUtils.fillBackSlash and sureFinSlashPresent, so the next file dialog opens there. It
     * writes only when the value differs from the stored one, and a null argument does nothing.
     */
    private static void setFolder4Attachments(File path)
    {
        if (path == null)
        {
            return;
        }

        String path4attach = path.getParent();
        String curPath = SKSJ_CONFIG.CURRENT_FOLDER.get();
        String dir = StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(path4attach));
        if (!curPath.equals(dir))
        {
            SKSJ_CONFIG.CURRENT_FOLDER.set(dir);
            logger.trace("save folder for attachments: [{}]", dir);
        }
    }

    public static void removeAttaches()
    {
        attaches.clear();
    }

    public static int getNumberOfAttaches()
    {
        return attaches.size();
    }

    public static AttachmentToken[] getAttaches()
    {
        // Copies the list into a new array in list order; an empty list gives null rather than an
        // empty array, so callers must check for null.
        if (attaches.size() > 0)
        {
            AttachmentToken att[] = new AttachmentToken[attaches.size()];
            int i = 0;
            for (AttachmentToken attach : attaches)
            {
                att[i] = attach;
                i++;
            }

            return att;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the remote URI of the i-th attachment, or logs and returns null when the list is
     * empty or i is out of range; with two attachments, i=2 yields null. Each call copies the
     * whole list through getAttaches.
     */
    public static String getAttachURI(int i)
    {
        if (0 == attaches.size())
        {
            logger.warn("attaches list is empty");
            return null;
        }

        if (i >= 0 && i < attaches.size())
        {
            return getAttaches()[i].getRemoteUri();
        }
        else
        {
            logger.error("wrong attach index [{}]", i);
            return null;
        }
    }

    /**
     * Same lookup as getAttachURI but for the manifest URI, which addFile(String) leaves null when
     * it creates the token.
     */
    public static String getManifestURI(int i)
    {
        if (0 == attaches.size())
        {
            logger.error("attaches list is empty");
            return null;
        }

        if (i >= 0 && i < attaches.size())
        {
            return getAttaches()[i].getManifestUri();
        }
        else
        {
            logger.error("wrong attach index [{}]", i);
            return null;
        }
    }

    /**
     * Puts a newline after each remote URI, giving "a\nb\n" for two attachments and an empty
     * string for none; showConfirmDialog places this text in its message.
     */
    public static String getAttachesURI()
    {
        String res = "";
        for (AttachmentToken attach : attaches)
        {
            res += attach.getRemoteUri() + "\n";
        }

        return res;
    }

    /**
     * The original name is taken from the file itself, so for addURI it is the generated temp file
     * name. file must be non-null because getName is called on it.
     */
    private static AttachmentToken createAttach(String remoteURI, File file, boolean transformed, String manifestUri)
    {
        AttachmentToken attach = new AttachmentToken();
        attach.setRemoteUri(remoteURI);
        attach.setOriginalName(file.getName());
        attach.setLocalFile(file);
        attach.setTransformed(transformed);
        attach.setManifestUri(manifestUri);
        if (logger.isTraceEnabled())
        {
            logger.trace("attach = [\n    remoteURI: {},\n    originalName: {},\n    localFile: {},\n    transformed: {},\n    manifestUri: {},\n]",
                    attach.getRemoteUri(), attach.getOriginalName(), attach.getLocalFile(), attach.isTransformed(), attach.getManifestUri());
        }
        return attach;
    }

    private static void addAttach(AttachmentToken attach)
    {
        attaches.add(attach);
    }

    /**
     * Registers an existing local file under a remote URI without downloading or uploading, and
     * uses the remote URI as the manifest URI too. Returns false for a null or empty argument and
     * throws if the file does not exist.
     */
    public static boolean addLocalAndRemoteURI(String localURI, String remoteURI) throws SKSJException
    {
        logger.info("Attach local file = [{}], remote URI = [{}]", localURI, remoteURI);
        if (localURI == null || localURI.length() == 0 || remoteURI == null || remoteURI.length() == 0)
        {
            return false;
        }

        File file = new File(localURI);
        if (!file.exists())
        {
            throw new SKSJException.UnexpectedErrorException("File not found");
        }
        addAttach(createAttach(remoteURI, file, false, remoteURI));
        return true;
    }

    /**
     * Cancelling the chooser throws OperationCancelledException instead of returning false; the
     * chosen folder is remembered before the upload is attempted.
     */
    public static boolean addFile() throws SKSJException {
        SksView view = UIManager.getView();
        File file = view.showFileChooserDialog("", SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (file == null) {
            throw new SKSJException.OperationCancelledException();
        }

        setFolder4Attachments(file);
        return addFile(file.getAbsolutePath());
    }

    /**
     * Posts the file through a freshly built DseFileResolver and appends the token only after post
     * returns, so a failed post leaves the list unchanged. Returns false for a null or empty path;
     * existence is not checked here.
     */
    public static boolean addFile(String localURI) throws SKSJException
    {
        logger.info("Attach local file = [{}]", localURI);
        if (localURI == null || localURI.length() == 0)
        {
            return false;
        }

        File file = new File(localURI);
        AttachmentToken attach = createAttach(localURI, file, false, null);
        try
        {
            logger.debug("trying to send file [{}] to [{}]", localURI, TRNMOD);
            getDseFileResolver().post(attach);
        }
        catch (Throwable ex)
        {
            logger.error("Failed to send file [{}] to [{}]: {}", localURI, TRNMOD, ex.getMessage());
            // An SKSJException wrapped as the cause is rethrown unchanged, so for example a
            // cancellation reaches the caller as is; any other failure becomes
            // UnexpectedErrorException.
            if (ex.getCause() instanceof SKSJException)
            {
                throw (SKSJException) ex.getCause();
            }
            ex.printStackTrace();
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        addAttach(attach);
        return true;
    }

    /**
     * Downloads the URI into a temp file through resolveURI and records it with the remote URI
     * also used as the manifest URI. It returns false only for null or empty input, because
     * download errors surface as exceptions.
     */
    public static boolean addURI(String remoteURI) throws SKSJException
    {
        logger.info("Attach remote URI = [{}]", remoteURI);
        File localFile = resolveURI(remoteURI);
        if (localFile == null)
        {
            return false;
        }

        addAttach(createAttach(remoteURI, localFile, false, remoteURI));
        return true;
    }

    /**
     * Returns null for null or empty input; otherwise it downloads into a new "dse*.att" file in
     * the mount's temp directory. Any failure, including a malformed URL, is wrapped in
     * UnexpectedErrorException.
     */
    public static File resolveURI(String remoteURI) throws SKSJException
    {
        logger.debug("resolve URI = [{}]", remoteURI);
        if (remoteURI == null || remoteURI.length() == 0)
        {
            return null;
        }
        try
        {
            URL url = new URL(remoteURI);
            URLConnection con = new FileManagerClient().openDownloadConnection(url);
            File localFile = File.createTempFile("dse", ".att", new File(SKSJMount.getTmpDir()));
            logger.trace("create temp file=[{}]", localFile.getName());
            logger.debug("download file from url [{}] -> [{}]", url, localFile.getAbsolutePath());
            CopyUtils.copy(con.getInputStream(), new FileOutputStream(localFile));
            return localFile;
        } catch (Throwable ex)
        {
            logger.error("Failed to download [{}]: {}", remoteURI, ex.getMessage());
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * A new client and resolver are made on every call, each taking the value of TRNMOD at that
     * moment.
     */
    public static DseFileResolver getDseFileResolver() {
        FileManagerClient fileManagerClient = new FileManagerClient();
        return new DseFileResolver(fileManagerClient, TRNMOD, new File(SKSJMount.getTmpDir()));
    }

    /**
     * Returns silently when there are no attachments; otherwise the user must confirm the listed
     * URIs. Declining clears every attachment before OperationCancelledException is thrown.
     */
    public static void showConfirmDialog() throws SKSJException
    {
        if (attaches.size() > 0)
        {
            String msg = String.format(SksLanguage.getBundle().getString("SIGN_FILE"), SKSJAttachHandler.getAttachesURI());
            Object[] options = new String[]{SksLanguage.getBundle().getString("SIGN")};
            if (!SksjView.confirmWarning(msg, options))
            {
                removeAttaches();
                throw new SKSJException.OperationCancelledException();
            }
        }
    }

    /**
     * Rejects names that escape the folder or resolve to the folder itself. For example, folder
     * "/tmp" with name "../etc/x" normalizes to "/etc/x", which does not start with "/tmp", so
     * IOException is thrown; name "." gives "/tmp" itself and is rejected as well.
     */
    private static Path resolveInFolder(String folder, String fileName) throws IOException
    {
        Path dir = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(folder, fileName).toAbsolutePath().normalize();
        if (!target.startsWith(dir) || target.equals(dir))
        {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return target;
    }

    /**
     * A failed delete is only logged, so callers carry on.
     */
    private static void hardDelete(Path file)
    {
        try
        {
            Files.delete(file);
        }
        catch (IOException e)
        {
            logger.error("Can't delete temporary file [{}]: {}", file, e.getMessage());
        }
    }

    /**
     * Copies the token's local file into destinationPath under its original name, replacing an
     * existing file, with no dialog.
     */
    public static void saveAttachment_XSL(AttachmentToken reference, String destinationPath) throws SKSJException, IOException
    {
        File file = reference.getLocalFile();
        String originalFileName = reference.getOriginalName();

        if (logger.isDebugEnabled())
        {
            logger.debug(">>>> save [{} ({})] to [{}]", file, originalFileName, destinationPath);
        }
        Path srcFile = file.toPath();
        Path destFile = resolveInFolder(destinationPath, originalFileName);

        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the file under its original name into destinationPath, replacing any existing copy,
     * then hands it to the desktop's default application for its type.
     */
    public static void openAttachment(Path srcFile, String originalFileName, String destinationPath) throws SKSJException, IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(">>>> open [{}] from [{}]", originalFileName, destinationPath);
        }

        Path destFile = resolveInFolder(destinationPath, originalFileName);

        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
        Desktop.getDesktop().open(destFile.toFile());
    }

    /**
     * The save dialog starts in the remembered folder, and cancelling throws. The new folder is
     * stored before the overwrite question, so it persists even if the user declines to overwrite.
     */
    public static void saveAttachment(Path srcFile, String originalFileName) throws SKSJException, IOException
    {

        SksView view = UIManager.getView();

        File destinationPath = view.showFileSaverDialog(originalFileName, SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (destinationPath == null)
        {
            throw new SKSJException.OperationCancelledException();
        }

        setFolder4Attachments(destinationPath);

        if (logger.isDebugEnabled())
        {
            logger.debug(">>>> save [{}] to [{}]", originalFileName, destinationPath);
        }
        Path destFile = destinationPath.toPath();

        // Only an existing target asks for confirmation; declining throws
        // OperationCancelledException and leaves that file untouched.
        if (Files.exists(destFile))
        {
            String msg = String.format(SksLanguage.getBundle().getString("REWRITE_FILE"), destinationPath);
            Object[] options = new String[]{SksLanguage.getBundle().getString("YES"), SksLanguage.getBundle().getString("NO")};
            if (!SksjView.confirmWarning(msg, options))
            {
                throw new SKSJException.OperationCancelledException();
            }
        }

        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);

        String msg = String.format(SksLanguage.getBundle().getString("CHECK_SAVED_ATTACHED_FILE"), destinationPath);
        SksjView.showWarning(msg);
    }

    // retVal 2 opens each attachment (falling back to saving it), 4 saves it
    public static void saveAttachments(AttachmentToken[] references, int retVal) throws SKSJException, IOException
    {
        // References are handled in order; a cancellation or IO error from saveAttachment ends the
        // loop, so later attachments are not processed. Values of retVal other than 2 and 4 do
        // nothing.
        for (AttachmentToken r : references)
        {
            File file = r.getLocalFile();
            String originalFileName = r.getOriginalName();

            Path fPath = file.toPath();

            logger.debug("saveAttachments references = {}", fPath);

            if (2 == retVal)

            {
                try
                {
                    openAttachment(fPath, originalFileName, SKSJMount.getTmpDir());
                }
                catch (Throwable ex)
                {
                    String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
                    SksjView.showWarning(msg);
                    saveAttachment(fPath, originalFileName);
                }
            }
            else if (4 == retVal)
            {
                saveAttachment(fPath, originalFileName);
            }
        }
    }
}
