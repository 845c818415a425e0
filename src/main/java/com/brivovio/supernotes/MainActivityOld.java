/*
 * Runs a note editor in which a note has up to five parts: text, an audio recording, a video, an
 * image and a drawing. Each part is switched on and off by its own button, and notes are stored as
 * rows of a SQLite Notes table found by title, with media kept as file paths. Capture work goes
 * out to the recorder, the camera, the gallery and the DrawingPad screen, and comes back through
 * onActivityResult; a permission prompt resumes the interrupted action in
 * onRequestPermissionsResult by request code. Saving runs saveBtn, then saveNote or
 * saveNoteOverwrite, while loading runs loadNote after newNote clears the editor. The current, old
 * and previous path of each media kind, the delete flags and createdFiles are shared state that
 * deleteFiles and deleteUnusedFiles consult, so files that no row references get removed.
 */
package com.brivovio.supernotes;

import android.app.AlertDialog;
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
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
 * Implements the popup menu listener so that choices from the image menu arrive in onMenuItemClick
 * on this activity.
 */
public class MainActivityOld extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the returning
     * screens apart, so each value must stay distinct. The permission request codes used elsewhere
     * (100 to 700) are plain literals in a separate space, handled by onRequestPermissionsResult.
     */
    private final static int REQUEST_VIDEO_CAPTURE = 1;
    private final static int REQUEST_TAKE_PHOTO = 2;
    private final static int REQUEST_PICK_IMAGE = 3;
    private final static int REQUEST_DRAWING = 4;
    private final static int REQUEST_IMAGE_DRAWING = 5;
    private final static int REQUEST_STYLE = 6;
    /**
     * Shared builder reused for most confirmation dialogs. Settings made for one dialog stay on
     * the builder, so each use sets the title, message and buttons it needs, and the delete dialog
     * blanks a neutral button that an earlier use may have left.
     */
    private AlertDialog.Builder dialog;
    /**
     * Separate builder for the save-title dialog, so its custom view and key listener do not leak
     * into the confirmation dialogs built from the other builder.
     */
    private AlertDialog.Builder dialogSave;
    private ImageButton textBtn;
    private ImageButton audioBtn;
    private ImageButton videoBtn;
    private ImageButton imageBtn;
    private ImageButton drawingBtn;
    private EditText text;
    private ImageButton playBtn;
    private ImageButton stopBtn;
    private ImageButton recBtn;
    private ImageButton playVBtn;
    private ImageButton recVBtn;
    private VideoView video;
    private ImageView image;
    private ImageButton drawBtn;
    private ImageButton changeImageBtn;
    private ImageView drawing;
    private ImageButton saveBtn;
    private ImageButton deleteBtn;
    /**
     * Content URIs handed to the camera or to a viewer; videoUri also feeds the VideoView preview
     * once a capture succeeds.
     */
    private Uri videoUri;
    private Uri imageUri;
    /**
     * Recorder for the current audio capture; it is only meaningful while isRunning is true, and
     * the stop button and onDestroy stop and release it.
     */
    private MediaRecorder recorder;
    /**
     * Paths of the media shown in the editor, where null means the part has no file. saveNote
     * writes them into the row, and share turns them into content URIs.
     */
    private String audioPath;
    private String videoPath;
    /**
     * The old paths hold the files the loaded note has in the database and are set by loadNote;
     * recordVideo also parks the current video here before a capture. The steps that replace a
     * capture skip a file equal to its old path, because the stored row still points to it.
     */
    private String oldVideoPath;
    private String imagePath;
    private String oldImagePath;
    /**
     * The prev paths keep the file shown before the latest photo, pick or drawing, so it can be
     * deleted once the new one arrives, or put back when a photo capture is cancelled.
     */
    private String prevImagePath;
    private String drawingPath;
    private String oldDrawingPath;
    private String prevDrawingPath;
    /**
     * Player for the current recording, created fresh by playAudio and released by stop, by the
     * next play or by onDestroy.
     */
    private MediaPlayer player;
    /**
     * True only while the MediaRecorder is recording. Starting audio or video playback and
     * starting either recording are skipped while it is set.
     */
    private boolean isRunning;
    /**
     * Marks a player that the play button paused, so the next tap resumes it instead of reloading
     * the file; the stop button also accepts a paused player.
     */
    private boolean paused;
    /**
     * Whether each part is switched on in the editor. saveNote writes only parts that are on, and
     * share offers a checkbox only for those parts.
     */
    private boolean isTextOn;
    private boolean isAudioOn;
    private boolean isVideoOn;
    private boolean isImageOn;
    private boolean isDrawingOn;
    /**
     * True when the editor holds a note that has no row yet. Deleting such a note only removes its
     * files, and saving on back passes this value on as the newNote flag.
     */
    private boolean isNewNote;
    /**
     * While true, the editing listeners ignore taps, so the note cannot change while the share
     * checkboxes are shown.
     */
    private boolean isShareModeOn;
    /**
     * One SharedPreferences handle reassigned in turn to the style, recoverData and info stores,
     * so each method that reads it first points it at the store it needs.
     */
    private SharedPreferences file;
    private LinearLayout audioBox;
    private LinearLayout videoBox;
    private ConstraintLayout imageBox;
    private ConstraintLayout drawingBox;
    /**
     * Permission flags loaded from the info store in init and written back there whenever a prompt
     * is granted.
     */
    private boolean hasReadPermission;
    private boolean hasWritePermission;
    private boolean hasAudioPermission;
    private boolean hasCameraPermission;
    private Toolbar toolbar;
    /**
     * Cleared by edits. While false, starting a new note, opening another note and pressing back
     * all ask whether to save first.
     */
    private boolean isSaved;
    /**
     * Set once the text field gains focus or a note with text loads. Only then does turning text
     * off ask for confirmation and clear the text.
     */
    private boolean showTextDialog;
    /**
     * App folder on external storage, recomputed before each new file is made; because it is
     * static, it is shared by every instance of this activity.
     */
    private static File rootDir;
    /**
     * Paths of files created, picked, drawn or loaded in this session, plus the paths of a note
     * being overwritten. deleteUnusedFiles checks each one against the database, deletes those no
     * row references and then clears the list.
     */
    private final ArrayList<String> createdFiles = new ArrayList<>();
    /**
     * Set when the user confirms removing a part that had a file; deleteFiles then deletes that
     * file on the next save or discard, and switching the part back on clears the flag.
     */
    private boolean deleteAudio;
    private boolean deleteVideo;
    private boolean deleteImage;
    private boolean deleteDrawing;
    private String oldAudioPath;
    /**
     * True while the notes list replaces the editor layout; several actions close the list first
     * when it is set.
     */
    private boolean isSearchOn;
    private TextView title;
    /**
     * Default toolbar colour; any other stored colour is painted onto the toolbar, the save bar
     * and the share box.
     */
    private final int ORANGE = 0xFFFF9800;
    /**
     * Besides black, this colour also switches on the dark theme.
     */
    private final int DARK_GRAY = 0xFF212121;
    /**
     * Selects white toolbar text, white save and delete icons, and the dark menu resource.
     */
    private boolean darkTheme;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style store supplies the toolbar colour, and black, DARK_GRAY or the custom-colour
        // switch select the dark theme before the layout is inflated, so the later tinting can
        // rely on it.
        file = getSharedPreferences("style", MODE_PRIVATE);
        int color = file.getInt("color", ORANGE);
        if (color == Color.BLACK || color == DARK_GRAY
                || file.getBoolean("darkThemeForCustomColor", false))
            darkTheme = true;
        setContentView(R.layout.activity_main_old);
        toolbar = findViewById(R.id.toolbar3);
        setSupportActionBar(toolbar);
        if (color != ORANGE)
            toolbar.setBackgroundColor(color);
        // In the dark theme the title turns white; the background is set again so the stored
        // colour also applies when it equals ORANGE.
        if (darkTheme) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(color);
        }
        if (color != ORANGE) {
            ConstraintLayout saveLayout = findViewById(R.id.saveLayout);
            saveLayout.setBackgroundColor(color);
            LinearLayout shareBox = findViewById(R.id.shareBox);
            shareBox.setBackgroundColor(color);
        }
        // init wires views and listeners and ends with newNote, so the editor starts empty, titled
        // with the current date and time.
        this.init();
        // The import from the external text file runs until it has been attempted once, because
        // recoverData sets the dataRecovered flag. On Android M and later it needs read
        // permission; otherwise request code 700 resumes it from onRequestPermissionsResult after
        // a grant.
        file = getSharedPreferences("recoverData", MODE_PRIVATE);
        if (!file.getBoolean("dataRecovered", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    this.recoverData();
                else {
                    String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 700);
                }
            } else
                this.recoverData();
        }
        // Rating prompt: a launch counter in the rating store rises on each start until "done" is
        // set, and the dialog appears when the counter reaches exactly 15. Cancelling or choosing
        // remind resets it to 8, so the prompt returns seven launches later, as the count climbs
        // from 9 to 15.
        final SharedPreferences ratingPref = getSharedPreferences("rating", MODE_PRIVATE);
        if (!ratingPref.getBoolean("done", false)) {
            ratingPref.edit().putInt("n", ratingPref.getInt("n", 0) + 1).commit();
            if (ratingPref.getInt("n", 0) == 15) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.rate)
                        .setMessage(R.string.rate_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ratingPref.edit().putInt("n", 8).commit();
                            }
                        });
                // The dialog is created before its buttons are wired so that each click handler
                // can dismiss it; the custom view is attached afterwards with setView.
                final AlertDialog rateDialog = builder.create();
                View view = getLayoutInflater().inflate(R.layout.rate_layout, null);
                Button go = view.findViewById(R.id.button3);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the app's store listing and records "done", so the counter stops
                        // and the prompt never returns.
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
        // Initialises the mobile ads SDK and requests a banner for the adView declared in the
        // layout.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void init() {
        // Looks up all views once. The listeners below work through the shared state fields rather
        // than reading state back from the views.
        textBtn = findViewById(R.id.imageButton);
        audioBtn = findViewById(R.id.imageButton2);
        videoBtn = findViewById(R.id.imageButton3);
        imageBtn = findViewById(R.id.imageButton4);
        drawingBtn = findViewById(R.id.imageButton5);
        dialog = new AlertDialog.Builder(this);
        dialogSave = new AlertDialog.Builder(this);
        title = findViewById(R.id.textViewSave);
        text = findViewById(R.id.editText2);
        audioBox = findViewById(R.id.audioBox);
        playBtn = findViewById(R.id.imageButton6);
        stopBtn = findViewById(R.id.imageButton7);
        recBtn = findViewById(R.id.imageButton8);
        videoBox = findViewById(R.id.videoBox);
        video = findViewById(R.id.videoView);
        playVBtn = findViewById(R.id.imageButton12);
        recVBtn = findViewById(R.id.imageButton14);
        imageBox = findViewById(R.id.imageBox);
        image = findViewById(R.id.imageView);
        drawBtn = findViewById(R.id.imageButton9);
        changeImageBtn = findViewById(R.id.imageButton13);
        drawingBox = findViewById(R.id.drawingBox);
        drawing = findViewById(R.id.imageView2);
        saveBtn = findViewById(R.id.imageButton10);
        deleteBtn = findViewById(R.id.imageButton11);
        if (darkTheme) {
            saveBtn.setColorFilter(Color.WHITE);
            deleteBtn.setColorFilter(Color.WHITE);
        }
        // Applies the saved part colours now, so the boxes are styled before any note is shown.
        this.setColors();
        // Restores the permission flags persisted by onRequestPermissionsResult.
        file = getSharedPreferences("info", MODE_PRIVATE);
        hasAudioPermission = file.getBoolean("hasAudioPermission", false);
        hasReadPermission = file.getBoolean("hasReadPermission", false);
        hasWritePermission = file.getBoolean("hasWritePermission", false);
        hasCameraPermission = file.getBoolean("hasCameraPermission", false);
        // Text toggle. Turning it on shows the field and arms a one-shot focus listener that marks
        // the note unsaved and enables the removal prompt. Turning it off hides the field: it asks
        // first and clears the text only when showTextDialog is set, and otherwise the typed text
        // stays in the hidden field.
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    // isSaved is cleared on every tap, even when the user later cancels the
                    // confirmation dialog.
                    isSaved = false;
                    if (isTextOn) {
                        if (showTextDialog)
                            dialog.setTitle(R.string.remove_text)
                                    .setMessage(R.string.remove_text_q)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isTextOn = false;
                                            textBtn.setImageResource(R.drawable.ic_text_off);
                                            text.setVisibility(View.GONE);
                                            text.setText("");
                                            showTextDialog = false;
                                        }
                                    }).setNegativeButton(R.string.no, null)
                                    .setNeutralButton(R.string.cancel, null)
                                    .create().show();
                        else {
                            isTextOn = false;
                            textBtn.setImageResource(R.drawable.ic_text_off);
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        isTextOn = true;
                        textBtn.setImageResource(R.drawable.ic_text);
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
                        text.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Audio toggle. With no recording the box just hides. With one, confirming hides it, drops
        // audioPath and sets deleteAudio, so deleteFiles can remove the file on the next save or
        // discard.
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    if (isAudioOn) {
                        if (audioPath == null) {
                            isAudioOn = false;
                            audioBtn.setImageResource(R.drawable.ic_audio_off);
                            audioBox.setVisibility(View.GONE);
                        } else
                            dialog.setTitle(R.string.remove_audio)
                                    .setMessage(R.string.remove_audio_q)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isAudioOn = false;
                                            audioBtn.setImageResource(R.drawable.ic_audio_off);
                                            audioBox.setVisibility(View.GONE);
                                            if (audioPath != null) {
                                                deleteAudio = true;
                                                audioPath = null;
                                            }
                                        }
                                    }).setNegativeButton(R.string.no, null)
                                    .setNeutralButton(R.string.cancel, null)
                                    .create().show();
                    } else {
                        isAudioOn = true;
                        audioBtn.setImageResource(R.drawable.ic_audio);
                        audioBox.setVisibility(View.VISIBLE);
                        deleteAudio = false;
                    }
                }
            }
        });
        // Video toggle, following the same rules as the audio toggle but using videoPath and
        // deleteVideo.
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    if (isVideoOn) {
                        if (videoPath == null) {
                            isVideoOn = false;
                            videoBtn.setImageResource(R.drawable.ic_video_off);
                            videoBox.setVisibility(View.GONE);
                        } else
                            dialog.setTitle(R.string.remove_video)
                                    .setMessage(R.string.remove_video_q)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isVideoOn = false;
                                            videoBtn.setImageResource(R.drawable.ic_video_off);
                                            videoBox.setVisibility(View.GONE);
                                            if (videoPath != null) {
                                                deleteVideo = true;
                                                videoPath = null;
                                            }
                                        }
                                    }).setNegativeButton(R.string.no, null)
                                    .setNeutralButton(R.string.cancel, null)
                                    .create().show();
                    } else {
                        isVideoOn = true;
                        videoBtn.setImageResource(R.drawable.ic_video);
                        videoBox.setVisibility(View.VISIBLE);
                        deleteVideo = false;
                    }
                }
            }
        });
        // Image toggle. Turning it off asks first and clears the preview. Turning it on only opens
        // the take-photo or pick-image menu; isImageOn becomes true later, in onActivityResult,
        // when a picture actually arrives.
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    if (isImageOn)
                        dialog.setTitle(R.string.remove_image)
                                .setMessage(R.string.remove_image_q)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isImageOn = false;
                                        imageBtn.setImageResource(R.drawable.ic_photo_off);
                                        imageBox.setVisibility(View.GONE);
                                        if (imagePath != null) {
                                            deleteImage = true;
                                            imagePath = null;
                                            image.setImageBitmap(null);
                                        }
                                    }
                                }).setNegativeButton(R.string.no, null)
                                .setNeutralButton(R.string.cancel, null)
                                .create().show();
                    else {
                        showPopupMenu(v);
                        deleteImage = false;
                    }
                }
            }
        });
        // Opens DrawingPad over the current image, passing the current and stored paths; the
        // edited path comes back as "imagePath" under REQUEST_IMAGE_DRAWING.
        drawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), DrawingPad.class);
                    intent.putExtra("imagePath", imagePath);
                    intent.putExtra("oldImagePath", oldImagePath);
                    startActivityForResult(intent, REQUEST_IMAGE_DRAWING);
                }
            }
        });
        // Replaces the image through the same menu; the prev-path rules in onActivityResult decide
        // what happens to the old file.
        changeImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    showPopupMenu(v);
                }
            }
        });
        // Drawing toggle. Turning it off asks first and sets deleteDrawing. Turning it on opens a
        // blank DrawingPad only when no drawing path exists; the part becomes visible once
        // REQUEST_DRAWING returns a result.
        drawingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    isSaved = false;
                    if (isDrawingOn) {
                        dialog.setTitle(R.string.remove_drawing)
                                .setMessage(R.string.remove_drawing_q)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isDrawingOn = false;
                                        drawingBtn.setImageResource(R.drawable.ic_drawing_off);
                                        drawingBox.setVisibility(View.GONE);
                                        if (drawingPath != null) {
                                            deleteDrawing = true;
                                            drawingPath = null;
                                            drawing.setImageBitmap(null);
                                        }
                                    }
                                }).setNegativeButton(R.string.no, null)
                                .setNeutralButton(R.string.cancel, null)
                                .create().show();
                    } else {
                        if (drawingPath == null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getApplicationContext(), DrawingPad.class);
                            startActivityForResult(intent, REQUEST_DRAWING);
                        }
                        deleteDrawing = false;
                    }
                }
            }
        });
        // Play button with three states: a playing player pauses, a paused one resumes, and
        // otherwise fresh playback starts unless a recording is running. On Android M and later a
        // missing read permission is requested under code 200, whose grant handler calls
        // playAudio.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playBtn.setImageResource(R.drawable.ic_play);
                    paused = true;
                } else if (player != null && paused) {
                    player.start();
                    playBtn.setImageResource(R.drawable.ic_pause);
                    paused = false;
                } else if (!isRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            playAudio();
                        } else {
                            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 200);
                        }
                    } else
                        playAudio();
                }
            }
        });
        // Stop ends whatever is active. A player is released and dropped, so the next play starts
        // from the beginning; the recorder is released and the recording indicator hidden.
        // isRunning is cleared in both cases.
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && (player.isPlaying() || paused)) {
                    player.stop();
                    player.release();
                    player = null;
                    playBtn.setImageResource(R.drawable.ic_play);
                }
                if (isRunning) {
                    recorder.stop();
                    recorder.release();
                    findViewById(R.id.textView).setVisibility(View.INVISIBLE);
                }
                isRunning = false;
            }
        });
        // Recording starts only outside share mode and only when nothing is recording or playing,
        // and an existing recording must be confirmed for overwrite first. Permissions are taken
        // in order, microphone under code 100 and then storage under code 101, and each grant
        // handler moves on to the next step and finally to recordAudio.
        recBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    if (!isRunning) {
                        if (player == null || !player.isPlaying()) {
                            isSaved = false;
                            if (audioPath != null) {
                                dialog.setTitle(R.string.overwrite_recording)
                                        .setMessage(R.string.overwrite_recording_q)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                            recordAudio();
                                                        } else {
                                                            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                            requestPermissions(permissions, 101);
                                                        }
                                                    } else {
                                                        String[] permissions = new String[]{android.Manifest.permission.RECORD_AUDIO};
                                                        requestPermissions(permissions, 100);
                                                    }
                                                } else
                                                    recordAudio();
                                            }
                                        }).setNegativeButton(R.string.no, null)
                                        .create().show();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        recordAudio();
                                    } else {
                                        String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        requestPermissions(permissions, 101);
                                    }
                                } else {
                                    String[] permissions = new String[]{android.Manifest.permission.RECORD_AUDIO};
                                    requestPermissions(permissions, 100);
                                }
                            } else
                                recordAudio();
                        }
                    }
                }
            }
        });
        // Video playback hands the file to an external viewer; read permission is requested under
        // code 400 when it is missing.
        playVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            playVideo();
                        } else {
                            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 400);
                        }
                    } else
                        playVideo();
                }
            }
        });
        // Same pattern as audio recording: camera under code 300, then storage under code 301,
        // lead to recordVideo. The overwrite prompt appears only when the current video file
        // exists on disk.
        recVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShareModeOn) {
                    if (!isRunning) {
                        if (player == null || !player.isPlaying()) {
                            isSaved = false;
                            if (videoPath != null && new File(videoPath).exists()) {
                                dialog.setTitle(R.string.overwrite_video)
                                        .setMessage(R.string.overwrite_video_q)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                            recordVideo();
                                                        } else {
                                                            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                            requestPermissions(permissions, 301);
                                                        }
                                                    } else {
                                                        String[] permissions = new String[]{android.Manifest.permission.CAMERA};
                                                        requestPermissions(permissions, 300);
                                                    }
                                                } else
                                                    recordVideo();
                                            }
                                        }).setNegativeButton(R.string.no, null)
                                        .create().show();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        recordVideo();
                                    } else {
                                        String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        requestPermissions(permissions, 301);
                                    }
                                } else {
                                    String[] permissions = new String[]{android.Manifest.permission.CAMERA};
                                    requestPermissions(permissions, 300);
                                }
                            } else
                                recordVideo();
                        }
                    }
                }
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A note with every part switched off is refused with a toast; otherwise the save
                // dialog opens with no follow-up action.
                if (!isTextOn && !isAudioOn && !isVideoOn && !isImageOn && !isDrawingOn)
                    Toast.makeText(getApplicationContext(), R.string.empty_note, Toast.LENGTH_SHORT).show();
                else
                    saveBtn(false, null, false);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the note on screen together with its files, then leaves a fresh empty
                // editor.
                dialog.setTitle(R.string.delete_note)
                        .setMessage(R.string.delete_note_q)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A note that was never saved has no row, so only its current
                                // files are removed. A null path makes the File constructor throw,
                                // and the catch turns that into a skipped part.
                                if (isNewNote) {
                                    try {
                                        File f = new File(audioPath);
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        File f = new File(videoPath);
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        File f = new File(imagePath);
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        File f = new File(drawingPath);
                                        //noinspection ResultOfMethodCallIgnored
                                        f.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // deleteUnusedFiles then drops session files that no row
                                    // refers to, and newNote resets the editor.
                                    deleteUnusedFiles();
                                    newNote();
                                } else {
                                    // A stored note is found by its title. Each of its files is
                                    // deleted unless isInOtherNotes finds the same path in two or
                                    // more rows, meaning another note shares it, and the row
                                    // itself is removed only after its files.
                                    SQLiteDatabase myDB = getApplicationContext()
                                            .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
                                    myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                                            " video TEXT, image TEXT, drawing TEXT);");
                                    Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = "
                                            + DatabaseUtils.sqlEscapeString(title.getText().toString()), null);
                                    int audioField = c.getColumnIndex("audio");
                                    int videoField = c.getColumnIndex("video");
                                    int imageField = c.getColumnIndex("image");
                                    int drawingField = c.getColumnIndex("drawing");
                                    c.moveToFirst();
                                    if (c.getString(audioField) != null) {
                                        if (!isInOtherNotes("a", c.getString(audioField), false)) {
                                            try {
                                                File f = new File(c.getString(audioField));
                                                //noinspection ResultOfMethodCallIgnored
                                                f.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (c.getString(videoField) != null) {
                                        if (!isInOtherNotes("v", c.getString(videoField), false)) {
                                            try {
                                                File f = new File(c.getString(videoField));
                                                //noinspection ResultOfMethodCallIgnored
                                                f.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (c.getString(imageField) != null) {
                                        if (!isInOtherNotes("i", c.getString(imageField), false)) {
                                            try {
                                                File f = new File(c.getString(imageField));
                                                //noinspection ResultOfMethodCallIgnored
                                                f.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (c.getString(drawingField) != null) {
                                        if (!isInOtherNotes("d", c.getString(drawingField), false)) {
                                            try {
                                                File f = new File(c.getString(drawingField));
                                                //noinspection ResultOfMethodCallIgnored
                                                f.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    c.close();
                                    try {
                                        myDB.execSQL("DELETE FROM Notes WHERE title = "
                                                + DatabaseUtils.sqlEscapeString(title.getText().toString()));
                                        Toast.makeText(getApplicationContext(), R.string.deleted_ok, Toast.LENGTH_SHORT).show();
                                        isNewNote = true;
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    deleteUnusedFiles();
                                    newNote();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .setNeutralButton("", null)
                        .create();
                dialog.show();
            }
        });
        this.newNote();
    }

    /**
     * Reads the part colours from the style store, with resource colours as defaults, and applies
     * a background and icon tint to each part. It runs at start and again after the style screen
     * returns.
     */
    private void setColors() {
        file = getSharedPreferences("style", MODE_PRIVATE);
        text.setBackgroundColor(file.getInt("textLayoutColor", Color.WHITE));
        text.setTextColor(file.getInt("textColor", Color.BLACK));
        audioBox.setBackgroundColor(file.getInt("audioColor", ContextCompat.getColor(this, R.color.blue_light)));
        ImageView audioImageView = findViewById(R.id.imageView4);
        audioImageView.setColorFilter(file.getInt("audioButtonColor", Color.BLACK));
        playBtn.setColorFilter(file.getInt("audioButtonColor", Color.BLACK));
        stopBtn.setColorFilter(file.getInt("audioButtonColor", Color.BLACK));
        recBtn.setColorFilter(file.getInt("audioButtonColor", Color.BLACK));
        videoBox.setBackgroundColor(file.getInt("videoColor", ContextCompat.getColor(this, R.color.red)));
        ImageView videoImageView = findViewById(R.id.imageView3);
        videoImageView.setColorFilter(file.getInt("videoButtonColor", Color.BLACK));
        playVBtn.setColorFilter(file.getInt("videoButtonColor", Color.BLACK));
        recVBtn.setColorFilter(file.getInt("videoButtonColor", Color.BLACK));
        imageBox.setBackgroundColor(file.getInt("imageColor", ContextCompat.getColor(this, R.color.yellow)));
        ImageView imageImageView = findViewById(R.id.imageView5);
        imageImageView.setColorFilter(file.getInt("imageButtonColor", Color.BLACK));
        drawBtn.setBackgroundColor(file.getInt("imageColor", ContextCompat.getColor(this, R.color.yellow)));
        drawBtn.setColorFilter(file.getInt("imageButtonColor", Color.BLACK));
        changeImageBtn.setBackgroundColor(file.getInt("imageColor", ContextCompat.getColor(this, R.color.yellow)));
        changeImageBtn.setColorFilter(file.getInt("imageButtonColor", Color.BLACK));
        drawingBox.setBackgroundColor(file.getInt("drawingColor", ContextCompat.getColor(this, R.color.green)));
        ImageView drawingImageView = findViewById(R.id.imageView6);
        drawingImageView.setColorFilter(file.getInt("drawingButtonColor", Color.BLACK));
    }

    /**
     * Imports notes from a text file at the root of external storage into the database, then
     * deletes that file and two stray image files stored beside it.
     */
    private void recoverData() {
        file = getSharedPreferences("recoverData", MODE_PRIVATE);
        // The flag is committed before reading, so the import is attempted only once, even when
        // the file is missing or unreadable.
        file.edit().putBoolean("dataRecovered", true).commit();
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "super_notes_data_recover.txt");
        if (f.exists()) {
            // Lines are joined back with newline separators, so text fields spanning several lines
            // survive the split below.
            String s = "";
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null)
                    s += line + "\n";
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty or unreadable file inserts nothing but is still deleted below.
            if (!s.equals("")) {
                SQLiteDatabase myDB = getApplicationContext()
                        .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
                myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, " +
                        "video TEXT, image TEXT, drawing TEXT);");
                // Fields are separated by "/*\"; each note takes five fields: title, text, audio, image, drawing
                String[] array = s.split("/\\*\\\\");
                // Walks the fields in steps of five. For instance, 11 fields give two notes, at
                // indexes 0 and 5, and field 10 is ignored.
                for (int c = 0; c < array.length - 1; c += 5) {
                    String titleValue = array[c];
                    String textValue = array[c + 1];
                    String audioValue = array[c + 2];
                    String imageValue = array[c + 3];
                    String drawingValue = array[c + 4];
                    // Only non-empty values are listed, so empty ones stay NULL in the row, which
                    // is how loadNote tells that a part is absent. Imported rows never get a video
                    // column value.
                    String fields = "title";
                    String values = DatabaseUtils.sqlEscapeString(titleValue);
                    if (!textValue.equals(""))  {
                        fields += ", text";
                        values += ", " + DatabaseUtils.sqlEscapeString(textValue);
                    }
                    if (!audioValue.equals("")) {
                        fields += ", audio";
                        values += ", " + DatabaseUtils.sqlEscapeString(audioValue);
                    }
                    if (!imageValue.equals("")) {
                        fields += ", image";
                        values += ", " + DatabaseUtils.sqlEscapeString(imageValue);
                    }
                    if (!drawingValue.equals("")) {
                        fields += ", drawing";
                        values += ", " + DatabaseUtils.sqlEscapeString(drawingValue);
                    }
                    myDB.execSQL("INSERT INTO Notes (" + fields + ") VALUES (" + values + ");");
                }
            }
            try {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + "NoteImg.jpg");
                if (f1.exists())
                    //noinspection ResultOfMethodCallIgnored
                    f1.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + "NoteDrw.jpg");
                if (f1.exists())
                    //noinspection ResultOfMethodCallIgnored
                    f1.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for a title and routes to saveNote, or to saveNoteOverwrite when a row already has that
     * title. newNote, titleItem and finish say what follows a successful save: reset the editor,
     * open another note, or close the screen.
     */
    private void saveBtn(final boolean newNote, final String titleItem, final boolean finish) {
        View saveView = getLayoutInflater().inflate(R.layout.save_view, null);
        final EditText titleSave = saveView.findViewById(R.id.editTextSave);
        // Prefills the current title and selects it, so typing replaces it.
        titleSave.setText(title.getText());
        titleSave.selectAll();
        // The first tap on the field selects the whole title again, then the listener removes
        // itself so later taps place the cursor normally.
        titleSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleSave.setText(title.getText());
                titleSave.selectAll();
                titleSave.setOnClickListener(null);
            }
        });
        // The table is created if needed, so the title lookup works on a fresh install.
        final SQLiteDatabase myDB = getApplicationContext()
                .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                " video TEXT, image TEXT, drawing TEXT);");
        dialogSave.setTitle(R.string.save_note)
                .setMessage(R.string.type_name)
                .setView(saveView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = "
                                + DatabaseUtils.sqlEscapeString(titleSave.getText().toString()), null);
                        if (c.getCount() == 0)
                            saveNote(titleSave.getText().toString(), false, newNote, titleItem, false, finish);
                        else
                            saveNoteOverwrite(titleSave.getText().toString(), newNote, titleItem, finish);
                        c.close();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        // Enter runs the same check as the Save button, then removes the listener from the builder
        // and dismisses the dialog. Returning false lets the key event continue as usual.
        dialogSave.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = "
                            + DatabaseUtils.sqlEscapeString(titleSave.getText().toString()), null);
                    if (c.getCount() == 0)
                        saveNote(titleSave.getText().toString(), false, newNote, titleItem, false, finish);
                    else
                        saveNoteOverwrite(titleSave.getText().toString(), newNote, titleItem, finish);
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
     * Inserts the editor's parts as a new row, then cleans up files and moves on. overwrite means
     * saveNoteOverwrite has just deleted the row with this title, and loadTitleSave asks for the
     * saved note to be reloaded afterwards.
     */
    private void saveNote(String titleSave, boolean overwrite, boolean newNote, String titleItem, boolean loadTitleSave, boolean finish) {
        SQLiteDatabase myDB = getApplicationContext()
                .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                " video TEXT, image TEXT, drawing TEXT);");
        // A title not yet in the table marks a first save, after which the editor switches to the
        // stored note unless a new note was requested.
        Cursor c = myDB.rawQuery("SELECT title FROM Notes WHERE title = "
                + DatabaseUtils.sqlEscapeString(titleSave), null);
        boolean loadSavedNote = false;
        if (c.getCount() == 0)
            loadSavedNote = true;
        c.close();
        String fields = "title";
        String values = DatabaseUtils.sqlEscapeString(titleSave);
        if (isTextOn) {
            fields += ", text";
            values += ", " + DatabaseUtils.sqlEscapeString(text.getText().toString());
        }
        // Audio and video are written only when a path exists; image and drawing are written
        // whenever their part is on.
        if (isAudioOn && audioPath != null) {
            fields += ", audio";
            values += ", " + DatabaseUtils.sqlEscapeString(audioPath);
        }
        if (isVideoOn && videoPath != null) {
            fields += ", video";
            values += ", " + DatabaseUtils.sqlEscapeString(videoPath);
        }
        if (isImageOn) {
            fields += ", image";
            values += ", " + DatabaseUtils.sqlEscapeString(imagePath);
        }
        if (isDrawingOn) {
            fields += ", drawing";
            values += ", " + DatabaseUtils.sqlEscapeString(drawingPath);
        }
        try {
            myDB.execSQL("INSERT INTO Notes (" + fields + ") VALUES (" + values + ");");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The success toast and isSaved follow even when the insert throws, because the exception
        // is only printed.
        Toast.makeText(getApplicationContext(), R.string.saved_ok, Toast.LENGTH_SHORT).show();
        isSaved = true;
        // On overwrite, each stored file (its old path) is deleted when no row references it any
        // more, including the row just inserted, and the editor no longer shows that same path.
        // For example, old a.3gp replaced by b.3gp with no row using a.3gp deletes a.3gp and
        // forgets oldAudioPath.
        if (overwrite) {
            if (!isInOtherNotes("a", oldAudioPath, overwrite)) {
                if ((audioPath != null && !audioPath.equals(oldAudioPath)) || audioPath == null) {
                    try {
                        File f = new File(oldAudioPath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldAudioPath = null;
                }
            }
            if (!isInOtherNotes("v", oldVideoPath, overwrite)) {
                if ((videoPath != null && !videoPath.equals(oldVideoPath)) || videoPath == null) {
                    try {
                        File f = new File(oldVideoPath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldVideoPath = null;
                }
            }
            if (!isInOtherNotes("i", oldImagePath, overwrite)) {
                if ((imagePath != null && !imagePath.equals(oldImagePath)) || imagePath == null) {
                    try {
                        File f = new File(oldImagePath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldImagePath = null;
                }
            }
            if (!isInOtherNotes("d", oldDrawingPath, overwrite)) {
                if ((drawingPath != null && !drawingPath.equals(oldDrawingPath)) || drawingPath == null) {
                    try {
                        File f = new File(oldDrawingPath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    oldDrawingPath = null;
                }
            }
        }
        // With yesPressed true, deleteFiles removes only files flagged for removal or replaced
        // during an overwrite, never fresh captures that are being saved.
        deleteFiles(overwrite, true);
        // Order matters here: newNote clears the editor before loadNote fills it, and
        // deleteUnusedFiles runs last so it sees the final rows.
        if (newNote)
            newNote();
        if (titleItem != null)
            loadNote(titleItem);
        // Reloads the saved note so the old paths and flags match the stored row; this is skipped
        // when a new note was requested.
        if ((loadTitleSave && !newNote) || (loadSavedNote && !newNote))
            loadNote(titleSave);
        deleteUnusedFiles();
        if (finish)
            this.finish();
    }

    /**
     * Confirms replacing an existing note that has the same title. Yes removes that row after
     * adding its file paths to createdFiles, so deleteUnusedFiles later deletes any file the new
     * version drops; change name reopens the title dialog with the same follow-up flags.
     */
    private void saveNoteOverwrite(final String titleSave, final boolean newNote, final String titleItem, final boolean finish) {
        AlertDialog dialogOverwrite = new AlertDialog.Builder(this)
                .setTitle(R.string.overwrite_note)
                .setMessage(getString(R.string.overwrite_q_a) + "\"" + titleSave + "\"" + getString(R.string.overwrite_q_b))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase myDB = getApplicationContext()
                                .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
                        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                                " video TEXT, image TEXT, drawing TEXT);");
                        try {
                            if (titleSave != null) {
                                String s = DatabaseUtils.sqlEscapeString(titleSave);
                                Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = " + s, null);
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    // Columns 2 to 5 are audio, video, image and drawing, in the
                                    // table's declared order.
                                    for (int i = 2; i < 6; i++) {
                                        if (c.getString(i) != null)
                                            createdFiles.add(c.getString(i));
                                    }
                                    c.close();
                                }
                            }
                            myDB.execSQL("DELETE FROM Notes WHERE title = " + DatabaseUtils.sqlEscapeString(titleSave));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // saveNote runs with overwrite and loadTitleSave both true, so files of
                        // the replaced row are checked and the saved note is reloaded.
                        saveNote(titleSave, true, newNote, titleItem, true, finish);
                    }
                }).setNegativeButton(R.string.change_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveBtn(newNote, titleItem, finish);
                    }
                }).create();
        dialogOverwrite.show();
    }

    /**
     * Shows the image menu anchored to the tapped button; the choice arrives in onMenuItemClick.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.image_menu);
        popupMenu.show();
    }

    /**
     * Take photo needs camera (code 500) and then storage (code 501), while pick image needs
     * storage (code 600). The method returns false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (!isShareModeOn) {
            switch (item.getItemId()) {
                case R.id.take_photo:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                dispatchTakePhotoIntent();
                            } else {
                                String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, 501);
                            }
                        } else {
                            String[] permissions = new String[]{android.Manifest.permission.CAMERA};
                            requestPermissions(permissions, 500);
                        }
                    } else
                        dispatchTakePhotoIntent();
                    break;
                case R.id.pick_image:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            pickImage();
                        } else {
                            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 600);
                        }
                    } else
                        pickImage();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Creates the target file first and passes its content URI as EXTRA_OUTPUT, so the camera
     * writes the full photo there; onActivityResult later reads it through imagePath. If the file
     * cannot be created, a toast appears and no camera starts.
     */
    private void dispatchTakePhotoIntent() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_SHORT).show();
        }
        if (photoFile != null) {
            imageUri = FileProvider.getUriForFile(MainActivityOld.this,
                    "com.brivovio.supernotes.fileprovider", photoFile);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Builds a timestamped JPEG path in the app folder and makes it the current image, keeping the
     * previous path in prevImagePath. No file is written here; the camera or the pick handler
     * writes it.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        // When storage is not mounted, only a toast is shown and rootDir keeps whatever value it
        // last had.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
            if (!rootDir.exists())
                //noinspection ResultOfMethodCallIgnored
                rootDir.mkdir();
        } else
            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
        File imageFile = new File(rootDir.toString(), imageFileName + ".jpg");
        // Registered in createdFiles straight away, so a photo that is never saved can be cleaned
        // up by deleteUnusedFiles.
        createdFiles.add(imageFile.getAbsolutePath());
        prevImagePath = imagePath;
        imagePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Asks a gallery app for one image; onActivityResult copies the chosen URI into the app
     * folder. A failure to start is only printed.
     */
    private void pickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        try {
            startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any previous player, then prepares and starts a new one synchronously from
     * audioPath. With no path nothing plays, and a missing file shows a toast.
     */
    private void playAudio() {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            if (audioPath != null) {
                player.setDataSource(audioPath);
                player.prepare();
                player.start();
                playBtn.setImageResource(R.drawable.ic_pause);
                // Completion only resets the icon. The player stays until stop, or the next
                // play, releases it.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playBtn.setImageResource(R.drawable.ic_play);
                    }
                });
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.audio_not_found, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Starts a new recording into a fresh timestamped .3gp file in the app folder. A previous
     * unsaved recording is deleted first, but the file the stored note points to (oldAudioPath) is
     * kept.
     */
    private void recordAudio() {
        if (audioPath != null && new File(audioPath).exists() && !audioPath.equals(oldAudioPath)) {
            try {
                File f = new File(audioPath);
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path is reset before the storage check, so when storage is not mounted audioPath
        // stays null and no earlier path is reused.
        audioPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
            if (!rootDir.exists())
                //noinspection ResultOfMethodCallIgnored
                rootDir.mkdir();
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String audioFileName = "3GP_" + timeStamp;
                audioPath = rootDir.toString() + File.separator + audioFileName + ".3gp";
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error_path, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(audioPath);
        // The path is registered before recording starts, so deleteUnusedFiles can find an
        // abandoned take.
        createdFiles.add(audioPath);
        try {
            recorder.prepare();
            recorder.start();
            // Only a successful start sets isRunning and shows the recording indicator; the stop
            // button and onDestroy rely on this flag before touching the recorder.
            isRunning = true;
            findViewById(R.id.textView).setVisibility(View.VISIBLE);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_preparing_audio, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens the video in an external player. From Android N, a FileProvider content URI with a
     * read grant replaces the plain file URI.
     */
    private void playVideo() {
        if (videoPath != null && new File(videoPath).exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(MainActivityOld.this,
                        "com.brivovio.supernotes.fileprovider", new File(videoPath));
                intent.setDataAndType(videoUri, "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else
                intent.setDataAndType(Uri.fromFile(new File(videoPath)), "video/mp4");
            startActivity(intent);
        }
    }

    /**
     * Keeps the current path in oldVideoPath so onActivityResult can restore it on cancel, and
     * goes on only if some app handles video capture. The part is switched on before any result
     * returns.
     */
    private void recordVideo() {
        oldVideoPath = videoPath;
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_SHORT).show();
            }
            if (videoFile != null) {
                videoUri = FileProvider.getUriForFile(MainActivityOld.this,
                        "com.brivovio.supernotes.fileprovider", videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                isVideoOn = true;
                videoBtn.setImageResource(R.drawable.ic_video);
                videoBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works like createImageFile but makes an .mp4 path, and sets videoPath to the new file before
     * the capture starts.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "MP4_" + timeStamp;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
            if (!rootDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                rootDir.mkdir();
            }
        } else
            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
        File videoFile = new File(rootDir.toString(), videoFileName + ".mp4");
        createdFiles.add(videoFile.getAbsolutePath());
        videoPath = videoFile.getAbsolutePath();
        return videoFile;
    }

    /**
     * Dispatches by request code and result, updating the current paths, previews and on flags for
     * each kind of capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful video gets the content URI in the preview, and a media-scan broadcast lists
        // the file in the gallery.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            video.setVideoURI(videoUri);
            File f = new File(videoPath);
            Uri uri = Uri.fromFile(f);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(mediaScanIntent);
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode != RESULT_OK) {
            if (videoPath != null && new File(videoPath).exists() && !videoPath.equals(oldVideoPath)) {
                try {
                    File f = new File(videoPath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            videoPath = oldVideoPath;
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // After a photo, the previous image is deleted when it differs from the new one and is
            // not the stored note's image, and prevImagePath is cleared either way. Replacing an
            // unsaved photo A with photo B deletes A, while replacing the loaded note's image
            // keeps it for the save step.
            if (prevImagePath != null && new File(prevImagePath).exists()) {
                if (imagePath != null && !imagePath.equals(prevImagePath)
                        && !prevImagePath.equals(oldImagePath)) {
                    try {
                        File f = new File(prevImagePath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                prevImagePath = null;
            }
            // The image is decoded at screen size to avoid loading the full camera resolution.
            Bitmap imageBitmap = decodeSampledBitmapFromFile(imagePath, getReqSizes());
            image.setImageBitmap(imageBitmap);
            File f = new File(imagePath);
            Uri uri = Uri.fromFile(f);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(mediaScanIntent);
            isImageOn = true;
            imageBtn.setImageResource(R.drawable.ic_photo);
            imageBox.setVisibility(View.VISIBLE);
            // Tapping the preview opens the image file in an external viewer, with a content URI
            // on Android N and later.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.brivovio.supernotes.fileprovider", new File(imagePath));
                        intent.setDataAndType(imageUri, "image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else
                        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/jpeg");
                    startActivity(intent);
                }
            });
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode != RESULT_OK) {
            // A cancelled photo drops the path made for the capture and brings the previous image
            // path back.
            imagePath = prevImagePath;
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // Copies the chosen image from its content URI into a new JPEG in the app folder at
            // quality 100, so the note owns its own file. Any failure shows a toast, and the
            // prev-path cleanup below still runs.
            prevImagePath = imagePath;
            try {
                imageUri = intent.getData();
                Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                imagePath = createImageFile().getAbsolutePath();
                FileOutputStream out = new FileOutputStream(imagePath);
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                image.setImageBitmap(selectedImage);
                isImageOn = true;
                imageBtn.setImageResource(R.drawable.ic_photo);
                imageBox.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(getApplicationContext(),
                                    "com.brivovio.supernotes.fileprovider", new File(imagePath));
                            intent.setDataAndType(imageUri, "image/jpeg");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else
                            intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/jpeg");
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
            if (prevImagePath != null && new File(prevImagePath).exists()) {
                if (imagePath != null && !imagePath.equals(prevImagePath)
                        && !prevImagePath.equals(oldImagePath)) {
                    try {
                        File f = new File(prevImagePath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                prevImagePath = null;
            }
        } else if (requestCode == REQUEST_DRAWING && resultCode == RESULT_OK) {
            // The drawing path returned by DrawingPad replaces the current one. The previous
            // drawing is deleted only if no other note uses it, it differs from the new path and
            // it is not the stored note's drawing.
            prevDrawingPath = drawingPath;
            drawingPath = intent.getStringExtra("drawingPath");
            createdFiles.add(drawingPath);
            drawing.setImageBitmap(BitmapFactory.decodeFile(drawingPath));
            // Tapping the drawing reopens DrawingPad with the current and stored paths, and the
            // edit returns under REQUEST_DRAWING again.
            drawing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), DrawingPad.class);
                    intent.putExtra("drawingPath", drawingPath);
                    intent.putExtra("oldDrawingPath", oldDrawingPath);
                    startActivityForResult(intent, REQUEST_DRAWING);
                    isSaved = false;
                }
            });
            isDrawingOn = true;
            drawingBtn.setImageResource(R.drawable.ic_drawing);
            drawingBox.setVisibility(View.VISIBLE);
            if (prevDrawingPath != null && new File(prevDrawingPath).exists()) {
                if (!isInOtherNotes("d", prevDrawingPath, false) && drawingPath != null
                        && !drawingPath.equals(prevDrawingPath) && !prevDrawingPath.equals(oldDrawingPath)) {
                    try {
                        File f = new File(prevDrawingPath);
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                prevDrawingPath = null;
            }
        } else if (requestCode == REQUEST_IMAGE_DRAWING && resultCode == RESULT_OK) {
            // The image edited in DrawingPad replaces the current image path; the earlier file is
            // left to the save and cleanup steps.
            imagePath = intent.getStringExtra("imagePath");
            createdFiles.add(imagePath);
            image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.brivovio.supernotes.fileprovider", new File(imagePath));
                        intent.setDataAndType(imageUri, "image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        imageUri = Uri.fromFile(new File(imagePath));
                        intent.setDataAndType(imageUri, "image/jpeg");
                    }
                    startActivity(intent);
                }
            });
        } else if (requestCode == REQUEST_STYLE) {
            file = getSharedPreferences("style", MODE_PRIVATE);
            int color = file.getInt("color", ORANGE);
            toolbar.setBackgroundColor(color);
            ConstraintLayout saveLayout = findViewById(R.id.saveLayout);
            saveLayout.setBackgroundColor(color);
            LinearLayout shareBox = findViewById(R.id.shareBox);
            shareBox.setBackgroundColor(color);
            if (color != 0)
                darkTheme = color == Color.BLACK || color == DARK_GRAY
                        || file.getBoolean("darkThemeForCustomColor", false);
            if (!darkTheme) {
                toolbar.setTitleTextColor(Color.BLACK);
                saveBtn.setColorFilter(null);
                deleteBtn.setColorFilter(null);
            } else {
                toolbar.setTitleTextColor(Color.WHITE);
                saveBtn.setColorFilter(Color.WHITE);
                deleteBtn.setColorFilter(Color.WHITE);
            }
            // Rebuilds the options menu so onCreateOptionsMenu picks the light or dark menu
            // resource again.
            invalidateOptionsMenu();
            this.setColors();
        }
    }

    /**
     * Continues the action that asked for permission, chosen by request code. Storage codes
     * request read and write together and need both grants, while the single-permission codes 100,
     * 300 and 500 chain to a storage request when read access is still missing. Each grant is also
     * stored in the info store.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean readAccepted;
        boolean writeAccepted;
        file = getSharedPreferences("info", MODE_PRIVATE);
        switch (requestCode) {
            case 100:
                // grantResults[0] is the microphone result, because code 100 requests only
                // RECORD_AUDIO.
                boolean audioAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (audioAccepted) {
                    hasAudioPermission = true;
                    file.edit().putBoolean("hasAudioPermission", true).commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            this.recordAudio();
                        else {
                            String[] newPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 101);
                        }
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 101:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Index 1 is the write result, because every request under this code asks for read
                // and then write.
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.recordAudio();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 200:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.playAudio();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 300:
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    hasCameraPermission = true;
                    file.edit().putBoolean("hasCameraPermission", true).commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            recordVideo();
                        else {
                            String[] newPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 301);
                        }
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 301:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.recordVideo();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 400:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.playVideo();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 500:
                cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    hasCameraPermission = true;
                    file.edit().putBoolean("hasCameraPermission", true).commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            dispatchTakePhotoIntent();
                        else {
                            String[] newPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(newPermissions, 501);
                        }
                    }
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 501:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.dispatchTakePhotoIntent();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            case 600:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.pickImage();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            // Code 700 comes from the startup import in onCreate.
            case 700:
                readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (readAccepted && writeAccepted) {
                    hasWritePermission = true;
                    hasReadPermission = true;
                    file.edit().putBoolean("hasReadPermission", true).commit();
                    file.edit().putBoolean("hasWritePermission", true).commit();
                    this.recoverData();
                } else
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // darkTheme picks the menu variant; the style result refreshes it through
        // invalidateOptionsMenu.
        if (!darkTheme)
            getMenuInflater().inflate(R.menu.menu, menu);
        else
            getMenuInflater().inflate(R.menu.menu_dark, menu);
        // This screen lists notes through "load" and its own search field, not the search action.
        menu.findItem(R.id.load).setVisible(true);
        menu.findItem(R.id.search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Share is refused for a note with every part switched off.
            case R.id.share:
                if (!isTextOn && !isAudioOn && !isVideoOn && !isImageOn && !isDrawingOn)
                    Toast.makeText(getApplicationContext(), R.string.empty_note, Toast.LENGTH_SHORT).show();
                else
                    this.share();
                break;
            // Opens an email client for feedback with the app name as subject; devices without an
            // email app get a toast.
            case R.id.send_feedback:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(getApplicationContext(), R.string.no_email_clients, Toast.LENGTH_LONG).show();
                }
                break;
            // The load item toggles the notes list, so a second tap returns to the editor. It is
            // ignored in share mode.
            case R.id.load:
                if (!isShareModeOn) {
                    if (isSearchOn) {
                        ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
                        LinearLayout searchLayout = findViewById(R.id.searchLayout);
                        constraintLayoutGeneral.setVisibility(View.VISIBLE);
                        searchLayout.setVisibility(View.GONE);
                        isSearchOn = false;
                    } else {
                        this.showNotesList();
                        isSearchOn = true;
                    }
                }
                break;
            case R.id.more_apps:
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(storeIntent);
                break;
            // With unsaved changes, a new note first offers saving. Yes saves with newNote true,
            // so the editor resets after the save. No discards through deleteFiles with yesPressed
            // false, which deletes captures that have no stored counterpart.
            case R.id.new_note:
                if (!isShareModeOn) {
                    if (!isSaved)
                        dialog.setTitle(R.string.save_note)
                                .setMessage(R.string.save_new_q)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveBtn(true, null, false);
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFiles(false, false);
                                deleteUnusedFiles();
                                newNote();
                            }
                        }).setNeutralButton(R.string.cancel, null)
                                .create().show();
                    else
                        this.newNote();
                }
                break;
            case R.id.style:
                // The style screen's result arrives under REQUEST_STYLE and restyles this screen.
                Intent styleIntent = new Intent(Intent.ACTION_VIEW);
                styleIntent.setClass(getApplicationContext(), Style.class);
                startActivityForResult(styleIntent, REQUEST_STYLE);
                break;
            default:
                break;

        }
        // Returns true for every item, unknown ones included.
        return true;
    }

    /**
     * Resets the editor to an empty note titled with the current date and time in the default
     * locale's medium format. No files are deleted here, so callers clean up before calling it.
     */
    private void newNote() {
        if (isSearchOn) {
            ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
            LinearLayout searchLayout = findViewById(R.id.searchLayout);
            searchLayout.setVisibility(View.GONE);
            constraintLayoutGeneral.setVisibility(View.VISIBLE);
            isSearchOn = false;
        }
        Date date = Calendar.getInstance().getTime();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        String datePattern = df.format(date);
        title.setText(datePattern);
        text.setText(null);
        drawingPath = null;
        imagePath = null;
        videoPath = null;
        audioPath = null;
        isDrawingOn = false;
        isImageOn = false;
        isVideoOn = false;
        isAudioOn = false;
        isTextOn = false;
        textBtn.setImageResource(R.drawable.ic_text_off);
        audioBtn.setImageResource(R.drawable.ic_audio_off);
        videoBtn.setImageResource(R.drawable.ic_video_off);
        imageBtn.setImageResource(R.drawable.ic_photo_off);
        drawingBtn.setImageResource(R.drawable.ic_drawing_off);
        text.setVisibility(View.GONE);
        audioBox.setVisibility(View.GONE);
        videoBox.setVisibility(View.GONE);
        imageBox.setVisibility(View.GONE);
        drawingBox.setVisibility(View.GONE);
        // isSaved is true because an empty note has nothing to lose.
        isNewNote = true;
        isSaved = true;
        showTextDialog = false;
    }

    /**
     * Replaces the editor with a list of every note title in ascending order, which a
     * case-insensitive substring search can filter.
     */
    private void showNotesList() {
        final ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
        final LinearLayout searchLayout = findViewById(R.id.searchLayout);
        final ListView listView = findViewById(R.id.listView);
        SearchView searchView = findViewById(R.id.searchView);
        searchView.setQuery(null, false);
        searchView.setIconifiedByDefault(false);
        SQLiteDatabase myDB = getApplicationContext()
                .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        Cursor c = myDB.rawQuery("SELECT title FROM Notes ORDER BY title", null);
        int titleField = c.getColumnIndex("title");
        c.moveToFirst();
        final ArrayList<String> titles = new ArrayList<>();
        // moveToFirst has already positioned the cursor, so the do-while reads the first row
        // before advancing; an empty table skips the loop.
        if (c.getCount() != 0) {
            do {
                titles.add(c.getString(titleField));
            } while (c.moveToNext());
        }
        c.close();
        listView.setAdapter(new ArrayAdapter<>(getApplicationContext(),
                android.R.layout.simple_list_item_1, titles));
        // Choosing a title while the editor is unsaved offers to save first. Yes saves and then
        // opens the chosen note through saveBtn's titleItem, and No discards unsaved captures and
        // opens it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (!isSaved)
                    dialog.setTitle(R.string.save_current_note)
                            .setMessage(R.string.save_current_note_q)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveBtn(true, titles.get(position), false);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFiles(false, false);
                            deleteUnusedFiles();
                            loadNote(titles.get(position));
                        }
                    }).setNeutralButton(R.string.cancel, null)
                            .create().show();
                else
                    loadNote(titles.get(position));
            }
        });
        final ArrayList<String> titlesSuggestions = new ArrayList<>();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds the filtered list and its click listener, so list
                // positions index titlesSuggestions rather than the full titles. For example,
                // typing "sh" over Shopping, Ideas and Wish keeps Shopping and Wish.
                titlesSuggestions.clear();
                for (int i = 0; i < titles.size(); i++) {
                    if (titles.get(i).toLowerCase().contains(newText.toLowerCase()))
                        titlesSuggestions.add(titles.get(i));
                }
                listView.setAdapter(new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_list_item_1, titlesSuggestions));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (!isSaved)
                            dialog.setTitle(R.string.save_current_note)
                                    .setMessage(R.string.save_current_note_q)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveBtn(true, titlesSuggestions.get(position), false);
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFiles(false, false);
                                    deleteUnusedFiles();
                                    loadNote(titlesSuggestions.get(position));
                                }
                            }).setNeutralButton(R.string.cancel, null)
                                    .create().show();
                        else
                            loadNote(titlesSuggestions.get(position));
                    }
                });
                return false;
            }
        });
        constraintLayoutGeneral.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchView.clearFocus();
        // A tap on this view closes the list; the listener removes itself so it fires once for
        // each time the list opens.
        final View view = findViewById(R.id.view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                constraintLayoutGeneral.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                isSearchOn = false;
                view.setOnClickListener(null);
            }
        });
    }

    /**
     * Deletes the current file of each part unless isInOtherNotes reports it as shared. A file
     * goes when an overwrite replaced the stored file with a different one, when the part's delete
     * flag is set, or, on discard (yesPressed false), when it has no stored counterpart.
     * Discarding a new note with a recording therefore deletes that recording, because
     * oldAudioPath is null.
     */
    private void deleteFiles(boolean overwrite, boolean yesPressed) {
        if (!isInOtherNotes("a", audioPath, overwrite)) {
            if ((overwrite && audioPath != null && oldAudioPath != null && !audioPath.equals(oldAudioPath))
                    || (audioPath != null && deleteAudio)
                    || (!yesPressed && audioPath != null && oldAudioPath == null)) {
                try {
                    File f = new File(audioPath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteAudio = false;
            }
        }
        if (!isInOtherNotes("v", videoPath, overwrite)) {
            if ((overwrite && videoPath != null && oldVideoPath != null && !videoPath.equals(oldVideoPath))
                    || (videoPath != null && deleteVideo)
                    || (!yesPressed && videoPath != null && oldVideoPath == null)) {
                try {
                    File f = new File(videoPath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteVideo = false;
            }
        }
        if (!isInOtherNotes("i", imagePath, overwrite)) {
            if ((overwrite && imagePath != null && oldImagePath != null && !imagePath.equals(oldImagePath))
                    || (imagePath != null && deleteImage)
                    || (!yesPressed && imagePath != null && oldImagePath == null)) {
                try {
                    File f = new File(imagePath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteImage = false;
            }
        }
        if (!isInOtherNotes("d", drawingPath, overwrite)) {
            if ((overwrite && drawingPath != null && oldDrawingPath != null && !drawingPath.equals(oldDrawingPath))
                    || (drawingPath != null && deleteDrawing)
                    || (!yesPressed && drawingPath != null && oldDrawingPath == null)) {
                try {
                    File f = new File(drawingPath);
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteDrawing = false;
            }
        }
    }

    /**
     * Opens the stored note with this title. newNote clears the editor, then each non-null column
     * switches its part on. Media paths are copied into the old paths, marking them as belonging
     * to the stored row, and added to createdFiles; the first matching row is used.
     */
    private void loadNote(String titleItem) {
        ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
        LinearLayout searchLayout = findViewById(R.id.searchLayout);
        this.newNote();
        SQLiteDatabase myDB = getApplicationContext()
                .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
        Cursor c = myDB.rawQuery("SELECT * FROM Notes WHERE title = "
                + DatabaseUtils.sqlEscapeString(titleItem), null);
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
            // Loaded text counts as confirmed content, so turning text off asks before clearing
            // it.
            showTextDialog = true;
            textBtn.setImageResource(R.drawable.ic_text);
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
            text.setVisibility(View.VISIBLE);
        }
        if (c.getString(audioField) != null) {
            audioPath = c.getString(audioField);
            oldAudioPath = audioPath;
            isAudioOn = true;
            audioBtn.setImageResource(R.drawable.ic_audio);
            audioBox.setVisibility(View.VISIBLE);
            createdFiles.add(audioPath);
        }
        if (c.getString(videoField) != null) {
            videoPath = c.getString(videoField);
            oldVideoPath = videoPath;
            isVideoOn = true;
            videoBtn.setImageResource(R.drawable.ic_video);
            videoBox.setVisibility(View.VISIBLE);
            createdFiles.add(videoPath);
        }
        if (c.getString(imageField) != null) {
            imagePath = c.getString(imageField);
            oldImagePath = imagePath;
            // The image preview is sampled down to screen size, while the drawing below is decoded
            // at full size.
            image.setImageBitmap(decodeSampledBitmapFromFile(imagePath, getReqSizes()));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.brivovio.supernotes.fileprovider", new File(imagePath));
                        intent.setDataAndType(imageUri, "image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else
                        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/jpeg");
                    startActivity(intent);
                }
            });
            isImageOn = true;
            imageBtn.setImageResource(R.drawable.ic_photo);
            imageBox.setVisibility(View.VISIBLE);
            createdFiles.add(imagePath);
        }
        if (c.getString(drawingField) != null) {
            drawingPath = c.getString(drawingField);
            oldDrawingPath = drawingPath;
            drawing.setImageBitmap(BitmapFactory.decodeFile(drawingPath));
            drawing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), DrawingPad.class);
                    intent.putExtra("drawingPath", drawingPath);
                    intent.putExtra("oldDrawingPath", oldDrawingPath);
                    startActivityForResult(intent, REQUEST_DRAWING);
                    isSaved = false;
                }
            });
            isDrawingOn = true;
            drawingBtn.setImageResource(R.drawable.ic_drawing);
            drawingBox.setVisibility(View.VISIBLE);
            createdFiles.add(drawingPath);
        }
        c.close();
        constraintLayoutGeneral.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        isSearchOn = false;
        // The editor now mirrors a stored row, so it is neither new nor unsaved.
        isNewNote = false;
        isSaved = true;
    }

    /**
     * Returns the default display's size in pixels, which serves as the target for bitmap
     * sampling.
     */
    public Point getReqSizes() {
        Point reqSizes = new Point();
        getWindowManager().getDefaultDisplay().getSize(reqSizes);
        return reqSizes;
    }

    /**
     * Picks the largest power-of-two sample size that keeps both halved dimensions at or above the
     * requested size. For a 4000 by 6000 image on a 1080 by 1920 screen the halves are 2000 and
     * 3000; the first check passes and the size becomes 2, then 1500 fails against 1920, so the
     * result is 2 and the bitmap is 2000 by 3000. An image within bounds keeps 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, Point reqSizes) {
        final int reqWidth = reqSizes.x;
        final int reqHeight = reqSizes.y;
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions for
     * calculateInSampleSize, and the second decodes the pixels at that sample size.
     */
    public static Bitmap decodeSampledBitmapFromFile (String imagePath,
                                                             Point reqSizes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqSizes);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Counts rows whose column for fileType holds this path. Without overwrite it takes two rows
     * to return true, since the current note's own row is one of them; with overwrite one row is
     * enough. A null path or an unknown type returns false, so a path found in a single row gives
     * false normally and true on overwrite.
     */
    private boolean isInOtherNotes(String fileType, String filePath, boolean overwrite) {
        if (filePath != null) {
            SQLiteDatabase myDB = this.openOrCreateDatabase("SuperNotes",
                    MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                    " video TEXT, image TEXT, drawing TEXT);");
            Cursor c = null;
            String s = DatabaseUtils.sqlEscapeString(filePath);
            switch (fileType) {
                case "a":
                    c = myDB.rawQuery("SELECT audio FROM Notes WHERE audio = " + s, null);
                    break;
                case "v":
                    c = myDB.rawQuery("SELECT video FROM Notes WHERE video = " + s, null);
                    break;
                case "i":
                    c = myDB.rawQuery("SELECT image FROM Notes WHERE image = " + s, null);
                    break;
                case "d":
                    c = myDB.rawQuery("SELECT drawing FROM Notes WHERE drawing = " + s, null);
                    break;
                default:
                    break;
            }
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 1 || (c.getCount() == 1 && overwrite)) {
                    c.close();
                    return true;
                }
                c.close();
            } else
                return false;
        }
        return false;
    }

    /**
     * Deletes each path in createdFiles that no row mentions in any media column, then empties the
     * list. Paths used by any saved note survive, so this can run after every save, discard or
     * delete.
     */
    private void deleteUnusedFiles() {
        if (createdFiles.size() != 0) {
            SQLiteDatabase myDB = getApplicationContext()
                    .openOrCreateDatabase("SuperNotes", MODE_PRIVATE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT," +
                    " video TEXT, image TEXT, drawing TEXT);");
            Cursor c = null;
            for (String fileName : createdFiles) {
                String s = DatabaseUtils.sqlEscapeString(fileName);
                if (s != null && !s.equals("")) {
                    c = myDB.rawQuery("SELECT audio AND video AND image AND drawing FROM Notes WHERE audio = "
                            + s + " OR video = " + s + " OR image = " + s + " OR drawing = " + s, null);
                    if (c.getCount() == 0) {
                        try {
                            File f = new File(fileName);
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    c.close();
                }
            }
            if (c != null)
                c.close();
            createdFiles.clear();
        }
    }

    /**
     * Enters share mode. It closes the list if open, shows a checkbox for each part that is on,
     * and wires Back and OK.
     */
    private void share() {
        if (isSearchOn) {
            ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
            LinearLayout searchLayout = findViewById(R.id.searchLayout);
            constraintLayoutGeneral.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            isSearchOn = false;
        }
        isShareModeOn = true;
        final TableRow checkBoxes = findViewById(R.id.tableRow5);
        final LinearLayout shareBox = findViewById(R.id.shareBox);
        final CheckBox tCB = findViewById(R.id.checkBox);
        final CheckBox aCB = findViewById(R.id.checkBox2);
        final CheckBox vCB = findViewById(R.id.checkBox3);
        final CheckBox iCB = findViewById(R.id.checkBox4);
        final CheckBox dCB = findViewById(R.id.checkBox5);
        Button backBtn = findViewById(R.id.button24);
        Button okBtn = findViewById(R.id.button25);
        if (isTextOn)
            tCB.setVisibility(View.VISIBLE);
        if (isAudioOn)
            aCB.setVisibility(View.VISIBLE);
        if (isVideoOn)
            vCB.setVisibility(View.VISIBLE);
        if (isImageOn)
            iCB.setVisibility(View.VISIBLE);
        if (isDrawingOn)
            dCB.setVisibility(View.VISIBLE);
        checkBoxes.setVisibility(View.VISIBLE);
        shareBox.setVisibility(View.VISIBLE);
        // Back leaves share mode and resets every checkbox to unchecked and hidden, as
        // onBackPressed does.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShareModeOn = false;
                checkBoxes.setVisibility(View.GONE);
                shareBox.setVisibility(View.GONE);
                tCB.setChecked(false);
                aCB.setChecked(false);
                vCB.setChecked(false);
                iCB.setChecked(false);
                dCB.setChecked(false);
                tCB.setVisibility(View.INVISIBLE);
                aCB.setVisibility(View.INVISIBLE);
                vCB.setVisibility(View.INVISIBLE);
                iCB.setVisibility(View.INVISIBLE);
                dCB.setVisibility(View.INVISIBLE);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked media become FileProvider URIs. A path outside the provider's configured
                // roots makes getUriForFile throw IllegalArgumentException, and only that part is
                // skipped, with a toast.
                ArrayList<Uri> fileUris = new ArrayList<>();
                if (aCB.isChecked() && audioPath != null) {
                    File file = new File(audioPath);
                    try {
                        Uri fileUri = FileProvider.getUriForFile(MainActivityOld.this,
                                "com.brivovio.supernotes.fileprovider", file);
                        fileUris.add(fileUri);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getApplicationContext(), R.string.cant_share_audio, Toast.LENGTH_SHORT).show();
                    }
                }
                if (vCB.isChecked() && videoPath != null) {
                    File file = new File(videoPath);
                    try {
                        Uri fileUri = FileProvider.getUriForFile(MainActivityOld.this,
                                "com.brivovio.supernotes.fileprovider", file);
                        fileUris.add(fileUri);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getApplicationContext(), R.string.cant_share_video, Toast.LENGTH_SHORT).show();
                    }
                }
                if (iCB.isChecked() && imagePath != null) {
                    File file = new File(imagePath);
                    try {
                        Uri fileUri = FileProvider.getUriForFile(MainActivityOld.this,
                                "com.brivovio.supernotes.fileprovider", file);
                        fileUris.add(fileUri);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getApplicationContext(), R.string.cant_share_image, Toast.LENGTH_SHORT).show();
                    }
                }
                if (dCB.isChecked() && drawingPath != null) {
                    File file = new File(drawingPath);
                    try {
                        Uri fileUri = FileProvider.getUriForFile(MainActivityOld.this,
                                "com.brivovio.supernotes.fileprovider", file);
                        fileUris.add(fileUri);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getApplicationContext(), R.string.cant_share_drawing, Toast.LENGTH_SHORT).show();
                    }
                }
                if (tCB.isChecked() || fileUris.size() > 0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    if (tCB.isChecked())
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                    if (fileUris.size() > 0) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    sendIntent.setType("*/*");
                    startActivity(sendIntent);
                }
            }
        });
    }

    /**
     * Leaving the screen stops and releases a running recording, so its file is finished and the
     * microphone is let go, and releases the player.
     */
    @Override
    protected void onDestroy() {
        if (isRunning) {
            recorder.stop();
            recorder.release();
            isRunning = false;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes share mode first, then the notes list, and only after that leaves the screen.
     * With unsaved changes it asks: Yes saves and finishes after the save, No discards unsaved
     * captures and finishes, and Cancel stays.
     */
    @Override
    public void onBackPressed() {
        if (!isShareModeOn) {
            if (isSearchOn) {
                ConstraintLayout constraintLayoutGeneral = findViewById(R.id.constraintLayoutGeneral);
                LinearLayout searchLayout = findViewById(R.id.searchLayout);
                searchLayout.setVisibility(View.GONE);
                constraintLayoutGeneral.setVisibility(View.VISIBLE);
                isSearchOn = false;
            } else if (!isSaved)
                dialog.setTitle(R.string.save_note)
                        .setMessage(R.string.save_before_closing)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveBtn(isNewNote, null, true);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFiles(false, false);
                        deleteUnusedFiles();
                        finish();
                    }
                }).setNeutralButton(R.string.cancel, null)
                        .create().show();
            else
                this.finish();
        } else {
            // Same reset as the share Back button: leaves share mode and unchecks and hides every
            // checkbox.
            final TableRow checkBoxes = findViewById(R.id.tableRow5);
            final LinearLayout shareBox = findViewById(R.id.shareBox);
            final CheckBox tCB = findViewById(R.id.checkBox);
            final CheckBox aCB = findViewById(R.id.checkBox2);
            final CheckBox vCB = findViewById(R.id.checkBox3);
            final CheckBox iCB = findViewById(R.id.checkBox4);
            final CheckBox dCB = findViewById(R.id.checkBox5);
            isShareModeOn = false;
            checkBoxes.setVisibility(View.GONE);
            shareBox.setVisibility(View.GONE);
            tCB.setChecked(false);
            aCB.setChecked(false);
            vCB.setChecked(false);
            iCB.setChecked(false);
            dCB.setChecked(false);
            tCB.setVisibility(View.INVISIBLE);
            aCB.setVisibility(View.INVISIBLE);
            vCB.setVisibility(View.INVISIBLE);
            iCB.setVisibility(View.INVISIBLE);
            dCB.setVisibility(View.INVISIBLE);
        }
    }
}
