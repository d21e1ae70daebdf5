/*
 * Custom view that draws a background image scaled to fill the view, a measure strip stretched
 * between two draggable handles, and a 3x magnifier while a handle is held. The touch listener
 * picks a handle on press, shifts its hit rectangle while dragging and releases it on lift, each
 * time calling invalidate and the drag callback. onDraw2 then reads those rectangles to compute
 * the on-screen length, rebuild the strip and draw the lens. The first onWindowFocusChanged call
 * places the handles from the real view size and sets the portrait flag.
 */
package com.velvarex.bakuchomeasure.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvarex.bakuchomeasure.R;

public class AffinImageView extends View {

    private final String TAG = AffinImageView.class.getSimpleName();
    /**
     * Full-height strip image; every ruler draw crops its top part to the current length into
     * meas2.
     */
    private Bitmap measure;
    private Bitmap startBmp;
    private Bitmap endBmp;
    private Bitmap backGround;
    private Bitmap meas2;
    private Paint paint;
    private Paint dotPaint;
    /**
     * Hit rectangles of the two handles; drag moves them directly and their centres are the
     * measured endpoints.
     */
    private Rect startArea;
    private Rect endArea;
    private boolean isShowRuler = true;
    private boolean isPortrait = false;
    /**
     * Last touch position in view coordinates, updated on each move so a move applies only the
     * delta since the previous event.
     */
    int cX;
    int cY;
    /**
     * View size used for all layout and lens maths; it stays 100x100 until the first window-focus
     * change reads the real size.
     */
    private int w = 100;
    private int h = 100;
    private boolean isInitialize = false;
    private DragAffinListener drag;
    /**
     * Length in view pixels from the latest ruler draw, read through getLength.
     */
    private float length;
    /**
     * Defaults to false, so the ruler ignores touches until a caller enables it.
     */
    public boolean canTouch;
    private enum WhatTouch {
        Start, //スタートをタッチしている
        End,   //エンドをタッチしている
        None   //タッチしていない
    }

    //スタートか、エンドか、どこをタッチしてるかを保持する
    private WhatTouch onTouchImage = WhatTouch.None;

