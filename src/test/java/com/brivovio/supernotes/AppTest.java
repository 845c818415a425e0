/*
 * Serves as the base for the app's Robolectric tests. Before each test, device() gives it a fresh
 * temporary external storage, the granted permissions and mounted state. The static helpers then
 * stand in for the user and for other apps: most act through the real views, menus and dialogs and
 * then idle the main looper, so any posted work has run before the test checks anything.
 * drawAndSave and takePhoto take the intent the caller started for a result, play the other side
 * and hand the result back. row and insert read and write the Notes table of the SuperNotes
 * database directly, and pixel and isDark read back the JPEGs that were written.
 */
package com.brivovio.supernotes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * What a device gives the app (granted permissions, mounted storage) and the user's hands: taps on
 * popup items and dialog buttons, strokes, and other apps' answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** External storage; its path has no '_', as on a device, where file names are split on it. */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * This runs before every test. The TemporaryFolder rule makes a new root per test, so the
     * files of one test never show up in another.
     */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the storage root it saw first, and each test has a storage of its own.
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        roots.clear();
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        // setup drives the activity through creation, start and resume until it is visible.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    static void idle() {
        // Runs every task queued on the main looper so far, including those posted by the action
        // just taken.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File mediaDir() {
        return new File(Environment.getExternalStorageDirectory(), "Super Notes");
    }

    /** Taps the item with this id in the popup menu shown last. */
    static void clickPopupItem(int itemId) {
        // The adapter's items are cast to MenuItem and matched by id, and the click goes through
        // performItemClick the way a tap on the row would. An id that is not in the list fails the
        // test.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the popup");
    }

    /**
     * Searches depth-first for the first ListView. For a view that is neither a ViewGroup nor a
     * list, the loop never runs and the result is null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Taps the item with this id in the android.widget.PopupMenu shown last. */
    static void choose(int itemId) {
        // Runs the menu's action for the id as if the item were tapped, then idles so its results
        // run.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * which is an AlertDialog button constant such as BUTTON_POSITIVE.
     */
    static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /** Saves the note under this title through the save button and its dialog. */
    static void save(Activity activity, String title) {
        activity.findViewById(R.id.imageButton10).performClick();
        ((EditText) latestDialog().findViewById(R.id.editTextSave)).setText(title);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The row of this title in the Notes table, column by column, or null when there is none. */
    static String[] row(String title) {
        // SELECT * returns columns in table order, so with the table that insert creates, index 5
        // is the drawing column. Only the first matching row is read, and the try closes the
        // cursor.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("SuperNotes", 0, null);
        try (Cursor c = db.rawQuery("SELECT * FROM Notes WHERE title = ?", new String[] {title})) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] columns = new String[c.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = c.getString(i);
            }
            return columns;
        }
    }

    /** A saved note, as a row of the Notes table. */
    static void insert(String title, String text, String image, String drawing) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("SuperNotes", 0, null);
        // IF NOT EXISTS lets a test insert a row before the app has created the table. The audio
        // and video columns stay null.
        db.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        db.execSQL("INSERT INTO Notes (title, text, image, drawing) VALUES (?, ?, ?, ?)", new Object[] {title, text, image, drawing});
    }

    /** A white picture in the media folder. */
    static File mediaFile(String name) throws Exception {
        // mkdirs comes first, since a fresh storage has no media folder yet.
        mediaDir().mkdirs();
        File file = new File(mediaDir(), name);
        writeImage(file, Color.WHITE);
        return file;
    }

    /** Taps the toolbar's menu item with this id. */
    static void clickMenuItem(AppCompatActivity activity, int itemId) {
        idle();
        // toolbar5 is used when it exists and is visible, toolbar3 otherwise. The idle above lets
        // pending work run before the menu is read.
        Toolbar toolbar = activity.findViewById(activity.findViewById(R.id.toolbar5) != null
                && activity.findViewById(R.id.toolbar5).getVisibility() == View.VISIBLE ? R.id.toolbar5 : R.id.toolbar3);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** A finger drawn through the points (x, y pairs), from the first to the last. */
    static void stroke(View view, float... points) {
        // Every event carries the same timestamp. For example, LINE {20, 50, 160, 50, 300, 50}
        // gives DOWN at (20, 50), MOVE at (160, 50) and (300, 50), then UP at (300, 50) again. At
        // least one pair is needed, and a single pair gives a DOWN and an UP on the same point.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
    }

    /** Runs the drawing pad started last by this activity, draws the strokes and saves. */
    static Intent drawAndSave(Activity caller, float[]... strokes) {
        // getNextStartedActivityForResult removes the caller's next started intent, so each call
        // handles one launch of the pad. The pad's result code and intent are then delivered to
        // the caller as if the pad had finished.
        Intent padIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, padIntent).setup().get();
        for (float[] points : strokes) {
            stroke(pad.findViewById(R.id.drawPad), points);
        }
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        ShadowActivity shadowPad = shadowOf(pad);
        shadowOf(caller).receiveResult(padIntent, shadowPad.getResultCode(), shadowPad.getResultIntent());
        idle();
        return shadowPad.getResultIntent();
    }

    /**
     * Waits for the next second of the wall clock: file names carry the time to the second, so a
     * file made after this gets a name of its own.
     */
    static void nextSecond() throws InterruptedException {
        // Integer division gives whole seconds, and the loop polls every 20 ms until that number
        // changes.
        long second = new Date().getTime() / 1000;
        while (new Date().getTime() / 1000 == second) {
            Thread.sleep(20);
        }
    }

    /** The camera app: writes a white photo where the intent says and answers OK. */
    static File takePhoto(Activity caller) throws IOException {
        Intent camera = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The photo is written into the media folder under the last segment of the EXTRA_OUTPUT
        // URI, so that URI must name a file there. The caller then gets RESULT_OK with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(mediaDir(), output.getLastPathSegment());
        writeImage(photo, Color.WHITE);
        shadowOf(caller).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return photo;
    }

    static void writeImage(File file, int color) throws IOException {
        // Makes a 200 by 150 picture in which every pixel has this colour, saved at JPEG quality
        // 100.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    static int pixel(String path, int x, int y) {
        // Decodes the whole file, and getPixel needs coordinates that lie inside the decoded
        // image.
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    static boolean isDark(int color) {
        // Uses a bound on each channel rather than equality with black, because JPEG compression
        // shifts colours a little. Black, with every channel 0, passes; white, with 255, does not.
        return Color.red(color) < 80 && Color.green(color) < 80 && Color.blue(color) < 80;
    }
}
