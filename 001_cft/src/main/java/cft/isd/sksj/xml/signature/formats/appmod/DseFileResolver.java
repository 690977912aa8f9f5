/*
 * Maps URIs found in signature manifests to local files and uploads files back through a
 * FileManagerClient. resolve first rewrites the URI through the alias table and downloads it into
 * a fresh random file under the storage folder. When the download fails, it asks the user to pick
 * a file instead. Each resolve overwrites the shared originalName, isLocalReference and reference
 * fields, so their getters describe the last resolve only. post and recover apply the same alias
 * rewriting to their upload URL, so aliases should be added before these calls and before resolve.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.CopyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cft.web.xmlsig.attach.FileReference;
import ru.cft.web.xmlsig.attach.InputFileResolver;
import ru.cft.web.xmlsig.attach.OutputFileResolver;

public class DseFileResolver implements InputFileResolver, OutputFileResolver {

    private static final Logger logger = LoggerFactory.getLogger(DseFileResolver.class);

    private FileManagerClient fileManagerClient;
    private String fileManagerUrl;
    private File dseStorageFolder;
    /**
     * Pattern for the per-day subfolder names made by getRandomFile.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private SecureRandom random;
    /**
     * Maps a signature URI prefix to a real server prefix; a null key or value is never stored.
     */
    private HashMap<String, String> fileManagerAliases = new HashMap<String, String>();
    private String originalName = "";
    private boolean isLocalReference;

    public DseFileResolver(FileManagerClient fileManagerClient, String fileManagerUrl, File dseStorageFolder) {
        this.fileManagerClient = fileManagerClient;
        this.dseStorageFolder = dseStorageFolder;
        this.fileManagerUrl   = fileManagerUrl;
        try {
            // If SHA1PRNG is unavailable, the error is only logged and random stays null.
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Ошибка создания экземпляра SecureRandom", e);
        }
        reference = null;
    }

    public void addFileManagerAlias(String signatureUri, String realUri) {
        if (signatureUri != null && realUri != null)
            fileManagerAliases.put(signatureUri, realUri);
    }

	protected FileReference reference;

    public FileReference resolve(String uri) throws IOException {
        logger.debug("uri for resolve = [{}]", uri);
        // A MalformedURLException from a bad rewritten URI propagates as an IOException.
        URL url = new URL(resolveServerUriAliases(uri));

        try {
            // A query that fails to parse is ignored, leaving originalName as the previous resolve
            // set it.
            originalName = getOriginalName(url);
        } catch (IOException e) { }
        
        File localFile;
        try {

            URLConnection con = fileManagerClient.openDownloadConnection(url);
            localFile = getRandomFile();
            logger.trace("resolve url [{}] -> [{}]", url, localFile.getAbsolutePath());
            try (OutputStream os = new FileOutputStream(localFile)) {
                CopyUtils.copy(con.getInputStream(), os);
            }
            isLocalReference = false;
        } catch (IOException ex){
            logger.info("failed to download [{}], {}", url.toString(), ex.getMessage());
            try {
                SksView view = UIManager.getView();
                // As a fallback, the user picks a local file, with originalName suggested and the
                // configured current folder as the start. A null choice, like any error here,
                // surfaces as an IOException carrying only the message.
                localFile = view.showFileChooserDialog(originalName, SKSJ_CONFIG.CURRENT_FOLDER.get() );
                if(localFile == null){
                    throw new SKSJException.OperationCancelledException();
                }
                logger.trace("get local file = [{}]", localFile.getAbsolutePath());
                isLocalReference = true;
            } catch (Throwable e) {
                throw new IOException(e.getMessage());
            }
        }
        // The reference keeps the URI as given, not the alias-rewritten one, with a fixed _NULL_
        // file link and transformed set to false.
        FileReference retval = new FileReference();
        retval.setFileLink("_NULL_");
        logger.trace("file link [{}]", "_NULL_");
        retval.setManifestUri(uri);
        logger.trace("manifest uri [{}]", uri);
        retval.setOriginalName(originalName);
        logger.trace("original name [{}]", originalName);
        retval.setLocalFile(localFile);
        logger.trace("local file [{}]", localFile);
        retval.setTransformed(false);
        logger.trace("transformed [{}]", false);
		reference = retval;
        return retval;
    }

    public String getOriginalName() {
    	return originalName;
    }

    public boolean isLocalReference() {
    	return isLocalReference;
    }
    
    /**
     * The query is split on '&' and loaded as properties, and localURI is decoded as windows-1251.
     * For example, "?id=7&localURI=report.txt" gives "report.txt". Without localURI, the text
     * after the last '/' of url.getPath() is used.
     */
    private String getOriginalName(URL url) throws IOException {
        String originalName = "";
        String query = url.getQuery();
        if (query != null) {
            query = query.replace('&', '\n');
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(query.getBytes()));
            originalName = URLDecoder.decode(p.getProperty("localURI", ""), "windows-1251");
        }
        // Example: with no localURI, path "/files/a/report.xml" gives "report.xml", and a path
        // ending in '/' gives an empty name.
        if (originalName == null || originalName.length() == 0) {
            originalName = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
        }
        logger.debug("originalName = [{}]", originalName);
        return originalName;
    }
    
    public FileReference getReference() {
    	return reference;
    }
    
    public String resolveServerUriAliases(String uri) {
    	// Prefixes are compared case-insensitively and the first match in HashMap order wins, so
    	// overlapping aliases give no fixed choice. Example: alias "ALIAS/" mapped to "REAL/"
    	// turns "alias/x?id=1" into "REAL/x?id=1"; with no match the URI is returned as is.
    	for (String fileManagerAlias: fileManagerAliases.keySet()) {
    		if (uri.toLowerCase().startsWith(fileManagerAlias.toLowerCase())) {
    			String manifestUri = uri;
    			uri = fileManagerAliases.get(fileManagerAlias)+uri.substring(fileManagerAlias.length());
    			logger.trace("resolveServerUriAliases: translate manifestUri "+manifestUri+" to real "+uri);
    			break;
    		}
        }
    	return uri;
    }
    
    public File getRandomFile() {
        File ret;
        String subDir = dateFormat.format(new Date());
        // The loop draws new names until one doesn't exist, then the day folder is created.
        do {
            ret = new File(dseStorageFolder,subDir+File.separator+nextRandomString(16));
        } while (ret.exists());
        ret.getParentFile().mkdirs();
        return ret;
    }
    
    private String nextRandomString(int len) {
        // Each byte is written as unpadded hex, so 8 random bytes give 8 to 16 characters; 0x0A
        // becomes "a" and 0xFF becomes "ff".
        byte[] bytes = new byte[len/2];
        random.nextBytes(bytes);
        StringBuilder buff = new StringBuilder();
        for (byte aByte : bytes) {
            buff.append(Integer.toHexString(aByte & 0xFF));
        }
        return buff.toString();
    }
    
    public String getRelativeName(File file) throws IOException {
        // Example: storage folder /data/dse and file /data/dse/sub/ab give "sub/ab". The +1 drops
        // the separator, and the file must lie inside the storage folder.
        return file.getCanonicalPath().substring(dseStorageFolder.getCanonicalPath().length()+1);
    }

    public String post(FileReference reference) throws IOException {
        File tempFile = null;
        try {
            File fileToPost;
            if (reference.isTransformed()) { // transformed attachments are uploaded deflated
                // The deflated copy goes to a temp file in the storage folder, which the finally
                // block deletes whether or not the upload succeeds; a failed delete is only
                // logged.
                fileToPost = tempFile = File.createTempFile("tmp",".att",dseStorageFolder);
                try (FileInputStream is = new FileInputStream(reference.getLocalFile())) {
                    try (DeflaterOutputStream os = new DeflaterOutputStream(new FileOutputStream(tempFile))) {
                        byte[] buf = new byte[4096];
                        int read;
                        while ((read = is.read(buf)) >= 0) {
                            os.write(buf, 0, read);
                        }
                    }
                }

            }else{
                fileToPost = reference.getLocalFile();
            }
            String urlToUpload = resolveServerUriAliases(fileManagerUrl);
            String manifestUri = fileManagerClient.post(fileToPost, urlToUpload, reference.getOriginalName());
            // When an alias changed the upload URL and the returned manifest URI starts with the
            // real URL, that prefix is swapped back to fileManagerUrl, so stored manifests keep
            // the configured form. Example: fileManagerUrl "ALIAS/" rewritten to "REAL/" and
            // result "REAL/f1" give "ALIAS/f1".
            if (!urlToUpload.equals(fileManagerUrl) && manifestUri.startsWith(urlToUpload)) {
            	String fmManifestUri = fileManagerUrl + manifestUri.substring(urlToUpload.length());
            	logger.trace("TranslateAliases: "+manifestUri+" -> "+fmManifestUri);
            	manifestUri = fmManifestUri;
            }
            reference.setManifestUri(manifestUri);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete()) {
                    logger.error("Ошибка удаления файла: " + tempFile);
                }
            }
        }
        // The caller's reference is updated in place, and the same manifest URI is returned.
        return reference.getManifestUri();
    }

    public void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException {
        // Only the upload URL is alias-rewritten; originalUri is passed on unchanged.
        fileManagerClient.recover(fileToSend, resolveServerUriAliases(uploadToUrl), originalUri);
    }
}
