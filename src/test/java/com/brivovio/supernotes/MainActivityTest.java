package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivityTest extends AppTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void add(MainActivity main, int itemId) {
        main.findViewById(R.id.imageButton23).performClick();
        clickPopupItem(itemId);
    }

    @Test
    public void opensWithABlankNoteTitledWithTheDate() {
        MainActivity main = start(MainActivity.class);
        String title = ((TextView) main.findViewById(R.id.textViewSave)).getText().toString();
        assertTrue(title.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawingBox).getVisibility());
    }

    @Test
    public void darkFrameColourUsesTheWhiteIconToolbar() {
        prefs("style").edit().putInt("color", Color.BLACK).commit();
        MainActivity main = start(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar5).getVisibility());
    }

    @Test
    public void ratingPromptComesOnTheFifteenthStartAndItsButtonsAnswer() {
        prefs("rating").edit().putInt("n", 13).commit();
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestDialog());
        MainActivity main = start(MainActivity.class);
        latestDialog().findViewById(R.id.button7).performClick();
        assertEquals(8, prefs("rating").getInt("n", 0));
        prefs("rating").edit().putInt("n", 14).commit();
        main = start(MainActivity.class);
        latestDialog().findViewById(R.id.button3).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.brivovio.supernotes"),
                shadowOf(main).getNextStartedActivity().getData());
        assertTrue(prefs("rating").getBoolean("done", false));
        prefs("rating").edit().putInt("n", 14).putBoolean("done", false).commit();
        start(MainActivity.class);
        latestDialog().findViewById(R.id.button4).performClick();
        assertTrue(prefs("rating").getBoolean("done", false));
    }

    @Test
    public void textBlockIsAddedTypedAndRemovedWithConfirmation() {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.add_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textBox).getVisibility());
        EditText text = main.findViewById(R.id.editText2);
        text.requestFocus();
        text.setText("Milk");
        main.findViewById(R.id.imageButton17).performClick();
        clickPopupItem(R.id.remove_text);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.textBox).getVisibility());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void audioIsRecordedPlayedCommentedAndRemoved() {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.audio);
        View block = ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildAt(0);
        block.findViewById(R.id.imageButton26).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView).getVisibility());
        block.findViewById(R.id.imageButton26).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textView).getVisibility());
        String path = ReflectionHelpers.<ArrayList<String>>getField(main, "audioPaths").get(0);
        assertEquals(mediaDir(), new File(path).getParentFile());
        assertTrue(new File(path).getName().startsWith("3GP_"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        block.findViewById(R.id.imageButton24).performClick();
        AlertDialog player = latestDialog();
        assertEquals("00:05", ((TextView) player.findViewById(R.id.textView9)).getText().toString());
        player.findViewById(R.id.imageButton32).performClick();
        assertFalse(ReflectionHelpers.<android.media.MediaPlayer>getField(main, "player").isPlaying());
        player.dismiss();
        idle();

        block.findViewById(R.id.imageButton27).performClick();
        clickPopupItem(R.id.comment_audio);
        assertEquals(View.VISIBLE, block.findViewById(R.id.editText).getVisibility());
        block.findViewById(R.id.imageButton27).performClick();
        clickPopupItem(R.id.remove_audio);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.audioBox).getVisibility());
    }

    @Test
    public void savingInsertsARowAndATakenTitleIsOverwritten() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.imageButton10).performClick();
        assertEquals(main.getString(R.string.empty_note), ShadowToast.getTextOfLatestToast());
        add(main, R.id.add_text);
        ((EditText) main.findViewById(R.id.editText2)).setText("first");
        save(main, "Shopping");
        assertEquals("first", row("Shopping")[1]);
        ((EditText) main.findViewById(R.id.editText2)).setText("second");
        save(main, "Shopping");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("second", row("Shopping")[1]);
    }

    @Test
    public void videoIsRecordedThroughTheCameraAppPlayedCommentedAndRemoved() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(camera, filter);
        MainActivity main = start(MainActivity.class);
        add(main, R.id.video);
        View block = ((GridLayout) main.findViewById(R.id.videoGridLayout)).getChildAt(0);
        block.findViewById(R.id.imageButton29).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File cancelled = new File(mediaDir(), capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        assertTrue(cancelled.createNewFile());
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());

        block.findViewById(R.id.imageButton29).performClick();
        capture = shadowOf(main).getNextStartedActivityForResult().intent;
        File video = new File(mediaDir(), capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        assertTrue(video.getName().startsWith("MP4_"));
        assertTrue(video.createNewFile());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        block.findViewById(R.id.imageButton28).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals(video.getName(), viewer.getData().getLastPathSegment());

        block.findViewById(R.id.imageButton30).performClick();
        clickPopupItem(R.id.comment_video);
        assertEquals(View.VISIBLE, block.findViewById(R.id.editText3).getVisibility());
        block.findViewById(R.id.imageButton30).performClick();
        clickPopupItem(R.id.remove_video);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.videoBox).getVisibility());
    }

    @Test
    public void imagesAreTakenPickedChangedViewedCommentedAndRemoved() throws Exception {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.image);
        choose(R.id.take_photo);
        File photo = takePhoto(main);
        nextSecond();
        add(main, R.id.image);
        choose(R.id.pick_image);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeImage(gallery, Color.BLUE);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        idle();
        GridLayout grid = main.findViewById(R.id.imagesGridLayout);
        assertEquals(2, grid.getChildCount());

        nextSecond();
        View first = grid.getChildAt(0);
        first.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.take_photo);
        File changed = takePhoto(main);
        assertEquals(2, grid.getChildCount());
        assertFalse(photo.exists());

        first.findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(changed.getName(), viewer.getData().getLastPathSegment());

        first.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.comment_image);
        assertEquals(View.VISIBLE, first.findViewById(R.id.editText4).getVisibility());
        first.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.remove_image);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, grid.getChildCount());
    }
}
