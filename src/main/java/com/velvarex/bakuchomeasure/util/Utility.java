/*
 * Shared helpers: a fixed map from kana row labels to ids, static methods that measure, move and
 * scale Views by calling layout() directly, and one that appends a language query parameter to a
 * URL. getInstance returns a singleton with no fields of its own. Positions set through layout()
 * can be overwritten by the parent's next layout pass.
 */
package com.velvarex.bakuchomeasure.util;

import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *
 * アプリ全体に共通する変数やメソッドを定義するクラス
 *
 */
public class Utility {

    private static Utility instance;

    /**
     * Maps the ten kana row heads and two other labels to ids 1 to 12 in order; get() on any other
     * string returns null.
     */
    public static final Map<String, Integer> sSearchIdMapping = new HashMap<String, Integer>() {
        {
            put("ア", 1);
            put("カ", 2);
            put("サ", 3);
            put("タ", 4);
            put("ナ", 5);
            put("ハ", 6);
            put("マ", 7);
            put("ヤ", 8);
            put("ラ", 9);
            put("ワ", 10);
            put("他", 11);
            put("英", 12);
        }
    };

    public static Utility getInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    private Utility() {
    }





    /**
     * 2つのViewの左上座標間の距離から、基点となるViewの幅を引いた値を計測します。
     * @param sourceView 基点となるViewを指定します。
     * @param destView 終点となるViewを指定します。
     * @return View間の距離を返します。
     */
    public static double MeasureViewDistance(View sourceView,View destView)
    {
        // Corners at (0,0) and (300,400) are 500 apart; with a source width of 100 the result is
        // 400. The result turns negative when the corners are closer than the source width.
        return Math.sqrt(Math.pow(sourceView.getLeft() - destView.getLeft(),2.0) + Math.pow(sourceView.getTop() - destView.getTop(),2.0)) - sourceView.getWidth();
    }


    /**
     * 部品の中心を指定の位置に合わせた状態で移動する
     *
     * @param view
     * @param x
     * @param y
     * @param scale 縮尺率
     */
    public static void MoveViewWithCenter(View view, int x, int y, float scale) {
        int width = view.getWidth();
        int height = view.getHeight();

        //拡大後のサイズ
        int zoomX = (int) (width * scale);
        int zoomY = (int) (height * scale);

        //中心を出す
        int centerX = zoomX / 2;
        // Integer halving drops a pixel on odd sizes: a zoomed height of 151 gives 75, so the
        // laid-out span is 150.
        int centerY = zoomY / 2;

        //中心を合わせる
        int left = x - centerX;
        int right = x + centerX;
        int top = y - centerY;
        int bottom = y + centerY;

        view.layout(left, top, right, bottom);
    }


    /**
     * layout()のみ
     *
     * @param view
     * @param x
     * @param y
     * @param scale
     */
    public static void MoveView(View view, int x, int y, float scale) {
        //zoom済みのサイズでx,yを指定して移動させる。
        int width = (int) (view.getWidth() * scale);
        int height = (int) (view.getHeight() * scale);
        // The top-left corner lands at (x, y); the size is the current size times scale,
        // truncated.
        view.layout(x, y, x + width, y + height);
    }


    /**
     * 部品を指定した中心座標と縮尺率の状態で表示する
     * @param view
     * @param pivotX
     * @param pivotY
     * @param scale
     */
    public static void zoomViewAroundPointWithCenter(View view, int pivotX, int pivotY
            ,float scale) {
        int x = (view.getLeft() + view.getRight()) / 2;
        int y = (view.getTop() + view.getBottom()) / 2;
        // Moves the center away from the pivot by the scale factor. For example, center (100,100),
        // pivot (0,0) and scale 2 give (200,200); a 50x50 view becomes 100x100 with bounds 150 to
        // 250. Repeated calls compound, since each reads the already scaled bounds.
        int translateX = (int) ((x - pivotX) * scale + pivotX);
        int translateY = (int) ((y - pivotY) * scale + pivotY);
        int width = (int) (view.getWidth() * scale);
        int height = (int) (view.getHeight() * scale);
        int centerX = width / 2;
        int centerY = height / 2;
        view.layout(translateX - centerX, translateY - centerY, translateX + centerX, translateY + centerY);
    }



    /**
     * パラメータに言語コードをつける
     * {ユーザーの言語が日本語の場合は　URL + "?lang=ja"}
     * {ユーザーの言語が中国語の場合は　URL + "?lang=zh"}
     * {ユーザーの言語が上記以外の場合は　URL + "?lang=en"}
     *
     * @param url
     * @return
     */
    public static String getLanguageUrl(String url) {
        String langUrl = url + "?lang=";
        // Locale.TAIWAN's language is "zh", so any Chinese locale gets zh. "?lang=" is appended as
        // is, so url should carry no query string yet.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
            langUrl += "ja";
        } else if (Locale.getDefault().getLanguage().equals(Locale.TAIWAN.getLanguage())) {
            langUrl += "zh";
        } else {
            langUrl += "en";
        }
        return langUrl;
    }

}
