package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Job 8: the web screen, its overlay, history, login detection, HTTP auth and JS alerts. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WebActivity start(String url) {
        Intent intent = new Intent(app, WebActivity.class);
        if (url != null) intent.putExtra("DEFAULT_WEB_URL_KEY", url).putExtra("DEFAULT_WEB_TITLE_KEY", "LOGIN");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.contents_web);
    }

    /** Calls the page's result into the "android" bridge, as the renderer would. */
    static void bridge(WebView view, String json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        java.lang.reflect.Method method = bridge.getClass().getMethod("getServerJson", String.class);
        method.setAccessible(true);
        method.invoke(bridge, json);
    }

    /** The renderer's part: the page it was told to load starts and finishes. */
    static void pageLoaded(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void loadsItsUrlShowsOverlayOnceAndGoesBackThroughHistory() {
        WebActivity blank = start(null);
        assertEquals("about:blank", shadowOf(webView(blank)).getLastLoadedUrl());
        View overlay = blank.findViewById(R.id.web_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        blank.findViewById(R.id.fragment_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        PrefAccess.saveState(app, PrefAccess.PrefKey.PREF_HOWTO_3, true);
        WebActivity web = start(StubServer.BASE + "/howto");
        assertEquals(StubServer.BASE + "/howto", shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.web_overlay).getVisibility());
        ShadowWebView shadow = shadowOf(webView(web));
        shadow.setCanGoBack(true);
        web.findViewById(R.id.back_button).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadow.setCanGoBack(false);
        web.findViewById(R.id.back_button).performClick();
        assertTrue(web.isFinishing());

        // Recreated, as on rotation, it keeps its one page, so back closes it.
        WebActivity again = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class))
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.back_button).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginPageResultStoresTheUserAndReturnsIt() throws Exception {
        StubServer.up();
        WebActivity web = start(Utility.getLanguageUrl(app.getString(R.string.url_login)));
        WebView view = webView(web);
        pageLoaded(view);
        assertEquals("javascript:android.getServerJson(getJson())", shadowOf(view).getLastLoadedUrl());
        // The form page itself reports no login; the signed-in page does.
        bridge(view, StubServer.pageJson(StubServer.fetch("/login?lang=en", null)));
        assertFalse(web.isFinishing());
        String json = StubServer.login("webuser");
        bridge(view, json);

        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(json, shadowOf(web).getResultIntent().getStringExtra("LOGIN_JSON_KEY"));
        assertEquals("webuser", PrefAccess.getUser(app).name);
        assertTrue(PrefAccess.loadState(app, PrefAccess.PrefKey.PREF_HOWTO_3));
    }

    @Test
    public void resultOfAPageElsewhereIsNotALogin() throws Exception {
        StubServer.up();
        WebActivity web = start(StubServer.BASE + "/howto?lang=en");
        pageLoaded(webView(web));
        bridge(webView(web), StubServer.login("elsewhere"));
        assertFalse(web.isFinishing());
        assertEquals(null, PrefAccess.getUser(app));
    }

    /** A handler that records what the page's HTTP auth request was answered with. */
    static class RecordingAuthHandler extends HttpAuthHandler {
        final List<String> answers = new ArrayList<>();

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return false;
        }

        @Override
        public void proceed(String username, String password) {
            answers.add(username + ":" + password);
        }

        @Override
        public void cancel() {
            answers.add("cancel");
        }
    }

    @Test
    public void httpAuthAsksForCredentialsAndJsAlertShowsADialog() {
        WebActivity web = start(StubServer.BASE + "/howto");
        WebView view = webView(web);
        RecordingAuthHandler handler = new RecordingAuthHandler();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "localhost", "DRESS");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = findFields(dialog.getWindow().getDecorView());
        ((EditText) fields.getChildAt(0)).setText("angler");
        ((EditText) fields.getChildAt(1)).setText("fish");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "localhost", "DRESS");
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[angler:fish, cancel]", handler.answers.toString());

        final boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = true);
        shadowOf(view).getWebChromeClient().onJsAlert(view, StubServer.BASE, "Hello", result);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Hello", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(confirmed[0]);
    }

    private static ViewGroup findFields(View view) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 2
                && ((LinearLayout) view).getChildAt(0) instanceof EditText) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = findFields(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
