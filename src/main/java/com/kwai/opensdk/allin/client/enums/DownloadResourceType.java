/*
 * Kinds of downloaded resource; getCode gives the int 1 to 3 that the download report carries as
 * download_type.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadResourceType {
    FULL(1), PATCH(2), OTHER(3);

    private final int code;

    DownloadResourceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
