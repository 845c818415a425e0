/*
 * Tests the drawing pad on its own and as reached from MainActivity and MainActivityOld. They
 * check that saved files show the drawn strokes, where the result points and which file gets
 * written. They also check that undo, redo, tools, pen colour and canvas colour behave and survive
 * a recreation. Strokes go in as touch events, and results are checked by decoding the written
 * JPEG and testing single pixels. LINE and LOWER_LINE are horizontal strokes at y 50 and y 120, so
 * the points (160, 50) and (160, 120) tell whether each line reached the file.
 */
package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DrawingTest extends AppTest {
    /**
     * Both lines run from x 20 to 300, crossing x 160, where the pixels are checked.
     */
    private static final float[] LINE = {20, 50, 160, 50, 300, 50};
    private static final float[] LOWER_LINE = {20, 120, 160, 120, 300, 120};

    @Test
    public void addMenuDrawingComesBackAsBlockAndReopensWithIt() {
        MainActivity main = start(MainActivity.class);
        // imageButton23 opens the add menu, whose drawing item starts the pad for a result.
        main.findViewById(R.id.imageButton23).performClick();
        clickPopupItem(R.id.drawing);
        Intent result = drawAndSave(main, LINE);
        String path = result.getStringExtra("drawingPath");
        assertEquals(mediaDir(), new File(path).getParentFile());
        // The default of 0 differs from the expected -1, so this passes only if the pad really
        // echoed -1.
        assertEquals(-1, result.getIntExtra("i", 0));
        assertTrue(isDark(pixel(path, 160, 50)));
        GridLayout grid = main.findViewById(R.id.drawingsGridLayout);
        assertEquals(1, grid.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawingBox).getVisibility());

        // Tapping the block's image starts the pad again with this drawing's path.
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent reopen = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(path, reopen.getStringExtra("drawingPath"));
        // The pad shows the drawing, so the first line is still there under the new one. A file
        // of this session is overwritten in place.
        assertEquals(path, drawAndSave(main, LOWER_LINE).getStringExtra("drawingPath"));
        assertTrue(isDark(pixel(path, 160, 50)));
        assertTrue(isDark(pixel(path, 160, 120)));
        // The edit replaced the block rather than adding a second one.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void drawActionOnImageBlockReturnsTheImageWithStrokes() throws Exception {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.imageButton23).performClick();
        clickPopupItem(R.id.image);
        // take_photo leads to the camera, which takePhoto answers with a white picture.
        choose(R.id.take_photo);
        File photo = takePhoto(main);
        View block = ((GridLayout) main.findViewById(R.id.imagesGridLayout)).getChildAt(0);
        block.findViewById(R.id.imageButton22).performClick();
        clickPopupItem(R.id.draw);
        Intent result = drawAndSave(main, LINE);
        // With a default of -1, a result of 0 shows the pad echoed the first block's index.
        assertEquals(0, result.getIntExtra("i", -1));
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("imagePath"));
        // The photo file itself was overwritten: the line is on it, and the lower row stays light.
        assertTrue(isDark(pixel(photo.getPath(), 160, 50)));
        assertFalse(isDark(pixel(photo.getPath(), 160, 120)));
    }

    @Test
    public void savedNotesDrawingIsKeptAndTheEditGoesToANewFile() throws Exception {
        File saved = mediaFile("saved.jpg");
        // The same path goes in as both drawingPath and oldDrawingPath, as for a saved note's
        // drawing, so save has to choose a new file.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("i", 0)
                .putExtra("drawingPath", saved.getPath()).putExtra("oldDrawingPath", saved.getPath());
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, intent).setup().get();
        stroke(pad.findViewById(R.id.drawPad), LINE);
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        String path = shadowOf(pad).getResultIntent().getStringExtra("drawingPath");
        assertNotEquals(saved.getPath(), path);
        // The saved file is still the 200 by 150 white picture that mediaFile wrote.
        assertFalse(isDark(pixel(saved.getPath(), 100, 50)));
        assertTrue(isDark(pixel(path, 160, 50)));
    }

    @Test
    public void backWithoutSavingCancelsAndWritesNothing() {
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup().get();
        stroke(pad.findViewById(R.id.drawPad), LINE);
        pad.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        // File.list gives null for a folder that does not exist, so the media folder was never
        // even created.
        assertNull(mediaDir().list());
    }

    @Test
    public void undoAndRedoFollowTheStrokes() {
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup().get();
        View undo = pad.findViewById(R.id.undoBtn);
        View redo = pad.findViewById(R.id.redoBtn);
        assertFalse(undo.isEnabled());
        stroke(pad.findViewById(R.id.drawPad), LINE);
        stroke(pad.findViewById(R.id.drawPad), LOWER_LINE);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // Trace: the first undo moves LOWER_LINE to the redo list, and the second empties the pad,
        // so undo turns off. Redo then brings back LINE, leaving LOWER_LINE still to redo, so both
        // buttons stay on.
        undo.performClick();
        assertTrue(redo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
        redo.performClick();
        assertTrue(undo.isEnabled());
        assertTrue(redo.isEnabled());
        // A new stroke ends the redo history.
        stroke(pad.findViewById(R.id.drawPad), LOWER_LINE);
        assertFalse(redo.isEnabled());
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        String path = shadowOf(pad).getResultIntent().getStringExtra("drawingPath");
        // A dark pixel at y 50 shows the redone stroke was LINE, and y 120 comes from the new
        // stroke after it.
        assertTrue(isDark(pixel(path, 160, 50)));
        assertTrue(isDark(pixel(path, 160, 120)));
    }

    @Test
    public void olderScreenDrawsAndDrawsOnItsImage() throws Exception {
        MainActivityOld old = start(MainActivityOld.class);
        // On the older screen imageButton5 starts the pad for a drawing, and imageButton9 later
        // starts it on the photo.
        old.findViewById(R.id.imageButton5).performClick();
        String drawing = drawAndSave(old, LINE).getStringExtra("drawingPath");
        assertTrue(isDark(pixel(drawing, 160, 50)));
        assertNotNull(((ImageView) old.findViewById(R.id.imageView2)).getDrawable());
        assertEquals(View.VISIBLE, old.findViewById(R.id.drawingBox).getVisibility());

        old.findViewById(R.id.imageButton4).performClick();
        choose(R.id.take_photo);
        File photo = takePhoto(old);
        old.findViewById(R.id.imageButton9).performClick();
        assertEquals(photo.getAbsolutePath(), drawAndSave(old, LINE).getStringExtra("imagePath"));
        assertTrue(isDark(pixel(photo.getPath(), 160, 50)));
    }

    @Test
    public void strokesColourAndToolSurviveAConfigurationChange() {
        ActivityController<DrawingPad> controller = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup();
        DrawingPad pad = controller.get();
        // Child 0 is the row's label; child 3 is the red swatch.
        ((ViewGroup) pad.findViewById(R.id.penColors)).getChildAt(3).performClick();
        pad.findViewById(R.id.fillBtn).performClick();
        stroke(pad.findViewById(R.id.drawPad), LINE);
        // recreate runs onSaveInstanceState and then a fresh onCreate with that bundle.
        pad = controller.recreate().get();
        // An enabled undo button and a disabled fill button show that the strokes and the tool
        // were restored.
        assertTrue(pad.findViewById(R.id.undoBtn).isEnabled());
        assertFalse(pad.findViewById(R.id.fillBtn).isEnabled());
        // With FILL still on, this closed shape from (20, 120) to (300, 200) is filled. Its middle
        // at (160, 160) is red only if the restored colour was applied.
        stroke(pad.findViewById(R.id.drawPad), 20, 120, 300, 120, 300, 200, 20, 200);
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        String path = shadowOf(pad).getResultIntent().getStringExtra("drawingPath");
        assertTrue(Color.red(pixel(path, 160, 160)) > 200 && Color.green(pixel(path, 160, 160)) < 100);
    }

    @Test
    public void aPenColourPickedWhileErasingWaitsForThePen() {
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup().get();
        ViewGroup penColors = pad.findViewById(R.id.penColors);
        // Child 4 is the green swatch, child 1 the black one.
        penColors.getChildAt(4).performClick();
        pad.findViewById(R.id.eraserBtn).performClick();
        penColors.getChildAt(1).performClick();
        // This erasing stroke on an empty pad leaves y 50 light. Only after penBtn does the colour
        // picked while erasing reach the pad, so the lower line must come out dark.
        stroke(pad.findViewById(R.id.drawPad), LINE);
        pad.findViewById(R.id.penBtn).performClick();
        stroke(pad.findViewById(R.id.drawPad), LOWER_LINE);
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        String path = shadowOf(pad).getResultIntent().getStringExtra("drawingPath");
        assertFalse(isDark(pixel(path, 160, 50)));
        assertTrue(isDark(pixel(path, 160, 120)));
    }

    @Test
    public void theCanvasColourSurvivesAConfigurationChangeUntilClearMakesItWhite() {
        ActivityController<DrawingPad> controller = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup();
        DrawingPad pad = controller.get();
        // Child 6 is the yellow swatch.
        ((ViewGroup) pad.findViewById(R.id.canvasColors)).getChildAt(6).performClick();
        pad.findViewById(R.id.eraserBtn).performClick();
        stroke(pad.findViewById(R.id.drawPad), LINE);
        pad = controller.recreate().get();
        // Both the erased line and the untouched canvas show the chosen colour after the
        // recreation.
        assertEquals(0xFFFFEB3B, shown(pad, 160, 50));
        assertEquals(0xFFFFEB3B, shown(pad, 160, 120));
        // Clear stores white, so the next recreation shows white.
        pad.findViewById(R.id.clearBtn).performClick();
        pad = controller.recreate().get();
        assertEquals(Color.WHITE, shown(pad, 160, 120));
    }

    @Test
    public void theEraserTakesStrokesOffDownToThePictureAndGivesThePenItsColourBack() throws Exception {
        File picture = mediaFile("JPEG_red.jpg");
        writeImage(picture, Color.RED);
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, new Intent().putExtra("imagePath", picture.getPath())).setup().get();
        DrawPadView drawPad = pad.findViewById(R.id.drawPad);
        // A pen stroke, then the eraser along the same line. Because imagePath is given with no
        // old path, saving overwrites the picture, and its red shows again at (160, 50).
        stroke(drawPad, LINE);
        pad.findViewById(R.id.eraserBtn).performClick();
        stroke(drawPad, LINE);
        // The view itself takes the eraser twice before the pen.
        drawPad.setStyle(DrawPadView.ERASER);
        drawPad.setStyle(DrawPadView.STROKE);
        // These calls switch the view directly, bypassing setTool, so no setColor runs. A dark
        // lower line therefore shows that the view gave the pen its colour back by itself.
        stroke(drawPad, LOWER_LINE);
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        int erased = pixel(picture.getPath(), 160, 50);
        assertTrue(Color.red(erased) > 200 && Color.green(erased) < 100);
        assertTrue(isDark(pixel(picture.getPath(), 160, 120)));
    }

    /** The colour the pad shows at this point. */
    private static int shown(DrawingPad pad, int x, int y) {
        // Renders the view the same way save does, so the result includes both the background and
        // the strokes.
        View drawPad = pad.findViewById(R.id.drawPad);
        Bitmap bitmap = Bitmap.createBitmap(drawPad.getWidth(), drawPad.getHeight(), Bitmap.Config.ARGB_8888);
        drawPad.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void unmountedStorageSaysSoAndStaysOnThePad() {
        DrawingPad pad = Robolectric.buildActivity(DrawingPad.class, new Intent()).setup().get();
        // Storage is removed only after the pad has started, so save is the only step that sees it
        // gone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pad.findViewById(R.id.saveDrawingBtn).performClick();
        assertEquals(pad.getString(R.string.check_sdcard), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
    }

    @Test
    public void editedSavedDrawingReplacesTheOldFileOnlyWhenTheNoteIsOverwritten() throws Exception {
        File saved = mediaFile("DRAWING_saved.jpg");
        // The drawing column holds each path followed by ';', which is also the form the final
        // assert expects.
        insert("Sketch", null, null, saved.getPath() + ";");
        MainActivity main = start(MainActivity.class);
        ((Toolbar) main.findViewById(R.id.toolbar3)).getMenu().findItem(R.id.search).expandActionView();
        idle();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        GridLayout grid = main.findViewById(R.id.drawingsGridLayout);
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        String edited = drawAndSave(main, LINE).getStringExtra("drawingPath");
        assertNotEquals(saved.getPath(), edited);
        assertTrue(saved.exists());
        save(main, "Sketch");
        // A second dialog follows the save, and its positive button overwrites the note. Only
        // after that is the old file gone.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Index 5 is the drawing column in insert's column order.
        assertEquals(edited + ";", row("Sketch")[5]);
        assertFalse(saved.exists());
        assertTrue(new File(edited).exists());
    }
}
