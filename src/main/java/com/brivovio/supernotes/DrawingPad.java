/*
 * Runs the drawing screen: it opens the picture the intent names, if any, and lets the user choose
 * pen colour, canvas colour, stroke width and tool, with undo and redo buttons that follow the
 * pad's stroke history. The strokes live in DrawPadView and the chosen settings in three fields
 * here. onSaveInstanceState writes both under fixed keys, and onCreate reads them back after
 * loading the picture and only then applies the tool. Save renders the pad into a bitmap and
 * writes it as a JPEG. It then returns the file's path, choosing between a new file and the given
 * one by comparing the input path with its old-path extra.
 */
package com.brivovio.supernotes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Drawing screen. With no extras it starts a blank drawing; with "drawingPath" or "imagePath" it
 * draws over that file. Save writes a JPEG to the media folder and returns its path under the same
 * key, with "i" echoed (-1 when none came). Back returns RESULT_CANCELED and writes nothing.
 */
public class DrawingPad extends AppCompatActivity {

    /**
     * The order of this array sets the order of the swatches in both the pen row and the canvas
     * row, because addSwatch appends one view per entry. Tests pick swatches by position, so
     * reordering the array shifts them. No entry is 0 (Color.BLACK is 0xFF000000), which is what
     * lets 0 mean that no canvas colour was chosen.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, 0xFFF44336, 0xFF4CAF50, 0xFF2196F3, 0xFFFFEB3B};

    private DrawPadView drawPad;
    private Button penBtn, fillBtn, eraserBtn, undoBtn, redoBtn;
    /**
     * The chosen pen colour, tool and canvas colour. DrawPadView resets them on every construction,
     * so they are kept here and applied again after a configuration change. The canvas colour is 0
     * until a swatch or Clear sets it, so a picture the pad opened on is shown again instead.
     */
    private int color = Color.BLACK, style = DrawPadView.STROKE, canvasColor;
    /**
     * The extra that names the input file and the result: "imagePath" when an image came in,
     * otherwise "drawingPath".
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_pad);
        drawPad = findViewById(R.id.drawPad);
        penBtn = findViewById(R.id.penBtn);
        fillBtn = findViewById(R.id.fillBtn);
        eraserBtn = findViewById(R.id.eraserBtn);
        undoBtn = findViewById(R.id.undoBtn);
        redoBtn = findViewById(R.id.redoBtn);

        // hasExtra tests for the key rather than its value, so "imagePath" wins even when both
        // keys came. With neither key present, the key is "drawingPath", path below is null and
        // the pad starts blank.
        key = getIntent().hasExtra("imagePath") ? "imagePath" : "drawingPath";
        String path = getIntent().getStringExtra(key);
        if (path != null) {
            // The display size goes to the decoder along with the path, and the bitmap it returns
            // becomes the pad's picture before any saved strokes are set.
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            drawPad.load(MainActivity.decodeSampledBitmapFromFile(path, size));
        }
        // Only a recreated activity has a bundle, and its keys match onSaveInstanceState. On a
        // first start the fields keep their initial values: a black pen, the STROKE tool and
        // canvas colour 0.
        if (savedInstanceState != null) {
            drawPad.setPaths(savedInstanceState.<PathData>getParcelableArrayList("paths"));
            drawPad.setPathsRedo(savedInstanceState.<PathData>getParcelableArrayList("pathsRedo"));
            color = savedInstanceState.getInt("color");
            style = savedInstanceState.getInt("style");
            canvasColor = savedInstanceState.getInt("canvasColor");
        }
        // A black canvas still counts as chosen here, since its value is not 0.
        if (canvasColor != 0) {
            drawPad.setBackgroundColor(canvasColor);
        }
        // This runs after the restore, so the pad gets the restored tool and, unless it is
        // erasing, the restored pen colour, and the matching tool button is disabled.
        setTool(style);

        // Each colour adds one swatch to the pen row and one to the canvas row. Each listener
        // captures the final loop variable, so a tap uses its own swatch's colour.
        for (final int swatchColor : COLORS) {
            addSwatch(R.id.penColors, swatchColor, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = swatchColor;
                    // The eraser has no colour of its own; setTool gives the pen this one.
                    if (style != DrawPadView.ERASER) {
                        drawPad.setColor(color);
                    }
                }
            });
            addSwatch(R.id.canvasColors, swatchColor, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour is stored as well as shown, so onSaveInstanceState carries it
                    // across a recreation.
                    canvasColor = swatchColor;
                    drawPad.setBackgroundColor(canvasColor);
                }
            });
        }

        final SizePreview sizePreview = findViewById(R.id.sizePreview);
        SeekBar sizeBar = findViewById(R.id.sizeBar);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's progress is used unchanged as the stroke width, and the preview
                // gets the same number, so the two always agree.
                drawPad.setPaintWidth(progress);
                sizePreview.setStrokeWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // One listener serves the three tool buttons. It is registered only on them, so any view
        // that is neither the pen nor the fill button is the eraser button.
        View.OnClickListener toolListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == penBtn) {
                    setTool(DrawPadView.STROKE);
                } else if (v == fillBtn) {
                    setTool(DrawPadView.FILL);
                } else {
                    setTool(DrawPadView.ERASER);
                }
            }
        };
        penBtn.setOnClickListener(toolListener);
        fillBtn.setOnClickListener(toolListener);
        eraserBtn.setOnClickListener(toolListener);

        // A new stroke clears the redo stack, so both buttons are updated once the finger lifts.
        drawPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateHistoryButtons();
                }
                // Returning false leaves the event unconsumed, so the pad's own touch handling
                // still gets every event and can draw.
                return false;
            }
        });
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawPad.undo();
                // The buttons are refreshed after each history change made here; without this they
                // would show the state from before the tap.
                updateHistoryButtons();
            }
        });
        redoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawPad.redo();
                updateHistoryButtons();
            }
        });
        findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // White is stored as the canvas colour, so a recreated pad sets a white background
                // instead of showing the opened picture again.
                canvasColor = Color.WHITE;
                drawPad.clearScreen();
                updateHistoryButtons();
            }
        });
        findViewById(R.id.saveDrawingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // This sets the first state of both buttons, which after a recreation reflects the
        // restored stroke and redo lists.
        updateHistoryButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys and types must match the reads in onCreate. The strokes and the redo entries
        // are stored as parcelable lists of PathData.
        outState.putParcelableArrayList("paths", drawPad.getPaths());
        outState.putParcelableArrayList("pathsRedo", drawPad.getPathsRedo());
        outState.putInt("color", color);
        outState.putInt("style", style);
        outState.putInt("canvasColor", canvasColor);
    }

    private void addSwatch(int rowId, int swatchColor, View.OnClickListener listener) {
        View swatch = new View(this);
        swatch.setBackgroundColor(swatchColor);
        swatch.setOnClickListener(listener);
        // A width of 0 with weight 1 splits the row's width equally among the weighted children,
        // and the 2-pixel margins keep the swatches apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(2, 2, 2, 2);
        LinearLayout row = findViewById(rowId);
        // addView appends, so the swatches follow any children the row already has, in COLORS
        // order.
        row.addView(swatch, params);
    }

    /**
     * The button of the chosen tool is disabled, so it shows which tool is on.
     */
    private void setTool(int tool) {
        style = tool;
        drawPad.setStyle(tool);
        // A colour is set only for STROKE and FILL. Switching from the eraser back to either one
        // puts the current pen colour on the pad.
        if (tool != DrawPadView.ERASER) {
            drawPad.setColor(color);
        }
        penBtn.setEnabled(tool != DrawPadView.STROKE);
        fillBtn.setEnabled(tool != DrawPadView.FILL);
        eraserBtn.setEnabled(tool != DrawPadView.ERASER);
    }

