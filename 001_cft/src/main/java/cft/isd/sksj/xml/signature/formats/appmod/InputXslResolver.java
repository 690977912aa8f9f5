/*
 * Resolves URIs to a local copy of an XSL text held in memory instead of downloading anything,
 * writing the text as windows-1251 into a random file under the mount's temp folder. The first
 * resolve caches its reference, and later calls return that same reference whatever URI they are
 * given.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJMount;

import com.taltavia.tools.utils.CopyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cft.web.xmlsig.attach.FileReference;

public class InputXslResolver extends DseFileResolver {

    private static final Logger logger = LoggerFactory.getLogger(InputXslResolver.class);

    public InputXslResolver (String xsl) {
        // No file manager client or upload URL is passed, and the resolve below uses neither.
        super(null, null, new File(SKSJMount.getTmpDir()));
        this.xsl = xsl;
    }

    @Override
    public FileReference resolve(String uri) throws IOException {
        logger.info("skip download, raw xsl [{}]", uri);
        if(reference != null) {
            logger.info("reference already resolved");
            return reference;
        }

        URL url = new URL(uri);

        String originalName = getOriginalName(url);
        File localFile = getRandomFile();

        logger.trace("resolve url [{}] -> [{}]", url, localFile.getAbsolutePath());
        try (OutputStream os = new FileOutputStream(localFile)) {
            CopyUtils.copy(new ByteArrayInputStream(xsl.getBytes("windows-1251")), os);
        }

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
        logger.trace("no transformed");
        reference = retval;
        return retval;
    }

    /**
     * Unlike the parent's version, this ignores the query: "/x/style.xsl?localURI=a" gives
     * "style.xsl".
     */
    private String getOriginalName(URL url){
        return url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
    }

    private String xsl;

}
