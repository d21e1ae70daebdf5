/*
 * Shows a photo in a touch view where the user drags to measure, turns that length into
 * centimetres or inches, and saves either a composed capture or a copy of the original photo with
 * EXIF data. onCreate finds the views and wires the listeners, then getIntentData loads and
 * rotates the photo and reads the scale values from the intent. Each drag calls calc to refresh
 * the reading. The save button enters a confirm state that locks touches and shows the post
 * button, and the back key undoes that state. The post button renders the capture and saves it.
 * The media scanner callback then stores the image URI and offers a dialog to post it.
 */
package com.velvarex.bakuchomeasure;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvarex.bakuchomeasure.util.AffinImageView;
import com.velvarex.bakuchomeasure.util.ShowAlertDialog;
import com.velvarex.bakuchomeasure.util.StateHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AffinTestActivity extends FragmentActivity {
	
	private final String TAG = AffinTestActivity.class.getSimpleName();
	
	/**
	 * Decoded from the path in the intent extra "Bitmap" and rotated in getIntentData to match the
	 * requested orientation, then handed to af as its background; its longer side becomes bmH.
	 */
	private Bitmap photo;
	// アフィン変換後画像描き出し用ImageView
	private AffinImageView af;
	// 計測値表示用TextView
	private TextView indicator;
	// インチ・センチ切り替えボタン
	private ImageView mCmOn, mCmOff, mInchOn, mInchOff;
	/**
	 * saveImg enters the confirm state, swRuler toggles the ruler, and noMeasureSaveImg saves the
	 * original photo; doPost and overlay are shown only while confirming, and overlay is drawn
	 * into the measured capture.
	 */
	private ImageView saveImg, swRuler, noMeasureSaveImg, doPost, overlay;
	// 計測時の基準値
	private double cmPerKPix = 1;
	// 表示に関して
	private Drawable posRuler, negRuler;
	// 元写真の長辺と表示高さ　計測時利用
	private int bmH = 1, dispH = 1;
	// 単位(cm or inch)
	private boolean isCmCalc;
	/**
	 * Suffix appended to every reading; each change to isCmCalc also changes this, so the two stay
	 * in step.
	 */
	private String mUnit;
	// ruler表示するかしないか
	private boolean showRuler = true;
	// 計測確定するか否か
	private boolean isConfirm = false;
	// リメジャーか否か
	private boolean isRemeasure = false;
	// キャプチャ範囲
	private View capture;
	// ハンドラ
	private Handler handler;
	// プログレスダイアログ
	private ProgressDialog progress;
	// 投稿用URI
	private Uri postUri;

	/**
	 * The EXIF model tag gets this prefix followed by "cmPerKPix:portrait:reverse:DispH". For
	 * example, 2.5, portrait, not reversed and 800 give "BAKUCHO,2.5:1:0:800".
	 */
	public static final String KEY_EXIF_MODEL_HREADER = "BAKUCHO,";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the confirm state, back undoes the saveImg listener: it resets the first-measure
		// flag, unlocks touches and restores the unit "off" icon and the buttons. Returning
		// without calling super keeps the press from finishing the activity.
		if (isConfirm && (keyCode == KeyEvent.KEYCODE_BACK)) {
			StateHolder.getInstance().setFirstMeasure();
			isConfirm = false;
			af.canTouch = true;
			if (isCmCalc) {
				mCmOff.setVisibility(View.VISIBLE);
				mCmOn.setVisibility(View.INVISIBLE);
				mInchOff.setVisibility(View.INVISIBLE);
				mInchOn.setVisibility(View.INVISIBLE);
			} else {
				mCmOff.setVisibility(View.INVISIBLE);
				mCmOn.setVisibility(View.INVISIBLE);
				mInchOff.setVisibility(View.VISIBLE);
				mInchOn.setVisibility(View.INVISIBLE);
			}
			saveImg.setVisibility(View.VISIBLE);
			swRuler.setVisibility(View.VISIBLE);
			// Matches getIntentData: the save-original button is offered only when this is not a
			// remeasure.
			if (isRemeasure) {
				noMeasureSaveImg.setVisibility(View.GONE);
			} else {
				noMeasureSaveImg.setVisibility(View.VISIBLE);
			}
			doPost.setVisibility(View.GONE);
			overlay.setVisibility(View.GONE);
			return false;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_affintest);
		// 1度目の計測だよフラグを立てる
		StateHolder.getInstance().setFirstMeasure();
		// ルーラー切替用アイコン
		posRuler = getResources().getDrawable(R.drawable.mono_off);
		negRuler = getResources().getDrawable(R.drawable.mono_on);
		// キャプチャ範囲
		capture = findViewById(R.id.capture_view);
		// 描画Image
		af = (AffinImageView) findViewById(R.id.affinImageView1);
		// テキスト
		indicator = (TextView) findViewById(R.id.indicator);
		mCmOff = (ImageView) findViewById(R.id.cm_off);
		mCmOn = (ImageView) findViewById(R.id.cm_on);
		mInchOff = (ImageView) findViewById(R.id.inch_off);
		mInchOn = (ImageView) findViewById(R.id.inch_on);
		// Only the language is compared, so any locale sharing the language of Japan or Taiwan
		// gets centimetres and all others get inches.
		if (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage()) || Locale.TAIWAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			isCmCalc = true;
			mUnit = getString(R.string.affinTestActivity_unit_cm);
			// Only the "off" icon of the current unit shows at rest; the "on" icon appears while
			// the indicator is pressed.
			mCmOff.setVisibility(View.VISIBLE);
			mCmOn.setVisibility(View.INVISIBLE);
			mInchOff.setVisibility(View.INVISIBLE);
			mInchOn.setVisibility(View.INVISIBLE);
		} else {
			isCmCalc = false;
			mUnit = getString(R.string.affinTestActivity_unit_inch);
			mCmOff.setVisibility(View.INVISIBLE);
			mCmOn.setVisibility(View.INVISIBLE);
			mInchOff.setVisibility(View.VISIBLE);
			mInchOn.setVisibility(View.INVISIBLE);
		}
		saveImg = (ImageView) findViewById(R.id.save_image);
		swRuler = (ImageView) findViewById(R.id.switch_ruler);
		noMeasureSaveImg = (ImageView) findViewById(R.id.no_measure_save_image);
		doPost = (ImageView) findViewById(R.id.measure_post);
		overlay = (ImageView) findViewById(R.id.overlay_logo);
		// ハンドラ
		handler = new Handler();
		// 単位換算
		indicator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are ignored while af is locked in the confirm state, so the unit cannot
				// change after the reading is fixed.
				if (af.canTouch) {
					switch (event.getAction()) {
					// A press shows the "on" icon of the current unit as feedback; the unit
					// switches only on release.
					case MotionEvent.ACTION_DOWN:
						if (isCmCalc) {
							mCmOff.setVisibility(View.INVISIBLE);
							mCmOn.setVisibility(View.VISIBLE);
							mInchOff.setVisibility(View.INVISIBLE);
							mInchOn.setVisibility(View.INVISIBLE);
						} else {
							mCmOff.setVisibility(View.INVISIBLE);
							mCmOn.setVisibility(View.INVISIBLE);
							mInchOff.setVisibility(View.INVISIBLE);
							mInchOn.setVisibility(View.VISIBLE);
						}
						break;
					// Release flips the unit and recomputes with calc, so the shown value converts
					// at once, e.g. 5.8cm becomes 2.29inch.
					case MotionEvent.ACTION_UP:
						if (isCmCalc) {
							mCmOff.setVisibility(View.INVISIBLE);
							mCmOn.setVisibility(View.INVISIBLE);
							mInchOff.setVisibility(View.VISIBLE);
							mInchOn.setVisibility(View.INVISIBLE);
							isCmCalc = false;
							mUnit = getString(R.string.affinTestActivity_unit_inch);
						} else {
							mCmOff.setVisibility(View.VISIBLE);
							mCmOn.setVisibility(View.INVISIBLE);
							mInchOff.setVisibility(View.INVISIBLE);
							mInchOn.setVisibility(View.INVISIBLE);
							isCmCalc = true;
							mUnit = getString(R.string.affinTestActivity_unit_cm);
						}
						// textを変更
						indicator.setText(calc() + mUnit);
						break;
					}
				}
				// Consuming every event, including ACTION_DOWN, is what makes ACTION_UP arrive
				// here.
				return true;
			}
		});
		
		swRuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showRuler also decides whether getCaptureBitmap draws the ruler into the saved
				// capture.
				showRuler = !showRuler;
				af.setShowRuler(showRuler);
				swRuler.setImageDrawable(showRuler ? posRuler : negRuler);
			}
		});
		
		saveImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enters the confirm state that onKeyDown leaves on back.
				isConfirm = true;
				// 値が変わらないようにタッチをロック
				af.canTouch = false;
				mCmOff.setVisibility(View.INVISIBLE);
				mCmOn.setVisibility(View.INVISIBLE);
				mInchOff.setVisibility(View.INVISIBLE);
				mInchOn.setVisibility(View.INVISIBLE);
				saveImg.setVisibility(View.GONE);
				swRuler.setVisibility(View.GONE);
				noMeasureSaveImg.setVisibility(View.GONE);
				doPost.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.VISIBLE);
			}
		});
		noMeasureSaveImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// インテントより画像反転があるか、画像は縦か横か dispHを取得
				Intent intent = getIntent();
				boolean isPortrait = intent.getBooleanExtra("IsPortrait", false);
				boolean isReverse = intent.getBooleanExtra("IsReverse", false);
				int showHeight = intent.getIntExtra("DispH", 100);
				// Same layout as described for the model header; a missing DispH extra falls back
				// to 100, as in getIntentData.
				String exifInfo = String.valueOf(cmPerKPix) + ":";
				if (isPortrait) exifInfo += "1:"; else exifInfo += "0:";
				if (isReverse) exifInfo += "1:" + showHeight; else exifInfo += "0:" + showHeight;
				// 元画像を保存し、ギャラリーで認識されるためmediascannerにかける
				boolean result = saveImage(getCaptureBitmap(false), true, exifInfo);
				if (result) {
					Toast.makeText(getApplicationContext(), R.string.affinTestActivity_save_image, Toast.LENGTH_SHORT).show();
					// The activity finishes right away, so the scan callback later skips the post
					// dialog because isFinishing is true.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.affinTestActivity_error_save_image, Toast.LENGTH_SHORT).show();
				}
			}
		});
		doPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first-measure check chooses between rendering and saving a new capture or
				// just offering the post dialog again with the postUri already stored.
				if (StateHolder.getInstance().checkFirstMeasure()) {
					// プログレス表示
					progress = ShowAlertDialog.makeProgressDialog(
							AffinTestActivity.this,
							getString(R.string.affinTestActivity_now_saving)
						);
					// Dismissed by saveImage when every write fails, or by the scan callback.
					progress.show();
					// Jpegへの変換及びギャラリーで認識されるためmediascannerにかける
					saveImage(getCaptureBitmap());
				} else {
					showDialog();
				}
			}
		});
		af.canTouch = true;
		af.setDragAffinListener(new AffinImageView.DragAffinListener() {
			@Override
			public void OnDrag() {
				indicator.setText(calc() + mUnit);
			}
		});
		// Must run after the views are found and isCmCalc and mUnit are set, since it writes the
		// first indicator text and the save-original visibility.
		getIntentData();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		Tracker tracker = ((MyApplication) getApplication()).getTracker();
		// The screen name is set before the app-view hit is built, so every start sends a hit
		// carrying it.
		tracker.setScreenName("\u8a08\u6e2c");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private boolean saveImage(final Bitmap bmp) {
		return saveImage(bmp, false, null);
	}
	
	/**
	 * Tries three locations in turn: external storage, the public pictures directory, and then the
	 * app files directory, each under DRESS. It returns false and dismisses progress once all have
	 * failed, or when writing EXIF fails. Otherwise it recycles bmp, starts an asynchronous media
	 * scan and returns true before the scan completes.
	 */
	private boolean saveImage(final Bitmap bmp, boolean isSaveNoMeasure, String exifInfo) {
		Log.d(TAG, "Mount:" + Environment.getExternalStorageState());
		// 日付情報を元にファイル名を生成
		SimpleDateFormat sdf = new SimpleDateFormat(
				getString(R.string.affinTestActivity_date_format)
		);
		Date date = new Date(System.currentTimeMillis());
		// The name depends only on the current time formatted with the resource pattern.
		String fileName = sdf.format(date);

		// 外部ストレージに保存
		String saveDir = Environment.getExternalStorageDirectory().getPath() + "/DRESS";
		String saveFilePath;
		File dir = new File(saveDir);
		// Only the first location's directory is created, and mkdir's result is ignored; a failure
		// shows up as an exception when the file is opened.
		if (!dir.exists()) {
			dir.mkdir();
        }
		
		saveFilePath = saveDir + "/dress_" + fileName + ".jpg";
		// The no-measure branch copies the source photo byte for byte rather than encoding a
		// bitmap.
		if(isSaveNoMeasure) {
			try {
				copyFile(getIntent().getStringExtra("Bitmap"), saveFilePath);
			} catch (Exception e1) {
				// 失敗したらパブリックディレクトリ
				e1.printStackTrace();
				saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/DRESS/dress_" + fileName + ".jpg";
				try {
					copyFile(getIntent().getStringExtra("Bitmap"), saveFilePath);
				} catch (Exception e2) {
					e2.printStackTrace();
					saveFilePath = getFilesDir().getPath() + "/DRESS/dress_" + fileName + ".jpg";
					try {
						copyFile(getIntent().getStringExtra("Bitmap"), saveFilePath);
					} catch (Exception e3) {
						e3.printStackTrace();
						if (progress != null) {
							progress.dismiss();
						}
						return false;
					}
				}
			}
			try {
				// 保存した画像にexif情報を付加	
				ExifInterface ei = new ExifInterface(saveFilePath);
				// 向き設定
				Intent intent = getIntent();
				boolean isPortrait = intent.getBooleanExtra("IsPortrait", false);
				boolean isReverse = intent.getBooleanExtra("IsReverse", false);
				// Every branch overwrites this. The mapping mirrors the rotation in getIntentData:
				// portrait gives 270 when reversed and 90 otherwise, and landscape gives normal
				// when reversed and 180 otherwise.
				int rotate = 1;
				if(isPortrait) {
					if(isReverse) {
						rotate = ExifInterface.ORIENTATION_ROTATE_270;
					} else {
						rotate = ExifInterface.ORIENTATION_ROTATE_90;
					}
				} else {
					if(isReverse) {
						rotate = ExifInterface.ORIENTATION_NORMAL;
					} else {
						rotate = ExifInterface.ORIENTATION_ROTATE_180;
					}
				}
				
				ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotate));
				// 計測情報
				ei.setAttribute(ExifInterface.TAG_MODEL, KEY_EXIF_MODEL_HREADER + exifInfo);
				// Rewrites the copied file with the new orientation and model tags.
				ei.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
				if (progress != null) {
					progress.dismiss();
				}
				// The copy stays at saveFilePath but is not scanned on this path.
				return false;
			}
		} else {
			try {
				FileOutputStream fos = new FileOutputStream(saveFilePath);
				// The measured capture is written as JPEG at quality 100, falling back through the
				// same locations as the copy branch.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/DRESS/dress_" + fileName + ".jpg";
				try {
					FileOutputStream fos = new FileOutputStream(saveFilePath);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e2) {
					saveFilePath = getFilesDir().getPath() + "/DRESS/dress_" + fileName + ".jpg";
					try {
						FileOutputStream fos = new FileOutputStream(saveFilePath);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
					} catch (Exception e3) {
						e3.printStackTrace();
						if (progress != null) {
							progress.dismiss();
						}
						return false;
					}
					e2.printStackTrace();
				}
			}
		}
		// Runs only after a successful write, so callers must not use bmp after a true result.
		bmp.recycle();
		MediaScannerConnection.scanFile(
				getApplicationContext(),
				new String[] { saveFilePath },
				new String[] { "image/jpeg" },
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						if (progress != null) {
							progress.dismiss();
						}
						// Stored for showDialog, which puts it in the intent for the post screen.
						postUri = uri;
						// Handler was created in onCreate on the main thread. The scan callback is
						// not guaranteed to run there, so the dialog is posted through it. After
						// the unmeasured save the activity has finished and shows none.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) showDialog();
							}
						});
					}
				}
		);
		return true;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. Try-with-resources closes both streams
	 * even when a write fails. Exceptions reach saveImage's fallbacks, and a null source path
	 * throws in the File constructor.
	 */
	private void copyFile(String srcString, String dstString) throws Exception {
		File src = new File(srcString);
        File dst = new File(dstString);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
	}
	
	/**
	 * The first listener opens PostSelectActivity with postUri and the top-button flag. The second
	 * returns to IndexActivity, clearing the activities above it.
	 */
	private void showDialog() {
		ShowAlertDialog.makeAlertDialog(
				AffinTestActivity.this,
				getString(R.string.affinTestActivity_post_image),
				getString(R.string.affinTestActivity_would_you_like_to_post_an_image),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AffinTestActivity.this, PostSelectActivity.class);
						intent.putExtra(PostSelectActivity.KEY_IMAGE_URI, postUri);
						intent.putExtra(PostSelectActivity.KEY_SHOW_TOP_BTN, true);
						startActivity(intent);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AffinTestActivity.this, IndexActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
		).show();
	}
	
	/**
	 * The view length in displayed pixels is scaled by bmH/dispH to photo pixels, then multiplied
	 * by cmPerKPix/1000. Centimetres divide by 1.03 and round to 0.1, and inches also divide by
	 * 2.54 and round to 0.01. For example, length 300, bmH 2000, dispH 1000 and cmPerKPix 10 give
	 * 6.0. That yields round(58.25)/10 = 5.8cm, or round(229.34)/100 = 2.29inch.
	 */
	private double calc(){
		double ret;
		// 基準値
		ret = ((double) af.getLength()
				* ((double) bmH / dispH)
				* cmPerKPix
				/ 1000);
		if (isCmCalc) ret = (Math.round(ret * 1000 / 103))/ (double) 10;
		else ret = Math.round(ret / 2.54 * 10000 / 103)/ (double) 100;
		return ret;
	}
	
	private void getIntentData() {
		// インテントから画像及び
		// cmPerKPIxの基準値をもらう
		Intent intent = getIntent();
		isRemeasure = intent.getBooleanExtra("IsRemeasure", false);
		if (isRemeasure) {
			noMeasureSaveImg.setVisibility(View.GONE);
		} else {
			noMeasureSaveImg.setVisibility(View.VISIBLE);
		}
		photo = BitmapFactory.decodeFile(intent.getStringExtra("Bitmap"));
		// A missing extra gives 0, so every reading shows 0.
		cmPerKPix = intent.getDoubleExtra("perSize", 0);
		// The initial text uses the same decimal places as calc for the current unit.
		if (isCmCalc) indicator.setText("0.0" + mUnit);
		else indicator.setText("0.00" + mUnit);
		// インテントより画像反転があるか、画像は縦か横か
		boolean isPortrait = intent.getBooleanExtra("IsPortrait", false);
		boolean isReverse = intent.getBooleanExtra("IsReverse", false);
		
		// Portrait locks to portrait or reverse portrait. Landscape locks to reverse landscape
		// when not reversed and to landscape when reversed.
		int orientation = 0;
		if (isPortrait) {
			if (isReverse) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			if (isReverse) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		setRequestedOrientation(orientation);
		
		// 画像の表示方向を補正
		if (isPortrait) {
			Matrix matrix = new Matrix();
			if (isReverse) {
				matrix.postRotate(270);
			} else {
				matrix.postRotate(90);
			}
			photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
		} else {
			if (!isReverse) {
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			}
		}
		// Height of the display the photo was measured on; it divides the photo size in calc.
		dispH = intent.getIntExtra("DispH", 100); 
		// 背景となる画像を設定し、長辺サイズを得る
		af.setBG(photo);
		// Taking the longer side makes bmH the same before or after the 90-degree rotations, which
		// swap width and height.
		bmH = Math.max(photo.getHeight(), photo.getWidth());
	}
	
	private Bitmap getCaptureBitmap() {
		return getCaptureBitmap(true);
	}
	
	/**
	 * Draws into a bitmap the size of the capture view, so the view must already be laid out; a
	 * zero size makes createBitmap throw. The measured mode adds the indicator at bottom-left and
	 * the overlay logo at bottom-right, each with a 10-pixel margin.
	 */
	private Bitmap getCaptureBitmap(boolean isSaveMeasure) {
		// 計測結果のビットマップ
		Paint p = new Paint();
		Bitmap cacheBMP = Bitmap.createBitmap(capture.getWidth(),  capture.getHeight(), Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(cacheBMP);
		if (isSaveMeasure) {
			af.onDraw2(canvas, !showRuler);
			// 単位表示
			indicator.setDrawingCacheEnabled(true);
			// Copied before the cache is disabled, because disabling it drops the cached bitmap.
			Bitmap ind = Bitmap.createBitmap(indicator.getDrawingCache());
			indicator.setDrawingCacheEnabled(false);
			canvas.drawBitmap(ind, 10, cacheBMP.getHeight() - (ind.getHeight() + 10), p);
			overlay.setDrawingCacheEnabled(true);
			Bitmap over = Bitmap.createBitmap(overlay.getDrawingCache());
			overlay.setDrawingCacheEnabled(false);
			canvas.drawBitmap(over, cacheBMP.getWidth() - (over.getWidth() + 10), cacheBMP.getHeight() - (over.getHeight() + 10), p);
			ind.recycle();
			over.recycle();
		} else {
			af.onDraw2(canvas, true);
		}
		return cacheBMP;
	}
	
	/**
	 * Returns EXTERNAL_ALT_STORAGE, then EXTERNAL_STORAGE2, if set. Otherwise it takes
	 * EXTERNAL_STORAGE or the default external directory, preferring its ext_sd subdirectory when
	 * that exists.
	 */
	public static String getExternalStoragePath() {
		String sdCardPath = System.getenv("EXTERNAL_ALT_STORAGE");
		if (sdCardPath != null) {
			return sdCardPath;
		}
		sdCardPath = System.getenv("EXTERNAL_STORAGE2");
		if (sdCardPath != null) {
			return sdCardPath;
		}
		String ret = System.getenv("EXTERNAL_STORAGE");
		if (ret == null) {
			ret = Environment.getExternalStorageDirectory().getPath();
		}
		File extDir = new File(ret + "/ext_sd");
		if (extDir.exists()) {
			return extDir.getPath();
		}
		return ret;
	}

}
