/*
 * Resolves a single reference URI during XML signature processing. engineCanResolve accepts an
 * attribute only when its value equals the remote URI given to addFile, ignoring case, and
 * engineResolve then serves the content of the paired local file. addFile must be called first;
 * until then both fields are empty strings.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import java.io.FileInputStream;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;

public class ResolverSKSAttachment extends ResourceResolverSpi
{

    /**
     * Holds one pair only; each addFile call replaces the previous one.
     */
    private String remoteUri = "";
    private String localPath = "";


    private static final Logger logger = LoggerFactory.getLogger(ResolverSKSAttachment.class);


    public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {

        logger.info(String.format("resolving local = %s, remote = %s ", localPath, remoteUri));

        try {
            logger.info(String.format("forming URI baseURI = %s, NodeValue = %s ", BaseURI, uri.getNodeValue()));

            logger.debug("creating file stream");

            // Reads localPath whatever the attribute says. Any failure, such as a missing file, is
            // wrapped in ResourceResolverException together with the attribute and base URI.
            FileInputStream inputStream = new FileInputStream(localPath);

            XMLSignatureInput result = new XMLSignatureInput(inputStream);

            logger.info("setting source uri");

            result.setSourceURI(uri.getNodeValue());

            return result;
        } catch (Exception ex) {
            throw new ResourceResolverException("generic.EmptyMessage", ex, uri, BaseURI);
        }
    }

    public boolean engineCanResolve(Attr uri, String BaseURI) {

        if (uri == null)
        {
            return false;
        }

        String uriNodeValue = uri.getNodeValue();

        logger.info(String.format("ask if i can resolve %s ", uriNodeValue));

        // Case-insensitive, so a URI that differs from the registered one only in letter case
        // still matches.
        return uriNodeValue.equalsIgnoreCase(remoteUri);
    }

    public void addFile(String localURI, String remoteURI) {
        localPath = localURI;
        remoteUri = remoteURI;
    }





}
