/*
 * Column names and URIs for the fish table and its grouped view. The column strings match the fish
 * create statement in DatabaseHelper, and appending a numeric search_id to CONTENT_GROUP_URI asks
 * the provider for the fish of that one group.
 */
package com.velvarex.bakuchomeasure.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class FishColumns implements BaseColumns {
    //魚ID
    public static final String FISH_ID = "fish_id";
    //魚名
    public static final String NAME = "name";
    //表示ソート順ID
    public static final String SEARCH_ID = "search_id";
    //表示ソート順名（あ行、か行、その他、Englishなど）
    public static final String SEARCH_KEY = "search_key";
    //表示順
    public static final String SORT_ORDER = "sort_order";

    /**
     * Querying this bare URI returns one row per reading group from the provider's union query,
     * not fish rows.
     */
    public static final Uri CONTENT_GROUP_URI = Uri.parse("content://com.velvarex.bakuchomeasure.dressdb/groups");
    public static final Uri CONTENT_URI = Uri.parse("content://com.velvarex.bakuchomeasure.dressdb/fish");
    public static final String CONTENT_GROUP_TYPE = "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.group";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.fish";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.velvarex.bakuchomeasure.fish";

    public FishColumns() {

    }
}
