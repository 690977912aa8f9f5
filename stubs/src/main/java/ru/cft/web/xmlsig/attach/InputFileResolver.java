package ru.cft.web.xmlsig.attach;

import java.io.IOException;

/**
 * Stand-in for the XML-signature library's attachment source: turns a manifest URI into a
 * reference whose local file holds the attachment's bytes.
 */
public interface InputFileResolver {

    FileReference resolve(String uri) throws IOException;
}
