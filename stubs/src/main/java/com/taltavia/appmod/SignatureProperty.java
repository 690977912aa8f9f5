package com.taltavia.appmod;

/**
 * Stand-in for the signer's extra signature property: written by XMLSigner as an element
 * {@code <name>value</name>} in the signature's SignatureProperty (empty for a null value).
 */
public class SignatureProperty {

    private final String name;
    private final String value;

    protected SignatureProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
