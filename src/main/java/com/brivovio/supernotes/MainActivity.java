/*
 * Runs the note editor. A note has a title plus optional text, audio recordings, videos, images
 * and drawings. Each media section is a grid of blocks, and each block's position matches an entry
 * in a parallel list of file paths. Notes are stored as rows of the SQLite table Notes, keyed by
 * title. Each media column holds entries separated by ';', and the fields inside an entry are
 * separated by '*': path, then the thumbnail for videos, then an optional comment. The old, prev
 * and createdFiles lists track which files belong to the saved note, which were just replaced and
 * which this session touched. Saving, discarding and deleting a note all end in deleteUnusedFiles,
 * which removes listed files that no stored row mentions any more.
 */
package com.brivovio.supernotes;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements PopupMenu.OnMenuItemClickListener so that the photo/pick popup opened by
 * showPopupMenu reports its choice to onMenuItemClick. Many fields below are lists that must stay
 * the same length as, and in the same order as, the grid of block views they mirror. Removing or
 * adding at one index without the other makes every later lookup hit the wrong file.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screen apart
     * only by these values, so they must stay distinct. Video capture and photo capture also roll
     * back their pending change when the result is not OK. REQUEST_STYLE is handled whatever the
     * result code.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_IMAGE = 3;
    private static final int REQUEST_DRAWING = 4;
    private static final int REQUEST_IMAGE_DRAWING = 5;
    private static final int REQUEST_STYLE = 6;

    /**
     * One entry per block of audioGrid / videoGrid, at the block's child index. An entry is null
     * while the block has nothing recorded. A video entry is either a bare path, right after
     * capture, or "video*thumbnail" once loaded or saved.
     */
    private ArrayList<String> audioPaths = new ArrayList<>();
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * The path each image or drawing had before its latest replacement, aligned by index with
     * imagePaths / drawingPaths, or null when there is none. onActivityResult deletes that earlier
     * file once the new one is in place, unless the saved note still uses it.
     */
    private ArrayList<String> prevImagePaths = new ArrayList<>();
    private ArrayList<String> prevDrawingPaths = new ArrayList<>();

    /**
     * audio_i and video_i hold the index of the block last acted on, so permission callbacks and
     * onActivityResult know which block to continue with. iChangeImage is the index of the image
     * being replaced, or -1 when the next photo or pick should add a new block.
     */
    private int audio_i, video_i, iChangeImage = -1;
    /**
     * Last content or file URIs built to launch a video player, camera or image viewer; each
     * launch overwrites them.
     */
    private Uri videoUri, imageUri;

    /**
     * View references bound once in init and used by every method afterwards.
     */
    private TextView title;

    private LinearLayout textBox;
    private EditText text;
    private ImageButton textMenuBtn;

    private LinearLayout audioBox;
    private GridLayout audioGrid;

    private LinearLayout videoBox;
    private GridLayout videoGrid;

    private ConstraintLayout imageBox;
    private GridLayout imagesGrid;

    private ConstraintLayout drawingBox;
    private GridLayout drawingsGrid;

    private ImageButton saveBtn, deleteBtn, addBtn;

    /**
     * recorder is live from recordAudio until a record button stop or onDestroy. player exists
     * only while the dialog from playAudio is open, because that dialog's dismiss listener
     * releases it and sets it back to null. paused is true while that player exists but is paused.
     * handler and runnable drive the seek bar updates.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;

    private Handler handler;
    private Runnable runnable;
    private AlertDialog audioDialog;
    private boolean paused;

    /**
     * Static, so it keeps the last value set by any of the file-creating methods. Each of those
     * methods reassigns it when external storage is mounted, before building a path inside it.
     */
    private static File rootDir;

    /**
     * isNewNote: the note on screen has no stored row yet (newNote sets it, loadNote clears it).
     * isSaved: there are no unsaved edits, checked before leaving, starting another note or
     * opening one from search. showTextDialog: the text was loaded or focused, so removing it asks
     * for confirmation first.
     */
    private boolean isNewNote, isSaved, showTextDialog;
    /**
     * Whether each section is part of the note. saveNote writes a column only for sections that
     * are on, and the save and share actions refuse a note with all five off.
     */
    private boolean isTextOn, isAudioOn, isVideoOn, isImageOn, isDrawingOn;
    /**
     * isSearchOn: the notes list from the search field is showing. isShareModeOn: share checkboxes
     * are visible and the edit menus ignore their choices. isRunning: an audio recording is in
     * progress, which blocks playback, video and further recordings.
     */
    private boolean isSearchOn, isShareModeOn, isRunning;
    /**
     * Reassigned to different preference files (style, recoverData, info) as methods run.
     * Whichever method ran last decides what it points at, so read it only right after assigning
     * it.
     */
    private SharedPreferences file;
    private AdView mAdView;
    private Toolbar toolbar;
    /**
     * Builders shared by many dialogs. Each use sets its own title and message before the dialog
     * is created and shown.
     */
    private AlertDialog.Builder dialog;
    private AlertDialog.Builder dialogRemove;
    private AlertDialog.Builder dialogSave;
    private Menu opMenu;
    private boolean darkTheme;

    /**
     * Paths exactly as loaded from the stored row, aligned by index with the current lists. An
     * entry that differs from the current one marks a file replaced since loading. saveNote sets
     * an entry to null after deleting its file, and deleteFiles reads a null entry as "this slot's
     * saved file is gone".
     */
    private ArrayList<String> oldAudioPaths = new ArrayList<>();
    private ArrayList<String> oldVideoPaths = new ArrayList<>();

    private ArrayList<String> oldImagePaths = new ArrayList<>();
    private ArrayList<String> drawingPaths = new ArrayList<>();
    private ArrayList<String> imagePaths = new ArrayList<>();

    private ArrayList<String> oldDrawingPaths = new ArrayList<>();

    /**
     * Every file this session created or loaded, plus, on overwrite, every file of the replaced
     * row. deleteUnusedFiles deletes each one that no row mentions and then empties the list. A
     * path must therefore be added here before the save or discard that should clean it up.
     */
    private final ArrayList<String> createdFiles = new ArrayList<>();

    /**
     * Per-type flags read by deleteFiles. While a flag is set, deleteFiles deletes the first
     * non-null path of that type that no other note uses, then clears the flag. At most one file
     * per type goes through this route.
     */
    private boolean deleteAudio, deleteVideo, deleteImage, deleteDrawing;

    /**
     * ORANGE is the default stored color and the value that skips recoloring the bars. DARK_GRAY,
     * like black, selects the dark toolbar and white icons.
     */
    private final int ORANGE = 0xFFFF9800;
    private final int DARK_GRAY = 0xFF212121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is decided from the stored color before setContentView. The choice decides
        // which of the two toolbars is shown and installed as the action bar.
        file = getSharedPreferences("style", MODE_PRIVATE);
        int color = file.getInt("color", ORANGE);
        if (color == Color.BLACK || color == DARK_GRAY || file.getBoolean("darkThemeForCustomColor", false)) {
            darkTheme = true;
        }
        setContentView(R.layout.activity_main);
        if (darkTheme) {
            findViewById(R.id.toolbar3).setVisibility(View.GONE);
            findViewById(R.id.toolbar5).setVisibility(View.VISIBLE);
            toolbar = findViewById(R.id.toolbar5);
        } else {
            findViewById(R.id.toolbar5).setVisibility(View.GONE);
            findViewById(R.id.toolbar3).setVisibility(View.VISIBLE);
            toolbar = findViewById(R.id.toolbar3);
        }
        // Only the visible toolbar becomes the action bar; the other stays GONE and takes no
        // space.
        setSupportActionBar(toolbar);
        // With the default orange the layout colors are kept. Any other stored color is painted
        // onto the toolbar, the save bar and the share bar.
        if (color != ORANGE) {
            toolbar.setBackgroundColor(color);
        }
        if (color != ORANGE) {
            ConstraintLayout saveLayout = findViewById(R.id.saveLayout);
            saveLayout.setBackgroundColor(color);
            LinearLayout shareBox = findViewById(R.id.shareBox);
            shareBox.setBackgroundColor(color);
        }
        // init must run before the migration steps below and before the menu is built. It binds
        // every view field and ends with newNote, which sets up an empty note.
        init();
        // One-time migrations. recoverData runs until it records dataRecovered, and
        // videoCompatibility runs until it writes its flag in the info preferences. Both read
        // external storage. From API level M on, without that permission they wait for the
        // permission result with codes 700 or 800, where the same calls are repeated.
        file = getSharedPreferences("recoverData", MODE_PRIVATE);
        if (!file.getBoolean("dataRecovered", false)) { //If data has not been recovered yet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    recoverData();
                    videoCompatibility();
                } else {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 700);
                }
            } else {
                recoverData();
                videoCompatibility();
            }
        } else if (!getSharedPreferences("info", MODE_PRIVATE).contains("videoCompatibility")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    videoCompatibility();
                } else {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 800);
                }
            } else {
                videoCompatibility();
            }
        }
        // Launch counter for the rating prompt; every start adds one until done is set. At 15 the
        // prompt appears. Cancelling or choosing remind resets the count to 8, so the prompt
        // returns after seven more launches (9, 10 … 15). Rating or choosing not to be asked again
        // sets done and stops the counting.
        SharedPreferences ratingPref = getSharedPreferences("rating", MODE_PRIVATE);
        if (!ratingPref.getBoolean("done", false)) {
            ratingPref.edit().putInt("n", ratingPref.getInt("n", 0) + 1).commit();
            if (ratingPref.getInt("n", 0) == 15) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).
                        setTitle(R.string.rate).
                        setMessage(R.string.rate_message).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ratingPref.edit().putInt("n", 8).commit();
                    }
                });
                // The dialog is created before the buttons in its view are wired, so their
                // listeners can dismiss this same instance. setView then attaches the inflated
                // layout.
                final AlertDialog rateDialog = builder.create();
                View view = getLayoutInflater().inflate(R.layout.rate_layout, null);
                Button go = view.findViewById(R.id.button3);
                // Opens the app's store page, marks the prompt done and closes the dialog.
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brivovio.supernotes"));
                        startActivity(storeIntent);
                        ratingPref.edit().putBoolean("done", true).commit();
                        rateDialog.dismiss();
                    }
                });
                Button dontAsk = view.findViewById(R.id.button4);
                dontAsk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ratingPref.edit().putBoolean("done", true).commit();
                        rateDialog.dismiss();
                    }
                });
                Button remind = view.findViewById(R.id.button7);
                remind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ratingPref.edit().putInt("n", 8).commit();
                        rateDialog.dismiss();
                    }
                });
                rateDialog.setView(view);
                rateDialog.show();
            }
        }
        // Initialises the mobile ads SDK, then loads one banner into adView with a default
        // request.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    public void videoCompatibility() { //Compatibility with old versions of Super Notes: add thumbnails to saved videos
        // Like every database method in this class, it opens the database and creates the table if
        // missing. That lets the method work before any note was ever saved.
        SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        Cursor c = myDB.rawQuery("SELECT * FROM Notes ",null);
        int titleField = c.getColumnIndex("title");
        int videoField = c.getColumnIndex("video");
        // Each row whose video column is set gets a thumbnail file, and the thumbnail path is
        // appended after '*'. This produces the video*thumbnail layout that loadNote and
        // newVideoBlock read.
        c.moveToFirst();
        if (c.getCount() > 0) {
            do {
                String videoPath = c.getString(videoField);
                if (videoPath != null) {
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
                    // The thumbnail is named after the text following the second underscore of the
                    // path, cut at the first dot. For a path ending in MP4_<day>_<time>.mp4 with
                    // no other underscores, that text is <time>, so the name is JPEG_THUMB_<time>.
                    String timeStamp = videoPath.split("_")[2].split("\\.")[0];
                    String imageFileName = "JPEG_THUMB_" + timeStamp;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
                        if (! rootDir.exists()) {
                            rootDir.mkdir();
                        }
                        File thumbFile = new File(rootDir.toString(), imageFileName + ".jpg");
                        try {
                            // No thumbnail can be made of a video whose file is gone.
                            if (bitmap != null) {
                                FileOutputStream out = new FileOutputStream(thumbFile.getAbsolutePath());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Rows are matched by title, the same key that saving, loading and
                        // deleting use. Both strings pass through sqlEscapeString, which turns
                        // them into quoted SQL literals.
                        videoPath += "*" + thumbFile; //* is used as separator
                        myDB.execSQL("UPDATE Notes SET video = " + DatabaseUtils.sqlEscapeString(videoPath) + " WHERE title = " + DatabaseUtils.sqlEscapeString(c.getString(titleField)));
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        // Written unconditionally at the end, so the pass does not run again on the next start,
        // even for rows skipped because storage was not mounted.
        getSharedPreferences("info", MODE_PRIVATE).edit().putBoolean("videoCompatibility", true).commit();
    }

    /**
     * Builds the add popup from add_menu. MenuPopupHelper with setForceShowIcon lets the items
     * show their icons, which a plain PopupMenu does not.
     */
    public void showAddMenu(View v) {
        final View view = v;
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.add_menu, menuBuilder);
        // A note has one text section, so the first item of the menu is disabled while text is on.
        if (isTextOn) {
            menuBuilder.getItem(0).setEnabled(false);
        }
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this,menuBuilder,v);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // In share mode every choice is ignored. Otherwise any choice marks the note
                // unsaved before the switch, even one whose camera or picker is later cancelled.
                if (!isShareModeOn) {
                    isSaved = false;
                    switch (item.getItemId()) {
                        case R.id.add_text:
                            isTextOn = true;
                            // On first focus only, the listener marks the note unsaved and sets
                            // showTextDialog so that removing the text asks first. It then removes
                            // itself so later focus changes do nothing.
                            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        isSaved = false;
                                        showTextDialog = true;
                                        text.setOnFocusChangeListener(null);
                                    }
                                }
                            });
                            textMenuBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTextActionsMenu(v);
                                }
                            });
                            textBox.setVisibility(View.VISIBLE);
                            return true;
                        case R.id.image:
                            // The image is only added once the camera or picker returns; see
                            // onActivityResult. A change left unfinished must not take this one.
                            iChangeImage = -1;
                            showPopupMenu(view);
                            deleteImage = false;
                            return true;
                        // Audio and video add an empty block whose path entry is null until
                        // something is recorded into it.
                        case R.id.audio:
                            isAudioOn = true;
                            newAudioBlock(true, null);
                            audioBox.setVisibility(View.VISIBLE);
                            return true;
                        case R.id.video:
                            isVideoOn = true;
                            newVideoBlock(true, null);
                            videoBox.setVisibility(View.VISIBLE);
                            return true;
                        // The drawing is added only when DrawingPad returns RESULT_OK under
                        // REQUEST_DRAWING. deleteDrawing is cleared so deleteFiles does not treat
                        // drawings as marked for deletion.
                        case R.id.drawing:
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getApplicationContext(), DrawingPad.class);
                            startActivityForResult(intent, REQUEST_DRAWING);
                            deleteDrawing = false;
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        // Shows the popup anchored at the add button, shifted 100 pixels to the left.
        menuPopupHelper.show(-100, 0);
    }

    /**
     * Popup for the text section. Its only handled action removes the text, and it does nothing in
     * share mode.
     */
    public void showTextActionsMenu(View btnView) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.text_actions_menu, menuBuilder);
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this,menuBuilder,btnView);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!isShareModeOn) {
                    switch (item.getItemId()) {
                        case R.id.remove_text:
                            isSaved = false;
                            if (isTextOn) {
                                // Text that was loaded or focused needs confirmation, and is then
                                // cleared and hidden. Text never touched is only hidden and
                                // isTextOn switched off.
                                if (showTextDialog) {
                                    dialog.setTitle(R.string.remove_text).
                                            setMessage(R.string.remove_text_q).
                                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    isTextOn = false;
                                                    textBox.setVisibility(View.GONE);
                                                    text.setText("");
                                                    showTextDialog = false;
                                                }
                                            }).
                                            setNegativeButton(R.string.no, null).
                                            setNeutralButton(R.string.cancel, null).
                                            create().
                                            show();
                                } else {
                                    isTextOn = false;
                                    textBox.setVisibility(View.GONE);
                                }
                            }
                            break;
                    }
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        menuPopupHelper.show();
    }

    /**
     * Adds one block to audioGrid. With addNull true, a null entry is appended to audioPaths for
     * an empty block. With false, the caller has already appended the path, as loadNote does. A
     * non-null s_comment is shown in the block's comment field with its remove button. The view is
     * added last, so the block's grid index equals its list index.
     */
    public void newAudioBlock (boolean addNull, String s_comment) {
        final View view = getLayoutInflater().inflate(R.layout.audio_layout, null);
        // Weight 1 with width 0 makes the blocks in a grid row share its width equally instead of
        // sizing to their content.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,GridLayout.FILL,1);
        params.width = 0;
        view.setLayoutParams(params);
        LinearLayout audioBlock = view.findViewById(R.id.audioLinearLayout);
        // Block backgrounds copy the section box color. The cast needs the box background to be a
        // ColorDrawable, which setBackgroundColor in setColors produces.
        audioBlock.setBackgroundColor(((ColorDrawable) audioBox.getBackground()).getColor());
        ConstraintLayout audioControls = view.findViewById(R.id.audioControls);
        audioControls.setBackgroundColor(((ColorDrawable) audioBox.getBackground()).getColor());
        ImageButton menuBtn = view.findViewById(R.id.imageButton27);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioActionsMenu(v, view);
            }
        });
        final ImageButton playBtn = view.findViewById(R.id.imageButton24);
        final ImageButton recBtn = view.findViewById(R.id.imageButton26);
        SharedPreferences file = getSharedPreferences("style", MODE_PRIVATE);
        int color = file.getInt("audioButtonColor", Color.BLACK);
        menuBtn.setColorFilter(color);
        playBtn.setColorFilter(color);
        recBtn.setColorFilter(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            menuBtn.setBackgroundResource(outValue.resourceId);
            playBtn.setBackgroundResource(outValue.resourceId);
            recBtn.setBackgroundResource(outValue.resourceId);
        }
        playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index is read at click time, not captured at creation, because removing an
                // earlier block shifts this block's position.
                int i = audioGrid.indexOfChild(view);
                // Three cases. If this block is playing, pause it. If this block is paused, resume
                // it. If nothing is recording and there is no player, start playback. A tap on
                // another block while a player exists does nothing, because the player is tied to
                // audio_i.
                if (player != null && player.isPlaying() && audioGrid.indexOfChild(view) == audio_i) {
                    player.pause();
                    playBtn.setImageResource(R.drawable.ic_play);
                    paused = true;
                } else if (player != null && paused && audioGrid.indexOfChild(view) == audio_i) {
                    player.start();
                    playBtn.setImageResource(R.drawable.ic_pause);
                    paused = false;
                } else if (!isRunning && player == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // audio_i is set before any permission request, so result code 200
                            // plays the same block.
                            audio_i = i;
                            playAudio(i);
                        } else {
                            audio_i = i;
                            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 200);
                        }
                    } else {
                        audio_i = i;
                        playAudio(i);
                    }
                }
            }
        });
        recBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isShareModeOn) {
                    // Recording starts only when nothing is recording and nothing is playing. A
                    // paused player counts as not playing, so it is stopped and released first to
                    // free the audio stack for the recorder.
                    if (!isRunning && (player == null || !player.isPlaying())) {
                        isSaved = false;
                        final int i = audioGrid.indexOfChild(view);
                        audio_i = i;
                        if (paused) {
                            player.stop();
                            player.release();
                            player = null;
                            paused = false;
                            isRunning = false;
                        }
                        // Highlights this block's strip so the user sees which block is being
                        // recorded.
                        selectAudioBox(i);
                        // An existing recording needs confirmation before it is replaced. Either
                        // way, RECORD_AUDIO is checked first (code 100) and storage second (code
                        // 101), and both permission callbacks continue with audio_i.
                        if (audioPaths.get(i) != null) { //Para antes de comenzar la nueva grabacion
                            dialog.setTitle(R.string.overwrite_recording).
                                    setMessage(R.string.overwrite_recording_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                        recordAudio(i);
                                                    } else {
                                                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                        requestPermissions(permissions, 101);
                                                    }
                                                } else {
                                                    String[] permissions = {Manifest.permission.RECORD_AUDIO};
                                                    requestPermissions(permissions, 100);
                                                }
                                            } else {
                                                recordAudio(i);
                                            }
                                        }
                                    }).
                                    setNegativeButton(R.string.no, null).
                                    create().
                                    show();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        recordAudio(i);
                                    } else {
                                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        requestPermissions(permissions, 101);
                                    }
                                } else {
                                    String[] permissions = {Manifest.permission.RECORD_AUDIO};
                                    requestPermissions(permissions, 100);
                                }
                            } else {
                                recordAudio(i);
                            }
                        }
                    } else {
                        // Otherwise, a tap on the block at audio_i stops and releases the
                        // recorder, hides the blinking recording label, clears isRunning and
                        // restores the record icon. Taps on other blocks are ignored.
                        if (audioGrid.indexOfChild(view) == audio_i) {
                            recorder.stop();
                            recorder.release();
                            TextView recording = findViewById(R.id.textView);
                            recording.setVisibility(View.INVISIBLE);
                            recording.clearAnimation();
                            isRunning = false;
                            recBtn.setImageResource(R.drawable.ic_rec);
                        }
                    }
                }
            }
        });
        if (addNull) {
            audioPaths.add(null);
        } else {
            if (s_comment != null) {
                final EditText comment = view.findViewById(R.id.editText);
                comment.setText(s_comment);
                comment.setVisibility(View.VISIBLE);
                // Editing a loaded comment marks the note unsaved on first focus only; the
                // listener then removes itself.
                comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isSaved = false;
                            comment.setOnFocusChangeListener(null);
                        }
                    }
                });
                final ImageView remove = view.findViewById(R.id.imageView8);
                remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("audioButtonColor", Color.BLACK));
                remove.setVisibility(View.VISIBLE);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeComment(comment, v);
                    }
                });
            }
        }
        audioGrid.addView(view);
        isSaved = false;
    }

    /**
     * Shared by all four block types. After confirmation the comment text is emptied and hidden,
     * and the remove button is hidden and detached. saveNote checks for empty text, so that block
     * is then written without a '*comment' part.
     */
    public void removeComment (final EditText comment, final View remove) {
        dialogRemove.setTitle("Remove comment?").
                setMessage("Do you want to remove the comment?").
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isSaved = false;
                        comment.setText("");
                        comment.setVisibility(View.GONE);
                        remove.setVisibility(View.GONE);
                        remove.setOnClickListener(null);
                    }
                }).
                setNegativeButton(R.string.no, null).
                setNeutralButton("", null).
                create();
        dialogRemove.show();
    }

    public void showAudioActionsMenu (View btnView, final View blockView) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.audio_actions_menu, menuBuilder);
        final EditText comment = blockView.findViewById(R.id.editText);
        // The first menu item is disabled while this block's comment field is already visible.
        if (comment.getVisibility() == View.VISIBLE) {
            menuBuilder.getItem(0).setEnabled(false);
        }
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this,menuBuilder,btnView);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!isShareModeOn) {
                    switch (item.getItemId()) {
                        case R.id.comment_audio:
                            isSaved = false;
                            comment.setVisibility(View.VISIBLE);
                            final ImageView remove = blockView.findViewById(R.id.imageView8);
                            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("audioButtonColor", Color.BLACK));
                            remove.setVisibility(View.VISIBLE);
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeComment(comment, v);
                                }
                            });
                            return true;
                        case R.id.remove_audio:
                            dialogRemove.setTitle(R.string.remove_audio).
                                    setMessage(R.string.remove_audio_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removal uses the block's index at confirmation time
                                            // and drops the list entry and the view at that same
                                            // index, keeping list and grid aligned. oldAudioPaths
                                            // is trimmed only when the index lies inside it. The
                                            // file stays on disk here. Recorded and loaded paths
                                            // are in createdFiles, so deleteUnusedFiles deletes
                                            // the file once no row mentions it.
                                            int i = audioGrid.indexOfChild(blockView);
                                            audioPaths.remove(i);
                                            if (i < oldAudioPaths.size()) {
                                                oldAudioPaths.remove(i);
                                            }
                                            audioGrid.removeViewAt(i);
                                            // Removing the last block hides the section and turns
                                            // it off, so saveNote leaves the audio column out.
                                            if (audioGrid.getChildCount() == 0) {
                                                audioBox.setVisibility(View.GONE);
                                                isAudioOn = false;
                                            }
                                            isSaved = false;
                                        }
                                    }).
                                    setNeutralButton(R.string.cancel, null).
                                    setNegativeButton(R.string.no, null).
                                    create();
                            dialogRemove.show();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        menuPopupHelper.show();
    }

    /**
     * Adds one block to videoGrid. With addNull true, a null path is appended. With false, the
     * caller must already have appended an entry of the form video*thumbnail, because the
     * thumbnail shown is decoded from the part after '*' of the last entry. A non-null s_comment
     * is shown with its remove button.
     */
    public void newVideoBlock (boolean addNull, String s_comment) {
        final View view = getLayoutInflater().inflate(R.layout.video_layout, null);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,GridLayout.FILL,1);
        params.width = 0;
        view.setLayoutParams(params);
        LinearLayout videoBlock = view.findViewById(R.id.videoLinearLayout);
        videoBlock.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
        ConstraintLayout videoControls = view.findViewById(R.id.videoControls);
        videoControls.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
        final ImageButton menuBtn = view.findViewById(R.id.imageButton30);
        // Before Lollipop the menu button gets a flat background color. From Lollipop on, its
        // existing background drawable is tinted instead, which keeps its shape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menuBtn.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), ((ColorDrawable) videoBox.getBackground()).getColor()); //Lollipop and up
        }
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoActionsMenu(v, view);
            }
        });
        ImageView thumbnail = view.findViewById(R.id.imageView9);
        final ImageButton playVBtn = view.findViewById(R.id.imageButton28);
        final ImageButton recVBtn = view.findViewById(R.id.imageButton29);
        SharedPreferences file = getSharedPreferences("style", MODE_PRIVATE);
        int color = file.getInt("videoButtonColor", Color.BLACK);
        menuBtn.setColorFilter(color);
        playVBtn.setColorFilter(color);
        recVBtn.setColorFilter(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            playVBtn.setBackgroundResource(outValue.resourceId);
            recVBtn.setBackgroundResource(outValue.resourceId);
        }
        playVBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playVBtnOnClick(view);
            }
        });
        recVBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recording needs share mode off, no audio recording and no playback. video_i is
                // set first because createVideoFile writes the new path into videoPaths at that
                // index.
                if (!isShareModeOn && !isRunning && (player == null || !player.isPlaying())) {
                    isSaved = false;
                    final int i = videoGrid.indexOfChild(view);
                    video_i = i;
                    selectVideoBox(i);
                    // Overwrite is confirmed only when the stored video file still exists; the
                    // part before '*' is the video path. Camera permission is checked before
                    // storage (codes 300 and 301).
                    if (videoPaths.get(i) != null && new File(videoPaths.get(i).split("\\*")[0]).exists()) { //Para antes de comenzar la nueva grabacion
                        dialog.setTitle(R.string.overwrite_video).
                                setMessage(R.string.overwrite_video_q).
                                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                    recordVideo(i);
                                                } else {
                                                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                    requestPermissions(permissions, 301);
                                                }
                                            } else {
                                                String[] permissions = {Manifest.permission.CAMERA};
                                                requestPermissions(permissions, 300);
                                            }
                                        } else {
                                            recordVideo(i);
                                        }
                                    }
                                }).
                                setNegativeButton(R.string.no, null).
                                create().
                                show();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    recordVideo(i);
                                } else {
                                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    requestPermissions(permissions, 301);
                                }
                            } else {
                                String[] permissions = {Manifest.permission.CAMERA};
                                requestPermissions(permissions, 300);
                            }
                        } else {
                            recordVideo(i);
                        }
                    }
                }
            }
        });
        if (addNull) {
            videoPaths.add(null);
        } else {
            // The thumbnail is decoded at a third of the screen size, from the thumbnail part of
            // the entry the caller just appended.
            thumbnail.setImageBitmap(decodeSampledBitmapFromFile(videoPaths.get(videoPaths.size() - 1).split("\\*")[1], getReqSizes()));
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVBtnOnClick(view);
                }
            });
            if (s_comment != null) {
                final EditText comment = view.findViewById(R.id.editText3);
                comment.setText(s_comment);
                comment.setVisibility(View.VISIBLE);
                comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isSaved = false;
                            comment.setOnFocusChangeListener(null);
                        }
                    }
                });
                final ImageView remove = view.findViewById(R.id.imageView10);
                remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("videoButtonColor", Color.BLACK));
                remove.setVisibility(View.VISIBLE);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeComment(comment, v);
                    }
                });
            }
        }
        videoGrid.addView(view);
        isSaved = false;
    }

    /**
     * Shared by the play button and the thumbnail. Nothing happens while audio is recording.
     * video_i is set before the permission request, so result code 400 plays the same block.
     */
    public void playVBtnOnClick(View view) {
        int i = videoGrid.indexOfChild(view);
        if (!isRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    video_i = i;
                    playVideo(i);
                } else {
                    video_i = i;
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 400);
                }
            } else {
                video_i = i;
                playVideo(i);
            }
        }
    }

    public void showVideoActionsMenu (View btnView, final View blockView) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.video_actions_menu, menuBuilder);
        final EditText comment = blockView.findViewById(R.id.editText3);
        if (comment.getVisibility() == View.VISIBLE) {
            menuBuilder.getItem(0).setEnabled(false);
        }
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this,menuBuilder,btnView);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!isShareModeOn) {
                    switch (item.getItemId()) {
                        case R.id.comment_video:
                            isSaved = false;
                            comment.setVisibility(View.VISIBLE);
                            final ImageView remove = blockView.findViewById(R.id.imageView10);
                            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("videoButtonColor", Color.BLACK));
                            remove.setVisibility(View.VISIBLE);
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeComment(comment, v);
                                }
                            });
                            return true;
                        case R.id.remove_video:
                            dialogRemove.setTitle(R.string.remove_video).
                                    setMessage(R.string.remove_video_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same alignment rule as audio removal: the list
                                            // entry, the loaded entry when the index is in range,
                                            // and the grid view all go at one index.
                                            int i = videoGrid.indexOfChild(blockView);
                                            videoPaths.remove(i);
                                            if (i < oldVideoPaths.size()) {
                                                oldVideoPaths.remove(i);
                                            }
                                            videoGrid.removeViewAt(i);
                                            if (videoGrid.getChildCount() == 0) {
                                                videoBox.setVisibility(View.GONE);
                                                isVideoOn = false;
                                            }
                                            isSaved = false;
                                        }
                                    }).
                                    setNeutralButton(R.string.cancel, null).
                                    setNegativeButton(R.string.no, null).
                                    create();
                            dialogRemove.show();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        menuPopupHelper.show();
    }

    /**
     * Highlights block i: its coloured strip takes the page background color, and every other
     * block's strip takes its own block color. Only i stands out, and an i outside the grid leaves
     * every strip plain.
     */
    private void selectVideoBox(int i) {
        for (int j = 0; j < videoGrid.getChildCount(); j += 1) {
            LinearLayout colouredvideoBox = videoGrid.getChildAt(j).findViewById(R.id.colouredVideoBox);
            LinearLayout videoLinearLayout = videoGrid.getChildAt(j).findViewById(R.id.videoLinearLayout);
            ColorDrawable viewColor = (ColorDrawable) videoLinearLayout.getBackground();
            if (j != i) {
                colouredvideoBox.setBackgroundColor(viewColor.getColor());
            } else {
                ConstraintLayout general = findViewById(R.id.constraintLayoutGeneral);
                ColorDrawable generalViewColor = (ColorDrawable) general.getBackground();
                colouredvideoBox.setBackgroundColor(generalViewColor.getColor());
            }
        }
    }

    /**
     * Adds a block for the last entry of imagePaths, so callers must append or set that path
     * first. The preview is decoded at a third of the screen size to limit memory. Tapping it
     * opens the full image in an external viewer.
     */
    private void newImageBlock(String s_comment) {
        final View view = getLayoutInflater().inflate(R.layout.image_layout, null);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,GridLayout.FILL,1);
        params.width = 0;
        view.setLayoutParams(params);
        ImageButton menuBtn = view.findViewById(R.id.imageButton22);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menuBtn.setBackgroundColor(((ColorDrawable) imageBox.getBackground()).getColor());
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), ((ColorDrawable) imageBox.getBackground()).getColor()); //Lollipop and up
        }
        menuBtn.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("imageButtonColor", Color.BLACK));
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageActionsMenu(v, view);
            }
        });
        final ImageView imageView = view.findViewById(R.id.imageView);
        // i is used only to decode the preview. The click handler looks the index up again,
        // because removals can shift the block.
        final int i = imagePaths.size() - 1;
        imageView.setImageBitmap(decodeSampledBitmapFromFile(imagePaths.get(i), getReqSizes()));
        imageView.setMaxWidth(getReqSizes().x);
        imageView.setMaxHeight(getReqSizes().y);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int i = imagesGrid.indexOfChild(view);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Nougat and up
                    imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.brivovio.supernotes.fileprovider", new File(imagePaths.get(i)));
                    intent.setDataAndType(imageUri, "image/jpeg");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Give URI permission to the activity that will show the image
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(imagePaths.get(i))), "image/jpeg");
                }
                startActivity(intent);
            }
        });
        if (s_comment != null) {
            final EditText comment = view.findViewById(R.id.editText4);
            comment.setText(s_comment);
            comment.setVisibility(View.VISIBLE);
            comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        isSaved = false;
                        comment.setOnFocusChangeListener(null);
                    }
                }
            });
            final ImageView remove = view.findViewById(R.id.imageView11);
            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("imageButtonColor", Color.BLACK));
            remove.setBackgroundColor(((ColorDrawable) imageBox.getBackground()).getColor());
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeComment(comment, v);
                }
            });
        }
        imagesGrid.addView(view);
        isSaved = false;
    }

    public void showImageActionsMenu (View btnView, final View blockView) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.image_actions_menu, menuBuilder);
        final EditText comment = blockView.findViewById(R.id.editText4);
        if (comment.getVisibility() == View.VISIBLE) {
            menuBuilder.getItem(0).setEnabled(false);
        }
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this, menuBuilder, btnView);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!isShareModeOn) {
                    // Read once when an item is chosen, and reused by the remove and draw actions
                    // of this menu invocation.
                    final int i = imagesGrid.indexOfChild(blockView);
                    switch (item.getItemId()) {
                        case R.id.comment_image:
                            isSaved = false;
                            comment.setVisibility(View.VISIBLE);
                            final ImageView remove = blockView.findViewById(R.id.imageView11);
                            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("imageButtonColor", Color.BLACK));
                            remove.setBackgroundColor(((ColorDrawable) imageBox.getBackground()).getColor());
                            remove.setVisibility(View.VISIBLE);
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeComment(comment, v);
                                }
                            });
                            return true;
                        case R.id.change:
                            isSaved = false;
                            // Remembers which block to replace. createImageFile and
                            // onActivityResult see a non-negative iChangeImage and replace that
                            // entry instead of appending a new one.
                            iChangeImage = imagesGrid.indexOfChild(blockView);
                            showPopupMenu(btnView);
                            return true;
                        case R.id.remove_image:
                            dialogRemove.setTitle(R.string.remove_image).
                                    setMessage(R.string.remove_image_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // prevImagePaths is aligned with imagePaths, so it
                                            // loses the same index.
                                            imagePaths.remove(i);
                                            prevImagePaths.remove(i);
                                            if (i < oldImagePaths.size()) {
                                                oldImagePaths.remove(i);
                                            }
                                            imagesGrid.removeViewAt(i);
                                            if (imagesGrid.getChildCount() == 0) {
                                                imageBox.setVisibility(View.GONE);
                                                isImageOn = false;
                                            }
                                            isSaved = false;
                                        }
                                    }).
                                    setNeutralButton(R.string.cancel, null).
                                    setNegativeButton(R.string.no, null).
                                    create();
                            dialogRemove.show();
                            return true;
                        case R.id.draw:
                            isSaved = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getApplicationContext(), DrawingPad.class);
                            // DrawingPad receives the index and the current path, plus the loaded
                            // path when the image came from the saved note. Under
                            // REQUEST_IMAGE_DRAWING, onActivityResult reads the index back from
                            // the result under the same key.
                            intent.putExtra("i", i);
                            intent.putExtra("imagePath", imagePaths.get(i));
                            if (i < oldImagePaths.size()) {
                                intent.putExtra("oldImagePath", oldImagePaths.get(i));
                            }
                            startActivityForResult(intent, REQUEST_IMAGE_DRAWING);
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        menuPopupHelper.show();
    }

    /**
     * Refreshes the block at iChangeImage from imagePaths and rebinds its viewer tap, then resets
     * iChangeImage to -1. It must run after the path was replaced and before another change
     * starts.
     */
    public void updateImageBlock() {
        final View view = imagesGrid.getChildAt(iChangeImage);
        final ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageBitmap(decodeSampledBitmapFromFile(imagePaths.get(iChangeImage), getReqSizes()));
        imageView.setOnClickListener(new View.OnClickListener() { //configuracion de los listeners para abrir las imagenes
            @Override
            public void onClick(View v) {
                int i = imagesGrid.indexOfChild(view);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Nougat and up
                    imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.brivovio.supernotes.fileprovider", new File(imagePaths.get(i)));
                    intent.setDataAndType(imageUri, "image/jpeg");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Give URI permission to the activity that will show the image
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(imagePaths.get(i))), "image/jpeg");
                }
                startActivity(intent);
            }
        });
        iChangeImage = -1;
        isSaved = false;
    }

    /**
     * Follows the same pattern as newImageBlock, over drawingPaths and drawingsGrid with the same
     * block layout. Tapping the preview reopens it in DrawingPad with its index, so
     * REQUEST_DRAWING replaces the entry instead of adding one.
     */
    private void newDrawingBlock(String s_comment) {
        final View view = getLayoutInflater().inflate(R.layout.image_layout, null);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,GridLayout.FILL,1);
        params.width = 0;
        view.setLayoutParams(params);
        ImageButton menuBtn = view.findViewById(R.id.imageButton22);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menuBtn.setBackgroundColor(((ColorDrawable) drawingBox.getBackground()).getColor());
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), ((ColorDrawable) drawingBox.getBackground()).getColor()); //Lollipop and up
        }
        menuBtn.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("drawingButtonColor", Color.BLACK));
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDrawingActionsMenu(v, view);
            }
        });
        final ImageView imageView = view.findViewById(R.id.imageView);
        final int i = drawingPaths.size() - 1;
        imageView.setImageBitmap(decodeSampledBitmapFromFile(drawingPaths.get(i), getReqSizes()));
        imageView.setMaxWidth(getReqSizes().x);
        imageView.setMaxHeight(getReqSizes().y);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int i = drawingsGrid.indexOfChild(view);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getApplicationContext(), DrawingPad.class);
                intent.putExtra("i", i);
                intent.putExtra("drawingPath", drawingPaths.get(i));
                if (i < oldDrawingPaths.size()) {
                    intent.putExtra("oldDrawingPath", oldDrawingPaths.get(i));
                }
                startActivityForResult(intent, REQUEST_DRAWING);
                isSaved = false;
            }
        });
        if (s_comment != null) {
            final EditText comment = view.findViewById(R.id.editText4);
            comment.setText(s_comment);
            comment.setVisibility(View.VISIBLE);
            comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        isSaved = false;
                        comment.setOnFocusChangeListener(null);
                    }
                }
            });
            final ImageView remove = view.findViewById(R.id.imageView11);
            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("drawingButtonColor", Color.BLACK));
            remove.setBackgroundColor(((ColorDrawable) drawingBox.getBackground()).getColor());
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeComment(comment, v);
                }
            });
        }
        drawingsGrid.addView(view);
        isSaved = false;
    }

    public void showDrawingActionsMenu (View btnView, final View blockView) {
        MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.drawing_actions_menu, menuBuilder);
        final EditText comment = blockView.findViewById(R.id.editText4);
        if (comment.getVisibility() == View.VISIBLE) {
            menuBuilder.getItem(0).setEnabled(false);
        }
        final MenuPopupHelper menuPopupHelper = new MenuPopupHelper(this, menuBuilder, btnView);
        menuPopupHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (!isShareModeOn) {
                    switch (item.getItemId()) {
                        case R.id.comment_drawing:
                            isSaved = false;
                            comment.setVisibility(View.VISIBLE);
                            final ImageView remove = blockView.findViewById(R.id.imageView11);
                            remove.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("drawingButtonColor", Color.BLACK));
                            remove.setBackgroundColor(((ColorDrawable) drawingBox.getBackground()).getColor());
                            remove.setVisibility(View.VISIBLE);
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeComment(comment, v);
                                }
                            });
                            return true;
                        case R.id.remove_drawing:
                            dialogRemove.setTitle(R.string.remove_drawing).
                                    setMessage(R.string.remove_drawing_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same alignment rule as image removal: the current
                                            // list, the prev list, the loaded list when in range,
                                            // and the grid lose the same index.
                                            int i = drawingsGrid.indexOfChild(blockView);
                                            drawingPaths.remove(i);
                                            prevDrawingPaths.remove(i);
                                            if (i < oldDrawingPaths.size()) {
                                                oldDrawingPaths.remove(i);
                                            }
                                            drawingsGrid.removeViewAt(i);
                                            if (drawingsGrid.getChildCount() == 0) {
                                                drawingBox.setVisibility(View.GONE);
                                                isDrawingOn = false;
                                            }
                                            isSaved = false;
                                        }
                                    }).
                                    setNeutralButton(R.string.cancel, null).
                                    setNegativeButton(R.string.no, null).
                                    create();
                            dialogRemove.show();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        menuPopupHelper.show();
    }

    /**
     * Redraws block i after drawingPaths[i] was replaced. Its tap handler again reads the index at
     * click time.
     */
    private void updateDrawingBlock(int i) {
        final View view = drawingsGrid.getChildAt(i);
        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageBitmap(decodeSampledBitmapFromFile(drawingPaths.get(i), getReqSizes()));
        imageView.setMaxWidth(getReqSizes().x);
        imageView.setMaxHeight(getReqSizes().y);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int i = drawingsGrid.indexOfChild(view);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getApplicationContext(), DrawingPad.class);
                intent.putExtra("i", i);
                intent.putExtra("drawingPath", drawingPaths.get(i));
                if (i < oldDrawingPaths.size()) {
                    intent.putExtra("oldDrawingPath", oldDrawingPaths.get(i));
                }
                startActivityForResult(intent, REQUEST_DRAWING);
                isSaved = false;
            }
        });
    }

    /**
     * Binds the view fields, creates the three shared dialog builders and wires the add, save and
     * delete buttons. It ends with newNote, so the screen starts as an empty note that counts as
     * saved.
     */
    private void init() {
        dialog = new AlertDialog.Builder(this);
        dialogSave = new AlertDialog.Builder(this);
        dialogRemove = new AlertDialog.Builder(this);
        title = findViewById(R.id.textViewSave);
        textBox = findViewById(R.id.textBox);
        text = findViewById(R.id.editText2);
        textMenuBtn = findViewById(R.id.imageButton17);
        audioBox = findViewById(R.id.audioBox);
        audioGrid = findViewById(R.id.audioGridLayout);
        videoBox = findViewById(R.id.videoBox);
        videoGrid = findViewById(R.id.videoGridLayout);
        imageBox = findViewById(R.id.imageBox);
        imagesGrid = findViewById(R.id.imagesGridLayout);
        drawingBox = findViewById(R.id.drawingBox);
        drawingsGrid = findViewById(R.id.drawingsGridLayout);
        saveBtn = findViewById(R.id.imageButton10);
        deleteBtn = findViewById(R.id.imageButton11);
        addBtn = findViewById(R.id.imageButton23);
        // Until the add button is first tapped it pulses on a yellow background. That first tap
        // stops the animation, records "animated" in the info preferences and restores the normal
        // ripple background.
        if (!getSharedPreferences("info", MODE_PRIVATE).contains("animated")) {
            addBtn.setBackgroundColor(Color.YELLOW);
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            addBtn.startAnimation(animation);
        }
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences infoSP = getSharedPreferences("info", MODE_PRIVATE);
                if (!infoSP.contains("animated")) {
                    v.clearAnimation();
                    infoSP.edit().putBoolean("animated", true).commit();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    TypedValue outValue = new TypedValue();
                    getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    v.setBackgroundResource(outValue.resourceId);
                } else {
                    TypedValue outValue = new TypedValue();
                    getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                    v.setBackgroundResource(outValue.resourceId);
                }
                showAddMenu(v);
            }
        });
        // Dark theme draws the three bar icons in white so they stay visible on the dark toolbar.
        if (darkTheme) {
            saveBtn.setColorFilter(Color.WHITE);
            addBtn.setColorFilter(Color.WHITE);
            deleteBtn.setColorFilter(Color.WHITE);
        }
        setColors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            textMenuBtn.setBackgroundResource(outValue.resourceId);
            saveBtn.setBackgroundResource(outValue.resourceId);
            deleteBtn.setBackgroundResource(outValue.resourceId);
        }
        textMenuBtn.setColorFilter(getSharedPreferences("style", MODE_PRIVATE).getInt("textColor", Color.BLACK));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty note cannot be saved: at least one section must be on.
                if (!isTextOn && !isAudioOn && !isVideoOn && !isImageOn && !isDrawingOn) {
                    Toast.makeText(getApplicationContext(), R.string.empty_note, Toast.LENGTH_SHORT).show();
                } else {
                    saveBtn(false, null, false);
                }
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setTitle(R.string.delete_note).
                        setMessage(R.string.delete_note_q).
                        setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A note never saved owns all its current files, so each is
                                // deleted directly. A null path makes the File constructor throw,
                                // and the catch absorbs it.
                                if (isNewNote) {
                                    for (String audioPath : audioPaths) {
                                        try {
                                            File f = new File(audioPath);
                                            f.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    for (String videoPath : videoPaths) {
                                        try {
                                            File f = new File(videoPath);
                                            f.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    for (String imagePath : imagePaths) {
                                        try {
                                            File f = new File(imagePath);
                                            f.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    for (String drawingPath : drawingPaths) {
                                        try {
                                            File f = new File(drawingPath);
                                            f.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    deleteUnusedFiles();
                                    newNote();
                                } else {
                                    // A stored note is reread from its row, and each file is
                                    // deleted only if no other row mentions it. With overwrite
                                    // false, isInOtherNotes ignores a single match, which is this
                                    // note's own row.
                                    SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
                                    myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
                                    Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(title.getText().toString()), null);
                                    int audioField = c.getColumnIndex("audio");
                                    int videoField = c.getColumnIndex("video");
                                    int imageField = c.getColumnIndex("image");
                                    int drawingField = c.getColumnIndex("drawing");
                                    c.moveToFirst();
                                    if (c.getString(audioField) != null) {
                                        for (String audioPath : c.getString(audioField).split(";")) {
                                            if (!isInOtherNotes("a", audioPath, false)) {
                                                try {
                                                    File f = new File(audioPath);
                                                    f.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if (c.getString(videoField) != null) {
                                        for (String videoPath: c.getString(videoField).split(";")) {
                                            // Video entries are video*thumbnail[*comment]; both
                                            // the video file and its thumbnail are deleted.
                                            String[] arr_videoPath = videoPath.split("\\*");
                                            if (!isInOtherNotes("v", arr_videoPath[0], false)) {
                                                try {
                                                    File f = new File(arr_videoPath[0]);
                                                    f.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    File f = new File(arr_videoPath[1]);
                                                    f.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if (c.getString(imageField) != null) {
                                        for (String imagePath : c.getString(imageField).split(";")) {
                                            if (!isInOtherNotes("i", imagePath, false)) {
                                                try {
                                                    File f = new File(imagePath);
                                                    f.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if (c.getString(drawingField) != null) {
                                        for (String drawingPath : c.getString(drawingField).split(";")) {
                                            if (!isInOtherNotes("d", drawingPath, false)) {
                                                try {
                                                    File f = new File(drawingPath);
                                                    f.delete();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    c.close();
                                    try {
                                        // The row goes after its files were handled. Then
                                        // deleteUnusedFiles sweeps session files and newNote
                                        // clears the editor.
                                        myDB.execSQL("DELETE FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(title.getText().toString()));
                                        Toast.makeText(getApplicationContext(), R.string.deleted_ok, Toast.LENGTH_SHORT).show();
                                        isNewNote = true;
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    deleteUnusedFiles();
                                    newNote();
                                }
                            }
                        }).
                        setNegativeButton(R.string.cancel, null).
                        setNeutralButton("", null).
                        create();
                dialog.show();
            }
        });
        newNote();
    }

    /**
     * Applies the style preferences to the section boxes, section icons and every block already on
     * screen, so it can run again after the style screen returns. Each box is painted before its
     * blocks, because the blocks copy their color from the box background.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setColors() {
        file = getSharedPreferences("style", MODE_PRIVATE);
        textBox.setBackgroundColor(file.getInt("textLayoutColor", Color.WHITE));
        textMenuBtn.setColorFilter(file.getInt("textColor", Color.BLACK));
        text.setTextColor(file.getInt("textColor", Color.BLACK));
        audioBox.setBackgroundColor(file.getInt("audioColor", ContextCompat.getColor(this, R.color.blue_light)));
        ImageView audioIcon = findViewById(R.id.imageView4);
        audioIcon.setColorFilter(file.getInt("audioButtonColor", Color.BLACK));
        for (int i = 0; i < audioGrid.getChildCount(); i += 1) {
            View view = audioGrid.getChildAt(i);
            LinearLayout audioBlock = view.findViewById(R.id.audioLinearLayout);
            audioBlock.setBackgroundColor(((ColorDrawable) audioBox.getBackground()).getColor());
            LinearLayout colouredAudioBox = view.findViewById(R.id.colouredAudioBox);
            colouredAudioBox.setBackgroundColor(((ColorDrawable) audioBox.getBackground()).getColor());
            ConstraintLayout audioControls = view.findViewById(R.id.audioControls);
            audioControls.setBackgroundColor(((ColorDrawable) audioBox.getBackground()).getColor());
            int color = file.getInt("audioButtonColor", Color.BLACK);
            ImageButton menuBtn = view.findViewById(R.id.imageButton27);
            menuBtn.setColorFilter(color);
            ImageButton playBtn = view.findViewById(R.id.imageButton24);
            playBtn.setColorFilter(color);
            ImageButton recBtn = view.findViewById(R.id.imageButton26);
            recBtn.setColorFilter(color);
            ImageView remove = view.findViewById(R.id.imageView8);
            remove.setColorFilter(color);
        }
        videoBox.setBackgroundColor(file.getInt("videoColor", ContextCompat.getColor(this, R.color.red)));
        ImageView videoIcon = findViewById(R.id.imageView3);
        videoIcon.setColorFilter(file.getInt("videoButtonColor", Color.BLACK));
        for (int i = 0; i < videoGrid.getChildCount(); i += 1) {
            View view = videoGrid.getChildAt(i);
            LinearLayout videoBlock = view.findViewById(R.id.videoLinearLayout);
            videoBlock.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
            LinearLayout colouredVideoBox = view.findViewById(R.id.colouredVideoBox);
            colouredVideoBox.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
            ConstraintLayout videoControls = view.findViewById(R.id.videoControls);
            videoControls.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
            ImageButton menuBtn = videoGrid.getChildAt(i).findViewById(R.id.imageButton30);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                menuBtn.setBackgroundColor(((ColorDrawable) videoBox.getBackground()).getColor());
            } else {
                DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), ((ColorDrawable) videoBox.getBackground()).getColor());
            }
            int color = file.getInt("videoButtonColor", Color.BLACK);
            menuBtn.setColorFilter(color);
            ImageButton playVBtn = view.findViewById(R.id.imageButton28);
            playVBtn.setColorFilter(color);
            ImageButton recVBtn = view.findViewById(R.id.imageButton29);
            recVBtn.setColorFilter(color);
            ImageView remove = view.findViewById(R.id.imageView10);
            remove.setColorFilter(color);
        }
        imageBox.setBackgroundColor(file.getInt("imageColor", ContextCompat.getColor(this, R.color.yellow)));
        ImageView imageIcon = findViewById(R.id.imageView5);
        imageIcon.setColorFilter(file.getInt("imageButtonColor", Color.BLACK));
        for (int i = 0; i < imagesGrid.getChildCount(); i += 1) {
            View view = imagesGrid.getChildAt(i);
            ImageButton menuBtn = view.findViewById(R.id.imageButton22);
            int imageBoxColor = ((ColorDrawable) imageBox.getBackground()).getColor();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                menuBtn.setBackgroundColor(imageBoxColor);
            } else {
                DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), imageBoxColor);
            }
            int color = file.getInt("imageButtonColor", Color.BLACK);
            menuBtn.setColorFilter(color);
            ImageView remove = view.findViewById(R.id.imageView11);
            remove.setColorFilter(color);
            remove.setBackgroundColor(imageBoxColor);
        }
        drawingBox.setBackgroundColor(file.getInt("drawingColor", ContextCompat.getColor(this, R.color.green)));
        ImageView drawingIcon = findViewById(R.id.imageView6);
        drawingIcon.setColorFilter(file.getInt("drawingButtonColor", Color.BLACK));
        for (int i = 0; i < drawingsGrid.getChildCount(); i += 1) {
            View view = drawingsGrid.getChildAt(i);
            ImageButton menuBtn = view.findViewById(R.id.imageButton22);
            int drawingBoxColor = ((ColorDrawable) drawingBox.getBackground()).getColor();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                menuBtn.setBackgroundColor(drawingBoxColor);
            } else {
                DrawableCompat.setTint(DrawableCompat.wrap(menuBtn.getBackground()), drawingBoxColor); //Lollipop and up
            }
            int color = file.getInt("drawingButtonColor", Color.BLACK);
            menuBtn.setColorFilter(color);
            ImageView remove = view.findViewById(R.id.imageView11);
            remove.setColorFilter(color);
            remove.setBackgroundColor(drawingBoxColor);
        }
    }

    /**
     * One-time import from a text file at the root of external storage. The flag is committed
     * first, so a failed read is not retried. The file's lines are joined with newlines, split on
     * a fixed marker, and read five fields at a time: title, text, audio, image, drawing. Empty
     * fields are left out of the INSERT, so those columns stay NULL.
     */
    private void recoverData() {
        file = getSharedPreferences("recoverData", MODE_PRIVATE);
        file.edit().putBoolean("dataRecovered", true).commit();
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "super_notes_data_recover.txt");
        if (f.exists()) {
            String s = "";
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null) {
                    s += line + "\n";
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!s.equals("")) {
                SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
                myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
                // Example: 11 pieces give records starting at 0 and 5, and the loop stops at c =
                // 10 because it must stay below length − 1.
                String [] array = s.split("/\\*\\\\");
                for (int c = 0; c < array.length - 1; c += 5) {
                    String titleValue = array[c];
                    String textValue = array[c + 1];
                    String audio = array[c + 2];
                    String image = array[c + 3];
                    String drawing = array[c + 4];
                    String fields = "title";
                    String values = DatabaseUtils.sqlEscapeString(titleValue);
                    if (!textValue.equals("")) {
                        fields += ", text";
                        values += ", " + DatabaseUtils.sqlEscapeString(textValue);
                    }
                    if (!audio.equals("")) {
                        fields += ", audio";
                        values += ", " + DatabaseUtils.sqlEscapeString(audio);
                    }
                    if (!image.equals("")) {
                        fields += ", image";
                        values += ", " + DatabaseUtils.sqlEscapeString(image);
                    }
                    if (!drawing.equals("")) {
                        fields += ", drawing";
                        values += ", " + DatabaseUtils.sqlEscapeString(drawing);
                    }
                    myDB.execSQL("INSERT INTO Notes (" + fields + ") VALUES (" + values + ");");
                }
            }
            // After the import, the source file and two fixed image files beside it are removed
            // when present.
            try {
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                f = new File(Environment.getExternalStorageDirectory() + File.separator + "NoteImg.jpg");
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                f = new File(Environment.getExternalStorageDirectory() + File.separator + "NoteDrw.jpg");
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for a title, prefilled with the current one and selected. newNote, titleItem and finish
     * pass through unchanged to saveNote or saveNoteOverwrite: whether to clear the editor
     * afterwards, which note to open next, and whether to close the activity. A title already
     * stored goes to saveNoteOverwrite for confirmation.
     */
    private void saveBtn(final boolean newNote, final String titleItem, final boolean finish) {
        View saveView = getLayoutInflater().inflate(R.layout.save_view, null);
        final EditText titleSave = saveView.findViewById(R.id.editTextSave);
        titleSave.setText(title.getText());
        titleSave.selectAll();
        // The first tap resets the field to the current title and selects it again, then the
        // listener removes itself.
        titleSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleSave.setText(title.getText());
                titleSave.selectAll();
                titleSave.setOnClickListener(null);
            }
        });
        final SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        dialogSave.setTitle(R.string.save_note).
                setMessage(R.string.type_name).
                setView(saveView).
                setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleSave.getText().toString()), null);
                        if (c.getCount() == 0) {
                            saveNote(titleSave.getText().toString(), false, newNote, titleItem, false, finish);
                        } else {
                            saveNoteOverwrite(titleSave.getText().toString(), newNote, titleItem, finish);
                        }
                        c.close();
                    }
                }).
                setNegativeButton(R.string.cancel, null).
                create();
        // Pressing Enter saves as the Save button does, then detaches this listener and dismisses
        // the dialog.
        dialogSave.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleSave.getText().toString()), null);
                    if (c.getCount() == 0) {
                        saveNote(titleSave.getText().toString(), false, newNote, titleItem, false, finish);
                    } else {
                        saveNoteOverwrite(titleSave.getText().toString(), newNote, titleItem, finish);
                    }
                    c.close();
                    dialogSave.setOnKeyListener(null);
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialogSave.show();
    }

    /**
     * Inserts one row for titleSave built from the sections that are on, then cleans up files and
     * moves on. overwrite means saveNoteOverwrite deleted an old row with this title just before.
     * loadTitleSave asks for the saved note to be reloaded. The statement is an INSERT, so a title
     * already stored must have been removed first.
     */
    private void saveNote(String titleSave, boolean overwrite, boolean newNote, String titleItem, boolean loadTitleSave, boolean finish) {
        SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        // Checked before the insert, since the insert makes the title present. True means the
        // title was not stored yet.
        boolean loadSavedNote = false;
        Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleSave), null);
        if (c.getCount() == 0) {
            loadSavedNote = true;
        }
        c.close();
        String fields = "title";
        String values = DatabaseUtils.sqlEscapeString(titleSave);
        if (isTextOn) {
            fields += ", text";
            values += ", " + DatabaseUtils.sqlEscapeString(text.getText().toString());
        }
        if (isAudioOn) {
            String s_audioPaths = "";
            // Null entries (blocks never recorded) are skipped. Each kept entry becomes path or
            // path*comment followed by ';'. Example: paths A and B with comment "intro" on A give
            // "A*intro;B;".
            for (int i = 0; i < audioPaths.size(); i++) {
                if (audioPaths.get(i) != null) {
                    EditText comment = audioGrid.getChildAt(i).findViewById(R.id.editText);
                    if (comment.getText().toString().equals("")) {
                        s_audioPaths += audioPaths.get(i) + ";";
                    } else {
                        s_audioPaths += audioPaths.get(i) + "*" + comment.getText().toString() + ";";
                    }
                }
            }
            // If nothing was recorded, the audio column is left out and stays NULL instead of
            // holding an empty string.
            if (!s_audioPaths.equals("")) {
                fields += ", audio";
                values += ", " + DatabaseUtils.sqlEscapeString(s_audioPaths);
            }
        }
        if (isVideoOn) {
            String s_videoPaths = "";
            for (int i = 0; i < videoPaths.size(); i++) {
                String videoPath = videoPaths.get(i);
                if (videoPath != null) {
                    String[] arr_videoPath = videoPath.split("\\*"); //* is used as separator
                    // A thumbnail file is written when the entry has no thumbnail part, or its
                    // thumbnail is missing, or it is not a JPEG_THUMB_ file. The bitmap shown in
                    // the block is saved as JPEG_THUMB_<stamp>.jpg and appended after '*'. A
                    // freshly captured video is a bare path, so it takes this route.
                    if (arr_videoPath.length == 1 || (arr_videoPath.length > 1 && !(new File(arr_videoPath[1]).exists() && arr_videoPath[1].contains("JPEG_THUMB_")))) {
                        ImageView thumbnail = videoGrid.getChildAt(i).findViewById(R.id.imageView9);
                        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
                        String timeStamp = arr_videoPath[0].split("_")[2].split("\\.")[0];
                        String imageFileName = "JPEG_THUMB_" + timeStamp;
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
                            if (!rootDir.exists()) {
                                rootDir.mkdir();
                            }
                            File thumbFile = new File(rootDir.toString(), imageFileName + ".jpg");
                            try {
                                FileOutputStream out = new FileOutputStream(thumbFile.getAbsolutePath());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            videoPath += "*" + thumbFile;
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
                        }
                    }
                    EditText comment = videoGrid.getChildAt(i).findViewById(R.id.editText3);
                    if (comment.getText().toString().equals("")) {
                        s_videoPaths += videoPath + ";";
                    } else {
                        s_videoPaths += videoPath + "*" + comment.getText().toString() + ";";
                    }
                }
            }
            if (!s_videoPaths.equals("")) {
                fields += ", video";
                values += ", " + DatabaseUtils.sqlEscapeString(s_videoPaths);
            }
        }
        // Images and drawings get their column whenever the section is on. Every entry, with its
        // comment if any, is joined into one ';'-terminated string.
        if (isImageOn) {
            fields += ", image";
            String s_imagePaths = "";
            for (int i = 0; i < imagePaths.size(); i++) {
                EditText comment = imagesGrid.getChildAt(i).findViewById(R.id.editText4);
                if (comment.getText().toString().equals("")) {
                    s_imagePaths += imagePaths.get(i) + ";";
                } else {
                    s_imagePaths += imagePaths.get(i) + "*" + comment.getText().toString() + ";";
                }
            }
            values += ", " + DatabaseUtils.sqlEscapeString(s_imagePaths);
        }
        if (isDrawingOn) {
            fields += ", drawing";
            String s_drawingPaths = "";
            for (int i = 0; i < drawingPaths.size(); i++) {
                EditText comment = drawingsGrid.getChildAt(i).findViewById(R.id.editText4);
                if (comment.getText().toString().equals("")) {
                    s_drawingPaths += drawingPaths.get(i) + ";";
                } else {
                    s_drawingPaths += drawingPaths.get(i) + "*" + comment.getText().toString() + ";";
                }
            }
            values += ", " + DatabaseUtils.sqlEscapeString(s_drawingPaths);
        }
        try {
            myDB.execSQL("INSERT INTO Notes (" + fields + ") VALUES (" + values + ");");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(), R.string.saved_ok, Toast.LENGTH_SHORT).show();
        isSaved = true;
        // On overwrite, each file of the replaced row is deleted when its slot now holds another
        // path or none, and isInOtherNotes finds no use. With overwrite true even a single row
        // counts, so a path still used by the row just inserted survives. The entry is then set to
        // null for deleteFiles.
        if (overwrite) {
            for (int i = 0; !oldAudioPaths.isEmpty() && i < oldAudioPaths.size(); i += 1) {
                if (!isInOtherNotes("a", oldAudioPaths.get(i), overwrite) &&
                        ((audioPaths.get(i) != null && !audioPaths.get(i).equals(oldAudioPaths.get(i))) || audioPaths.get(i) == null)) {
                    try {
                        new File(oldAudioPaths.get(i)).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldAudioPaths.set(i, null);
                }
            }
            // For videos only the thumbnail is removed here. The video file itself is in
            // createdFiles from saveNoteOverwrite and is left to deleteUnusedFiles.
            for (int i = 0; !oldVideoPaths.isEmpty() && i < oldVideoPaths.size(); i += 1) {
                if (!isInOtherNotes("v", oldVideoPaths.get(i), overwrite) &&
                        ((videoPaths.get(i) != null && !videoPaths.get(i).equals(oldVideoPaths.get(i))) || videoPaths.get(i) == null)) {
                    try {
                        new File(oldVideoPaths.get(i).split("\\*")[1]).delete(); //Delete only video thumbnail
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVideoPaths.set(i, null);
                }
            }
            for (int i = 0; !oldImagePaths.isEmpty() && i < oldImagePaths.size(); i += 1) {
                if (!isInOtherNotes("i", oldImagePaths.get(i), overwrite) &&
                        ((imagePaths.get(i) != null && !imagePaths.get(i).equals(oldImagePaths.get(i))) || imagePaths.get(i) == null)) {
                    try {
                        new File(oldImagePaths.get(i)).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldImagePaths.set(i, null);
                }
            }
            for (int i = 0; !oldDrawingPaths.isEmpty() && i < oldDrawingPaths.size(); i += 1) {
                if (!isInOtherNotes("d", oldDrawingPaths.get(i), overwrite) &&
                        ((drawingPaths.get(i) != null && !drawingPaths.get(i).equals(oldDrawingPaths.get(i))) || drawingPaths.get(i) == null)) {
                    try {
                        new File(oldDrawingPaths.get(i)).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldDrawingPaths.set(i, null);
                }
            }
        }
        // With yesPressed true, deleteFiles removes only files replaced since loading (when
        // overwriting) or flagged for deletion.
        deleteFiles(overwrite, true);
        // Order matters. A requested new note clears the editor first. Then a note chosen from
        // search is opened. Then the saved note is reloaded, unless a new note was asked for, so
        // the old lists match the stored row again. deleteUnusedFiles runs last, against the final
        // database state.
        if (newNote) {
            newNote();
        }
        if (titleItem != null) {
            loadNote(titleItem);
        }
        if ((loadTitleSave && !newNote) || (loadSavedNote && !newNote)) { //Reload the saved note unless a new note follows
            loadNote(titleSave);
        }
        deleteUnusedFiles();
        if (finish) {
            finish();
        }
    }

    /**
     * Confirms replacing the stored note with this title. Change name reopens the title dialog
     * with the same arguments.
     */
    private void saveNoteOverwrite(final String titleSave, final boolean newNote, final String titleItem, final boolean finish) {
        AlertDialog dialogOverwrite = new AlertDialog.Builder(this).
                setTitle(R.string.overwrite_note).
                setMessage(getString(R.string.overwrite_q_a) + "\"" + titleSave + "\"" + getString(R.string.overwrite_q_b)).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
                        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
                        try {
                            // The replaced row's files go into createdFiles, so once the new row
                            // is inserted, deleteUnusedFiles removes those the new row no longer
                            // mentions.
                            if (titleSave != null) { //Save the filepaths in an array to erase them later
                                String s = DatabaseUtils.sqlEscapeString(titleSave);
                                Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = " + s, null);
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    for (int i = 2; i < 6; i++) { //2-5: audio, video, image, drawing
                                        if (c.getString(i) != null) {
                                            if (i != 3) { //Audio, image, drawing
                                                for (String pathAndComment : c.getString(i).split(";")) { //; is used as separator
                                                    String[] pathAndCommentArr = pathAndComment.split("\\*"); //* is used as separator
                                                    createdFiles.add(pathAndCommentArr[0]);
                                                }
                                            } else { //Video
                                                String[] arr_Paths = c.getString(i).split(";");
                                                for (String s1 : arr_Paths) {
                                                    String[] arr = s1.split("\\*");
                                                    createdFiles.add(arr[0]);
                                                    createdFiles.add(arr[1]);
                                                }
                                            }
                                        }
                                    }
                                    c.close();
                                }
                            }
                            // The old row is removed before saveNote, which always inserts a fresh
                            // row rather than updating one.
                            myDB.execSQL("DELETE FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleSave));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        saveNote(titleSave, true, newNote, titleItem, true, finish);
                    }
                }).
                setNegativeButton(R.string.change_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveBtn(newNote, titleItem, finish);
                    }
                }).
                create();
        dialogOverwrite.show();
    }

    /**
     * Shows the take-photo / pick-image choice anchored at v; the choice arrives in
     * onMenuItemClick.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.image_menu);
        popupMenu.show();
    }

    /**
     * Ignored in share mode. Taking a photo needs camera and then storage permission (codes 500
     * and 501); picking needs storage only (code 600).
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (!isShareModeOn) {
            switch (item.getItemId()) {
                case R.id.take_photo:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                dispatchTakePhotoIntent();
                            } else {
                                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, 501);
                            }
                        } else {
                            String[] permissions = {Manifest.permission.CAMERA};
                            requestPermissions(permissions, 500);
                        }
                    } else {
                        dispatchTakePhotoIntent();
                    }
                    break;
                case R.id.pick_image:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            pickImage();
                        } else {
                            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 600);
                        }
                    } else {
                        pickImage();
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * createImageFile reserves the target path in imagePaths before the camera starts.
     * onActivityResult then finds it at the last index for a new photo or at iChangeImage for a
     * replacement. The camera writes into the FileProvider URI passed as EXTRA_OUTPUT.
     */
    private void dispatchTakePhotoIntent() {
        isSaved = false;
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;

        try {
            photoFile = createImageFile(false);
        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_SHORT).show();
        }

        if (photoFile != null) { //Solo ejecuta esta sentencia si photoFile fue creado exitosamente
            imageUri = FileProvider.getUriForFile(this, "com.brivovio.supernotes.fileprovider", photoFile);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Builds JPEG_<yyyyMMdd_HHmmss>.jpg in the Super Notes folder, lists it in createdFiles and
     * records it in imagePaths. A new image is appended. A replacement goes at iChangeImage, with
     * the old path kept in prevImagePaths. imageChanged true forces the replace branch, which
     * needs a valid iChangeImage. No file is created here; the camera or the caller writes it.
     */
    private File createImageFile(boolean imageChanged) throws IOException{

        //Crear un nombre de archivo de imagen
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File imageFile;

        //Crear un nuevo directorio para guardar la imagen
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");

            //Crear el directorio de destino si no existe
            if (! rootDir.exists()) {
                rootDir.mkdir();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
        }

        //Crear el archivo
        imageFile = new File(rootDir.toString(), imageFileName + ".jpg");
        createdFiles.add(imageFile.getAbsolutePath());
        if (!imageChanged && iChangeImage == -1) { //Se esta tomando una imagen nueva
            imagePaths.add(imageFile.getAbsolutePath());
        } else { //Se esta cambiando una imagen existente
            prevImagePaths.set(iChangeImage, imagePaths.get(iChangeImage));
            imagePaths.set(iChangeImage, imageFile.getAbsolutePath());
        }

        return imageFile;
    }

    /**
     * The chosen image comes back under REQUEST_PICK_IMAGE. A failure to launch the picker is only
     * logged.
     */
    private void pickImage() {
        isSaved = false;
        Intent photoPickerIntent = new Intent (Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        try {
            startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays entry i in a modal dialog with a seek bar and a play/pause button, whose icon is
     * mirrored on the block's own button. The dialog owns the player: dismissing it, or reaching
     * the end of the track, stops and releases the player and sets it to null. That null is what
     * lets a play button start again. A null entry does nothing.
     */
    private void playAudio(int i) {
        try {
            if (audioPaths.get(i) != null) {
                player = new MediaPlayer();
                player.setDataSource(audioPaths.get(i));
                player.prepare();
                player.start();
                View audioPlayer = getLayoutInflater().inflate(R.layout.audio_player_layout, null);
                final TextView current = audioPlayer.findViewById(R.id.textView8);
                final ImageButton playPauseBtn = audioPlayer.findViewById(R.id.imageButton32);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TypedValue outValue = new TypedValue();
                    getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                    playPauseBtn.setBackgroundResource(outValue.resourceId);
                }
                final ImageButton playBtn = audioGrid.getChildAt(i).findViewById(R.id.imageButton24);
                playBtn.setImageResource(R.drawable.ic_pause);
                playPauseBtn.setImageResource(R.drawable.ic_pause);
                playPauseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paused) {
                            player.start();
                            playPauseBtn.setImageResource(R.drawable.ic_pause);
                            playBtn.setImageResource(R.drawable.ic_pause);
                            paused = false;
                        } else {
                            player.pause();
                            playPauseBtn.setImageResource(R.drawable.ic_play);
                            playBtn.setImageResource(R.drawable.ic_play);
                            paused = true;
                        }
                    }
                });
                final SeekBar seekBar = audioPlayer.findViewById(R.id.seekBar5);
                seekBar.setMax(player.getDuration());
                TextView total = audioPlayer.findViewById(R.id.textView9);
                total.setText(formatTime(player.getDuration()));
                // runnable reposts itself every 50 ms to move the seek bar with playback. While
                // the user drags, its callbacks are removed, and onStopTrackingTouch seeks to the
                // chosen point and restarts them.
                handler = new Handler();
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (fromUser) {
                            handler.removeCallbacks(runnable);
                        }
                        // The elapsed-time label follows every progress change, whether it comes
                        // from the user or from runnable.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                current.setText(formatTime(progress));
                            }
                        });
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        player.seekTo(seekBar.getProgress());
                        handler.postDelayed(runnable, 50);
                    }
                });
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(player.getCurrentPosition());
                        handler.postDelayed(this, 50);
                    }
                };
                handler.postDelayed(runnable, 50);
                selectAudioBox(i);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playBtn.setImageResource(R.drawable.ic_play);
                        audioDialog.dismiss();
                    }
                });
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                audioDialog = dialog.setView(audioPlayer).create();
                // Touching outside does not close the dialog, so playback only ends through the
                // dialog's dismissal.
                audioDialog.setCanceledOnTouchOutside(false);
                audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        player.stop();
                        player.release();
                        player = null;
                        paused = false;
                        handler.removeCallbacks(runnable);
                        seekBar.setProgress(0);
                        playBtn.setImageResource(R.drawable.ic_play);
                    }
                });
                audioDialog.show();
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.audio_not_found, Toast.LENGTH_SHORT).show();
            player = null;
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss once there is a full hour, each part padded to
     * two digits; fractions of a second are dropped. Example: 3725000 ms gives s = 3725, then m =
     * 62 and s = 5, then h = 1 and m = 2, so "01:02:05". 65000 ms gives "01:05".
     */
    public String formatTime(int millis) {
        int h = 0, m = 0, s = millis / 1000;
        String time;
        if (s >= 60) {
            m = s / 60;
            s = s % 60;
        }
        if (m >= 60) {
            h = m / 60;
            m = m % 60;
        }
        if (h != 0) { //if hours > 0
            time = String.format("%02d", h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
        } else {
            time = String.format("%02d", m) + ":" + String.format("%02d", s);
        }
        return time;
    }

    /**
     * Same highlighting as selectVideoBox, applied to audioGrid.
     */
    private void selectAudioBox(int i) {
        for (int j = 0; j < audioGrid.getChildCount(); j += 1) {
            LinearLayout colouredAudioBox = audioGrid.getChildAt(j).findViewById(R.id.colouredAudioBox);
            LinearLayout audioLinearLayout = audioGrid.getChildAt(j).findViewById(R.id.audioLinearLayout);
            ColorDrawable viewColor = (ColorDrawable) audioLinearLayout.getBackground();
            if (j != i) {
                colouredAudioBox.setBackgroundColor(viewColor.getColor());
            } else {
                ConstraintLayout general = findViewById(R.id.constraintLayoutGeneral);
                ColorDrawable generalViewColor = (ColorDrawable) general.getBackground();
                colouredAudioBox.setBackgroundColor(generalViewColor.getColor());
            }
        }
    }

    /**
     * Starts recording block i into a new 3GP_<timestamp>.3gp file. The block's current file is
     * deleted first only if it exists, its index lies inside oldAudioPaths and it differs from the
     * loaded path; this keeps the saved note's file. The new path is added to createdFiles before
     * recording, so a recording that is discarded later is still cleaned up by deleteUnusedFiles.
     */
    private void recordAudio(int i) {
        if (audioPaths.get(i) != null && new File(audioPaths.get(i)).exists() && i < oldAudioPaths.size()) {
            if (!audioPaths.get(i).equals(oldAudioPaths.get(i))) {
                try {
                    File f = new File(audioPaths.get(i));
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The entry is cleared before a new path is built. If storage is not mounted, it stays
        // null.
        audioPaths.set(i, null);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String audioFileName = "3GP_" + timeStamp;
                audioPaths.set(i, rootDir.toString() + File.separator + audioFileName + ".3gp");
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error_path, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // Microphone input, AMR narrowband audio in a 3GPP container, written to the path just
        // set.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(audioPaths.get(i));
        createdFiles.add(audioPaths.get(i));
        try {
            recorder.prepare();
            recorder.start();
            // isRunning is set only after start succeeds. Until the record button or onDestroy
            // stops the recorder, it blocks playback and other recordings.
            isRunning = true;
            TextView recording = findViewById(R.id.textView);
            recording.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            recording.startAnimation(animation);
            ImageButton recBtn = audioGrid.getChildAt(i).findViewById(R.id.imageButton26);
            recBtn.setImageResource(R.drawable.ic_stop);
        } catch (IOException e) {
            // If prepare fails, the recorder is released and isRunning stays false.
            recorder.release();
            Toast.makeText(getApplicationContext(), R.string.error_preparing_audio, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens the video part of the entry (before '*') in an external player, and highlights the
     * block. Nothing happens when the entry is null or the file is gone.
     */
    private void playVideo(int i) {
        if (videoPaths.get(i) != null && new File(videoPaths.get(i).split("\\*")[0]).exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Nougat and up
                videoUri = FileProvider.getUriForFile(this, "com.brivovio.supernotes.fileprovider", new File(videoPaths.get(i).split("\\*")[0]));
                intent.setDataAndType(videoUri, "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Give URI permission to the activity that will play the video
            } else {
                intent.setDataAndType(Uri.fromFile(new File(videoPaths.get(i).split("\\*")[0])), "video/mp4");
            }
            selectVideoBox(i);
            startActivity(intent);
        }
    }

    /**
     * Runs only when some app handles ACTION_VIDEO_CAPTURE. createVideoFile puts the target path
     * at video_i before capture starts. onActivityResult then either shows the thumbnail or rolls
     * the entry back.
     */
    private void recordVideo(int i) {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_SHORT).show(); //Si fallo la creacion de videoFile
            }
            if (videoFile != null) { //Solo ejecuta esta sentencia si videoFile fue creado exitosamente
                videoUri = FileProvider.getUriForFile(this, "com.brivovio.supernotes.fileprovider", videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                isVideoOn = true;
                videoBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works like createImageFile, for videos. It builds MP4_<yyyyMMdd_HHmmss>.mp4, lists it in
     * createdFiles and writes it into videoPaths at video_i as a bare path with no thumbnail part
     * yet.
     */
    private File createVideoFile() throws IOException {

        //Crear un nombre de archivo de video
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "MP4_" + timeStamp;
        File videoFile;

        //Crear un nuevo directorio para guardar el video
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");

            //Crear el directorio de destino si no existe
            if (! rootDir.exists()) {
                rootDir.mkdir();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
        }

        //Crear el archivo
        videoFile = new File(rootDir.toString(), videoFileName + ".mp4");
        createdFiles.add(videoFile.getAbsolutePath());
        videoPaths.set(video_i, videoFile.getAbsolutePath());

        return videoFile;
    }

    /**
     * Each branch finishes the action its request code started, using the index saved before
     * launch: video_i, iChangeImage, or the "i" extra in DrawingPad's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) { //Solo ejecuta si se grabo el video satisfactoriamente
            final View view = videoGrid.getChildAt(video_i);
            ImageView thumbnail = view.findViewById(R.id.imageView9);
            // The thumbnail is taken from the new video file. saveNote later writes this bitmap to
            // disk and appends its path to the entry.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPaths.get(video_i), MediaStore.Images.Thumbnails.MICRO_KIND);
            thumbnail.setImageBitmap(bitmap);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVBtnOnClick(view);
                }
            });
            Uri uri = Uri.fromFile(new File(videoPaths.get(video_i)));
            // The media scan broadcast makes the new file visible to gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
            sendBroadcast(mediaScanIntent);
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode != RESULT_OK) {
            // Cancelled capture. The reserved file is deleted if it exists and is not the saved
            // note's video. The entry then returns to the loaded value, or to null for a block
            // outside the loaded note.
            int i = video_i;
            if (videoPaths.get(i) != null && new File(videoPaths.get(i)).exists()) {
                if (i >= oldVideoPaths.size()) {
                    try {
                        new File(videoPaths.get(i)).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!videoPaths.get(i).equals(oldVideoPaths.get(i))) {
                    try {
                        new File(videoPaths.get(i)).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            videoPaths.set(i, null);
            if (i < oldVideoPaths.size()) {
                videoPaths.set(i, oldVideoPaths.get(i));
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) { //Solo actualiza la libreria si se tomo la foto satisfactoriamente
            int i;
            // A new photo gets a null previous path. For a replacement, createImageFile remembered
            // the old file so it can be deleted below, unless the saved note points to it.
            if (iChangeImage == -1) {
                i = imagePaths.size() - 1;
                prevImagePaths.add(null);
            } else {
                i = iChangeImage;
            }
            // The previous file is deleted only when it exists, differs from the new path, and is
            // not the saved note's file at that index.
            if (prevImagePaths.size() != 0 && prevImagePaths.get(i) != null && new File(prevImagePaths.get(i)).exists()) { //si hay una imagen anterior, se elimina
                if (imagePaths.get(i) != null && !imagePaths.get(i).equals(prevImagePaths.get(i))) {
                    if (i >= oldImagePaths.size() || !prevImagePaths.get(i).equals(oldImagePaths.get(i))) {
                        try {
                            File f = new File(prevImagePaths.get(i));
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Uri uri = Uri.fromFile(new File(imagePaths.get(i)));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(mediaScanIntent);
            isImageOn = true;
            imageBox.setVisibility(View.VISIBLE);
            if (iChangeImage == -1) {
                newImageBlock(null);
            } else {
                updateImageBlock();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode != RESULT_OK) {
            // Cancelled photo. A new image's reserved path is dropped; a replacement gets its
            // previous path back and iChangeImage is reset.
            int i = iChangeImage == -1 ? imagePaths.size() - 1 : iChangeImage;
            if (iChangeImage == -1) {
                imagePaths.remove(i);
            } else {
                imagePaths.set(i, prevImagePaths.get(i));
                iChangeImage = -1;
            }
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // i is computed before createImageFile runs. For a new image it is the current size,
            // which is exactly the index createImageFile appends at.
            int i;
            if (iChangeImage == -1) {
                i = imagePaths.size();
                prevImagePaths.add(null);
            } else {
                i = iChangeImage;
                prevImagePaths.set(i, imagePaths.get(i));
            }
            try {
                imageUri = intent.getData();
                // The picked image is decoded in full, then re-encoded as JPEG into the file
                // reserved by createImageFile. Any failure is logged and shown as a toast.
                Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                createImageFile(iChangeImage != -1);
                FileOutputStream out = new FileOutputStream(imagePaths.get(i));
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                isImageOn = true;
                imageBox.setVisibility(View.VISIBLE);
                if (iChangeImage == -1) {
                    newImageBlock(null);
                } else {
                    updateImageBlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
            if (prevImagePaths.size() != 0 && prevImagePaths.get(i) != null && new File(prevImagePaths.get(i)).exists()) { //si hay una imagen anterior, se elimina
                if (imagePaths.get(i) != null && !imagePaths.get(i).equals(prevImagePaths.get(i))) {
                    if (i >= oldImagePaths.size() || !prevImagePaths.get(i).equals(oldImagePaths.get(i))) {
                        try {
                            File f = new File(prevImagePaths.get(i));
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                prevImagePaths.set(i, null);
            }
        } else if (requestCode == REQUEST_DRAWING && resultCode == RESULT_OK) {
            int i;
            // A result index of -1, or none at all, means a new drawing appended at the end.
            // Otherwise the drawing replaces that entry, and the old path is kept in
            // prevDrawingPaths.
            if (intent.getIntExtra("i", -1) == -1) {
                i = drawingPaths.size();
                prevDrawingPaths.add(null);
                drawingPaths.add(intent.getStringExtra("drawingPath"));
            } else {
                i = intent.getIntExtra("i", -1);
                prevDrawingPaths.set(i, drawingPaths.get(i));
                drawingPaths.set(i, intent.getStringExtra("drawingPath"));
            }
            createdFiles.add(intent.getStringExtra("drawingPath"));
            if (intent.getIntExtra("i", -1) == -1) {
                newDrawingBlock(null);
            } else {
                updateDrawingBlock(intent.getIntExtra("i", -1));
            }
            isDrawingOn = true;
            drawingBox.setVisibility(View.VISIBLE);
            // The replaced drawing is deleted only if it also passes isInOtherNotes. With
            // overwrite false, a single matching row, this note's own, is ignored.
            if (prevDrawingPaths.size() != 0 && prevDrawingPaths.get(i) != null && new File(prevDrawingPaths.get(i)).exists()) {
                if (!isInOtherNotes("d", prevDrawingPaths.get(i), false) && drawingPaths.get(i) != null && !drawingPaths.get(i).equals(prevDrawingPaths.get(i))) {
                    if (i >= oldDrawingPaths.size() || !prevDrawingPaths.get(i).equals(oldDrawingPaths.get(i))) {
                        try {
                            File f = new File(prevDrawingPaths.get(i));
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                prevDrawingPaths.set(i, null);
            }
        } else if (requestCode == REQUEST_IMAGE_DRAWING && resultCode == RESULT_OK) {
            // The edited image path from DrawingPad replaces entry i. Setting iChangeImage lets
            // updateImageBlock refresh that block and reset the index.
            int i = intent.getIntExtra("i", -1);
            if (i > -1) {
                imagePaths.set(i, intent.getStringExtra("imagePath"));
                createdFiles.add(imagePaths.get(i));
                iChangeImage = i;
                updateImageBlock();
            }
        } else if (requestCode == REQUEST_STYLE) {
            // Reapplies the style after the style screen returns, whatever its result.
            file = getSharedPreferences("style", MODE_PRIVATE);
            int color = file.getInt("color", ORANGE);
            ConstraintLayout saveLayout = findViewById(R.id.saveLayout);
            saveLayout.setBackgroundColor(color);
            LinearLayout shareBox = findViewById(R.id.shareBox);
            shareBox.setBackgroundColor(color);
            // A stored color of 0 keeps the current dark or light choice. Any other color is
            // tested as in onCreate.
            if (color != 0) {
                darkTheme = color == Color.BLACK || color == DARK_GRAY || file.getBoolean("darkThemeForCustomColor", false);
            }
            if (darkTheme) {
                findViewById(R.id.toolbar3).setVisibility(View.GONE);
                findViewById(R.id.toolbar5).setVisibility(View.VISIBLE);
                toolbar = findViewById(R.id.toolbar5);
                toolbar.setTitleTextColor(Color.WHITE);
                saveBtn.setColorFilter(Color.WHITE);
                addBtn.setColorFilter(Color.WHITE);
                deleteBtn.setColorFilter(Color.WHITE);
            } else {
                // The light theme clears the icon filters so the icons use their own colors again.
                findViewById(R.id.toolbar5).setVisibility(View.GONE);
                findViewById(R.id.toolbar3).setVisibility(View.VISIBLE);
                toolbar = findViewById(R.id.toolbar3);
                toolbar.setTitleTextColor(Color.BLACK);
                saveBtn.setColorFilter(null);
                addBtn.setColorFilter(null);
                deleteBtn.setColorFilter(null);
            }
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(color);
            // Rebuilds the options menu, so onCreateOptionsMenu inflates the menu resource that
            // matches darkTheme.
            invalidateOptionsMenu();
            // The toolbar was swapped, so the search state and notes list are reset to closed.
            isSearchOn = false;
            ListView listView = findViewById(R.id.listView);
            listView.setVisibility(View.GONE);
            setColors();
        }
    }

    /**
     * Resumes the action behind each request code. Codes 100, 300 and 500 answer a single
     * RECORD_AUDIO or CAMERA request and go on to ask for storage (101, 301, 501) if needed. The
     * other codes cover read and write storage and proceed only when both are granted. Block
     * actions reuse audio_i or video_i as set before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        file = getSharedPreferences("info", MODE_PRIVATE);
        switch (requestCode) {
            case 100:
                boolean audioAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (audioAccepted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            recordAudio(audio_i);
                        } else {
                            String[] newPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 101);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            case 101: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    recordAudio(audio_i);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 200: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    playAudio(audio_i);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 300:
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            recordVideo(video_i);
                        } else {
                            String[] newPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 301);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            case 301: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    recordVideo(video_i);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 400: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    playVideo(video_i);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 500:
                boolean cameraAccepted2 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            dispatchTakePhotoIntent();
                        } else {
                            String[] newPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 501);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            case 501: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    dispatchTakePhotoIntent();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 600: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    pickImage();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 700: {
                boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    recoverData();
                    videoCompatibility();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 800: {
                // An empty result array, which the platform sends when the request is interrupted,
                // is ignored.
                if (grantResults.length != 0) {
                    boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readAccepted && writeAccepted) {
                        videoCompatibility();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the light or dark menu to match darkTheme and keeps it in opMenu. Share mode
     * disables the first two items and shareBackButton enables them again.
     */
    public boolean onCreateOptionsMenu (final Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!darkTheme) {
            getMenuInflater().inflate(R.menu.menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_dark, menu);
        }
        opMenu = menu;
        if (isShareModeOn) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setEnabled(false);
        }
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding search hides the new-note item, shows the keyboard and fills the notes
                // list. Collapsing clears the query, hides the keyboard and the list, and restores
                // new_note.
                isSearchOn = true;
                menu.findItem(R.id.new_note).setVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                showNotesList(menu);
                item.getActionView().requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
                searchView.setQuery("", false);
                menu.findItem(R.id.new_note).setVisible(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                ListView listView = findViewById(R.id.listView);
                listView.setVisibility(View.GONE);
                isSearchOn = false;
                return true;
            }
        });
        return true;
    }

    /**
     * Every choice returns true, consuming the selection.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_note:
                if (!isShareModeOn) {
                    // With unsaved edits, the user is asked first. Yes saves and then clears,
                    // through saveBtn with newNote true. No discards this session's unsaved files
                    // through deleteFiles and deleteUnusedFiles, then clears.
                    if (!isSaved) {
                        dialog.setTitle(R.string.save_note).
                                setMessage(R.string.save_new_q).
                                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveBtn(true, null, false);
                                    }
                                }).
                                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteFiles(false, false);
                                        deleteUnusedFiles();
                                        newNote();
                                    }
                                }).
                                setNeutralButton(R.string.cancel, null).
                                create().
                                show();
                    } else {
                        newNote();
                    }
                }
                break;
            // The style screen returns under REQUEST_STYLE, where colors and theme are reapplied.
            case R.id.style:
                Intent styleIntent = new Intent(Intent.ACTION_VIEW);
                styleIntent.setClass(getApplicationContext(), Style.class);
                startActivityForResult(styleIntent, REQUEST_STYLE);
                break;
            // Sharing an empty note is refused. Otherwise the first two menu items stay disabled
            // until shareBackButton enables them again.
            case R.id.share:
                if (!isTextOn && !isAudioOn && !isVideoOn && !isImageOn && !isDrawingOn) {
                    Toast.makeText(getApplicationContext(), R.string.empty_note, Toast.LENGTH_SHORT).show();
                } else {
                    opMenu.getItem(0).setEnabled(false);
                    opMenu.getItem(1).setEnabled(false);
                    share();
                }
                break;
            case R.id.more_apps:
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(storeIntent);
                break;
            // Opens an email client addressed for feedback, with the app name as subject. Without
            // a client, a toast is shown.
            case R.id.send_feedback:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@example.com"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), R.string.no_email_clients, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return true;
    }

    /**
     * Resets the editor to an empty note. Files are not touched here, so callers must delete or
     * keep them first.
     */
    private void newNote() {
        if (isSearchOn) {
            ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
            ListView listView = findViewById(R.id.listView);
            listView.setVisibility(View.GONE);
            constraintLayoutGeneral.setVisibility(View.VISIBLE);
            isSearchOn = false;
        }
        // The default title is the current date and time in the default locale's medium format.
        Date date = Calendar.getInstance().getTime();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        String datePattern = df.format(date);
        title.setText(datePattern);
        text.setText(null);
        // Each list is cleared and then replaced, and every grid is emptied, so lists and grids
        // are aligned again at size zero.
        audioPaths.clear();
        oldAudioPaths.clear();
        audioPaths = new ArrayList<>();
        oldAudioPaths = new ArrayList<>();
        audioGrid.removeAllViews();
        videoPaths.clear();
        oldVideoPaths.clear();
        videoPaths = new ArrayList<>();
        oldVideoPaths = new ArrayList<>();
        videoGrid.removeAllViews();
        imagePaths.clear();
        prevImagePaths.clear();
        oldImagePaths.clear();
        imagePaths = new ArrayList<>();
        prevImagePaths = new ArrayList<>();
        oldImagePaths = new ArrayList<>();
        imagesGrid.removeAllViews();
        drawingPaths.clear();
        prevDrawingPaths.clear();
        oldDrawingPaths.clear();
        drawingPaths = new ArrayList<>();
        prevDrawingPaths = new ArrayList<>();
        oldDrawingPaths = new ArrayList<>();
        drawingsGrid.removeAllViews();
        isDrawingOn = false;
        isImageOn = false;
        isVideoOn = false;
        isAudioOn = false;
        isTextOn = false;
        textBox.setVisibility(View.GONE);
        audioBox.setVisibility(View.GONE);
        videoBox.setVisibility(View.GONE);
        imageBox.setVisibility(View.GONE);
        drawingBox.setVisibility(View.GONE);
        isNewNote = true;
        isSaved = true;
        showTextDialog = false;
        iChangeImage = -1;
    }

    /**
     * Fills the search list with every stored title and filters it as the query changes. Filtering
     * is a case-insensitive substring match. Example: titles Groceries, Ideas and Trip with the
     * query "EA" leave only Ideas, at position 0.
     */
    private void showNotesList(Menu menu) {
        final ListView listView = findViewById(R.id.listView);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(null, false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        // Titles come sorted by SQLite's default text ordering.
        Cursor c = myDB.rawQuery("SELECT title FROM Notes ORDER BY title", null);
        int titleField = c.getColumnIndex("title");
        c.moveToFirst();
        final ArrayList<String> titles = new ArrayList<>();
        if (c.getCount() != 0) {
            do {
                titles.add(c.getString(titleField));
            } while (c.moveToNext());
        }
        c.close();
        listView.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.search_list_item, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // With unsaved edits, the user is asked first. Yes saves the current note and then
                // opens the chosen one (saveBtn with newNote true and that title). No discards
                // unsaved files before opening it.
                if (!isSaved) {
                    dialog.setTitle(R.string.save_current_note).
                            setMessage(R.string.save_current_note_q).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveBtn(true, titles.get(position), false);
                                    toolbar.collapseActionView();
                                    listView.setVisibility(View.GONE);
                                }
                            }).
                            setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFiles(false, false);
                                    deleteUnusedFiles();
                                    loadNote(titles.get(position));
                                    toolbar.collapseActionView();
                                    listView.setVisibility(View.GONE);
                                }
                            }).
                            setNeutralButton(R.string.cancel, null).
                            create().
                            show();
                } else {
                    loadNote(titles.get(position));
                    toolbar.collapseActionView();
                    listView.setVisibility(View.GONE);
                }
            }

        });
        final ArrayList<String> titlesSuggestions = new ArrayList<>();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The click listener is rebound on every change, so a position indexes
                // titlesSuggestions, the list actually shown, rather than titles.
                titlesSuggestions.clear();
                for (int i = 0; i < titles.size(); i += 1) {
                    if (titles.get(i).toLowerCase().contains(newText.toLowerCase())) {
                        titlesSuggestions.add(titles.get(i));
                    }
                }
                listView.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.search_list_item, titlesSuggestions));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (!isSaved) {
                            dialog.setTitle(R.string.save_current_note).
                                    setMessage(R.string.save_current_note_q).
                                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveBtn(true, titlesSuggestions.get(position), false);
                                            toolbar.collapseActionView();
                                            listView.setVisibility(View.GONE);
                                        }
                                    }).
                                    setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteFiles(false, false);
                                            deleteUnusedFiles();
                                            loadNote(titlesSuggestions.get(position));
                                            toolbar.collapseActionView();
                                            listView.setVisibility(View.GONE);
                                        }
                                    }).
                                    setNeutralButton(R.string.cancel, null).
                                    create().
                                    show();
                        } else {
                            loadNote(titlesSuggestions.get(position));
                            toolbar.collapseActionView();
                            listView.setVisibility(View.GONE);
                        }
                    }
                });
                return true;
            }
        });
        listView.setVisibility(View.VISIBLE);
        searchView.clearFocus();
    }

    /**
     * Deletes current files that no other note uses (isInOtherNotes with the given overwrite) when
     * slot i meets one of three cases. First: overwrite is set and the path differs from a
     * non-null loaded path. Second: the type's delete flag is set. Third: yesPressed is false
     * (edits being discarded) and the loaded slot exists but is null, because saveNote already
     * removed it. Apart from the flag case, slots beyond the loaded ones are left to
     * deleteUnusedFiles through createdFiles.
     */
    private void deleteFiles(boolean overwrite, boolean yesPressed) {
        for (int i = 0; !audioPaths.isEmpty() && i < audioPaths.size(); i += 1) {
            if (!isInOtherNotes("a", audioPaths.get(i), overwrite) && (
                    (overwrite && audioPaths.get(i) != null && oldAudioPaths.size() > i && oldAudioPaths.get(i) != null &&
                            !audioPaths.get(i).equals(oldAudioPaths.get(i))) ||
                            ((audioPaths.get(i) != null) && deleteAudio) ||
                            (!yesPressed && audioPaths.get(i) != null && oldAudioPaths.size() > i && oldAudioPaths.get(i) == null))) {
                try {
                    File f = new File(audioPaths.get(i));
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteAudio = false;
            }
        }
        for (int i = 0; !videoPaths.isEmpty() && i < videoPaths.size(); i += 1) {
            if (!isInOtherNotes("v", videoPaths.get(i), overwrite) && (
                    (overwrite && videoPaths.get(i) != null && oldVideoPaths.size() > i && oldVideoPaths.get(i) != null &&
                            !videoPaths.get(i).equals(oldVideoPaths.get(i))) ||
                            ((videoPaths.get(i) != null) && deleteVideo) ||
                            (!yesPressed && videoPaths.get(i) != null && oldVideoPaths.size() > i && oldVideoPaths.get(i) == null))) {
                try {
                    File f = new File(videoPaths.get(i));
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteVideo = false;
            }
        }
        for (int i = 0; !imagePaths.isEmpty() && i < imagePaths.size(); i += 1) {
            if (!isInOtherNotes("i", imagePaths.get(i), overwrite) && (
                    (overwrite && imagePaths.get(i) != null && oldImagePaths.size() > i && oldImagePaths.get(i) != null &&
                            !imagePaths.get(i).equals(oldImagePaths.get(i))) ||
                            ((imagePaths.get(i) != null) && deleteImage) ||
                            (!yesPressed && imagePaths.get(i) != null && oldImagePaths.size() > i && oldImagePaths.get(i) == null))) {
                try {
                    File f = new File(imagePaths.get(i));
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteImage = false;
            }
        }
        for (int i = 0; !drawingPaths.isEmpty() && i < drawingPaths.size(); i += 1) {
            if (!isInOtherNotes("d", drawingPaths.get(i), overwrite) && (
                    (overwrite && drawingPaths.get(i) != null && oldDrawingPaths.size() > i && oldDrawingPaths.get(i) != null &&
                            !drawingPaths.get(i).equals(oldDrawingPaths.get(i))) ||
                            ((drawingPaths.get(i) != null) && deleteDrawing) ||
                            (!yesPressed && drawingPaths.get(i) != null && oldDrawingPaths.size() > i && oldDrawingPaths.get(i) == null))) {
                try {
                    File f = new File(drawingPaths.get(i));
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteDrawing = false;
            }
        }
    }

    /**
     * Clears the editor with newNote, then fills it from the row with this title. Each path goes
     * into the current, old and, for images and drawings, prev lists before its block is built,
     * because the video, image and drawing block builders read the last entry. Every path is also
     * added to createdFiles. At the end the note counts as stored and saved.
     */
    private void loadNote(String titleItem) {
        ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
        ListView listView = findViewById(R.id.listView);
        newNote();
        SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
        Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleItem), null);
        int titleField = c.getColumnIndex("title");
        int textField = c.getColumnIndex("text");
        int audioField = c.getColumnIndex("audio");
        int videoField = c.getColumnIndex("video");
        int imageField = c.getColumnIndex("image");
        int drawingField = c.getColumnIndex("drawing");
        c.moveToFirst();
        if (c.getString(titleField) != null) {
            title.setText(c.getString(titleField));
            title.setVisibility(View.VISIBLE);
        }
        if (c.getString(textField) != null) {
            text.setText(c.getString(textField));
            isTextOn = true;
            showTextDialog = true;
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        isSaved = false;
                        showTextDialog = true;
                        text.setOnFocusChangeListener(null);
                    }
                }
            });
            textMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTextActionsMenu(v);
                }
            });
            textBox.setVisibility(View.VISIBLE);
        }
        if (c.getString(audioField) != null) {
            audioPaths.clear();
            oldAudioPaths.clear();
            // Each entry is "path" or "path*comment"; a second field, when present, becomes the
            // block's comment.
            for (String audioPath: c.getString(audioField).split(";")) { //; is used as separator
                String[] arr_audio = audioPath.split("\\*");
                audioPaths.add(arr_audio[0]);
                oldAudioPaths.add(arr_audio[0]);
                if (arr_audio.length == 1) {
                    newAudioBlock(false, null);
                } else {
                    newAudioBlock(false, arr_audio[1]);
                }
                createdFiles.add(arr_audio[0]);
            }
            isAudioOn = true;
            audioBox.setVisibility(View.VISIBLE);
        }
        if (c.getString(videoField) != null) {
            videoPaths.clear();
            oldVideoPaths.clear();
            for (String videoPath: c.getString(videoField).split(";")) { //; is used as separator
                String[] arr_video = videoPath.split("\\*");
                // Videos keep "video*thumbnail" as one entry, the form that saveNote, playVideo
                // and share split again. A third field is the comment.
                videoPaths.add(arr_video[0] + "*" + arr_video[1]); //* is used as separator
                oldVideoPaths.add(arr_video[0] + "*" + arr_video[1]); //* is used as separator
                if (arr_video.length <= 2) {
                    newVideoBlock(false, null);
                } else {
                    newVideoBlock(false, arr_video[2]);
                }
                createdFiles.add(arr_video[0]);
                createdFiles.add(arr_video[1]);
            }
            isVideoOn = true;
            videoBox.setVisibility(View.VISIBLE);
        }
        if (c.getString(imageField) != null) {
            imagePaths.clear();
            oldImagePaths.clear();
            prevImagePaths.clear();
            // prevImagePaths starts equal to the loaded paths, so a first replacement compares
            // against the stored file.
            for (String imagePath: c.getString(imageField).split(";")) { //; is used as separator
                String[] arr_image = imagePath.split("\\*");
                imagePaths.add(arr_image[0]);
                prevImagePaths.add(arr_image[0]);
                oldImagePaths.add(arr_image[0]);
                if (arr_image.length == 1) {
                    newImageBlock(null);
                } else {
                    newImageBlock(arr_image[1]);
                }
                createdFiles.add(arr_image[0]);
            }
            isImageOn = true;
            imageBox.setVisibility(View.VISIBLE);
        }
        if (c.getString(drawingField) != null) {
            drawingPaths.clear();
            oldDrawingPaths.clear();
            prevDrawingPaths.clear();
            for (String drawingPath: c.getString(drawingField).split(";")) { //; is used as separator
                String[] arr_drawing = drawingPath.split("\\*"); //* is used as separator
                drawingPaths.add(arr_drawing[0]);
                prevDrawingPaths.add(arr_drawing[0]);
                oldDrawingPaths.add(arr_drawing[0]);
                if (arr_drawing.length == 1) {
                    newDrawingBlock(null);
                } else {
                    newDrawingBlock(arr_drawing[1]);
                }
                createdFiles.add(arr_drawing[0]);
            }
            isDrawingOn = true;
            drawingBox.setVisibility(View.VISIBLE);
        }
        c.close();
        constraintLayoutGeneral.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        isSearchOn = false;
        isNewNote = false;
        isSaved = true;
    }

    /**
     * Returns a third of the display size in each direction, the target size for previews.
     * Example: a 1080 × 1920 display gives 360 × 640.
     */
    public Point getReqSizes() {
        Point reqSizes = new Point();
        getWindowManager().getDefaultDisplay().getSize(reqSizes);
        reqSizes.x = (int)(reqSizes.x / 3.0);
        reqSizes.y = (int)(reqSizes.y / 3.0);
        return reqSizes;
    }

    /**
     * Picks a power-of-two subsampling factor that keeps the decoded bitmap at least the requested
     * size. Example: a 4000 × 3000 image with a 360 × 640 target has half sizes 2000 and 1500. The
     * factor goes 1 → 2 (1500 ≥ 640, 2000 ≥ 360) → 4 (750 ≥ 640, 1000 ≥ 360), and stops at 4
     * because 375 < 640, so the image decodes at 1000 × 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, Point reqSizes) {
        //Requested sizes
        int reqWidth = reqSizes.x;
        int reqHeight = reqSizes.y;
        //Real image sizes
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the same file twice: first the dimensions only, then a decode subsampled by
     * calculateInSampleSize. BitmapFactory returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, Point reqSizes) {
        //Primero decodificamos con inJustDecodeBounds = true para chequear los tamaños
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        //Calculamos el inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqSizes);

        //Decodificamos nuevamente con el nuevo inSampleSize
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    private boolean isInOtherNotes(String fileType, String filePath, boolean overwrite) { //Checks if the filePath is in other notes, so as not to delete
        boolean isInOtherNotes = false;
        if (filePath != null) {
            SQLiteDatabase myDB = openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
            Cursor c = null;
            // The path is matched with LIKE '%path%' against the whole column text, so a row
            // counts when any of its entries contains the path.
            String s = DatabaseUtils.sqlEscapeString("%" + filePath + "%");
            switch (fileType) {
                case "a":
                    c = myDB.rawQuery("SELECT audio FROM Notes WHERE audio LIKE " + s, null);
                    break;
                case "v":
                    c = myDB.rawQuery("SELECT video FROM Notes WHERE video LIKE " + s, null);
                    break;
                case "i":
                    c = myDB.rawQuery("SELECT image FROM Notes WHERE image LIKE " + s, null);
                    break;
                case "d":
                    c = myDB.rawQuery("SELECT drawing FROM Notes WHERE drawing LIKE " + s, null);
                    break;
            }
            if (c != null) {
                c.moveToFirst();
                // Two or more matching rows always count as other notes. Exactly one counts only
                // when overwrite is true; in a plain delete or discard that single row is taken to
                // be the current note. A null path returns false without a query.
                if (c.getCount() > 1) {
                    isInOtherNotes = true;
                    c.close();
                } else if (c.getCount() == 1) {
                    if (overwrite) {
                        isInOtherNotes = true;
                        c.close();
                    } else {
                        c.close();
                    }
                } else {
                    c.close();
                }
            }
        }
        return isInOtherNotes;
    }

    private void deleteUnusedFiles() { //Deletes unused audio, video, image, thumbnail or drawing files
        if (createdFiles.size() != 0) {
            SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("SuperNotes",MODE_PRIVATE,null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
            Cursor c = null;
            for (String fileName : createdFiles) {
                String s = DatabaseUtils.sqlEscapeString(fileName);
                if (s != null && !s.equals("")) {
                    // Each listed path is looked up with LIKE in all four media columns, and only
                    // the number of matching rows is used. A path found in no row is deleted from
                    // disk.
                    s = DatabaseUtils.sqlEscapeString("%" + fileName + "%");
                    c = myDB.rawQuery("SELECT audio AND video AND image AND drawing FROM Notes WHERE audio LIKE " + s
                            + " OR video LIKE " + s + " OR image LIKE " + s + " OR drawing LIKE " + s, null);
                    if (c.getCount() == 0) {
                        try {
                            File f = new File(fileName);
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    c.close();
                }
            }
            if (c != null) {
                c.close();
            }
            // The list is emptied after the sweep, so each file is checked once per call.
            createdFiles.clear();
        }
    }

    /**
     * Enters share mode. It closes the search list if open, shows a checkbox for the text and for
     * each block of every section that is on, and shows the share bar. OK then sends the checked
     * items.
     */
    private void share() {
        if (isSearchOn) {
            ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
            ListView listView = findViewById(R.id.listView);
            constraintLayoutGeneral.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            toolbar.collapseActionView();
            isSearchOn = false;
        }
        isShareModeOn = true;
        Button backBtn = findViewById(R.id.button24);
        Button okBtn = findViewById(R.id.button25);
        LinearLayout shareBox = findViewById(R.id.shareBox);
        CheckBox tCB = findViewById(R.id.checkBox);
        ConstraintLayout tCBLayout = findViewById(R.id.tCBLayout);
        if (isTextOn) {
            tCBLayout.setVisibility(View.VISIBLE);
        }
        if (isAudioOn) {
            for (int i = 0; i < audioGrid.getChildCount(); i += 1) {
                CheckBox aCB = audioGrid.getChildAt(i).findViewById(R.id.checkBox2);
                aCB.setVisibility(View.VISIBLE);
            }
        }
        if (isVideoOn) {
            for (int i = 0; i < videoGrid.getChildCount(); i += 1) {
                CheckBox vCB = videoGrid.getChildAt(i).findViewById(R.id.checkBox3);
                vCB.setVisibility(View.VISIBLE);
            }
        }
        if (isImageOn) {
            for (int i = 0; i < imagesGrid.getChildCount(); i += 1) {
                CheckBox iCB = imagesGrid.getChildAt(i).findViewById(R.id.checkBox4);
                iCB.setVisibility(View.VISIBLE);
            }
        }
        if (isDrawingOn) {
            for (int i = 0; i < drawingsGrid.getChildCount(); i += 1) {
                CheckBox dCB = drawingsGrid.getChildAt(i).findViewById(R.id.checkBox4);
                dCB.setVisibility(View.VISIBLE);
            }
        }
        shareBox.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBackButton();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent;
                // Collects content URIs for the checked blocks, taking only the part before '*'
                // for videos. Checkbox positions match list indices because the block views and
                // lists are aligned.
                ArrayList<Uri> fileUris = new ArrayList<>();
                for (int i = 0; i < audioGrid.getChildCount(); i += 1) {
                    CheckBox aCB = audioGrid.getChildAt(i).findViewById(R.id.checkBox2);
                    if (aCB.isChecked()) {
                        if (audioPaths.get(i) != null) {
                            File file = new File(audioPaths.get(i));
                            try {
                                // getUriForFile throws IllegalArgumentException for a file outside
                                // the provider's configured paths. That item is skipped with a
                                // toast.
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.brivovio.supernotes.fileprovider", file);
                                fileUris.add(fileUri);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), R.string.cant_share_audio, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
                for (int i = 0; i < videoGrid.getChildCount(); i += 1) {
                    CheckBox vCB = videoGrid.getChildAt(i).findViewById(R.id.checkBox3);
                    if (vCB.isChecked()) {
                        if (videoPaths.get(i) != null) {
                            File file = new File(videoPaths.get(i).split("\\*")[0]); //Video path without thumbnail
                            try {
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.brivovio.supernotes.fileprovider", file);
                                fileUris.add(fileUri);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), R.string.cant_share_video, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                for (int i = 0; i < imagesGrid.getChildCount(); i += 1) {
                    CheckBox iCB = imagesGrid.getChildAt(i).findViewById(R.id.checkBox4);
                    if (iCB.isChecked()) {
                        if (imagePaths.get(i) != null) {
                            File file = new File(imagePaths.get(i));
                            try {
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.brivovio.supernotes.fileprovider", file);
                                fileUris.add(fileUri);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), R.string.cant_share_image, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                for (int i = 0; i < drawingsGrid.getChildCount(); i += 1) {
                    CheckBox dCB = drawingsGrid.getChildAt(i).findViewById(R.id.checkBox4);
                    if (dCB.isChecked()) {
                        if (drawingPaths.get(i) != null) {
                            File file = new File(drawingPaths.get(i));
                            try {
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.brivovio.supernotes.fileprovider", file);
                                fileUris.add(fileUri);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(getApplicationContext(), R.string.cant_share_drawing, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                // Nothing is sent when neither the text nor any file is checked. Otherwise one
                // ACTION_SEND_MULTIPLE carries the text, the file URIs, or both, with a read grant
                // for the files.
                if (tCB.isChecked() || fileUris.size() >  0) {
                    sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    if (tCB.isChecked()) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                    }
                    if (fileUris.size() > 0) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    sendIntent.setType("*/*"); //Any type, so text and files of different kinds can be sent together
                    startActivity(sendIntent);
                }
            }
        });
    }

    public void shareBackButton() { //checkBox4 = image and drawing
        // Leaves share mode and unchecks every box, so the next share starts with nothing
        // selected, then enables the two menu items that share mode disabled.
        isShareModeOn = false;
        LinearLayout shareBox = findViewById(R.id.shareBox);
        ConstraintLayout tCBLayout = findViewById(R.id.tCBLayout);
        CheckBox tCB = findViewById(R.id.checkBox);
        shareBox.setVisibility(View.GONE);
        tCBLayout.setVisibility(View.GONE);
        tCB.setChecked(false);
        for (int i = 0; i < audioGrid.getChildCount(); i += 1) {
            CheckBox aCB = audioGrid.getChildAt(i).findViewById(R.id.checkBox2);
            aCB.setVisibility(View.GONE);
            aCB.setChecked(false);
        }
        for (int i = 0; i < videoGrid.getChildCount(); i += 1) {
            CheckBox vCB = videoGrid.getChildAt(i).findViewById(R.id.checkBox3);
            vCB.setVisibility(View.GONE);
            vCB.setChecked(false);
        }
        for (int i = 0; i < imagesGrid.getChildCount(); i += 1) {
            CheckBox iCB = imagesGrid.getChildAt(i).findViewById(R.id.checkBox4);
            iCB.setVisibility(View.GONE);
            iCB.setChecked(false);
        }
        for (int i = 0; i < drawingsGrid.getChildCount(); i += 1) {
            CheckBox dCB = drawingsGrid.getChildAt(i).findViewById(R.id.checkBox4);
            dCB.setVisibility(View.GONE);
            dCB.setChecked(false);
        }
        opMenu.getItem(0).setEnabled(true);
        opMenu.getItem(1).setEnabled(true);
    }

    /**
     * A recording still running when the screen goes is stopped and released, so its file is
     * finished and the microphone is let go.
     */
    @Override
    protected void onDestroy() {
        if (isRunning) {
            recorder.stop();
            recorder.release();
            isRunning = false;
        }
        super.onDestroy();
    }

    /**
     * Back works through the layers in order. First it leaves share mode. Then it closes the
     * search list. With unsaved edits it asks: yes saves and finishes (saveBtn with finish true),
     * no discards this session's unsaved files and finishes. Otherwise it finishes directly.
     */
    @Override
    public void onBackPressed() {
        if (!isShareModeOn) {
            if (isSearchOn) {
                ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
                constraintLayoutGeneral.setVisibility(View.VISIBLE);
                ListView listView = findViewById(R.id.listView);
                listView.setVisibility(View.GONE);
                isSearchOn = false;
            } else if (!isSaved) {
                dialog.setTitle(R.string.save_note).
                        setMessage(R.string.save_before_closing).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveBtn(isNewNote, null, true);
                            }
                        }).
                        setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFiles(false, false);
                                deleteUnusedFiles();
                                finish();
                            }
                        }).
                        setNeutralButton(R.string.cancel, null).
                        create().
                        show();
            } else {
                finish();
            }
        } else {
            shareBackButton();
        }
    }
}
