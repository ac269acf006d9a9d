/*
 * Plain bean: an exists flag and a status code, false and 0 until set.
 */
package com.bmob.btp.file;

/**
 * What a file call answers at once; its results reach the listener later.
 */
public class BTPFileResponse {

    private boolean exists;
    private int statusCode;

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
