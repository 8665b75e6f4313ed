/*
 * Outcomes of a download; getCode gives the int 1 to 3 that the download report carries as
 * download_status.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadStatusType {
    SUCCESS(1), FAIL(2), CANCEL(3);

    private final int code;

    DownloadStatusType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
