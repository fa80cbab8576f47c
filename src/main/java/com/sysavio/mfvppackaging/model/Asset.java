/*
 * A mutable bean that holds one asset's scalar fields and its ordered key/value parameters.
 * Setters replace single fields. Parameters can only be added, never replaced as a whole. When
 * JsonUtils writes an asset, its getters give the JSON property names, and parameters becomes an
 * array of key/value objects.
 */
package com.sysavio.mfvppackaging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset as the packaging service stores it in a catalog.
 */
public class Asset {

    private String id;
    private String type;
    private String accessUrl;
    private String sourceUrl;
    private String contentId;
    private String name;
    /**
     * The list is created empty and never swapped. getParameters returns this same list, so a
     * caller that changes it changes the asset. Entries keep the order in which they were added.
     */
    private final List<Parameter> parameters = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * Appends with no check, so duplicate keys and null entries are both kept.
     */
    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }
}
