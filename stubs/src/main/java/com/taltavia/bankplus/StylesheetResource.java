package com.taltavia.bankplus;

import java.io.InputStream;

/**
 * Stand-in for the bank's stylesheet resource: a resource of this library (such as
 * /com/taltavia/bankplus/stylesheets.properties, whose xslt.stylesheet.default names the default
 * document stylesheet).
 */
public class StylesheetResource {

    private final String path;

    public StylesheetResource(String path) {
        this.path = path;
    }

    /** The resource's stream, null when there is no such resource. */
    public InputStream getAsStream() {
        return StylesheetResource.class.getResourceAsStream(path);
    }
}
