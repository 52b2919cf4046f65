/*
 * A block of extra information with a number, a text and a link; with no setters, only
 * reflection-based deserialization fills them.
 */
package com.tordevo.vpnvklite.model;

/**
 * Блок дополнительной информации.
 */

public class Info {
    private String number;
    private String text;
    private String url;

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
