/*
 * Drives MainActivityOld through Robolectric the way a user would, by pressing its buttons and
 * menu items, then checks what the activity saved or loaded and what became of its recorder and
 * player. AppTest helpers start the activity, save it under a title and read a stored note back
 * with row. The row indexes follow the Notes columns title, text, audio, video, image, drawing, so
 * [1] is the text, [2] the audio and [5] the drawings. record presses start and then stop, and
 * creates the file named by the activity's private audioPath field.
 */
package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

public class MainActivityOldTest extends AppTest {

    @Test
    public void opensSavesANoteAndLoadsItBack() throws Exception {
        MainActivityOld old = start(MainActivityOld.class);
        old.findViewById(R.id.imageButton).performClick();
        ((EditText) old.findViewById(R.id.editText2)).setText("older text");
        old.findViewById(R.id.imageButton5).performClick();
        // The drawing's path comes back in the result intent. The drawing column stores paths each
        // ended by ';', so the first piece is this drawing.
        String drawing = drawAndSave(old, new float[] {20, 50, 300, 50}).getStringExtra("drawingPath");
        save(old, "Old screen");
        assertEquals("older text", row("Old screen")[1]);
        assertEquals(drawing, row("Old screen")[5].split(";")[0]);

        clickMenuItem(old, R.id.new_note);
        assertEquals("", ((EditText) old.findViewById(R.id.editText2)).getText().toString());
        clickMenuItem(old, R.id.load);
        // Loading hides the search menu item and shows the search layout, with the saved notes
        // listed in it.
        assertFalse(((Toolbar) old.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.search).isVisible());
        assertEquals(View.VISIBLE, old.findViewById(R.id.searchLayout).getVisibility());
        ListView list = old.findViewById(R.id.listView);
        // Position 0 is the only saved note; idle lets queued work finish before the loaded fields
        // are read.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Old screen", ((TextView) old.findViewById(R.id.textViewSave)).getText().toString());
        assertEquals("older text", ((EditText) old.findViewById(R.id.editText2)).getText().toString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.drawingBox).getVisibility());
    }

    @Test
    public void aRecordingMadeAfterTheLastOneWasRemovedIsKeptOnSave() throws Exception {
        MainActivityOld old = start(MainActivityOld.class);
        // imageButton2 is pressed before each recording. Pressed again with a recording present,
        // it asks to remove it, and the positive answer deletes that file, as the last assertion
        // checks.
        old.findViewById(R.id.imageButton2).performClick();
        File removed = record(old);
        old.findViewById(R.id.imageButton2).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        old.findViewById(R.id.imageButton2).performClick();
        // Advances time before recording again, so the new recording is not made in the same
        // second as the removed one.
        nextSecond();
        File kept = record(old);
        save(old, "Voice");
        // The audio column holds exactly the kept path, with no entry left for the removed
        // recording.
        assertEquals(kept.getPath(), row("Voice")[2]);
        assertTrue(kept.exists());
        assertFalse(removed.exists());
    }

    @Test
    public void leavingWhileRecordingOrPlayingLetsTheMicrophoneAndThePlayerGo() throws Exception {
        ActivityController<MainActivityOld> controller = Robolectric.buildActivity(MainActivityOld.class).setup();
        MainActivityOld old = controller.get();
        old.findViewById(R.id.imageButton2).performClick();
        old.findViewById(R.id.imageButton8).performClick();
        // The recorder is read from the private field so that its state can still be checked after
        // the activity is destroyed.
        MediaRecorder recorder = ReflectionHelpers.getField(old, "recorder");
        old.onBackPressed();
        // Back raises a save prompt; the negative answer closes without saving, and the lifecycle
        // is then driven through to destroy.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        controller = Robolectric.buildActivity(MainActivityOld.class).setup();
        old = controller.get();
        old.findViewById(R.id.imageButton2).performClick();
        // MediaInfo(5000, 0) gives the recorded file a 5000 ms duration and no preparation delay,
        // so imageButton6 can start playback at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record(old).getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        old.findViewById(R.id.imageButton6).performClick();
        MediaPlayer player = ReflectionHelpers.getField(old, "player");
        assertTrue(player.isPlaying());
        old.onBackPressed();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
        // END is the state a shadow player reaches once released, so destroying the activity must
        // have freed it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Records and stops; the file is written as the device's recorder would. */
    private static File record(MainActivityOld old) throws IOException {
        old.findViewById(R.id.imageButton8).performClick();
        old.findViewById(R.id.imageButton7).performClick();
        File file = new File(ReflectionHelpers.<String>getField(old, "audioPath"));
        assertTrue(file.createNewFile());
        return file;
    }
}
