package cft.isd.sksj.xml.signature;

import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;

import com.taltavia.isd.sksj.core.SKSJException;

import org.w3c.dom.Element;

/**
 * Picks the implementation of a signature format.
 */
public final class XMLSignatureFactory {

    /**
     * @param id the id of an XML_FORMAT
     * @throws SKSJException.IncorrectOptionException for an unknown id
     */
    public static XMLSignature getInstance(int id) throws SKSJException.IncorrectOptionException {
        if (id == XML_FORMAT.OLD_SKSB.getId()) {
            return AppmodSignatureImpl.newInstance();
        }
        throw new SKSJException.IncorrectOptionException("signature format " + id);
    }

    /**
     * The implementation that verifies a received document; every document is read in the
     * OLD_SKSB format.
     */
    public static XMLSignature getInstance(Element root) {
        return AppmodSignatureImpl.newInstance();
    }

    private XMLSignatureFactory() {
    }
}
