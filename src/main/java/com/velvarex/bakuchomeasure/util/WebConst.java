/*
 * String constants shared across the app: key names and defaults for a web page's title and URL, a
 * key for login JSON, and a host name with an account and password for HTTP basic authentication.
 */
package com.velvarex.bakuchomeasure.util;

public class WebConst {

    public static final String DEFAULT_WEB_TITLE_KEY = "DEFAULT_WEB_TITLE_KEY";
    public static final String DEFAULT_WEB_URL_KEY = "DEFAULT_WEB_URL_KEY";
    public static final String DEFAULT_WEB_TITLE = "DRESS";
    /**
     * An empty page is shown when no URL is given.
     */
    public static final String DEFAULT_WEB_URL = "about:blank";

    //Login用json
    public static final String LOGIN_JSON_KEY = "LOGIN_JSON_KEY";

    //ベーシック認証用データ
    public static final String BASIC_HOST = "staging-server.example";
    public static final String BASIC_ACCOUNT = "BASIC_ACCOUNT_PLACEHOLDER";
    public static final String BASIC_PASSWORD = "BASIC_PASSWORD_PLACEHOLDER";

}
