/*
 * Client-side key/value store backed by the structure provider. save sends every write as an
 * update, letting the provider insert or overwrite depending on expiry, and clear deletes the row
 * for a key. Both go through RetryingResolver against the info URI.
 */
package net.vallara.hyperdata.structure;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import net.vallara.hyperdata.HyperStructure;
import net.vallara.hyperdata.support.RetryingResolver;

public class HyperStructureImpl implements HyperStructure {

    private Context context;
    private Uri uri;

    public HyperStructureImpl(Context context) {
        this.context = context;
        uri = HyperStructureProvider.getInfoUri(context);
    }

    @Override
    public void clear(String key) {
        String where = StructureContract.Columns.KEY + "=?";
        String[] selectionArgs = {key};
        RetryingResolver.deleteWithRetry(context, uri, where, selectionArgs);
    }

    @Override
    public boolean save(String key, String value, long expires) {
        ContentValues values = new ContentValues();
        values.put(StructureContract.Columns.KEY, key);
        values.put(StructureContract.Columns.VALUE, value);
        values.put(StructureContract.Columns.EXPIRES, expires);
        // START_TIME is the save time; the provider measures the expiry window from it on the next
        // save of the same key.
        values.put(StructureContract.Columns.START_TIME, System.currentTimeMillis());
        String where = StructureContract.Columns.KEY + "=?";
        String[] selectionArgs = {key};
        int ret = RetryingResolver.updateWithRetry(context, uri, values, where, selectionArgs);
        return ret > 0;
    }
}
