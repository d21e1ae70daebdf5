/*
 * Column names, content URI and MIME types for a tops collection with start, end and file_name
 * columns, under the same authority as DressProvider.
 */
package com.velvarex.bakuchomeasure.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TopColumns implements BaseColumns {
    public static final String START = "start";
    public static final String END = "end";
    public static final String FILE_NAME = "file_name";
    public static final Uri CONTENT_URI = Uri.parse("content://com.velvarex.bakuchomeasure.dressdb/tops");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.top";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.velvarex.bakuchomeasure.top";
}
