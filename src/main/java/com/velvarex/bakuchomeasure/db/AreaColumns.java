/*
 * Column names, content URI and MIME types for the areas table; the column strings match the areas
 * create statement in DatabaseHelper, and the type strings match what DressProvider.getType
 * returns for areas URIs.
 */
package com.velvarex.bakuchomeasure.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class AreaColumns implements BaseColumns {
    public static final String AREA_ID = "area_id";
    public static final String NAME = "name";
    public static final String SORT_ORDER = "sort_order";
    public static final Uri CONTENT_URI = Uri.parse("content://com.velvarex.bakuchomeasure.dressdb/areas");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.area";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.velvarex.bakuchomeasure.area";
    public AreaColumns() {
    }
}
