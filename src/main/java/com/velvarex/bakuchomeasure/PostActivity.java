/*
 * Builds and sends a catch report: a title, an author name or the login key, an area, a fish
 * species, a date and the JPEG image passed in by the starting intent, posted as a multipart
 * request to the web API. Three cursor loaders fill the spinners. Area and fish-group loads start
 * with the screen, and choosing a group restarts the fish loader for that group. Spinner listeners
 * and onLoadFinished both write the chosen area_id and fish_id into shared fields, which the post
 * button reads. UploadAsyncTask checks the image, sends the form, and turns the returned code into
 * a success or error dialog.
 */
package com.velvarex.bakuchomeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.db.FishColumns;
import com.velvarex.bakuchomeasure.util.CommonConst;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.ShowAlertDialog;
import com.velvarex.bakuchomeasure.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 投稿ページのアクティビティ
 * Post page activity
 */
public class PostActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    // TAG
    private final String TAG = PostActivity.class.getSimpleName();

    // 各入力項目
    // Input items regarding the post article
    private EditText eDate;
    private EditText eTitle;
    private EditText eAuthor;
    /**
     * These spinners are filled only by onLoadFinished, and their selections are mirrored into
     * mSelectedAreaId and mSelectedFishId.
     */
    private Spinner mAreaSpinner;
    private Spinner mFishGroupSpinner;
    private Spinner mFishSpinner;
    // スピナーの地域・カテゴリ・魚のリスト
    // Choice list of Area / Fish Category / Fish species
    private SimpleCursorAdapter mAreaAdapter;
    /**
     * The adapters are created with a null cursor and receive real cursors through swapCursor when
     * each loader finishes.
     */
    private SimpleCursorAdapter mFishGroupAdapter;
    private SimpleCursorAdapter mFishAdapter;
    // 選択中のカーソルID
    // Selected cursor ID
    private long mSelectedAreaId;
    /**
     * These hold the area_id and fish_id column values of the chosen rows, not list positions or
     * _id. A value of 0 means nothing is chosen yet, and onLoadFinished then takes the first row.
     */
    private long mSelectedFishId;
    // 選択中の日付
    // Selected date
    int year;
    /**
     * monthOfYear is zero-based, as in Calendar.MONTH and DatePickerDialog, so every display adds
     * 1 to it; month index 3 is shown as 4.
     */
    int monthOfYear;
    int dayOfMonth;

    // 投稿画像
    // Uploading image
    public static final String IMAGE_URI_KEY = "Image_key";
    /**
     * The file path extra is optional. When it is absent, doInBackground derives the path from the
     * image URI.
     */
    public static final String IMAGE_FILE_URI_KEY = "IMAGE_FILE_URI_KEY";
    /**
     * The image URI is shown in the preview and is used to resolve a file path when none was
     * passed.
     */
    private Uri postImageUri;
    private String mPostImageFilePath;

    // 免責事項の文言
    // Disclaimer text
    private String mLinkText;
    // エラーメッセージ
    // Error message
    private String mErrorMessage;

    // Web APIのURL
    // URL of Web API
    private String mApiUrl;

    // Cursor loader
    // ローダマネージャに渡すためのコンストインデックス
    // Index of Loader manager
    private final int AREA_CURSOR_LOADER = 10001;
    /**
     * onLoadFinished tells the area and group loads apart by these IDs and treats any other loader
     * as the fish list.
     */
    private final int GROUP_CURSOR_LOADER = 10002;
    private final int FISH_CURSOR_LOADER = 10003;

    // エラーの定数
    // Constants for error management
    private final int ERROR_CONNECT = -1; // 通信不可
    /**
     * doInBackground returns these codes for local and connection failures; 0 or any other value
     * comes from the server's error_status field.
     */
    private final int ERROR_IMAGE_SIZE = -3; // ファイルが大きすぎる
    private final int ERROR_IMAGE_TYPE = -4; // ファイルが正しくない

    /**
     * 生成時に呼ばれるメソッド
     * A method called on activity creation
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadControl runs, because loadControl looks up every view
        // by ID.
        setContentView(R.layout.activity_post);
        // 文字列リソース読み込み
        // Load string resources
        mLinkText = getString(R.string.postActivity_link_text);

        // The post URL joins two string resources and is passed through Utility.getLanguageUrl;
        // doInBackground posts to the result.
        String url = getString(R.string.api_ssl) + getString(R.string.api_post);
        mApiUrl = Utility.getLanguageUrl(url);

        loadControl();
    }

    /**
     * コントロール
     * Controls
     */
    private void loadControl() {
        // 日付入力のデフォルト値（本日）を計算
        // Calculate TODAY as default date setting
        Calendar now = Calendar.getInstance();
        // The date fields start at today and also serve as the initial value of the date picker
        // each time it opens.
        year = now.get(Calendar.YEAR);
        monthOfYear = now.get(Calendar.MONTH);
        dayOfMonth = now.get(Calendar.DATE);

        // 投稿者名（ログインしていたら、IDを入力扱いにしてLOGINのみの表示にする
        // Check user login status / If user is logged in, input user name
        PrefAccess.User loginUser = PrefAccess.getUser(getApplicationContext());
        // A missing user or an empty access key counts as logged out, which shows the editable
        // author field. Otherwise the stored name is shown as plain text and the user's area_id is
        // preset, so the area load selects it.
        if (loginUser == null || loginUser.accessKey.equals("")) {
            findViewById(R.id.edit_author).setVisibility(View.VISIBLE);
            findViewById(R.id.text_author).setVisibility(View.GONE);
        } else {
            findViewById(R.id.edit_author).setVisibility(View.GONE);
            findViewById(R.id.text_author).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_author)).setText(loginUser.name);

            //ログインしていたら、ユーザーエリアがデフォルト値
            // If a user is logged in, default value is user's area
            mSelectedAreaId = loginUser.areaId;
        }
        // 投稿者名
        // Author name
        eAuthor = (EditText) findViewById(R.id.edit_author);
        // editListener hides the keyboard on Enter; focusListener shows the keyboard on focus and
        // hides it on blur.
        eAuthor.setOnKeyListener(editListener);
        eAuthor.setOnFocusChangeListener(focusListener);
        InputFilter[] filterArray_author = new InputFilter[1];
        // The author name is capped at 31 characters as it is typed.
        filterArray_author[0] = new InputFilter.LengthFilter(31);
        eAuthor.setFilters(filterArray_author);

        // スピナーにカーソルアダプターを設定する
        // 地域
        // Area
        mAreaAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0);
        // Each row shows the cursor's "name" column in text1.
        mAreaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAreaSpinner = (Spinner) findViewById(R.id.edit_area);
        mAreaSpinner.setAdapter(mAreaAdapter);
        mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's cursor is moved to the tapped position so the row's area_id can be
                // read; the spinner's own id argument would be the _id row ID instead.
                Cursor c = mAreaAdapter.getCursor();
                c.moveToPosition(position);
                mSelectedAreaId = c.getLong(c.getColumnIndex("area_id"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 題名
        // Title
        eTitle = (EditText) findViewById(R.id.edit_title);
        eTitle.setOnKeyListener(editListener);
        eTitle.setOnFocusChangeListener(focusListener);
        InputFilter[] filterArray_title = new InputFilter[1];
        // The title is capped at 63 characters as it is typed.
        filterArray_title[0] = new InputFilter.LengthFilter(63);
        eTitle.setFilters(filterArray_title);

        // グループ
        // Choice list of fish category
        mFishGroupAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null,
                new String[]{"search_key"},
                new int[]{android.R.id.text1}, 0);
        // Group rows show the "search_key" column; the group query uses a null projection, so
        // every column is available.
        mFishGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFishGroupSpinner = (Spinner) findViewById(R.id.edit_category);
        mFishGroupSpinner.setAdapter(mFishGroupAdapter);
        mFishGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 魚リストを変更
                // Change fish species list of choices
                Cursor c = mFishGroupAdapter.getCursor();
                c.moveToPosition(position);
                Bundle args = new Bundle();
                // The group's _id is passed as "key", and onCreateLoader appends it to
                // CONTENT_GROUP_URI. For example, a group with _id 5 queries CONTENT_GROUP_URI/5.
                // restartLoader drops the previous fish query so the list follows the current
                // group.
                args.putString("key", c.getString(c.getColumnIndex("_id")));
                // Get Cursor and refresh the content
                // カーソルを取得し直して中身を更新
                getLoaderManager().restartLoader(FISH_CURSOR_LOADER, args, PostActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 魚（種類）
        // Choice list of fish species
        mFishAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0);
        mFishAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFishSpinner = (Spinner) findViewById(R.id.edit_kind);
        mFishSpinner.setAdapter(mFishAdapter);
        mFishSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = mFishAdapter.getCursor();
                c.moveToPosition(position);
                // The chosen fish's fish_id column is stored, not its _id, because that is the
                // value posted as fish_id.
                mSelectedFishId = c.getLong(c.getColumnIndex("fish_id"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 免責事項の文言を設定
        // Set disclaimer text
        TextView remarkText = (TextView) findViewById(R.id.post_bellow_text);
        // LinkMovementMethod is needed for links in the HTML disclaimer to respond to taps.
        remarkText.setMovementMethod(LinkMovementMethod.getInstance());
        remarkText.setText(Html.fromHtml(mLinkText));

        // 日付
        // Input date
        eDate = (EditText) findViewById(R.id.edit_date);
        // The display format receives year, month + 1 and day. doInBackground later parses this
        // same text, so this format and postActivity_date_format_4_input must agree.
        eDate.setText(String.format(getString(R.string.postActivity_date_format), year, monthOfYear + 1, dayOfMonth));
        // The field is not focusable, so a tap opens the date picker instead of the keyboard, and
        // the text changes only through onDateSet.
        eDate.setFocusable(false);
        eDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the field values current at click time, which are the last
                // accepted date.
                DatePickerDialog dialog = new DatePickerDialog(
                        PostActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // 2001年4月以前は選択不可（なので、2001年4月1日にする）
                                // Dates before Apr 2001 are not allowed
                                // (and are set to Apr 1, 2001)
                                if (year < 2001 || (year == 2001 && monthOfYear < 3)) {
                                    year = 2001;
                                    monthOfYear = 3;
                                    dayOfMonth = 1;
                                }

                                // The listener's parameters shadow the fields, hence
                                // PostActivity.this. When clamping, the day is reset to 1; a later
                                // valid pick keeps its own day.
                                PostActivity.this.year = year;
                                PostActivity.this.monthOfYear = monthOfYear;
                                PostActivity.this.dayOfMonth = dayOfMonth;
                                // The text set here is the date that is uploaded.
                                eDate.setText(String.format(getString(R.string.postActivity_date_format), year, monthOfYear + 1, dayOfMonth));
                            }
                        },
                        // ここに初期設定
                        // Default date setting (Parameter goes HERE)
                        year, monthOfYear, dayOfMonth);

                dialog.show();
            }
        });

        // Intentから投稿画像を受け取る
        // Receive the image to post from the intent
        postImageUri = getIntent().getParcelableExtra(IMAGE_URI_KEY);
        // This may be null; doInBackground then resolves the path from postImageUri.
        mPostImageFilePath = getIntent().getStringExtra(IMAGE_FILE_URI_KEY);

        // imageViewに送られてきた画像を設定
        // Set the image to upload to image view
        ImageView imageView = (ImageView) findViewById(R.id.activity_post_image);
        imageView.setImageURI(postImageUri);

        // 投稿ボタン押下時の処理
        // Actions on upload button
        findViewById(R.id.activity_post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーボードを閉じる
                // Hide keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before validation so the result dialog is not covered.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // errorItems collects the localized names of empty fields for a single dialog.
                boolean isRegistable = true;
                String errorItems = "";
                // タイトルを確認
                // Title validation
                String title = eTitle.getText().toString();
                if (title.isEmpty()) {
                    isRegistable = false;
                    errorItems += getString(R.string.postActivity_validate_title);
                }
                // 投稿者名を確認（ログインしていない場合のみ）
                // Author validation (Only when user is not yet logged in)
                String author = eAuthor.getText().toString();
                // The login state is read again at click time, using the same logged-out rule as
                // loadControl; the author field is required only when logged out.
                PrefAccess.User loginUser = PrefAccess.getUser(getApplicationContext());
                if (loginUser == null || loginUser.accessKey.equals("")) {
                    if (author.isEmpty()) {
                        // A comma is added only when the title error is already listed. For
                        // example, if both fields are empty, the list becomes title, comma,
                        // author. If only the author is empty, this branch clears isRegistable and
                        // lists only the author.
                        if (!isRegistable) {
                            errorItems += getString(R.string.common_comma);
                        } else {
                            isRegistable = false;
                        }
                        errorItems += getString(R.string.postActivity_validate_author);
                    }
                }

                if (isRegistable) {
                    try {
                        // The author text is always passed, but the task sends it only when no
                        // access key is stored. The constructor declares
                        // UnsupportedEncodingException because it URL-encodes the title and
                        // author.
                        new UploadAsyncTask(
                                getApplicationContext(),
                                eTitle.getText().toString(),
                                eAuthor.getText().toString(),
                                mSelectedAreaId,
                                mSelectedFishId,
                                eDate.getText().toString()
                        ).execute();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "cannot post");
                    // The collected field names are inserted into the "please input these items"
                    // format string.
                    String mess =
                            String.format(getString(R.string.postActivity_please_input_these_item), errorItems);
                    AlertDialog alertDialog = ShowAlertDialog.makeAlertDialog(PostActivity.this, mess, null);
                    alertDialog.show();
                }
            }
        });

        // エリア、グループのローダーを作成
        // Create area and group spinner loader
        getLoaderManager().initLoader(AREA_CURSOR_LOADER, null, this);
        // Only the area and group loaders start here. The fish loader starts when the group
        // spinner reports a selection.
        getLoaderManager().initLoader(GROUP_CURSOR_LOADER, null, this);
    }

    // 初期化計測のためのメソッド
    // GoogleAnalytics Tracker issue
    @Override
    protected void onStart() {
        super.onStart();
        // A screen-view hit is sent each time the activity becomes visible, using the tracker held
        // by MyApplication.
        Tracker t = ((MyApplication) getApplication()).getTracker();
        t.setScreenName("DRESS投稿");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // キーボードを消す
    // Hide Keyboard
    private View.OnKeyListener editListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int key, KeyEvent keyEvent) {
            // Only an Enter key-down hides the keyboard. Returning false lets the EditText still
            // handle the key itself.
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (key == KeyEvent.KEYCODE_ENTER)) {
                // キーボードを消す
                // Hide Keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            return false;
        }
    };

    // フォーカス状態でキーボードを出す
    // Show Keyboard on focus
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard whenever a field gains focus; losing focus hides it
            // again.
            if (hasFocus) {
                // フォーカスされたら開く
                // If focused, open keyboard
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            } else {
                // Hide keyboard
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    // エリア・グループ・魚のローダーを作成
    // Create loaders for area, fish group and fish lists
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown ID leaves this null, and null is returned.
        CursorLoader cursorLoader = null;
        Uri uri;
        switch (id) {
            // Areas are read with _id, area_id and name, sorted by _id, so the list order is
            // stable.
            case AREA_CURSOR_LOADER:
                cursorLoader = new CursorLoader(
                        this,
                        AreaColumns.CONTENT_URI,
                        new String[]{"_id", "area_id", "name"},
                        null,
                        null,
                        "_id");
                break;

            // Groups are read with every column in the provider's default order.
            case GROUP_CURSOR_LOADER:
                cursorLoader = new CursorLoader(
                        this,
                        FishColumns.CONTENT_GROUP_URI,
                        null,
                        null,
                        null,
                        null);
                break;

            case FISH_CURSOR_LOADER:
                // This requires args to carry "key", which only the group spinner's restartLoader
                // call supplies.
                uri = Uri.withAppendedPath(FishColumns.CONTENT_GROUP_URI, args.getString("key"));
                cursorLoader = new CursorLoader(
                        this,
                        uri,
                        new String[]{"_id", "fish_id", "name"},
                        null,
                        null,
                        "_id");
                break;
        }

        return cursorLoader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The finished loader is compared with the loaders registered under the area and group
        // IDs; anything else is handled as the fish list.
        if (getLoaderManager().getLoader(AREA_CURSOR_LOADER).equals(loader)) {
            // エリア
            // Choice list of Area
            mAreaAdapter.swapCursor(data);
            // An empty area table zeroes the stored area modified value, shows the server error
            // toast and closes the screen, because a post cannot be made without an area.
            if (mAreaAdapter.getCount() == 0) {
                // 更新し直し
                // Reset the last-modified value to force a reload
                PrefAccess.setModified(getApplicationContext(), PrefAccess.PREF_KEY_AREA, 0L);
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                // レストしてあるのでエラーメッセージ
                // Generate error message for reset data
                finish();
            } else {
                // With a preset area_id, such as the login user's area, the rows are scanned for
                // it. For example, rows with area_id 7, 3 and 9 and a preset of 3 select index 1.
                // When no row matches, position 0 is used.
                if (mSelectedAreaId != 0) {
                    // 送られてきたIDからindexを検索
                    // Find index from received ID
                    int selectIndex = 0;
                    for (int i = 0; i < mAreaAdapter.getCount(); i++) {
                        data.moveToPosition(i);
                        if (data.getLong(data.getColumnIndex("area_id")) == mSelectedAreaId) {
                            selectIndex = i;
                            break;
                        }
                    }

                    // Passing false to setSelection turns off the selection animation.
                    mAreaSpinner.setSelection(selectIndex, false);
                } else {
                    // 1件しか初期は選択されいないので0
                    // Select only one choice from Area List
                    data.moveToFirst();
                    // With no preset area, the first row's area_id is stored directly, so the
                    // field is set even before the spinner listener runs.
                    mSelectedAreaId = data.getLong(data.getColumnIndex("area_id"));
                    mAreaSpinner.setSelection(0, false);
                }

                mAreaAdapter.notifyDataSetChanged();
            }
        } else if (getLoaderManager().getLoader(GROUP_CURSOR_LOADER).equals(loader)) {
            // グループ
            // Choice list of fish category
            mFishGroupAdapter.swapCursor(data);
            // An empty group table is handled like an empty area table, but zeroes the fish
            // modified value.
            if (mFishGroupAdapter.getCount() == 0) {
                // 更新し直し
                // Reset the last-modified value to force a reload
                PrefAccess.setModified(getApplicationContext(), PrefAccess.PREF_KEY_FISH, 0L);
                Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                // レストしてあるのでエラーメッセージ
                // Generate error message for reset data
                finish();
            } else {
                // The first group is selected, and mSelectedFishId is zeroed so the next fish load
                // takes that group's first fish.
                mFishGroupSpinner.setSelection(0, false);
                mSelectedFishId = 0;
            }
        } else {
            // This branch handles the fish list for the current group.
            mFishAdapter.swapCursor(data);
            // A stored fish_id is searched for in the new list; if it is absent, position 0 is
            // selected.
            if (mSelectedFishId != 0) {
                // 送られてきたIDからindexを検索
                // Find index from received ID
                int selectIndex = 0;
                for (int i = 0; i < mFishAdapter.getCount(); i++) {
                    data.moveToPosition(i);
                    if (data.getLong(data.getColumnIndex("fish_id")) == mSelectedFishId) {
                        selectIndex = i;
                        break;
                    }
                }

                mFishSpinner.setSelection(selectIndex, false);
            } else {
                // With no fish chosen yet, the first row's fish_id is stored directly.
                data.moveToFirst();
                mSelectedFishId = data.getLong(data.getColumnIndex("fish_id"));
                mFishSpinner.setSelection(0, false);
            }

            mFishAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is done on reset; the adapters keep whatever cursor they last received.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * アクティビティ終了時に呼ぶメソッド
     * A method called on end of Activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close cursors
        try {
            // All three loaders are destroyed, and any exception is swallowed so that onDestroy
            // always completes.
            getLoaderManager().destroyLoader(AREA_CURSOR_LOADER);
            getLoaderManager().destroyLoader(GROUP_CURSOR_LOADER);
            getLoaderManager().destroyLoader(FISH_CURSOR_LOADER);
        } catch (Exception e) {
        }
    }

    /**
     * 投稿データをWebAPに投稿する非同期タスク
     * Asynchronous task to upload data to Web API
     */
    public class UploadAsyncTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Runs as an inner class and reads outer state: mApiUrl, postImageUri and
         * mPostImageFilePath. It writes mErrorMessage. onPreExecute shows progress, doInBackground
         * returns a status code, and onPostExecute maps that code to a dialog.
         */
        public Context context;

        private long mAreaId, mFishId;
        private String mTitle, mAuthor, mFishDate;
        private ProgressDialog progress;

        /**
         * The title and author are URL-encoded as UTF-8 here, so their multipart fields carry
         * encoded text; a space, for example, becomes "+". The date stays raw, because
         * doInBackground parses it.
         */
        private UploadAsyncTask(
                Context context,
                String title,
                String user,
                long mArea, long mFish,
                String mDate)
                throws UnsupportedEncodingException {
            this.context = context;
            //　文字列はUTF-8にエンコード
            // Encode strings to UTF-8
            this.mTitle = URLEncoder.encode(title, "UTF-8");
            this.mAuthor = URLEncoder.encode(user, "UTF-8");
            this.mAreaId = mArea;
            this.mFishId = mFish;
            this.mFishDate = mDate;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // The progress dialog created in onPreExecute is closed before any result dialog is
            // shown.
            progress.dismiss();

            // 0 means success. Pressing OK starts IndexActivity with FLAG_ACTIVITY_CLEAR_TOP,
            // which closes the activities above it when it is already in the task.
            if (errorCode == 0) {
                AlertDialog alertDialog = ShowAlertDialog.makeAlertDialog(
                        PostActivity.this,
                        getString(R.string.PostActivity_posted),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PostActivity.this, IndexActivity.class);
                                // 前のActivityをすべてクリア
                                // Clear every old activity
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            } else {
                // エラーだった場合、エラー判定
                // Error process
                AlertDialog alertDialog;
                // ERROR_CONNECT covers a non-200 status and any exception raised while building or
                // sending the request.
                if (errorCode == ERROR_CONNECT) {
                    alertDialog = ShowAlertDialog.makeAlertDialog(
                            PostActivity.this,
                            getString(R.string.postActivity_couldnot_connect_the_post_site),
                            null);
                } else if (errorCode == ERROR_IMAGE_SIZE) {
                    alertDialog = ShowAlertDialog.makeAlertDialog(
                            PostActivity.this,
                            getString(R.string.postActivity_too_large_image_file),
                            null);
                } else if (errorCode == ERROR_IMAGE_TYPE) {
                    alertDialog = ShowAlertDialog.makeAlertDialog(
                            PostActivity.this,
                            getString(R.string.postActivity_wrong_format_image_file),
                            null);
                } else {
                    // Any other code, including a server error_status, shows the system error text
                    // followed by mErrorMessage, which is either the server's message or the
                    // failed_upload string.
                    alertDialog = ShowAlertDialog.makeAlertDialog(
                            PostActivity.this,
                            getString(R.string.postActivity_system_error_occured) + "\n" + mErrorMessage,
                            null);
                    Log.e(TAG, mErrorMessage + ":" + errorCode);
                }

                alertDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // アップロード中の作動中ダイアログ
            // A sign for uploading progress
            progress = ShowAlertDialog.makeProgressDialog(
                    PostActivity.this,
                    getString(R.string.postActivity_now_uploading)
            );
            // This runs on the UI thread before doInBackground.
            progress.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The params argument is not used; every input comes from the constructor and the
            // outer fields.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(mApiUrl);
            MultipartEntityBuilder entity = MultipartEntityBuilder.create();

            // ファイルパスがなければURIから取得
            // If no file path was passed, resolve it from the URI
            if (mPostImageFilePath == null) {
                // The resolved path is written back to the outer field, so a later upload on this
                // screen reuses it.
                mPostImageFilePath = PostSelectActivity.getRealPathFromURI(getContentResolver(), postImageUri);
            }

            // ファイルパスの存在チェック＆ファイル拡張子チェック
            // Validate file path and file extensions
            if (mPostImageFilePath == null) return ERROR_IMAGE_TYPE;
            // The extension check is a case-sensitive test on the path string, so a path ending in
            // ".JPG" returns ERROR_IMAGE_TYPE.
            if (!(mPostImageFilePath.endsWith(".jpg") || mPostImageFilePath.endsWith(".jpeg") )) return ERROR_IMAGE_TYPE;

            // ファイルサイズのチェック
            // Validate uploading file size
            File file = new File(mPostImageFilePath);
            // The limit is 3 × 1024 × 1024 = 3,145,728 bytes; a file of exactly that size is
            // accepted.
            final long FILE_SIZE_LIMIT = 3 * 1024 * 1024;  // 3MB

            if( file.length() > FILE_SIZE_LIMIT ){
                return ERROR_IMAGE_SIZE;
            }

            // 画像データを設定
            // Image data settings
            entity.addBinaryBody("photo", file, ContentType.create("image/jpeg"), file.getName());

            // Any failure inside this block, including a date parse error or a JSON error, becomes
            // ERROR_CONNECT, and the finally block shuts down the client's connection manager.
            try {
                // postパラメータ
                // Post parameters
                // デバイスID
                // Device ID
                entity.addPart("device_id", new StringBody(String.valueOf(2)));
                // The title was already URL-encoded in the constructor.
                entity.addPart("title", new StringBody(mTitle));
                entity.addPart("area_id", new StringBody(String.valueOf(mAreaId)));
                entity.addPart("fish_id", new StringBody(String.valueOf(mFishId)));

                // 入力形式の日付を投稿用の形式に変換
                // Convert the date from input format to post format
                SimpleDateFormat inputFormat = new SimpleDateFormat(getString(R.string.postActivity_date_format_4_input));
                SimpleDateFormat outputFormat = new SimpleDateFormat(getString(R.string.postActivity_date_format_4_post));
                // The displayed date is parsed with the input pattern and reformatted with the
                // post pattern. A ParseException falls through to the catch block and returns
                // ERROR_CONNECT.
                String fishDate = outputFormat.format(inputFormat.parse(mFishDate));
                entity.addPart("fish_date", new StringBody(fishDate));

                // The access key is read from preferences again. If it is null or only whitespace,
                // the author name is sent; otherwise the access_key is sent. The two are never
                // sent together.
                String accessKey = PrefAccess.getAccessKey(getApplicationContext());
                if (accessKey == null || accessKey.trim().equals("")) {
                    // 未ログイン時は投稿者名を送信
                    // Send author name when not logged in
                    entity.addPart("name", new StringBody(mAuthor));
                } else {
                    entity.addPart("access_key", new StringBody(accessKey));
                }

                //通信バージョン
                // API version
                entity.addPart("version", new StringBody(CommonConst.API_VERSION));

                // Execute post connect
                post.setEntity(entity.build());
                // This call blocks, which is why it runs only in doInBackground.
                HttpResponse response = client.execute(post);
                int stat = response.getStatusLine().getStatusCode();
                // For a 200 response, the whole body is buffered and parsed as JSON. Its
                // error_status is returned unchanged and becomes onPostExecute's errorCode; a
                // missing error_status throws and yields ERROR_CONNECT. mErrorMessage is filled
                // even when the status is 0.
                if (stat == HttpStatus.SC_OK) {
                    ByteArrayOutputStream outputData = new ByteArrayOutputStream();
                    response.getEntity().writeTo(outputData);
                    JSONObject json = new JSONObject(outputData.toString());

                    int errorStatus = json.getInt("error_status");
                    if(json.isNull("errors") || json.getJSONObject("errors").isNull("message")){
                        mErrorMessage = getString(R.string.failed_upload);
                    } else {
                        mErrorMessage = json.getJSONObject("errors").getString("message");
                    }
                    return errorStatus;
                } else {
                    // Any status other than 200 is logged and reported as a connection error,
                    // without reading the body.
                    Log.e(TAG, "Post Error + " + stat);
                    return ERROR_CONNECT;
                }
            } catch (Exception e) {
                Log.e(TAG, "Post Error + " + e.toString());
                return ERROR_CONNECT;
            } finally {
                // Closes the connection whatever the answer was.
                client.getConnectionManager().shutdown();
            }
        }
    }
}
