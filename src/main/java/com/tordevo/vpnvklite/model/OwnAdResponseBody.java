package com.tordevo.vpnvklite.model;

import com.google.gson.annotations.SerializedName;

/**
 * Тело ответа рекламы.
 */

public class OwnAdResponseBody {

    /**
     * The JSON keys "ad" and "url" fix the wire format; the Java field names can change freely.
     */
    @SerializedName("ad")
    private String html;
    @SerializedName("url")
    private String clickUrl;

    public OwnAdResponseBody() {
    }

    /**
     * Html код.
     * @return код рекламы
     */
    public String getHtml() {
        return html;
    }

    /**
     * Ссылка клика.
     * @return ссылка клика
     */
    public String getClickUrl() {
        return clickUrl;
    }
}
