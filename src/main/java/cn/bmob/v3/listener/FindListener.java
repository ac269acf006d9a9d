/*
 * Abstract callbacks for a query: the matching objects or an error.
 */
package cn.bmob.v3.listener;

import java.util.List;

public abstract class FindListener<T> {

    public abstract void onSuccess(List<T> results);

    public abstract void onError(int code, String message);
}
