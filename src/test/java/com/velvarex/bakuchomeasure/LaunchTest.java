/*
 * Robolectric tests that start the package's launch intent and inspect what the splash leaves
 * behind once it is finishing: the next activity, PrefAccess values, the fish and area rows, and
 * any toast. StubServer is brought up or down per test and is brought up again after each test.
 * One test instead serves an HTML page on localhost:8080. Together the tests cover a first sync,
 * stored tables kept or replaced by their modified times, and a cleared unknown user. They also
 * cover server failures, both with stored tables and without.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.db.FishColumns;
import com.velvarex.bakuchomeasure.util.PrefAccess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Job 1: the launcher syncs the lists and the user from api_info, then opens the top screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * StubServer.up is called again after every test, including those that called StubServer.down.
     */
    @After
    public void serverUp() throws Exception {
        StubServer.up();
    }

    private SplashActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to SplashActivity, so the manifest's launcher entry is
        // checked too.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        StubServer.await(splash::isFinishing);
        return splash;
    }

    @Test
    public void firstRunSyncsListsAndUserThenOpensIndex() throws Exception {
        StubServer.up();
        JSONObject login = new JSONObject(StubServer.login("launcher"));
        PrefAccess.User stored = new PrefAccess.User();
        stored.id = login.getLong("id");
        stored.accessKey = login.getString("access_key");
        // A user is stored with the id and access key from StubServer.login; after launch, its
        // name and area are expected to be filled in.
        PrefAccess.setUser(app, stored);

        SplashActivity splash = launch();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1767225600L, PrefAccess.getModified(app, PrefAccess.PREF_KEY_FISH));
        assertEquals(1767225600L, PrefAccess.getModified(app, PrefAccess.PREF_KEY_AREA));
        assertEquals("launcher", PrefAccess.getUser(app).name);
        assertEquals(1, PrefAccess.getUser(app).areaId);
        assertEquals(StubServer.BASE + "/top.png", PrefAccess.getTopImageUrl(app));
        long now = System.currentTimeMillis() / 1000;
        long[] period = PrefAccess.getTopImagePeriod(app);
        // The stored top-image period must contain now, counted in seconds, which is the unit
        // IndexActivity compares with.
        assertTrue(period[0] <= now && now <= period[1]);

        // Mapped keys keep their ids; ガ and ブ are numbered after the 12 mapped keys, and the
        // second ガ fish reuses 13.
        String[][] expected = {{"1", "アジ", "1", "1"}, {"2", "イサキ", "1", "2"}, {"8", "ガシラ", "13", "8"},
                {"9", "Black bass", "12", "9"}, {"10", "ブダイ", "14", "10"}, {"11", "ゴンズイ", "13", "11"},
                {"12", "その他の魚", "11", "12"}};
        try (Cursor fish = app.getContentResolver().query(FishColumns.CONTENT_URI,
                new String[]{"fish_id", "name", "search_id", "sort_order"}, null, null, "sort_order")) {
            // Twelve fish rows exist, but only the seven listed are checked. Each is found at
            // position sort_order - 1: ガシラ, with sort_order 8, is at position 7.
            assertEquals(12, fish.getCount());
            for (String[] row : expected) {
                fish.moveToPosition(Integer.parseInt(row[3]) - 1);
                // Columns are compared as strings in the projection's order: fish_id, name,
                // search_id, sort_order.
                for (int i = 0; i < 4; i++) assertEquals(row[i], fish.getString(i));
            }
        }
        try (Cursor areas = app.getContentResolver().query(AreaColumns.CONTENT_URI,
                new String[]{"area_id", "name", "sort_order"}, null, null, "sort_order")) {
            assertEquals(7, areas.getCount());
            areas.moveToFirst();
            assertEquals("北海道", areas.getString(1));
        }
    }

    @Test
    public void equalTimesKeepTheStoredRowsAndUnknownUserIsCleared() throws Exception {
        StubServer.up();
        // The fish time equals the one the first test expects after a sync, and the single row
        // inserted below survives. The area time is one less, and the areas end up as seven rows.
        // The stored user with this id and key must be gone afterwards.
        PrefAccess.setModified(app, PrefAccess.PREF_KEY_FISH, 1767225600L);
        PrefAccess.setModified(app, PrefAccess.PREF_KEY_AREA, 1767225599L);
        ContentValues fish = new ContentValues();
        fish.put("fish_id", 99);
        fish.put("name", "kept");
        fish.put("search_id", 1);
        fish.put("search_key", "ア");
        fish.put("sort_order", 1);
        app.getContentResolver().insert(FishColumns.CONTENT_URI, fish);
        PrefAccess.User gone = new PrefAccess.User();
        gone.id = 5;
        gone.accessKey = "no-such-key";
        PrefAccess.setUser(app, gone);

        launch();

        try (Cursor rows = app.getContentResolver().query(FishColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        try (Cursor rows = app.getContentResolver().query(AreaColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(7, rows.getCount());
        }
        assertNull(PrefAccess.getUser(app));
    }

    @Test
    public void serverDownOnFirstRunShowsErrorAndCloses() throws Exception {
        StubServer.down();
        SplashActivity splash = launch();
        // With nothing stored and the server down, no activity is started and the error_server
        // toast is shown.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownWithStoredTablesStillOpensIndex() throws Exception {
        StubServer.down();
        // Any stored modified time, even 1, is enough for the splash to open the index without the
        // server.
        PrefAccess.setModified(app, PrefAccess.PREF_KEY_FISH, 1);
        PrefAccess.setModified(app, PrefAccess.PREF_KEY_AREA, 1);
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void infoThatIsNotJsonCountsAsServerDownAndKeepsTheUser() throws Exception {
        StubServer.down();
        // After StubServer.down, localhost:8080 is served by a server that answers every path with
        // status 200 and an HTML body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        busy.createContext("/", exchange -> {
            byte[] page = "<html>Service busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        busy.start();
        try {
            PrefAccess.setModified(app, PrefAccess.PREF_KEY_FISH, 1);
            PrefAccess.setModified(app, PrefAccess.PREF_KEY_AREA, 1);
            PrefAccess.User user = new PrefAccess.User();
            user.id = 3;
            user.accessKey = "kept-key";
            PrefAccess.setUser(app, user);
            Intent next = shadowOf(launch()).getNextStartedActivity();
            assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
            // The HTML reply is handled like an unreachable server: the index still opens and the
            // stored access key is kept.
            assertEquals("kept-key", PrefAccess.getAccessKey(app));
        } finally {
            // stop(0) closes the server without waiting for open exchanges, even when an assertion
            // failed.
            busy.stop(0);
        }
    }
}
