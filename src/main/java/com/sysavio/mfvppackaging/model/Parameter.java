/*
 * An immutable pair: both fields are final and set once by the constructor, which accepts null for
 * either.
 */
package com.sysavio.mfvppackaging.model;

/**
 * One key/value entry of an asset's parameters.
 */
public class Parameter {

    private final String key;
    private final String value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
