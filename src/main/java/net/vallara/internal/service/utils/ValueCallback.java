package net.vallara.internal.service.utils;

import net.vallara.service.b.AcbError;

/**
 * defines callback method.
 * when the asyn method done, the callback method will be called according to the result.
 * onResult() should be called at only outCome value of each catagory i.e: for value of type X
 * <code>
 * <ul>
 * <li>onResult(x, null) : success</li>
 * <li>onResult(null, error) : failed, detailed reason may be given in error</li>
 * </ul>
 * </code>
 */
public interface ValueCallback<T> {
    /**
     * get the result of the api.
     * <code>
     * <ul>
     *    <li>success: onResult(value, null)</li>
     *    <li>failed : onResult(null, error)</li>
     * </ul>
     * </code>
     * @param value outcome value when succeed, will be null when fail
     * @param error outcome error when failed, will be null when success
     */
    void onResult(T value, AcbError error);
}
