/*
 * Exposes dress.db through a content provider under one authority, mapping URIs to the fish and
 * areas tables with the UriMatcher built in the static block. query builds cursors with
 * SQLiteQueryBuilder, except for the groups URI, which runs a fixed raw SQL union. insert, update
 * and delete write through the writable database and notify the content resolver so that observing
 * cursors refresh. Single-row URIs take a numeric id from path segment 1 and put it straight into
 * the where clause. The DatabaseHelper made in onCreate is shared by every call.
 */
package com.velvarex.bakuchomeasure.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DressProvider extends ContentProvider {
    /**
     * Created in onCreate; SQLiteOpenHelper opens the database lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Match codes returned by mUriMatcher; each pairs with one addURI pattern in the static block.
     */
    private static final int FISHES = 1;
    private static final int FISH = 2;
    private static final int AREAS = 3;
    private static final int AREA = 4;
    private static final int GROUPS = 5;
    private static final int FISH_LIST = 6;
    private static final UriMatcher mUriMatcher;
    public static final String AUTHORITY = "com.velvarex.bakuchomeasure.dressdb";

    public DressProvider() {
    }

    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The returned strings equal the CONTENT_TYPE and CONTENT_ITEM_TYPE constants of FishColumns
     * and AreaColumns; groups and groups/# both report the group collection type.
     */
    public String getType(Uri uri) {
        switch(mUriMatcher.match(uri)) {
            case FISHES:
                return "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.fish";
            case FISH:
                return "vnd.android.cursor.item/vnd.com.velvarex.bakuchomeasure.fish";
            case FISH_LIST:
            case GROUPS:
                return "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.group";
            case AREAS:
                return "vnd.android.cursor.dir/vnd.com.velvarex.bakuchomeasure.area";
            case AREA:
                return "vnd.android.cursor.item/vnd.com.velvarex.bakuchomeasure.area";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getReadableDatabase();
        Cursor cursor;
        // Yields one row per distinct search_id and label: keys other than '他' and '英' get "行"
        // appended (a key 'か' becomes 'か行'), '他' rows become "その他" and '英' rows become "English",
        // with search_id aliased to _id as CursorAdapter requires. Projection, selection,
        // arguments and sortOrder are all ignored on this path.
        if (mUriMatcher.match(uri) == GROUPS) {
            cursor = sqlitedatabase.rawQuery("select distinct search_id as _id, (search_key || \"行\") as search_key from  fish where search_key != '他'  and   search_key != '英'  union select distinct search_id as _id, \"その他\" as search_key from  fish where search_key == '他'  union select distinct search_id as _id, \"English\" as search_key from  fish where search_key == '英'  order by search_id", new String[0]);
        } else {
            SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
            switch(mUriMatcher.match(uri)) {
                case FISHES:
                    sqlitequerybuilder.setTables("fish");
                    break;
                case FISH_LIST:
                    // Filters fish by the group id from groups/#, so groups/3 gives "search_id=3";
                    // SQLiteQueryBuilder ANDs any caller selection onto this clause.
                    sqlitequerybuilder.appendWhere((new StringBuilder()).append("search_id=").append(uri.getPathSegments().get(1)).toString());
                    sqlitequerybuilder.setTables("fish");
                    break;
                case FISH:
                    // This path filters on fish_id, whereas update and delete for fish/# filter on
                    // the _id row key.
                    sqlitequerybuilder.appendWhere((new StringBuilder()).append("fish_id=").append(uri.getPathSegments().get(1)).toString());
                    sqlitequerybuilder.setTables("fish");
                    break;
                // There is no break: AREA falls through to AREAS so the area_id filter gets its
                // table set.
                case AREA:
                    sqlitequerybuilder.appendWhere((new StringBuilder()).append("area_id=").append(uri.getPathSegments().get(1)).toString());
                case AREAS:
                    sqlitequerybuilder.setTables("areas");
            }
            cursor = sqlitequerybuilder.query(sqlitedatabase, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // A change notified for this URI or any URI below it makes the cursor's content observers
        // fire, so an insert notified as fish/12 reaches a cursor opened on fish.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Only the two collection URIs accept inserts. insertOrThrow raises SQLException on a failed
     * insert rather than returning -1, so the final return of null is reached only if a negative
     * row id comes back.
     */
    public Uri insert(Uri uri, ContentValues contentvalues) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        switch(mUriMatcher.match(uri)) {
            case FISHES:
                long fishRowId = sqlitedatabase.insertOrThrow("fish", "", contentvalues);
                if (fishRowId >= 0L) {
                    Uri fishUri = ContentUris.withAppendedId(FishColumns.CONTENT_URI, fishRowId);
                    getContext().getContentResolver().notifyChange(fishUri, null);
                    return fishUri;
                }
                break;
            case AREAS:
                long areaRowId = sqlitedatabase.insertOrThrow("areas", "", contentvalues);
                if (areaRowId >= 0L) {
                    Uri areaUri = ContentUris.withAppendedId(AreaColumns.CONTENT_URI, areaRowId);
                    getContext().getContentResolver().notifyChange(areaUri, null);
                    return areaUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return null;
    }

    /**
     * Item URIs match on _id with the caller's selection wrapped in parentheses and ANDed on, so
     * fish/7 with selection "name=?" becomes "_id=7 AND (name=?)"; collection URIs pass the
     * selection through unchanged.
     */
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        int count;
        switch(mUriMatcher.match(uri)) {
            case FISHES:
                count = sqlitedatabase.update("fish", contentvalues, selection, selectionArgs);
                break;
            case FISH:
                String fishId = uri.getPathSegments().get(1);
                String fishWhere;
                if (!TextUtils.isEmpty(selection))
                    fishWhere = (new StringBuilder()).append(" AND (").append(selection).append(")").toString();
                else
                    fishWhere = "";
                count = sqlitedatabase.update("fish", contentvalues, (new StringBuilder())
                        .append("_id=").append(fishId).append(fishWhere).toString(), selectionArgs);
                break;
            case AREA:
                String areaId = uri.getPathSegments().get(1);
                String areaWhere;
                if (!TextUtils.isEmpty(selection))
                    areaWhere = (new StringBuilder()).append(" AND (").append(selection).append(")").toString();
                else
                    areaWhere = "";
                count = sqlitedatabase.update("areas", contentvalues, (new StringBuilder())
                        .append("_id=").append(areaId).append(areaWhere).toString(), selectionArgs);
                break;
            case AREAS:
                count = sqlitedatabase.update("areas", contentvalues, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Fires even when no row changed, and uses the URI as given, so an update on areas/4 still
        // reaches cursors opened on areas.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds its where clause and notifies exactly as update does; a null selection on a
     * collection URI deletes every row in that table.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        int count;
        switch(mUriMatcher.match(uri)) {
            case FISHES:
                count = sqlitedatabase.delete("fish", selection, selectionArgs);
                break;
            case FISH:
                String fishId = uri.getPathSegments().get(1);
                String fishWhere;
                if (!TextUtils.isEmpty(selection))
                    fishWhere = (new StringBuilder()).append(" AND (").append(selection).append(")").toString();
                else
                    fishWhere = "";
                count = sqlitedatabase.delete("fish", (new StringBuilder())
                        .append("_id=").append(fishId).append(fishWhere).toString(), selectionArgs);
                break;
            case AREA:
                String areaId = uri.getPathSegments().get(1);
                String areaWhere;
                if (!TextUtils.isEmpty(selection))
                    areaWhere = (new StringBuilder()).append(" AND (").append(selection).append(")").toString();
                else
                    areaWhere = "";
                count = sqlitedatabase.delete("areas", (new StringBuilder())
                        .append("_id=").append(areaId).append(areaWhere).toString(), selectionArgs);
                break;
            case AREAS:
                count = sqlitedatabase.delete("areas", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        // Because # matches digits only, path segment 1 is always numeric wherever it is used.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "fish", FISHES);
        mUriMatcher.addURI(AUTHORITY, "fish/#", FISH);
        mUriMatcher.addURI(AUTHORITY, "areas", AREAS);
        mUriMatcher.addURI(AUTHORITY, "areas/#", AREA);
        mUriMatcher.addURI(AUTHORITY, "groups", GROUPS);
        mUriMatcher.addURI(AUTHORITY, "groups/#", FISH_LIST);
    }
}
