package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityOldTest extends AppTest {

    @Test
    public void opensSavesANoteAndLoadsItBack() throws Exception {
        MainActivityOld old = start(MainActivityOld.class);
        old.findViewById(R.id.imageButton).performClick();
        ((EditText) old.findViewById(R.id.editText2)).setText("older text");
        old.findViewById(R.id.imageButton5).performClick();
        String drawing = drawAndSave(old, new float[] {20, 50, 300, 50}).getStringExtra("drawingPath");
        save(old, "Old screen");
        assertEquals("older text", row("Old screen")[1]);
        assertEquals(drawing, row("Old screen")[5].split(";")[0]);

        clickMenuItem(old, R.id.new_note);
        assertEquals("", ((EditText) old.findViewById(R.id.editText2)).getText().toString());
        clickMenuItem(old, R.id.load);
        assertEquals(View.VISIBLE, old.findViewById(R.id.searchLayout).getVisibility());
        ListView list = old.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Old screen", ((TextView) old.findViewById(R.id.textViewSave)).getText().toString());
        assertEquals("older text", ((EditText) old.findViewById(R.id.editText2)).getText().toString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.drawingBox).getVisibility());
    }
}
