/*
 * Hosts a WebView that loads the URL given to newInstance, or WebConst.DEFAULT_WEB_URL when none
 * is given, with JavaScript and pop-up windows on and caching off. After each page finishes, it
 * runs the page's getJson() and returns the result through the JavaScript object registered as
 * "android". On a confirmed login from the login page, the user is stored and the host activity
 * finishes with RESULT_OK and the JSON. HTTP auth challenges are answered from saved credentials
 * or from a prompt. The host can drive history with goBack and goForward, which report whether
 * they moved.
 */
package com.velvarex.bakuchomeasure.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvarex.bakuchomeasure.R;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.WebConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webを表示するためのフラグメント
 */
public class WebFragment extends Fragment {

    private static final String TAG = WebFragment.class.getSimpleName();
    private static final String DEFAULT_WEB_TITLE_KEY = "DEFAULT_WEB_TITLE_KEY";
    private static final String DEFAULT_WEB_URL_KEY = "DEFAULT_WEB_URL_KEY";

    /**
     * Created in onCreateView and set to null only in onDestroy. The public navigation and
     * lifecycle methods check isExistWebView before they touch it.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mContentsUrlStr = null;
    private String mContentsTitle = null;
    /**
     * Written by onPageStarted on the UI thread and read by getServerJson, which WebView calls on
     * its own background thread; that is why it is volatile.
     */
    private volatile String mPageUrl = null;

    // factory。other activities or fragments access to this factory to create new WebFragment
    public static WebFragment newInstance(String title, String urlStr){
        // Title and URL are kept in the arguments bundle, so the system hands them back when it
        // recreates the fragment.
        WebFragment f = new WebFragment();

        Bundle b = new Bundle();
        b.putSerializable(DEFAULT_WEB_TITLE_KEY, title);
        b.putSerializable(DEFAULT_WEB_URL_KEY, urlStr);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the fragment still holds its view, that same view is returned and no new WebView is
        // built.
        if (getView() != null) {
            return getView();
        }

        super.onCreateView(inflater, container, savedInstanceState);
        // A view made again, as after a pop from the back stack, replaces the old WebView.
        if (isExistWebView()) mWebView.destroy();
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        mWebView = (WebView)v.findViewById(R.id.contents_web);

        WebSettings settings = mWebView.getSettings();
        changeWebSettings(settings);

        // The chrome client handles pop-up windows, JS alerts and the progress bar. The view
        // client handles page start and finish, errors and HTTP auth, and it triggers the JSON
        // callback.
        mWebView.setWebChromeClient(createWebChromeClient());
        mWebView.setWebViewClient(createWebViewClient());

        // 交換のインターフェース
        mWebView.addJavascriptInterface(new JavascriptInterface(), "android");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        mContentsTitle = bundle.getString(DEFAULT_WEB_TITLE_KEY);
        mContentsUrlStr = bundle.getString(DEFAULT_WEB_URL_KEY);

        // A null or empty URL argument falls back to the default page, so newInstance(title, null)
        // still loads content.
        if (TextUtils.isEmpty(mContentsUrlStr)) {
            mContentsUrlStr = WebConst.DEFAULT_WEB_URL;
        }
        mWebView.loadUrl(mContentsUrlStr);
    }

