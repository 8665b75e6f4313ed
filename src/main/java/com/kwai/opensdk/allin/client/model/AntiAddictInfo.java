/*
 * A mutable holder for the anti-addiction state; isNormal is derived from status alone and is true
 * only when status is 0.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The server's anti-addiction state for the user; status 0 is normal.
 */
public class AntiAddictInfo {
    private boolean anonymous;
    private boolean canClose;
    private String message;
    /**
     * Any non-zero status, e.g. 1 or -1, makes isNormal false; the field starts at 0, so a freshly
     * made object reads as normal.
     */
    private int status;

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isNormal() {
        return status == 0;
    }

    @Override
    public String toString() {
        // Only message is quoted, so a null message prints as 'null'; the two flags and status
        // print bare.
        return "AntiAddictInfo{anonymous=" + anonymous + ", canClose=" + canClose
                + ", message='" + message + "', status=" + status + "}";
    }
}
