/*
 * Drives the Style screen under Robolectric and checks each colour choice in two places: the
 * "style" preferences and the backgrounds that the Style and MainActivity screens paint. The
 * helpers read those preferences, read a view's plain background colour, and set the three seek
 * bars of the colour popup. The tests cover a preset frame colour carried back to the main screen,
 * custom colours from the popup for single parts and for the frame, and the reset dialog.
 */
package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StyleTest extends AppTest {

    /**
     * Every read opens the same private file by name, so the values the activities wrote earlier
     * in a test are visible here.
     */
    private static SharedPreferences style() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("style", Context.MODE_PRIVATE);
    }

    private static int background(Activity activity, int id) {
        // The cast throws ClassCastException unless the background is a ColorDrawable, so only
        // views painted in one plain colour can be checked this way.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Moves the seek bars of the colour popup shown last to this hue, saturation and value, and taps OK. */
    private static void pickColor(int hue, int saturation, int value) {
        // Only the newest popup is used, so each call must come right after the click that opened
        // its popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((SeekBar) popup.findViewById(R.id.seekBar2)).setProgress(hue);
        ((SeekBar) popup.findViewById(R.id.seekBar3)).setProgress(saturation);
        ((SeekBar) popup.findViewById(R.id.seekBar4)).setProgress(value);
        popup.findViewById(R.id.button17).performClick();
    }

    @Test
    public void presetFrameColourIsSavedAndTheMainScreenTakesItOnReturn() {
        MainActivity main = start(MainActivity.class);
        clickMenuItem(main, R.id.style);
        // Style is started for a result, so the test builds it from the captured intent and later
        // hands the result back to main by hand.
        Intent styleIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Style style = Robolectric.buildActivity(Style.class, styleIntent).setup().get();
        style.findViewById(R.id.Black).performClick();
        assertEquals(Color.BLACK, background(style, R.id.layout));
        style.onBackPressed();
        // The result carries no data, so main must take the new frame colour from the saved
        // preferences.
        shadowOf(main).receiveResult(styleIntent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Color.BLACK, style().getInt("color", 0));
        // With a frame colour saved, toolbar3 is hidden and toolbar5 is shown in that colour.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar3).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar5).getVisibility());
        assertEquals(Color.BLACK, background(main, R.id.toolbar5));
        assertEquals(Color.BLACK, background(main, R.id.saveLayout));
    }

    @Test
    public void customColourPopupSetsPartsAndTheFrameWithItsWhiteIconSwitch() {
        Style style = start(Style.class);
        style.findViewById(R.id.textLayout).performClick();
        // Hue 120 at full saturation and value gives 0xFF00FF00, which is Color.GREEN, so the bars
        // map 100 to 1.0.
        pickColor(120, 100, 100);
        assertEquals(Color.GREEN, style().getInt("textLayoutColor", 0));
        assertEquals(Color.GREEN, background(style, R.id.textLayout));
        style.findViewById(R.id.imageButton18).performClick();
        pickColor(0, 100, 100);
        assertEquals(Color.RED, style().getInt("audioButtonColor", 0));

        style.findViewById(R.id.Custom).performClick();
        // A value of 50 halves the brightness, so hue 240 gives dark blue instead of Color.BLUE.
        pickColor(240, 100, 50);
        int navy = Color.HSVToColor(new float[] {240, 1, 0.5f});
        assertEquals(navy, background(style, R.id.layout));
        Switch whiteIcons = style.findViewById(R.id.switch1);
        assertEquals(View.VISIBLE, whiteIcons.getVisibility());
        whiteIcons.performClick();
        assertTrue(style().getBoolean("darkThemeForCustomColor", false));
        style.onBackPressed();
        assertEquals(navy, style().getInt("color", 0));
        // The saved frame colour is applied when a fresh MainActivity starts, with no result
        // passed back.
        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar5).getVisibility());
        assertEquals(navy, background(main, R.id.toolbar5));
    }

    @Test
    public void resetRestoresTheDefaultColours() {
        // commit writes at once, so Style finds these values when it is created.
        style().edit().putInt("textLayoutColor", Color.GREEN).putInt("drawingButtonColor", Color.RED).putInt("color", Color.BLUE).commit();
        Style style = start(Style.class);
        style.findViewById(R.id.textView7).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(style().contains("textLayoutColor"));
        assertFalse(style().contains("drawingButtonColor"));
        assertEquals(Color.WHITE, background(style, R.id.textLayout));
        // Reset removes only the colours of the parts; the frame colour stays saved.
        assertEquals(Color.BLUE, style().getInt("color", 0));
    }
}