    /**
     * 前の画面に戻る
     */
    public boolean goBack() {
        // Returns true only when a step back was taken, so the caller can use its own back
        // handling when this returns false.
        if (isExistWebView() && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * 次の画面に進む
     */
    public boolean goForward() {
        if (isExistWebView() && mWebView.canGoForward()) {
            mWebView.goForward();
            return true;
        }
        return false;
    }

    private WebSettings changeWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows, this sends a script's window.open to
        // onCreateWindow below instead of loading it in this view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);	//ViewPort情報を利用
        settings.setLoadWithOverviewMode(true);	// コンテンツ幅に合わせる
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//キャッシュなし

        return settings;
    }

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            /**
             * 新しいwebを表示するリクエストを受け取るとここが呼び出される。
             */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The incoming view is replaced by a new WebView that has JavaScript and this same
                // chrome client, but no WebViewClient and no place in the layout. It is handed
                // back through the WebViewTransport in resultMsg, and sendToTarget completes the
                // window creation. Returning true reports that a window was made.
                view = new WebView(getActivity());

                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(true);

                view.setWebChromeClient(this);

                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The page's alert text is shown in a native dialog. result.confirm() runs at
                // once, so the script carries on without waiting for the OK tap.
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok), null).show();

                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides once progress passes 50. For example, it stays visible at 50 and
                // hides at 51, and onPageFinished hides it as well.
                if (newProgress > 50) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            private HttpAuthenticationDialog mHttpAuthenticationDialog = null;

            // Both overloads defer to the base class, which returns false, so every link loads
            // inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL of the page most recently started. getServerJson compares its
                // origin against the login URL.
                mPageUrl = url;
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // Runs after every page finish. It calls the page's getJson() and passes the
                // return value to getServerJson on the "android" object. On a page with no getJson
                // function the call fails inside the page, and nothing reaches Java.
                mWebView.loadUrl("javascript:android.getServerJson(getJson())");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Both onReceivedError overloads, one for newer and one for older API levels, only
                // hide the progress bar.
                mProgressBar.setVisibility(View.INVISIBLE);     //　プログレスバーを消す
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mProgressBar.setVisibility(View.INVISIBLE);     //　プログレスバーを消す
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d(TAG, "onReceivedHttpAuthRequest : " + host + ", realm = " + realm);
                // One fixed host gets fixed credentials without a prompt. Any other host first
                // tries the credentials the WebView has stored for this host and realm, then falls
                // back to a dialog.
                if (host.contains("test-site.example")) {
                    handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
                } else {
                    String[] up = null;

                    String userName = null;
                    String password = null;

                    if (handler.useHttpAuthUsernamePassword() && view != null) {
                        up = view.getHttpAuthUsernamePassword(host, realm);
                        // The stored pair is used only when both name and password come back;
                        // otherwise the user is prompted.
                        if (up != null && up.length == 2) {
                            userName = up[0];
                            password = up[1];
                        }
                    }
                    if (userName != null && password != null) {
                        handler.proceed(userName, password);
                    } else {
                        showHttpAuthentication(handler, host, realm);
                    }
                }
            }

            // The dialog is kept in a field of the client until OK or cancel. OK stores the
            // entered pair for this host and realm so a later challenge can be answered from
            // storage. Cancel ends the request without credentials.
            private void showHttpAuthentication(final HttpAuthHandler handler, final String host, final String realm) {
                mHttpAuthenticationDialog = new HttpAuthenticationDialog(getActivity(), host, realm);
                mHttpAuthenticationDialog.setOkListener(new HttpAuthenticationDialog.OkListener() {
                    @Override
                    public void onOk(String host, String realm, String username, String password) {
                        // mWebView is null once onDestroy has run. In that case the credentials
                        // still go to the handler but are not stored.
                        if (mWebView != null) {
                            mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
                        }
                        handler.proceed(username, password);
                        mHttpAuthenticationDialog = null;
                    }
                });
                mHttpAuthenticationDialog.setCancelListener(new HttpAuthenticationDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        handler.cancel();
                        mHttpAuthenticationDialog = null;
                    }
                });
                mHttpAuthenticationDialog.show();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isExistWebView()) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isExistWebView()) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isExistWebView()) {
            // The clients are detached before destroy so no callback reaches this fragment
            // afterwards. Nulling the field makes isExistWebView report false from then on.
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    public boolean isExistWebView() {
        return mWebView != null;
    }

    /**
     * Compares scheme and host ignoring case, and compares ports exactly; a null argument gives
     * false. For example, the same host written with an explicit :443 has port 443, but without it
     * the port is -1, so the two do not match.
     */
    private static boolean isSameOrigin(String url, String baseUrl) {
        if (url == null || baseUrl == null) {
            return false;
        }
        Uri a = Uri.parse(url);
        Uri b = Uri.parse(baseUrl);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    //交換のインターフェース
    private class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void getServerJson(String json) {
            Log.i(TAG, "戻り値を受信しました");
            try {
                String loginUrl = getString(R.string.url_login);
                JSONObject jsonObject = new JSONObject(json);

                // Both fields are cast from the parsed values. A missing key throws JSONException
                // and ends the call in the catch.
                int login = (int)jsonObject.get("login");
                int error = (int)jsonObject.get("error_status");

                Context context = getActivity().getApplicationContext();

                // Only the part before "?" of the URL given to newInstance is compared, so a query
                // on the login URL still counts as the login page. For example, "A?x=1" gives "A".
                String[] nowUrl = mContentsUrlStr.split("\\?");

                if (error == 0) {
                    // Login is accepted only if the fragment was opened on the login URL, the JSON
                    // has login 1, and the last started page shares the login URL's origin. Any
                    // other successful JSON is ignored.
                    if (nowUrl[0].equals(loginUrl) && login == 1 && isSameOrigin(mPageUrl, loginUrl)) {
                        // ログインが成功した場合
                        PrefAccess.User user = new PrefAccess.User();
                        // id, access_key, area_id and name are all required. If any one is
                        // missing, getLong, getString or getInt throws before setUser, and nothing
                        // is stored.
                        user.id = jsonObject.getLong("id");
                        user.accessKey = jsonObject.getString("access_key");
                        user.areaId = jsonObject.getInt("area_id");
                        user.name = jsonObject.getString("name");

                        PrefAccess.setUser(context, user);
                        PrefAccess.saveState(getActivity(), PrefAccess.PrefKey.PREF_HOWTO_3, true);

                        // The raw JSON goes back to the starting activity under LOGIN_JSON_KEY
                        // with RESULT_OK, set before finish so the result is delivered.
                        Intent intent = new Intent();
                        intent.putExtra(WebConst.LOGIN_JSON_KEY, json);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        Toast.makeText(context, R.string.text_logined, Toast.LENGTH_SHORT).show();

                        getActivity().finish();
                    }
                }else {
                    // エラーが生じた場合
                    Log.e(TAG, "ログイン/ログアウトに失敗しました:" + jsonObject);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing field only prints the stack trace, and the page
                // stays open.
                e.printStackTrace();
            }
        }
    }
}
