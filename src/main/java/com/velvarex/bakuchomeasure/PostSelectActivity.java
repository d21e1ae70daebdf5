/*
 * Shows a picked image and offers in-app posting, sharing through the system chooser and, for
 * images whose Exif model tag starts with AffinTestActivity.KEY_EXIF_MODEL_HREADER, measuring
 * again. onCreate resolves the incoming URI to a file path with getRealPathFromURI, and finishes
 * with a toast when no existing file is found. For prefixed images it decodes a screen-sized,
 * Exif-rotated bitmap with getBitmapFromUri, writes it to a cache JPEG and replaces mUri with a
 * FileProvider URI of that copy. The post and share handlers then read that copy, while
 * re-measuring sends the original path. The post button forwards mUri and mFilePath to either the
 * login choice or the post screen, depending on whether an access key is stored.
 */
package com.velvarex.bakuchomeasure;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvarex.bakuchomeasure.util.PrefAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PostSelectActivity extends FragmentActivity {

    private static final String TAG = PostSelectActivity.class.getSimpleName();

    /**
     * Intent extra for the image to show; it is read with getParcelableExtra, so callers must put
     * a Uri.
     */
    public static final String KEY_IMAGE_URI = "Key_Image_Uri";

    /**
     * Boolean intent extra; when it is absent or false, the return-to-top button is hidden.
     */
    public static final String KEY_SHOW_TOP_BTN = "Key_Show_TopBtn";

    /**
     * Starts as the intent's URI and, for prefixed images, is replaced in onCreate by the cache
     * copy's FileProvider URI.
     */
    private Uri mUri;
    /**
     * Path of the rotated cache copy; it stays null for images without the model prefix, and is
     * still passed on as the file extra.
     */
    private String mFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getIntent().getParcelableExtra(KEY_IMAGE_URI);
        setContentView(R.layout.fragment_select_post);

        // 計測画面に戻るボタン
        final View btnMeasure = findViewById(R.id.btn_measure);

        // The path is needed both for Exif reading and for the re-measure extra. A URI from this
        // app's own FileProvider always resolves to null, so such input ends the activity here.
        final String realPath = getRealPathFromURI(getContentResolver(), mUri);
        if (realPath == null || !(new File(realPath)).exists()) {
            Log.e(TAG, "file not found");
            Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final String model;
        try {
            ExifInterface exif = new ExifInterface(realPath);
            model = exif.getAttribute(ExifInterface.TAG_MODEL);
            final String filepath;
            // The model tag carries measurement settings after the prefix, as four ':'-separated
            // fields that the measure button parses.
            if (model != null && model.startsWith(AffinTestActivity.KEY_EXIF_MODEL_HREADER)) {
                // Exifの情報より画像をローテーションさせる
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Display display = getWindowManager().getDefaultDisplay();
                int w = display.getWidth();
                int h = display.getHeight();
                // The longer screen side bounds the decoded size; for example, a 1080x1920 display
                // gives maxSize 1920.
                Bitmap bmp = getBitmapFromUri(getContentResolver(), mUri, Math.max(w, h), exifOrientation);
                // A fixed name means each prefixed image overwrites the previous copy.
                filepath = getCacheDir() + "/temp.jpg";
                mFilePath = filepath;
                try {
                    // The stream is closed only after a successful compress. Both exceptions are
                    // rethrown to the outer handler, which shows the input error and finishes.
                    FileOutputStream outputStream = new FileOutputStream(filepath);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                // The bitmap can be recycled once written, because the ImageView loads from the
                // URI, not from this bitmap.
                bmp.recycle();
                // From here on, display, posting and sharing all use the rotated copy. The
                // authority is the one isFileProviderDocument checks for.
                mUri = FileProvider.getUriForFile(this,
                        "com.velvarex.bakuchomeasure.fileprovider", new File(filepath));
                btnMeasure.setVisibility(View.VISIBLE);
            } else {
                btnMeasure.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "file io error ", e);
            Toast.makeText(this, R.string.error_file_input_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.image_post_fish)).setImageURI(mUri);
        btnMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (model != null && model.startsWith(AffinTestActivity.KEY_EXIF_MODEL_HREADER)) {
                    // For example, a model of the prefix plus "0.5:1:0:1920" yields perSize 0.5,
                    // portrait true, reverse false and DispH 1920. Only "1" counts as true, and at
                    // least four fields must be present.
                    String parameters = model.replace(AffinTestActivity.KEY_EXIF_MODEL_HREADER, "");
                    String[] conditions = parameters.split(":");
                    Intent intent = new Intent(PostSelectActivity.this, AffinTestActivity.class);
                    // The original file path is sent, not the rotated copy.
                    intent.putExtra("Bitmap", realPath);
                    intent.putExtra("IsRemeasure", true);
                    intent.putExtra("perSize", Double.parseDouble(conditions[0]));
                    intent.putExtra("IsPortrait", conditions[1].equals("1"));
                    intent.putExtra("IsReverse", conditions[2].equals("1"));
                    intent.putExtra("DispH", Integer.parseInt(conditions[3]));
                    PostSelectActivity.this.startActivity(intent);
                }
            }
        });

        // TOPへ戻るボタン
        final View vReturnTop = findViewById(R.id.btn_return_top);
        vReturnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PostSelectActivity.this, IndexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        vReturnTop.setVisibility(getIntent().getBooleanExtra(KEY_SHOW_TOP_BTN, false)
                ? View.VISIBLE : View.GONE);

        // 写真投稿ボタン
        findViewById(R.id.btn_post_dress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // アクセスキーが保存されていなければログイン画面とする
                String akey = PrefAccess.getAccessKey(getApplicationContext());
                // An empty access key leads to the login choice first. Both targets receive the
                // same two extras, so SelectLoginActivity can forward them unchanged.
                if (akey.equals("")) {
                    Intent intent = new Intent(PostSelectActivity.this, SelectLoginActivity.class);
                    intent.putExtra(PostActivity.IMAGE_URI_KEY, mUri);
                    intent.putExtra(PostActivity.IMAGE_FILE_URI_KEY, mFilePath);
                    PostSelectActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(PostSelectActivity.this, PostActivity.class);
                    intent.putExtra(PostActivity.IMAGE_URI_KEY, mUri);
                    intent.putExtra(PostActivity.IMAGE_FILE_URI_KEY, mFilePath);
                    PostSelectActivity.this.startActivity(intent);
                }
            }
        });

        // SNS投稿ボタン
        findViewById(R.id.btn_sns_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares mUri as a JPEG with preset tag text; for prefixed images this is the
                // FileProvider copy.
                ShareCompat.IntentBuilder.from(PostSelectActivity.this)
                        .setType("image/jpeg")
                        .setStream(mUri)
                        .setText(getString(R.string.text_post_tag))
                        .startChooser();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker mTracker = ((MyApplication) getApplication()).getTracker();
        // The screen name is set and a view hit sent on every start, so returning to this screen
        // counts again.
        mTracker.setScreenName("SNS投稿");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Maps a content URI to a file path by its authority. Returns null for this app's FileProvider
     * URIs and for non-"primary" storage documents. Returns null when the downloads id is not
     * numeric or its lookup finds no row, and when a queried cursor has no row or data column.
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromURI(ContentResolver contentResolver, Uri contentUri) {
        String realPath = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        if (isFileProviderDocument(contentUri)) {
            // Only logged; realPath stays null and is returned as such.
            Log.e(TAG, "FileProviderDocument:" + contentUri);
        } else if (isExternalStorageDocument(contentUri)) {
            final String docId = DocumentsContract.getDocumentId(contentUri);
            // For example, "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg", giving the
            // external storage directory plus "/DCIM/a.jpg".
            final String[] split = docId.split(":");
            final String type = split[0];
            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (isDownloadsDocument(contentUri)) {
            final String id = DocumentsContract.getDocumentId(contentUri);
            // Only a numeric id names a public downloads row; any other id, such as "msf:24",
            // gives no path.
            if (!id.matches("\\d+")) return null;
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            String[] column = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, column, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Unlike the fallback branch, a missing data column throws here instead of
                    // yielding null.
                    int column_index = cursor.getColumnIndexOrThrow(column[0]);
                    return cursor.getString(column_index);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (isMediaDocument(contentUri)) {
            final String docId = DocumentsContract.getDocumentId(contentUri);
            final String[] split = docId.split(":");
            // A docId such as "image:42" gives id "42", which is looked up only in the external
            // images table.
            final String id = split[1];
            final String selection = "_id=?";
            final String[] selectionArgs = {id};
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                realPath = cursor.getString(0);
            }
            cursor.close();
        } else {
            Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
            if (cursor == null) {
                realPath = contentUri.getPath();
            } else {
                // An empty cursor, or one without a data column, gives no path.
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst() && column_index >= 0) {
                    realPath = cursor.getString(column_index);
                }
                cursor.close();
            }
        }
        return realPath;
    }

    /**
     * Decodes the image in two passes, first reading only its bounds and then decoding subsampled
     * pixels, and finally rotates it by the Exif orientation. The target size is computed so that
     * the side that will be longer after rotation matches maxSize.
     */
    private Bitmap getBitmapFromUri(ContentResolver contentResolver, Uri uri, int maxSize, int orientation) throws IOException {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = contentResolver.openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        // Bounds of -1 mean the stream could not be decoded; bmp then stays null and null is
        // returned.
        if (options.outHeight != -1 && options.outWidth != -1) {
            int width;
            int height;
            // For example, a 4000x3000 landscape image with ROTATE_90 and maxSize 1920 gets height
            // 1920 and width 2560. With NORMAL orientation it gets width 1920 and height 1440.
            if (options.outWidth > options.outHeight) {
                if (orientation != ExifInterface.ORIENTATION_NORMAL
                        && orientation != ExifInterface.ORIENTATION_ROTATE_180) {
                    height = maxSize;
                    width = (int) ((float) options.outWidth / options.outHeight * maxSize);
                } else {
                    width = maxSize;
                    height = (int) ((float) options.outHeight / options.outWidth * maxSize);
                }
            } else {
                if (orientation != ExifInterface.ORIENTATION_NORMAL
                        && orientation != ExifInterface.ORIENTATION_ROTATE_180) {
                    width = maxSize;
                    height = (int) ((float) options.outHeight / options.outWidth * maxSize);
                } else {
                    height = maxSize;
                    width = (int) ((float) options.outWidth / options.outHeight * maxSize);
                }
            }
            // Continuing the example, 2560x1920 gives min(4000/2560+1, 3000/1920+1) = min(2, 2) =
            // 2, while 1920x1440 gives min(3, 3) = 3. The +1 keeps the sample size at least 1.
            int scale = Math.min(options.outWidth / width + 1,
                    options.outHeight / height + 1);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            inputStream = contentResolver.openInputStream(uri);
            bmp = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // Exif情報から読み取った画像の向きに合わせて画像をローテーションする
            int degree = 0;
            Bitmap rotatedBitmap = null;
            // Flip, transpose, transverse and undefined orientations leave degree at 0, so the
            // bitmap is returned unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), matrix, true);
                // The unrotated source is recycled, so only the rotated bitmap is returned.
                bmp.recycle();
                return rotatedBitmap;
            }
        }
        return bmp;
    }

    /**
     * Calling equals on the constant means a URI without an authority yields false instead of
     * throwing; the three checks below do the same.
     */
    public static boolean isFileProviderDocument(Uri uri) {
        return "com.velvarex.bakuchomeasure.fileprovider".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with request code 1000, whatever its result code, returns to IndexActivity
        // and clears the activities above it.
        if (requestCode == 1000) {
            Intent intent = new Intent(PostSelectActivity.this, IndexActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
