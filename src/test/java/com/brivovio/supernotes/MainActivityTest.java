package com.brivovio.supernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;

public class MainActivityTest extends AppTest {

    @Test
    public void opensWithABlankNoteTitledWithTheDate() {
        MainActivity main = start(MainActivity.class);
        String title = ((TextView) main.findViewById(R.id.textViewSave)).getText().toString();
        assertTrue(title.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawingBox).getVisibility());
    }
}
