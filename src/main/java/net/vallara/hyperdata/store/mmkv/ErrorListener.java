/*
 * Callback that receives an exception for each failed memory-storage write.
 */
package net.vallara.hyperdata.store.mmkv;

public interface ErrorListener {

    void onError(Exception e);
}