    private void updateHistoryButtons() {
        // Undo is enabled while the pad holds at least one stroke, and redo while its redo list is
        // not empty. For example, after two strokes and one undo, both buttons are on.
        undoBtn.setEnabled(drawPad.getPathsSize() > 0);
        redoBtn.setEnabled(drawPad.getPathsRedo().size() > 0);
    }

    /**
     * The saved note's own file, or no file at all, gets a new file, so that discarding the note
     * keeps its saved picture. A file of this session is overwritten in place. The file is
     * complete before the result is set.
     */
    private void save() {
        // Without mounted storage only a toast appears: no file is written, no result is set and
        // the pad stays open.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), R.string.check_sdcard, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isImage = key.equals("imagePath");
        String path = getIntent().getStringExtra(key);
        // The old-path extra names the file the saved note already refers to. It is compared with
        // path below to choose the target file.
        String oldPath = getIntent().getStringExtra(isImage ? "oldImagePath" : "oldDrawingPath");
        File rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Super Notes");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        // The bitmap has the pad's current size, and draw paints the background and strokes into
        // it, so the file holds what the screen shows.
        Bitmap bitmap = Bitmap.createBitmap(drawPad.getWidth(), drawPad.getHeight(), Bitmap.Config.ARGB_8888);
        drawPad.draw(new Canvas(bitmap));
        try {
            File drawingFile;
            // Three cases. A new drawing has no path, so it gets a new file. A saved note's file
            // has a path equal to oldPath, so it also gets a new one. A file written earlier in
            // this session differs from oldPath and is overwritten.
            if (path == null || path.equals(oldPath)) {
                // createTempFile adds a unique number, so two saves in the same second differ.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                drawingFile = File.createTempFile((isImage ? "JPEG_" : "DRAWING_") + timeStamp + "_", ".jpg", rootDir);
            } else {
                drawingFile = new File(path);
            }
            FileOutputStream out = new FileOutputStream(drawingFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Intent result = new Intent();
            result.putExtra(key, drawingFile.getAbsolutePath());
            // The caller's index is passed back unchanged, or -1 when the caller sent none.
            result.putExtra("i", getIntent().getIntExtra("i", -1));
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_SHORT).show();
        }
    }
}
