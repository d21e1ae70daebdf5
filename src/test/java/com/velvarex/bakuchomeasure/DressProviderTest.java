/*
 * Robolectric tests that drive DressProvider only through the ContentResolver. Before each test,
 * fish in four search groups and two areas are inserted. Helpers insert rows with sort_order equal
 * to the server id and read one column from a URI that must match exactly one row. The tests check
 * grouped fish listings and which id an item URI addresses for each operation. They also check the
 * MIME types and which URIs refuse an insert or delete.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.db.FishColumns;
import com.velvarex.bakuchomeasure.db.TopColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: DressProvider through the content resolver, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class DressProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertFish(long fishId, String name, int searchId, String searchKey) {
        ContentValues values = new ContentValues();
        values.put("fish_id", fishId);
        values.put("name", name);
        values.put("search_id", searchId);
        values.put("search_key", searchKey);
        // sort_order mirrors fish_id, so ordering by it follows insertion order in these tests.
        values.put("sort_order", fishId);
        return resolver.insert(FishColumns.CONTENT_URI, values);
    }

    private Uri insertArea(long areaId, String name) {
        ContentValues values = new ContentValues();
        values.put("area_id", areaId);
        values.put("name", name);
        values.put("sort_order", areaId);
        return resolver.insert(AreaColumns.CONTENT_URI, values);
    }

    private String single(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, null)) {
            // Exactly one row must match, so a URI that hits no row or several fails here before
            // any value is read.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Before
    public void fill() {
        insertFish(21, "アジ", 1, "ア");
        insertFish(22, "イサキ", 1, "ア");
        insertFish(23, "Bass", 12, "英");
        insertFish(24, "Other", 11, "他");
        insertFish(25, "カサゴ", 2, "カ");
        insertArea(7, "関東");
        insertArea(8, "近畿");
    }

    @Test
    public void groupsListOneRowPerSearchIdWithTheirLabels() {
        // Groups come back one per distinct search_id in ascending order, labelled by group rather
        // than by the stored search_key: search_id 1 was stored with ア but is listed as ア行.
        String[][] expected = {{"1", "ア行"}, {"2", "カ行"}, {"11", "その他"}, {"12", "English"}};
        try (Cursor groups = resolver.query(FishColumns.CONTENT_GROUP_URI, null, null, null, null)) {
            assertEquals(expected.length, groups.getCount());
            for (String[] row : expected) {
                groups.moveToNext();
                assertEquals(row[0], groups.getString(groups.getColumnIndex("_id")));
                assertEquals(row[1], groups.getString(groups.getColumnIndex("search_key")));
            }
        }
        // A search_id appended to the group URI lists that group's fish; ordered by _id, イサキ,
        // inserted after アジ, is last.
        try (Cursor fish = resolver.query(Uri.withAppendedPath(FishColumns.CONTENT_GROUP_URI, "1"),
                new String[]{"name"}, null, null, "_id")) {
            assertEquals(2, fish.getCount());
            fish.moveToLast();
            assertEquals("イサキ", fish.getString(0));
        }
    }

    @Test
    public void itemUrisQueryByServerIdButUpdateAndDeleteByRowId() {
        // Appending an id to the collection URI queries by server id: 25 is カサゴ's fish_id.
        assertEquals("カサゴ", single(ContentUris.withAppendedId(FishColumns.CONTENT_URI, 25), "name"));
        assertEquals("近畿", single(ContentUris.withAppendedId(AreaColumns.CONTENT_URI, 8), "name"));

        Uri row = insertFish(26, "サバ", 3, "サ");
        ContentValues rename = new ContentValues();
        rename.put("name", "マサバ");
        // The URI returned by insert addresses the row, and an update through it changes one row.
        // An extra selection is combined with that row, so a name that does not match updates
        // nothing.
        assertEquals(1, resolver.update(row, rename, null, null));
        assertEquals(0, resolver.update(row, rename, "name = ?", new String[]{"none"}));
        assertEquals("マサバ", single(ContentUris.withAppendedId(FishColumns.CONTENT_URI, 26), "name"));
        assertEquals(1, resolver.delete(row, null, null));

        Uri area = insertArea(9, "九州");
        assertEquals(1, resolver.update(area, rename, null, null));
        assertEquals(1, resolver.update(AreaColumns.CONTENT_URI, rename, "area_id = ?", new String[]{"7"}));
        assertEquals(1, resolver.delete(area, null, null));
        // Only areas 7 and 8 remain after row 9 is deleted, and five fish remain once 26 is gone.
        assertEquals(2, resolver.delete(AreaColumns.CONTENT_URI, null, null));
        assertEquals(5, resolver.delete(FishColumns.CONTENT_URI, null, null));
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals(FishColumns.CONTENT_TYPE, resolver.getType(FishColumns.CONTENT_URI));
        assertEquals(FishColumns.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(FishColumns.CONTENT_URI, 1)));
        assertEquals(FishColumns.CONTENT_GROUP_TYPE, resolver.getType(FishColumns.CONTENT_GROUP_URI));
        // A group URI with a search_id still reports the group type, not an item type.
        assertEquals(FishColumns.CONTENT_GROUP_TYPE, resolver.getType(Uri.withAppendedPath(FishColumns.CONTENT_GROUP_URI, "1")));
        assertEquals(AreaColumns.CONTENT_TYPE, resolver.getType(AreaColumns.CONTENT_URI));
        assertEquals(AreaColumns.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(AreaColumns.CONTENT_URI, 1)));
        try {
            // Inserting into the group URI and deleting from TopColumns.CONTENT_URI are both
            // refused with IllegalArgumentException.
            resolver.insert(FishColumns.CONTENT_GROUP_URI, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(TopColumns.CONTENT_URI, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
