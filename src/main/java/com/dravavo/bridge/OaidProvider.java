/*
 * Reads the OAID through a system content provider query and returns the first row's value column,
 * or null.
 */
package com.dravavo.bridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class OaidProvider {
    private boolean initialized = false;
    String cachedOaid = null;
    private Context context;

    public OaidProvider(Context context) {
        this.context = context;
    }

    public String queryOaid() {
        String result = null;
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        // The query returns null when no such provider is installed; exceptions it throws are not
        // caught and reach the caller.
        Cursor idCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (idCursor != null) {
            if (idCursor.moveToNext()) {
                int columnIndex = idCursor.getColumnIndex("value");
                result = idCursor.getString(columnIndex);
            }
            idCursor.close();
        }
        return result;
    }

}
