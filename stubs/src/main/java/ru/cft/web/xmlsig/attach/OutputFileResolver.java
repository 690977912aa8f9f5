package ru.cft.web.xmlsig.attach;

import java.io.IOException;

/**
 * Stand-in for the XML-signature library's attachment sink: uploads the reference's local file
 * and returns (and sets) its manifest URI.
 */
public interface OutputFileResolver {

    String post(FileReference reference) throws IOException;
}