    private OnTouchListener listener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // With touch disabled or the ruler hidden, the listener returns false and the event is
            // left unhandled.
            if(canTouch) {
                if (!isShowRuler) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        cX = (int) event.getX();
                        cY = (int) event.getY();

                        // Start is tested first, so where the two rectangles overlap a press grabs
                        // the start handle.
                        if (startArea.contains(cX, cY)) {
                            //スタートの円をタッチした
                            onTouchImage = WhatTouch.Start;
                        } else if (endArea.contains(cX, cY)) {
                            //エンドの円をタッチした
                            onTouchImage = WhatTouch.End;
                        } else {
                            onTouchImage = WhatTouch.None;
                        }

                        invalidate();

                        if (drag != null) drag.OnDrag();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int mX = (int) event.getX();
                        int mY = (int) event.getY();
                        // Example: previous point 200,300 and new point 210,295 shift the held
                        // rectangle by 10,-5.
                        int difX = mX - cX;
                        int difY = mY - cY;
                        cX = mX;
                        cY = mY;
                        switch (onTouchImage) {
                            case Start:
                                startArea.offset(difX, difY);
                                break;
                            case End:
                                endArea.offset(difX, difY);
                                break;
                            case None:
                                break;
                            default:
                                break;
                        }

                        invalidate();
                        if (drag != null) drag.OnDrag();
                        return true;
                    // Release and every other action end the drag, so the next draw shows no
                    // magnifier.
                    case MotionEvent.ACTION_UP:
                    default:
                        //タッチしてた対象をなくす
                        onTouchImage = WhatTouch.None;

                        invalidate();

                        if (drag != null) drag.OnDrag();
                        return false;
                }

            }

            return false;
        }
    };

    public AffinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(listener);

        // All four images come from app resources; the background can be replaced later through
        // setBG.
        measure = BitmapFactory.decodeResource(context.getResources(), R.drawable.measure_s_003t);
        startBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.measure_s_03t);
        endBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.measure_s_02t);
        backGround = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_bg480);
        paint = new Paint();
        dotPaint = new Paint();
        dotPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(2);
        dotPaint.setColor(0x99FF0000);

        // Placeholder rectangles, used only until onWindowFocusChanged knows the view size.
        startArea = new Rect(0, startBmp.getWidth(), startBmp.getWidth() * 2, startBmp.getWidth() * 3);
        endArea = new Rect(0, 500 - endBmp.getWidth() * 2, endBmp.getWidth() * 2, 500);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //現状のメジャースタイルで描画
        onDraw2(canvas);
    }

    public void setShowRuler(boolean value) {
        isShowRuler = value;
        invalidate();
    }

    public void setDragAffinListener(DragAffinListener listener) {
        drag = listener;
    }

    public float getLength() {
        return length;
    }

    /**
     * No invalidate is called here, so the new image appears on the next redraw.
     */
    public void setBG(Bitmap bmp) {
        backGround = bmp;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Runs only on the first focus change, so later size changes keep the handles and
        // orientation flag. Example: a 1080x1920 view with a 40 px wide start image gives start
        // (320,920)-(400,1000) and end (680,920)-(760,1000); both use the start image width.
        if (!isInitialize) {
            w = this.getWidth();
            h = this.getHeight();

            startArea = new Rect(w / 3 - startBmp.getWidth(), h / 2 - startBmp.getWidth(),
                    w / 3 + startBmp.getWidth(), h / 2 + startBmp.getWidth());
            endArea = new Rect(w * 2 / 3 - startBmp.getWidth(), h / 2 - startBmp.getWidth(),
                    w * 2 / 3 + startBmp.getWidth(), h / 2 + startBmp.getWidth());

            if (h > w) {
                isPortrait = true;
            } else {
                isPortrait = false;
            }

            isInitialize = true;
        }
    }

    public interface DragAffinListener {
        void OnDrag();
    }

    /**
     * Full draw: background, ruler and, while a handle is held, the magnifier.
     */
    public void onDraw2(Canvas canvas) {
        onDraw2(canvas, false);
    }

    /**
     * With isMeasureView true, or the ruler hidden, drawing stops after the background and length
     * keeps its previous value.
     */
    public void onDraw2(Canvas canvas, boolean isMeasureView) {

        // A subset as tall as the whole ruler is the ruler itself, which must stay.
        if (meas2 != null && meas2 != measure) {
            meas2.recycle();
        }

        //背景の画像描画
        int imgLeft = 0;
        int imgTop = 0;
        float zoomRate = 1;
        // Centre-crops the background to the view's aspect ratio: the longer side is trimmed
        // equally at both ends and zoomRate turns view pixels into bitmap pixels. Example: a
        // 1920x1080 image in a 1080x1920 view gives imgLeft (1920-607)/2 = 656 and zoomRate
        // 0.5625.
        if ((float) backGround.getWidth() / backGround.getHeight() > (float) w / h) {
            imgLeft = (backGround.getWidth() - backGround.getHeight() * w / h) / 2;
            zoomRate = (float) backGround.getHeight() / h;
        } else {
            imgTop = (backGround.getHeight() - backGround.getWidth() * h / w) / 2;
            zoomRate = (float) backGround.getWidth() / w;
        }
        Rect r = new Rect(imgLeft, imgTop, backGround.getWidth() - imgLeft, backGround.getHeight() - imgTop);
        canvas.drawBitmap(backGround, r, new Rect(0, 0, w, h), paint);

        if (!isShowRuler || isMeasureView) return;

        //製図描画
        canvas.save();

        //スタートとエンドの位置などを保持
        float sX = startArea.centerX();
        float sY = startArea.centerY();
        float eX = endArea.centerX();
        float eY = endArea.centerY();

        //長さを算出
        // A squared distance below the end handle's height gives 0, drawn as a 1 px strip.
        length = (float) Math.sqrt(Math.max(0, (sX - eX) * (sX - eX) + (sY - eY) * (sY - eY) - endBmp.getHeight()));

        meas2 = Bitmap.createBitmap(measure, 0, 0, measure.getWidth(), Math.max(1, (int) length));
        // Angle from start to end in view coordinates, where y grows downward: end straight right
        // gives 0, end straight below gives 90 degrees.
        float d1 = (float) Math.atan2(eY - sY, eX - sX);
        float deg = (float) (d1 / 0.01745329251994329545);//ラジアン値である(d1)を度数に戻す。
        Matrix matrix = new Matrix();
        // The ruler is built down the local y axis: end image, cross mark, strip, cross mark,
        // start image. Rotating by deg-90 turns local down to the start-to-end direction; for deg
        // 0 it points right.
        matrix.postRotate(deg - 90, endBmp.getWidth() / 2, endBmp.getHeight());
        matrix.postTranslate(startArea.centerX(), startArea.top);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(endBmp, 0, 0, paint);
        // Cross mark at the end image's lower edge: 4 px segments every 6 px over 3000 px,
        // perpendicular to the ruler.
        for (int i = -1500; i < 1500; i += 6) {
            canvas.drawLine(i, endBmp.getHeight(), i + 4, endBmp.getHeight(), dotPaint);
        }
        // The strip is centred on the start image's width and begins one image height down, so the
        // next mark and the start image follow at meas2's height.
        canvas.drawBitmap(meas2, startBmp.getWidth() / 2 - meas2.getWidth() / 2, startBmp.getHeight(), paint);
        for (int i = -1500; i < 1500; i += 6) {
            canvas.drawLine(i, startBmp.getHeight() + meas2.getHeight(), i + 4, startBmp.getHeight() + meas2.getHeight(), dotPaint);
        }
        canvas.drawBitmap(startBmp, 0, startBmp.getHeight() + meas2.getHeight(), paint);

        //背景画像を描くためにCanvasを復元
        canvas.restore();

        //x,yを基にして切り抜いた画像を重ねる
        int x;
        int y;
        // Only a held handle gets a magnifier; with none the draw ends here. The lens centres on
        // the held handle's centre moved right by half the end image width.
        switch (onTouchImage) {
            case Start:
                x = (int) sX + endBmp.getWidth() / 2;
                y = (int) sY;
                break;
            case End:
                x = (int) eX + endBmp.getWidth() / 2;
                y = (int) eY;
                break;
            case None:
                return;
            default:
                x = 0;
                y = 0;
                break;
        }

        Log.d(TAG, "wid:" + backGround.getWidth());

        //タッチ位置周辺の背景(はみ出し分は切り詰める)
        int left = 0;
        int top = 0;
        int toX = 0;
        int toY = 0;
        int right = 0;
        int bottom = 0;
        int rawLeft = 0;
        int rawTop = 0;
        int rawRight = 0;
        int rawBottom = 0;
        Rect src = null;
        Rect dst = null;

        // Portrait lens: the source spans w/3 by 2h/15 around the touch and the destination w by
        // 2h/5, a 3x enlargement; a 1080x1920 view gives 360x256 into 1080x768. The source is
        // converted to bitmap pixels and clamped to the image, and each clamped amount, scaled by
        // 3/zoomRate, is removed from the matching destination edge to keep the scale.
        if (isPortrait) {
            rawLeft = (int) ((x - w / 6) * zoomRate + imgLeft);
            left = Math.max(0, rawLeft);
            rawTop = (int) ((y - h / 15) * zoomRate + imgTop);
            top = Math.max(0, rawTop);
            rawRight = (int) ((x + w / 6) * zoomRate + imgLeft);
            right = Math.min(backGround.getWidth(), rawRight);
            rawBottom = (int) ((h / 15 + y) * zoomRate + imgTop);
            bottom = Math.min(backGround.getHeight(), rawBottom);
            src = new Rect(left, top, right, bottom);

            // A touch in the lower half puts the lens over the top 2/5 of the view, otherwise over
            // the bottom 2/5.
            if (y > h / 2) {
                toX = (int) ((left - rawLeft) * 3 / zoomRate);
                toY = (int) ((top - rawTop) * 3 / zoomRate);
                dst = new Rect(toX, toY, w - (int) ((rawRight - right) * 3 / zoomRate), h * 2 / 5 - (int) ((rawBottom - bottom) * 3 / zoomRate));
                canvas.drawBitmap(backGround, src, dst, paint);
                // Clipping to the lens keeps the enlarged ruler drawn next inside it.
                canvas.clipRect(dst);
            } else {
                toX = (int) ((left - rawLeft) * 3 / zoomRate);
                toY = h * 3 / 5 + (int) ((top - rawTop) * 3 / zoomRate);
                dst = new Rect(toX, toY, w - (int) ((rawRight - right) * 3 / zoomRate), h - (int) ((rawBottom - bottom) * 3 / zoomRate));
                canvas.drawBitmap(backGround, src, dst, paint);
                canvas.clipRect(dst);
            }
        } else {
            // Landscape mirrors this: source 2w/15 by h/3, destination 2w/5 by h, with the lens on
            // the side opposite the touched half.
            rawLeft = (int) ((x - w / 15) * zoomRate + imgLeft);
            left = Math.max(0, rawLeft);
            rawTop = (int) ((y - h / 6) * zoomRate + imgTop);
            top = Math.max(0, rawTop);
            rawRight = (int) ((w / 15 + x) * zoomRate + imgLeft);
            right = Math.min(backGround.getWidth(), rawRight);
            rawBottom = (int) ((y + h / 6) * zoomRate + imgTop);
            bottom = Math.min(backGround.getHeight(), rawBottom);
            src = new Rect(left, top, right, bottom);

            Log.d(TAG, src.toString());
            if (x > w / 2) {
                toX = (int) ((left - rawLeft) * 3 / zoomRate);
                toY = (int) ((top - rawTop) * 3 / zoomRate);
                dst = new Rect(toX, toY, w * 2 / 5 - (int) ((rawRight - right) * 3 / zoomRate), h - (int) ((rawBottom - bottom) * 3 / zoomRate));
                Log.d(TAG, dst.toString());
                canvas.drawBitmap(backGround, src, dst, paint);
                canvas.clipRect(dst);
            } else {
                toX = w * 3 / 5 + (int) ((left - rawLeft) * 3 / zoomRate);
                toY = (int) ((top - rawTop) * 3 / zoomRate);
                dst = new Rect(toX, toY, w - (int) ((rawRight - right) * 3 / zoomRate), h - (int) ((rawBottom - bottom) * 3 / zoomRate));
                Log.d(TAG, dst.toString());
                canvas.drawBitmap(backGround, src, dst, paint);
                canvas.clipRect(dst);
            }
        }

        //メモリ集を綺麗に拡大させるための描画
        Matrix mm = new Matrix();
        mm.setScale(3, 3);
        switch (onTouchImage) {
            case Start:

                mm.postRotate(deg - 90, endBmp.getWidth() * 3 / 2, endBmp.getHeight() * 3);
                if (isPortrait) {
                    if (y > h / 2) {
                        mm.postTranslate(w / 2 - endBmp.getWidth() * 3 / 2, h / 5 - endBmp.getHeight() * 3);
                    } else {
                        mm.postTranslate(w / 2 - endBmp.getWidth() * 3 / 2, h * 4 / 5 - endBmp.getHeight() * 3);
                    }
                } else {
                    if (x > w / 2) {
                        mm.postTranslate(w / 5 - endBmp.getWidth() * 3 / 2, h / 2 - endBmp.getHeight() * 3);
                    } else {
                        mm.postTranslate(w * 4 / 5 - endBmp.getWidth() * 3 / 2, h / 2 - endBmp.getHeight() * 3);
                    }
                }


                canvas.setMatrix(mm);

                canvas.drawBitmap(endBmp, 0, 0, paint);
                // Cross marks span 1000 px before the 3x scale, enough to cross the lens.
                for (int i = -500; i < 500; i += 6) {
                    canvas.drawLine(i, endBmp.getHeight(), i + 4, endBmp.getHeight(), dotPaint);
                }
                canvas.drawBitmap(meas2, startBmp.getWidth() / 2 - meas2.getWidth() / 2, startBmp.getHeight(), paint);
                for (int i = -500; i < 500; i += 6) {
                    canvas.drawLine(i, startBmp.getHeight() + meas2.getHeight(), i + 4, startBmp.getHeight() + meas2.getHeight(), dotPaint);
                }
                canvas.drawBitmap(startBmp, 0, startBmp.getHeight() + meas2.getHeight(), paint);

                break;
            case End:

                // End rotates by deg+90, half a turn from the Start case, so the ruler appears
                // reversed about the same pivot.
                mm.postRotate(deg + 90, endBmp.getWidth() * 3 / 2, endBmp.getHeight() * 3);
                if (isPortrait) {
                    if (y > h / 2) {
                        mm.postTranslate(w / 2 - endBmp.getWidth() * 3 / 2, h / 5 - endBmp.getHeight() * 3);
                    } else {
                        mm.postTranslate(w / 2 - endBmp.getWidth() * 3 / 2, h * 4 / 5 - endBmp.getHeight() * 3);
                    }
                } else {
                    if (x > w / 2) {
                        mm.postTranslate(w / 5 - endBmp.getWidth() * 3 / 2, h / 2 - endBmp.getHeight() * 3);
                    } else {
                        mm.postTranslate(w * 4 / 5 - endBmp.getWidth() * 3 / 2, h / 2 - endBmp.getHeight() * 3);
                    }
                }

                canvas.setMatrix(mm);

                canvas.drawBitmap(endBmp, 0, 0, paint);
                for (int i = -500; i < 500; i += 6) {
                    canvas.drawLine(i, endBmp.getHeight(), i + 4, endBmp.getHeight(), dotPaint);
                }
                canvas.drawBitmap(meas2, startBmp.getWidth() / 2 - meas2.getWidth() / 2, startBmp.getHeight(), paint);
                for (int i = -500; i < 500; i += 6) {
                    canvas.drawLine(i, startBmp.getHeight() + meas2.getHeight(), i + 4, startBmp.getHeight() + meas2.getHeight(), dotPaint);
                }
                canvas.drawBitmap(startBmp, 0, startBmp.getHeight() + meas2.getHeight(), paint);
                break;
            case None:
                return;
        }
    }

}
