/*
 * Reads and writes app settings in one private SharedPreferences file: tutorial flags, per-key
 * timestamps, the top image's URL, period and like count, a saved image URL, and the stored user's
 * fields. Each method opens the file again from the given Context and keeps no state of its own.
 * Every setter writes through commit(), which blocks until the write ends and reports success;
 * saveState alone does not return that result. getAccessKey reads the same entry that setUser
 * writes as user.accessKey and removeUser deletes, so the standalone key and the user record can't
 * disagree.
 */
package com.velvarex.bakuchomeasure.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefAccess {

    /**
     * Name of the single preferences file behind every method; changing it leaves all values
     * stored under the old name unread.
     */
    private static final String PREF_NAME = "DressPreference";

    private final static String PREF_HOWTO_0 = "Preference_HowTo_0";
    private final static String PREF_HOWTO_2 = "Preference_HowTo_2";
    private final static String PREF_HOWTO_3 = "Preference_HowTo_3";

    private final static String PREF_KEY_USER_ID = "PrefUserId";
    private final static String PREF_KEY_ACCESS_KEY = "PrefUserAccessKey2";
    private final static String PREF_KEY_AREA_ID = "PrefUserAreaId";
    private final static String PREF_KEY_NAME = "PrefUserName";
    private final static String PREF_KEY_SAVED_IMAGE_URL = "PrefSavedImageUrl";
    private final static String PREF_KEY_IMAGE_URL = "PrefImageUrl";
    private final static String PREF_KEY_LIKE_COUNT = "PrefILikeCount";
    private final static String PREF_KEY_START = "PrefStart";
    private final static String PREF_KEY_END = "PrefEnd";

    /**
     * Selector for saveState and loadState, where each constant maps to the PREF_HOWTO_* string of
     * the same name. A new constant also needs a branch in both methods; without one it is never
     * stored and always loads as false.
     */
    public enum PrefKey {
        PREF_HOWTO_0,
        PREF_HOWTO_2,
        PREF_HOWTO_3
    }

    /**
     * チュートリアル表示・非表示のフラグを保存
     * @param context
     * @param prefKey
     * @param isChecked
     */
    public static void saveState(Context context, PrefKey prefKey, boolean isChecked) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editerPrefEditor = pref.edit();
        // 変更内容を保存
        if (prefKey == PrefKey.PREF_HOWTO_0) {
            editerPrefEditor.putBoolean(PREF_HOWTO_0, isChecked);
        } else if (prefKey == PrefKey.PREF_HOWTO_2) {
            editerPrefEditor.putBoolean(PREF_HOWTO_2, isChecked);
        } else if (prefKey == PrefKey.PREF_HOWTO_3) {
            editerPrefEditor.putBoolean(PREF_HOWTO_3, isChecked);
        }
        editerPrefEditor.commit();
    }


    /**
     * チュートリアル表示・非表示のフラグを復元
     * @param context
     * @param prefKey
     * @return
     */
    public static boolean loadState(Context context, PrefKey prefKey) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 保存されている値を取り出す
        if (prefKey == PrefKey.PREF_HOWTO_0) {
            return pref.getBoolean(PREF_HOWTO_0, false);
        } else if (prefKey == PrefKey.PREF_HOWTO_2) {
            return pref.getBoolean(PREF_HOWTO_2, false);
        } else if (prefKey == PrefKey.PREF_HOWTO_3) {
            return pref.getBoolean(PREF_HOWTO_3, false);
        }
        return false;
    }


    /**
     * Public keys that callers pass to getModified and setModified, so each kind of data keeps its
     * own timestamp in the same file.
     */
    public static final String PREF_KEY_AREA = "PrefArea";
    public static final String PREF_KEY_FISH = "PrefFish";


    /**
     * 最新更新日を取得
     * @param context
     * @param prefKey
     * @return
     */
    public static long getModified(Context context, String prefKey) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns -1 when prefKey has never been stored. If the entry holds a non-long value, such
        // as a URL string, SharedPreferences throws ClassCastException.
        return sharedPref.getLong(prefKey, -1);
    }


    /**
     * 最新更新日を保存
     * @param context
     * @param prefKey
     * @param modified
     */
    public static boolean setModified(Context context, String prefKey, long modified) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the given key changes; the boolean result is commit()'s success flag.
        editor.putLong(prefKey, modified);
        return editor.commit();
    }


    /**
     * アクセスキーを取得
     * @param context
     * @return
     */
    public static String getAccessKey(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Gives "" before any user is stored and after removeUser.
        return pref.getString(PREF_KEY_ACCESS_KEY, "");
    }


    /**
     * トップ画像のURLを取得
     * @param context
     * @return
     */
    public static String getTopImageUrl(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_IMAGE_URL, "");
    }


    /**
     * トップ画像のURLを保存
     * @param context
     * @param url
     */
    public static boolean setTopImageUrl(Context context, String url) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = pref.edit();
        editer.putString(PREF_KEY_IMAGE_URL, url);
        return editer.commit();
    }


    /**
     * いいね！数を取得
     * @param context
     * @return
     */
    public static int getLikeCount(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Reads 0 until setLikeCount has run.
        return pref.getInt(PREF_KEY_LIKE_COUNT, 0);
    }


    /**
     * いいね！数を保存
     * @param context
     * @param count
     */
    public static boolean setLikeCount(Context context, int count) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = pref.edit();
        editer.putInt(PREF_KEY_LIKE_COUNT, count);
        return editer.commit();
    }


    /**
     * トップ画像の登録されている期間を取得
     * @param context
     */
    public static long[] getTopImagePeriod(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Index 0 holds the start and index 1 the end; both stay 0 until setTopImagePeriod is
        // called.
        long[] pariod = {0 ,0};
        pariod[0] = pref.getLong(PREF_KEY_START, 0);
        pariod[1] = pref.getLong(PREF_KEY_END, 0);
        return pariod;
    }


    /**
     * トップ画像の登録されている期間を保存
     * @param context
     */
    public static boolean setTopImagePeriod(Context context, long start, long end) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = pref.edit();
        // Both values go through one editor and one commit, so start and end are always written
        // together.
        editer.putLong(PREF_KEY_START, start);
        editer.putLong(PREF_KEY_END, end);
        return editer.commit();
    }


    /**
     * 保存済みの画像URLかチェック
     * @param context
     * @param currentUrl
     * @return
     */
    public static boolean isSavedImage(Context context, String currentUrl) {
        String savedUrl = getSavedImageUrl(context);
        // An unset saved URL returns false before any comparison, so a currentUrl of "" never
        // counts as saved. Otherwise only an exact string match returns true, and a null
        // currentUrl returns false.
        if (savedUrl.equals("")) {
            return false;
        } else {
            return savedUrl.equals(currentUrl);
        }
    }


    /**
     * 保存済みの画像URLを取得
     * @param context
     * @return
     */
    public static String getSavedImageUrl(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_SAVED_IMAGE_URL, "");
    }


    /**
     * 保存済みの画像URLを保存
     * @param context
     * @param url
     * @return
     */
    public static boolean setSavedImageUrl(Context context, String url) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = pref.edit();
        editer.putString(PREF_KEY_SAVED_IMAGE_URL, url);
        return editer.commit();
    }


    /**
     * ユーザー情報を取得（未登録の場合はnull）
     * @param context
     * @return
     */
    public static User getUser(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An id of 0 stands for no user. getUser returns null before setUser, after removeUser,
        // and also after storing a User whose id is 0.
        long user_id = pref.getLong(PREF_KEY_USER_ID, 0);

        if (user_id == 0 ) {
            return null;
        }

        // Only id, accessKey, areaId and name are stored, so fbId and show come back at their
        // field defaults, null and 0.
        User user = new User();
        user.id = user_id;
        // Missing fields fall back to "" and 0 rather than null.
        user.accessKey = pref.getString(PREF_KEY_ACCESS_KEY, "");
        user.areaId = pref.getInt(PREF_KEY_AREA_ID, 0);
        user.name = pref.getString(PREF_KEY_NAME, "");
        return user;
    }


    /**
     * ユーザー情報を保存
     * @param context
     * @param user
     * @return
     */
    public static boolean setUser(Context context, User user) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // All four fields go through one editor and one commit. A null accessKey or name removes
        // that entry, which getUser then reads back as "". A null user throws
        // NullPointerException.
        edit.putLong(PREF_KEY_USER_ID, user.id);
        edit.putString(PREF_KEY_ACCESS_KEY, user.accessKey);
        edit.putInt(PREF_KEY_AREA_ID, user.areaId);
        edit.putString(PREF_KEY_NAME, user.name);
        return edit.commit();
    }


    /**
     * ユーザー情報を削除
     * @param context
     * @return
     */
    public static boolean removeUser(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Removes only the four user keys; the tutorial flags, image data and timestamps stay.
        edit.remove(PREF_KEY_USER_ID);
        edit.remove(PREF_KEY_ACCESS_KEY);
        edit.remove(PREF_KEY_AREA_ID);
        edit.remove(PREF_KEY_NAME);
        return edit.commit();
    }


    /**
     * Mutable holder copied in and out by getUser and setUser.
     */
    public static class User {
        public long id = 0;
        public String fbId;
        public String accessKey;
        public String name;
        public int areaId = 0;
        public int show = 0;
    }


}
