/*
 * Read-only holder for a stored asset's id; nothing shown here sets the field.
 */
package com.sysavio.mfvppackaging.model;

/**
 * The body of a 201 answer to an add: the stored asset, of which only the id is read.
 */
public class AddAssetSuccResponse {

    private String id;

    public String getId() {
        return id;
    }
}
