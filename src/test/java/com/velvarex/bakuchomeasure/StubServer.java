package com.velvarex.bakuchomeasure;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in web API (stubs/server) on localhost:8080 for the tests, and drives the main
 * looper while the app's network work runs.
 */
final class StubServer {

    static final String BASE = "http://localhost:8080";
    // Robolectric gives each test configuration its own class loader, so the running server and
    // its class are kept where every one of them sees the same: the JVM's properties.
    private static final String SERVER = "DressApiServer.server";
    private static final String SERVER_CLASS = "DressApiServer.class";

    static synchronized void up() throws Exception {
        if (System.getProperties().get(SERVER) != null) return;
        Class<?> serverClass = Class.forName("DressApiServer");
        System.getProperties().put(SERVER, serverClass.getMethod("start", int.class).invoke(null, 8080));
        System.getProperties().put(SERVER_CLASS, serverClass);
    }

    static synchronized void down() {
        HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
        if (server != null) server.stop(0);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Fetches a page; with a form body it is posted. */
    static String fetch(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page's getJson() returns: the renderer's part, which Robolectric's WebView lacks. */
    static String pageJson(String page) {
        Matcher matcher = Pattern.compile("var result = (\\{.*\\});").matcher(page);
        if (!matcher.find()) throw new AssertionError("no getJson() result in " + page);
        return matcher.group(1);
    }

    /** Signs in (registering the name when new) and gives the user JSON of the page. */
    static String login(String name) throws IOException {
        return pageJson(fetch("/login?lang=en", "name=" + name + "&password=pw"));
    }

    /** The push token that the server keeps for a user. */
    static String tokenOf(String accessKey) throws Exception {
        Object user = ((java.util.Map<?, ?>) state(null, "USERS_BY_KEY")).get(accessKey);
        return (String) state(user, "firebase");
    }

    /** The posts that the server accepted, oldest first. */
    static java.util.List<?> posts() throws Exception {
        return (java.util.List<?>) state(null, "POSTS");
    }

    private static Object state(Object owner, String name) throws Exception {
        Class<?> serverClass = (Class<?>) System.getProperties().get(SERVER_CLASS);
        java.lang.reflect.Field field = (owner == null ? serverClass : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private StubServer() {
    }
}
