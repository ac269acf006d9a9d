/*
 * Outcome of a file-server command: a result object or status code.
 */
package com.bmob.btp.callback;

public interface BTPCommandListener {

    void onSuccess(Object result);

    void onError(int statusCode, String message);
}
