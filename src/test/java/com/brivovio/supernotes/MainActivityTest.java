/*
 * Exercises MainActivity under Robolectric by clicking its buttons, popup items and dialogs, then
 * checking views, toasts, started intents, preferences, stored rows and files on disk. Each test
 * starts a fresh activity through AppTest helpers. add opens the add menu to insert an audio,
 * video, image or text block into its grid, and commentThenRemove works a block through that
 * block's own menu. Media comes from data registered with the shadow player and retriever, from
 * test camera or mail activities, and from files created where the activity expects them. State
 * that lasts between starts lives in named preferences and the SuperNotes database, which tests
 * seed before start and read back with row.
 */
package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivityTest extends AppTest {

    /**
     * Opens a named private preferences file of the application, the same store the activity
     * reads, so tests can seed or inspect values such as the rating counter.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * imageButton23 shows the add menu, and the popup item chooses which kind of block is added.
     */
    private static void add(MainActivity main, int itemId) {
        main.findViewById(R.id.imageButton23).performClick();
        clickPopupItem(itemId);
    }

    /** Adds a comment to the block through its menu, then removes the block through the same menu. */
    private static void commentThenRemove(View block, int menuButton, int commentItem, int commentField, int removeItem) {
        block.findViewById(menuButton).performClick();
        clickPopupItem(commentItem);
        assertEquals(View.VISIBLE, block.findViewById(commentField).getVisibility());
        block.findViewById(menuButton).performClick();
        clickPopupItem(removeItem);
        // Removal happens only after the positive answer of the confirmation dialog, which is
        // pressed last.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void opensWithABlankNoteTitledWithTheDate() {
        MainActivity main = start(MainActivity.class);
        String title = ((TextView) main.findViewById(R.id.textViewSave)).getText().toString();
        // The title begins with today's date in the medium format, so an unsaved note has a title
        // from the start.
        assertTrue(title.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar3).getVisibility());
        // A positive height shows that setup really measured and laid out the general layout.
        assertTrue(main.findViewById(R.id.constraintLayoutGeneral).getHeight() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.textBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawingBox).getVisibility());
        idle();
        // Once queued work has run, the load item is hidden from this activity's toolbar menu.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.load).isVisible());
    }

    @Test
    public void darkFrameColourUsesTheWhiteIconToolbar() {
        // A black frame colour stored under style/color switches the activity to toolbar5 and
        // hides toolbar3.
        prefs("style").edit().putInt("color", Color.BLACK).commit();
        MainActivity main = start(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar5).getVisibility());
    }

    @Test
    public void ratingPromptComesOnTheFifteenthStartAndItsButtonsAnswer() {
        // The start counter sits at 13, so the next start shows no dialog and the one after it,
        // the fifteenth, shows the prompt.
        prefs("rating").edit().putInt("n", 13).commit();
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestDialog());
        MainActivity main = start(MainActivity.class);
        // button7 writes 8 back into the counter.
        latestDialog().findViewById(R.id.button7).performClick();
        assertEquals(8, prefs("rating").getInt("n", 0));
        // With the counter at 14, the very next start is the fifteenth; button3 opens the store
        // page and marks the prompt done.
        prefs("rating").edit().putInt("n", 14).commit();
        main = start(MainActivity.class);
        latestDialog().findViewById(R.id.button3).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.brivovio.supernotes"),
                shadowOf(main).getNextStartedActivity().getData());
        assertTrue(prefs("rating").getBoolean("done", false));
        // done is cleared along with the counter, so this start shows the prompt again for
        // button4, which also marks it done.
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
        // imageButton17 opens the text block's menu. Removal needs confirmation, after which the
        // box is hidden and its text cleared.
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
        // imageButton26 toggles recording: textView becomes visible when recording starts and
        // invisible when it stops.
        block.findViewById(R.id.imageButton26).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView).getVisibility());
        block.findViewById(R.id.imageButton26).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textView).getVisibility());
        // The recorded path is read from the private audioPaths list; it lies in the media
        // directory and carries the 3GP_ prefix.
        String path = ReflectionHelpers.<ArrayList<String>>getField(main, "audioPaths").get(0);
        assertEquals(mediaDir(), new File(path).getParentFile());
        assertTrue(new File(path).getName().startsWith("3GP_"));

        // Registering 5000 ms for this path lets the player dialog show the length: 5000 ms is 5
        // s, shown as 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        block.findViewById(R.id.imageButton24).performClick();
        AlertDialog player = latestDialog();
        assertEquals("00:05", ((TextView) player.findViewById(R.id.textView9)).getText().toString());
        // imageButton32 in the dialog leaves the player not playing; dismissing the dialog and
        // idling lets queued work finish before the block menu is used.
        player.findViewById(R.id.imageButton32).performClick();
        assertFalse(ReflectionHelpers.<android.media.MediaPlayer>getField(main, "player").isPlaying());
        player.dismiss();
        idle();

        commentThenRemove(block, R.id.imageButton27, R.id.comment_audio, R.id.editText, R.id.remove_audio);
        // With its only block removed, the audio grid is empty and the audio box is hidden.
        assertEquals(0, ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.audioBox).getVisibility());
    }

    @Test
    public void leavingWhileRecordingLetsTheMicrophoneGo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        add(main, R.id.audio);
        ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildAt(0).findViewById(R.id.imageButton26).performClick();
        // The recorder is taken from the private field. After back, a negative answer to the save
        // prompt and the full lifecycle to destroy, it must be in the released state.
        MediaRecorder recorder = ReflectionHelpers.getField(main, "recorder");
        main.onBackPressed();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void recordingWaitsForTheMicrophonePermission() {
        // RECORD_AUDIO is denied first, so pressing record asks for it with request code 100
        // instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start(MainActivity.class);
        add(main, R.id.audio);
        View recButton = ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildAt(0).findViewById(R.id.imageButton26);
        recButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // A denied result shows the permission_denied toast and leaves the recording indicator
        // invisible.
        main.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textView).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the result for code 100 starts the recording that was
        // asked for, so the indicator shows.
        main.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void savingInsertsARowAndATakenTitleIsOverwritten() {
        MainActivity main = start(MainActivity.class);
        // Saving with no blocks only shows the empty_note toast.
        main.findViewById(R.id.imageButton10).performClick();
        assertEquals(main.getString(R.string.empty_note), ShadowToast.getTextOfLatestToast());
        add(main, R.id.add_text);
        ((EditText) main.findViewById(R.id.editText2)).setText("first");
        save(main, "Shopping");
        assertEquals("first", row("Shopping")[1]);
        ((EditText) main.findViewById(R.id.editText2)).setText("second");
        // Saving again under a title already taken asks before overwriting; the positive answer
        // replaces the row's text.
        save(main, "Shopping");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("second", row("Shopping")[1]);
    }

    @Test
    public void videoIsRecordedThroughTheCameraAppPlayedCommentedAndRemoved() throws Exception {
        // A test camera activity that accepts ACTION_VIDEO_CAPTURE in the default category lets
        // the capture intent resolve.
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
        // The activity names its output file through EXTRA_OUTPUT. The test creates that file in
        // the media directory, as the camera would, and a cancelled result must delete it.
        File cancelled = new File(mediaDir(), capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        assertTrue(cancelled.createNewFile());
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());

        block.findViewById(R.id.imageButton29).performClick();
        capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // This time the file exists and the result is OK, so the block keeps the MP4_ file and
        // imageButton28 opens it as video/mp4.
        File video = new File(mediaDir(), capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        assertTrue(video.getName().startsWith("MP4_"));
        assertTrue(video.createNewFile());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        block.findViewById(R.id.imageButton28).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals(video.getName(), viewer.getData().getLastPathSegment());

        commentThenRemove(block, R.id.imageButton30, R.id.comment_video, R.id.editText3, R.id.remove_video);
        assertEquals(View.GONE, main.findViewById(R.id.videoBox).getVisibility());
    }

    @Test
    public void imagesAreTakenPickedChangedViewedCommentedAndRemoved() throws Exception {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.image);
        // take_photo and pick_image are chosen from the image source menu; takePhoto returns the
        // photo's file so that later deletions can be checked.
        choose(R.id.take_photo);
        File photo = takePhoto(main);
        // The clock moves to the next second before each new file, since media names seen here,
        // such as MP4_20200101_101010, carry a timestamp.
        nextSecond();
        add(main, R.id.image);
        choose(R.id.pick_image);
        // The gallery is reached through ACTION_PICK; its result carries the URI of a blue JPEG
        // written to the cache directory.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeImage(gallery, Color.BLUE);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        // idle lets the picked image load, after which both blocks are in the grid.
        idle();
        GridLayout grid = main.findViewById(R.id.imagesGridLayout);
        assertEquals(2, grid.getChildCount());

        nextSecond();
        View first = grid.getChildAt(0);
        // Changing the first block through the camera replaces its image in place, so there are
        // still two blocks, and deletes the old photo file.
        first.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.take_photo);
        File changed = takePhoto(main);
        assertEquals(2, grid.getChildCount());
        assertFalse(photo.exists());
        // A change cancelled in the camera keeps the image the block had.
        nextSecond();
        first.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.take_photo);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // The viewer intent is typed image/jpeg and points at the file from the last successful
        // change.
        first.findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(changed.getName(), viewer.getData().getLastPathSegment());

        commentThenRemove(first, R.id.imageButton22, R.id.comment_image, R.id.editText4, R.id.remove_image);
        // Removing the first block leaves only the picked image.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void removingTheLastVideoKeepsTheRecordingInTheSavedNote() {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.audio);
        View recButton = ((GridLayout) main.findViewById(R.id.audioGridLayout)).getChildAt(0).findViewById(R.id.imageButton26);
        recButton.performClick();
        // Two presses start and stop one recording, giving one audio path.
        recButton.performClick();
        add(main, R.id.video);
        View video = ((GridLayout) main.findViewById(R.id.videoGridLayout)).getChildAt(0);
        // Removing the only video block must leave the audio list alone; the audio column is the
        // recording's path followed by ';'.
        video.findViewById(R.id.imageButton30).performClick();
        clickPopupItem(R.id.remove_video);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        String path = ReflectionHelpers.<ArrayList<String>>getField(main, "audioPaths").get(0);
        save(main, "Memo");
        assertEquals(path + ";", row("Memo")[2]);
    }

    @Test
    public void aChangedImageOpensAfterAnEarlierOneGoesAndAnAbandonedChangeLeavesAddingAlone() throws Exception {
        MainActivity main = start(MainActivity.class);
        add(main, R.id.image);
        choose(R.id.take_photo);
        takePhoto(main);
        nextSecond();
        add(main, R.id.image);
        choose(R.id.take_photo);
        takePhoto(main);
        nextSecond();
        GridLayout grid = main.findViewById(R.id.imagesGridLayout);
        View second = grid.getChildAt(1);
        // The second block is changed and then the first is removed, so the changed block moves to
        // index 0, yet its own image view still opens the changed file.
        second.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.take_photo);
        File changed = takePhoto(main);
        grid.getChildAt(0).findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.remove_image);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        second.findViewById(R.id.imageView).performClick();
        assertEquals(changed.getName(), shadowOf(main).getNextStartedActivity().getData().getLastPathSegment());

        second.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.pick_image);
        // After a change abandoned in the gallery, the next photo must be added as a new block
        // rather than replace one. Adding gives two blocks, and the changed file stays.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        nextSecond();
        add(main, R.id.image);
        choose(R.id.take_photo);
        takePhoto(main);
        assertEquals(2, grid.getChildCount());
        assertTrue(changed.exists());
    }

    @Test
    public void anImageAddedToAnOpenedNoteIsChangedFromTheGallery() throws Exception {
        // insert stores a note by title, text, image and drawing columns, each path followed by
        // ';'; this note has one saved image.
        File saved = mediaFile("JPEG_saved.jpg");
        insert("Album", null, saved.getPath() + ";", null);
        MainActivity main = start(MainActivity.class);
        ((Toolbar) main.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.search).expandActionView();
        idle();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        add(main, R.id.image);
        choose(R.id.take_photo);
        File photo = takePhoto(main);
        nextSecond();
        GridLayout grid = main.findViewById(R.id.imagesGridLayout);
        // Index 1 is the photo added in this session, after the saved image at index 0. Changing
        // it from the gallery deletes the new photo, but the saved image's file remains.
        grid.getChildAt(1).findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.change);
        choose(R.id.pick_image);
        File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeImage(gallery, Color.BLUE);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gallery)));
        assertEquals(2, grid.getChildCount());
        assertFalse(photo.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void searchListsFiltersAndOpensANoteAfterAskingToSave() throws Exception {
        File drawing = mediaFile("DRAWING_1.jpg");
        insert("Beta", "bananas", null, null);
        // Alpha has one drawing, which should appear in the drawings grid once the note is opened.
        insert("Alpha", "apples", null, drawing.getPath() + ";");
        MainActivity main = start(MainActivity.class);
        add(main, R.id.add_text);
        Toolbar toolbar = main.findViewById(R.id.toolbar3);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        search.expandActionView();
        idle();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Alpha comes first although it was inserted second, so the list is not in insertion
        // order.
        assertEquals("Alpha", list.getAdapter().getItem(0));
        ((SearchView) search.getActionView()).setQuery("ET", false);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The text block added earlier is unsaved, so opening a note asks to save; the negative
        // answer discards the block and loads Beta.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Beta", ((TextView) main.findViewById(R.id.textViewSave)).getText().toString());
        assertEquals("bananas", ((EditText) main.findViewById(R.id.editText2)).getText().toString());

        search.expandActionView();
        idle();
        // Beta was just loaded and is unchanged, so no save prompt comes up, and the list hides
        // once Alpha opens.
        list.performItemClick(null, 0, 0);
        assertEquals("apples", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
        assertEquals(1, ((GridLayout) main.findViewById(R.id.drawingsGridLayout)).getChildCount());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void newNoteAsksToSaveAndDeleteRemovesTheRowAndItsFiles() throws Exception {
        File shared = mediaFile("JPEG_shared.jpg");
        File own = mediaFile("DRAWING_own.jpg");
        // Both notes use the shared image, while the drawing belongs to Mine only.
        insert("Other", null, shared.getPath() + ";", null);
        insert("Mine", "text", shared.getPath() + ";", own.getPath() + ";");
        MainActivity main = start(MainActivity.class);
        add(main, R.id.add_text);
        // new_note with an unsaved block asks save_new_q; the negative answer discards the block
        // and hides the text box.
        clickMenuItem(main, R.id.new_note);
        assertEquals(main.getString(R.string.save_new_q), shadowOf(latestDialog()).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, main.findViewById(R.id.textBox).getVisibility());

        Toolbar toolbar = main.findViewById(R.id.toolbar3);
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        idle();
        ListView list = main.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        assertEquals("Mine", ((TextView) main.findViewById(R.id.textViewSave)).getText().toString());
        // imageButton11 deletes the opened note after confirmation. The row goes and Mine's own
        // drawing file is deleted, while the image still used by Other is kept.
        main.findViewById(R.id.imageButton11).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(row("Mine"));
        assertFalse(own.exists());
        assertTrue(shared.exists());
        assertEquals(main.getString(R.string.deleted_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCheckedTextAndFilesAndBackLeavesShareMode() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Sharing an empty note is refused with the empty_note toast.
        clickMenuItem(main, R.id.share);
        assertEquals(main.getString(R.string.empty_note), ShadowToast.getTextOfLatestToast());
        add(main, R.id.add_text);
        ((EditText) main.findViewById(R.id.editText2)).setText("hello");
        add(main, R.id.image);
        choose(R.id.take_photo);
        File photo = takePhoto(main);
        // In share mode the share box and each block's checkbox appear; checkBox selects the text
        // and checkBox4 the image.
        clickMenuItem(main, R.id.share);
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareBox).getVisibility());
        CheckBox imageBox = ((GridLayout) main.findViewById(R.id.imagesGridLayout)).getChildAt(0).findViewById(R.id.checkBox4);
        assertEquals(View.VISIBLE, imageBox.getVisibility());
        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(true);
        imageBox.setChecked(true);
        // button25 sends ACTION_SEND_MULTIPLE with the text as EXTRA_TEXT and the checked files as
        // EXTRA_STREAM.
        main.findViewById(R.id.button25).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(photo.getName(), streams.get(0).getLastPathSegment());

        // button24 leaves share mode and hides the box and the block checkboxes again.
        main.findViewById(R.id.button24).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.shareBox).getVisibility());
        assertEquals(View.GONE, imageBox.getVisibility());
    }

    @Test
    public void backWithUnsavedWorkAsksToSaveBeforeClosing() {
        MainActivity main = start(MainActivity.class);
        // With nothing added, back finishes at once. With a block added it asks
        // save_before_closing, and it finishes after the negative answer.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        main = start(MainActivity.class);
        add(main, R.id.add_text);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.save_before_closing), shadowOf(latestDialog()).getMessage().toString());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackWritesAMailOrSaysThereIsNoMailAppAndMoreAppsOpensTheStore() {
        MainActivity main = start(MainActivity.class);
        // With activity checking on, an intent that no app resolves is not started, so feedback
        // with no mail app shows no_email_clients.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenuItem(main, R.id.send_feedback);
        assertEquals(main.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
        // A test mail app for ACTION_SENDTO with the mailto scheme lets the feedback intent
        // resolve; the intent carries mailto: and the app name as its subject.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        clickMenuItem(main, R.id.send_feedback);
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertEquals(main.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Checking is turned off again so that the store intent starts even though no app handles
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        clickMenuItem(main, R.id.more_apps);
        assertEquals("play.google.com", shadowOf(main).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void firstStartImportsTheRecoveryFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        try (FileWriter out = new FileWriter(new File(root, "super_notes_data_recover.txt"))) {
            out.write("Old note/*\\remember\nthis/*\\/*\\/*\\/*\\");
        }
        File leftover = new File(root, "NoteImg.jpg");
        writeImage(leftover, Color.WHITE);
        start(MainActivity.class);
        // The import keeps the text's newline and stores an empty field as null. Afterwards the
        // recovery file and the leftover NoteImg.jpg are deleted, and dataRecovered is set.
        assertEquals("remember\nthis", row("Old note")[1]);
        assertNull(row("Old note")[4]);
        assertFalse(new File(root, "super_notes_data_recover.txt").exists());
        assertFalse(leftover.exists());
        assertTrue(prefs("recoverData").getBoolean("dataRecovered", false));
    }

    @Test
    public void savedVideosWithoutThumbnailsGetOneWhenTheirFileIsThere() throws Exception {
        // Marking the data as already recovered skips the import on start.
        prefs("recoverData").edit().putBoolean("dataRecovered", true).commit();
        File video = mediaFile("MP4_20200101_101010.mp4");
        DataSource source = DataSource.toDataSource(video.getPath());
        // The shadow retriever is given a 64x48 size, a 2000 ms duration and a frame at 1,000,000
        // µs, which is 1 s into the 2 s clip, so that a thumbnail can be made.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(source, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("SuperNotes", 0, null);
        // The table is created by hand in the column order row reads: title, text, audio, video,
        // image, drawing.
        db.execSQL("CREATE TABLE IF NOT EXISTS Notes (title TEXT, text TEXT, audio TEXT, video TEXT, image TEXT, drawing TEXT);");
        // Gone points at a video file that does not exist, so it must get no thumbnail.
        db.execSQL("INSERT INTO Notes (title, video) VALUES ('Gone', ?)", new Object[] {new File(mediaDir(), "MP4_20200101_111111.mp4").getPath()});
        db.execSQL("INSERT INTO Notes (title, video) VALUES ('Clip', ?)", new Object[] {video.getPath()});
        start(MainActivity.class);
        // The thumbnail name takes the time part, 101010, of the video name; the video column
        // becomes the video path, '*', then the thumbnail path.
        File thumbnail = new File(mediaDir(), "JPEG_THUMB_101010.jpg");
        assertEquals(video.getPath() + "*" + thumbnail.getPath(), row("Clip")[3]);
        assertTrue(thumbnail.exists());
        assertFalse(new File(mediaDir(), "JPEG_THUMB_111111.jpg").exists());
    }
}
