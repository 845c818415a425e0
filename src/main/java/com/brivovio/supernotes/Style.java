/*
 * Runs a color settings screen: the user picks a frame and toolbar color from nine presets or a
 * custom HSV color, and sets background and icon colors for the text, audio, video, image and
 * drawing elements. onCreate restores every color from the "style" preferences and wires each
 * preview to customColor. customColor builds a popup with hue, saturation and value SeekBars,
 * whose track gradients come from getPaintGradient; its OK button saves the chosen color under the
 * given key and applies it to the matching view. Element colors are committed at once, while the
 * frame color lives in the color field and is written by onBackPressed. The shared darkTheme flag
 * decides whether toolbar title and icons are white, and invalidateOptionsMenu carries its changes
 * to the toolbar through onCreateOptionsMenu.
 */
package com.brivovio.supernotes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * Activity state is held in fields so that the many anonymous listeners and the popup's OK and
 * Cancel handlers can read and change it after onCreate returns.
 */
public class Style extends AppCompatActivity {
    /**
     * Preset frame colors as opaque ARGB ints. getId maps each one to its RadioButton, and the
     * preset listeners map back, so a new preset needs a case in both places.
     */
    private final int ORANGE = 0xFFFF9800;
    private final int BLACK = 0xFF000000;
    private final int BLUE = 0xFF0099CC;
    private final int BLUE_GRAY = 0xFF4486A6;
    private final int GRAY = 0xFF9E9E9E;
    private final int DARK_GRAY = 0xFF212121;
    private final int GREEN = 0xFF388E3C;
    private final int PINK = 0xFFF06292;
    private final int PURPLE = 0xFFD500F9;

    /**
     * True when toolbar text and icons should be white. onCreate derives it, the preset and
     * custom-switch listeners change it, and onCreateOptionsMenu applies it.
     */
    private boolean darkTheme;
    private Toolbar toolbar;
    private ImageButton saveBtn, addBtn, deleteBtn;
    private ConstraintLayout layout, textLayout, audioLayout, videoLayout, imageLayout, drawingLayout;
    private AlertDialog.Builder dialogInfo, dialog;
    private TextView textSample;
    private ImageButton audioButton, videoButton, imageButton, drawingButton;
    /**
     * Current frame color. It starts from the saved "color" preference, changes with each preset
     * or custom pick, and is saved again by onBackPressed.
     */
    int color; // Used to restore color of frameLayout
    /**
     * Popup from the most recent customColor call. Its OK and Cancel handlers dismiss whatever
     * this field holds, so callers store the returned popup here before showing it.
     */
    private PopupWindow popupwindow_obj;
    /**
     * The nine preset buttons. They are used to attach listeners and by uncheckOthers to clear
     * every button except the chosen one.
     */
    private ArrayList<RadioButton> rbList;
    /**
     * True while the frame uses a custom color. The Custom button's dismiss listener reads it to
     * decide whether Custom stays checked.
     */
    private boolean isNowCustom;
    /**
     * Private "style" preferences holding every element color key, the frame color and the
     * darkThemeForCustomColor flag.
     */
    private SharedPreferences file;

    /**
     * Restores saved colors into the views, then wires the tap handlers, the reset dialog, the
     * preset buttons and the ad banner. The handlers rely on fields such as toolbar, layout and
     * the element views, which are assigned above the listeners that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file = getSharedPreferences("style", MODE_PRIVATE);

        //Restore color of toolbar and frameLayout
        color = file.getInt("color", ORANGE);
        // Black and dark gray always need white toolbar content; any other color is dark only if
        // the custom switch was turned on. Example: a saved 0xFF212121 gives darkTheme true
        // without looking at the flag.
        if (color == BLACK || color == DARK_GRAY || file.getBoolean
                ("darkThemeForCustomColor", false)) {
            darkTheme = true;
        }
        // Picks the compact layout when the display is 800 pixels tall or less. Both layouts are
        // searched for the same ids below.
        if (getScreenHeight() <= 800) {
            setContentView(R.layout.activity_style_800);
        } else {
            setContentView(R.layout.activity_style);
        }

        /*
        Setting up toolbar
         */
        toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // An orange frame leaves the toolbar with its layout background; any other saved color
        // replaces it.
        if (color != ORANGE) {
            toolbar.setBackgroundColor(color);
        }

        //Toolbar icons
        saveBtn = findViewById(R.id.imageButton15);
        addBtn = findViewById(R.id.imageButton31);
        deleteBtn = findViewById(R.id.imageButton16);
        // Matches the toolbar content to a dark frame right away. onCreateOptionsMenu repeats the
        // same coloring whenever the menu is rebuilt.
        if (darkTheme) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(color);
            saveBtn.setColorFilter(Color.WHITE);
            addBtn.setColorFilter(Color.WHITE);
            deleteBtn.setColorFilter(Color.WHITE);
        }

        /*
        Setting up frameLayout
         */
        layout = findViewById(R.id.layout);
        if (color != ORANGE) {
            layout.setBackgroundColor(color);
        }

        //Info button configuration
        dialogInfo = new AlertDialog.Builder(this);
        // The same builder is reused on every tap. Setting the title, message and button again
        // only overwrites the same values.
        Button infoBtn = findViewById(R.id.button26);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInfo.setTitle(R.string.info_title)
                        .setMessage(R.string.info_message)
                        .setPositiveButton(R.string.ok, null);
                dialogInfo.create().show();
            }
        });

        /*
        Restore text element customizations
         */
        textLayout = findViewById(R.id.textLayout);
        // White is the text element's background until a color is saved under textLayoutColor.
        textLayout.setBackgroundColor(file.getInt("textLayoutColor", Color.WHITE));
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker on the view's current background. The ColorDrawable cast holds
                // because setBackgroundColor has already given the view a ColorDrawable
                // background.
                popupwindow_obj = customColor("textLayoutColor",
                        ((ColorDrawable)textLayout.getBackground()).getColor());
                // The offsets are in pixels and shift the popup left of and up from the tapped
                // view.
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });
        textSample = findViewById(R.id.textView5);
        textSample.setTextColor(file.getInt("textColor", BLACK));
        textSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text color is read straight from the view, so the picker opens on the color
                // that is shown.
                popupwindow_obj = customColor("textColor",
                        textSample.getCurrentTextColor());
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });

        /*
        Restore customizations of media elements

        Set up preview layout of media element
        Set up media buttons
         */

        /*
        Set up appropriate media element layout preview colors and media button colors
         */
        //Audio element
        audioLayout = findViewById(R.id.audioLayout);
        // Each media element pairs a background key, which defaults to a color resource, with an
        // icon tint key that defaults to black. The same two-key pattern repeats for video, image
        // and drawing.
        audioLayout.setBackgroundColor(file.getInt("audioColor",
                ContextCompat.getColor(Style.this,
                        R.color.blue_light)));
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow_obj = customColor("audioColor",
                        ((ColorDrawable)audioLayout.getBackground()).getColor());
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });
        audioButton = findViewById(R.id.imageButton18);
        audioButton.setColorFilter(file.getInt("audioButtonColor", BLACK));
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tint cannot be read back from the button here, so the picker starts from the
                // saved tint, using the same black default as the restore above.
                popupwindow_obj = customColor("audioButtonColor",
                        file.getInt("audioButtonColor", BLACK));
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });

        //Video element
        videoLayout = findViewById(R.id.videoLayout);
        videoLayout.setBackgroundColor(file.getInt("videoColor",
                ContextCompat.getColor(Style.this,
                        R.color.red)));
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow_obj = customColor("videoColor",
                        ((ColorDrawable)videoLayout.getBackground()).getColor());
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });
        videoButton = findViewById(R.id.imageButton19);
        videoButton.setColorFilter(file.getInt("videoButtonColor", BLACK));
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with audio, the saved tint is the starting point, and OK writes the new tint
                // back under this same key.
                popupwindow_obj = customColor("videoButtonColor",
                        file.getInt("videoButtonColor", BLACK));
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });

        //Image element
        imageLayout = findViewById(R.id.imageLayout);
        imageLayout.setBackgroundColor(file.getInt("imageColor",
                ContextCompat.getColor(Style.this,
                        R.color.yellow)));
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow_obj = customColor("imageColor",
                        ((ColorDrawable)imageLayout.getBackground()).getColor());
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });
        imageButton = findViewById(R.id.imageButton20);
        imageButton.setColorFilter(file.getInt("imageButtonColor", BLACK));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the other icon buttons. The key passed here chooses which view
                // the OK handler recolors.
                popupwindow_obj = customColor("imageButtonColor",
                        file.getInt("imageButtonColor", BLACK));
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });

        //Drawing element
        drawingLayout = findViewById(R.id.drawingLayout);
        drawingLayout.setBackgroundColor(file.getInt("drawingColor", ContextCompat.getColor(Style.this,
                R.color.green)));
        drawingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing preview follows the same pattern, with its background read from the
                // view.
                popupwindow_obj = customColor("drawingColor",
                        ((ColorDrawable)drawingLayout.getBackground()).getColor());
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });
        drawingButton = findViewById(R.id.imageButton21);
        drawingButton.setColorFilter(file.getInt("drawingButtonColor", BLACK));
        drawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow_obj = customColor("drawingButtonColor",
                        file.getInt("drawingButtonColor", BLACK));
                popupwindow_obj.showAsDropDown(v, -200, -20);
            }
        });

        //Reset color customizations
        dialog = new AlertDialog.Builder(this);
        TextView reset = findViewById(R.id.textView7);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming resets every element preview to its default and removes the ten
                // element keys, so the getInt defaults apply on the next launch. The frame color
                // and the dark flag are not touched.
                dialog.setTitle(R.string.reset_default_colors)
                        .setMessage(R.string.reset_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                textLayout.setBackgroundColor(Color.WHITE);
                                textSample.setTextColor(BLACK);
                                audioLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.blue_light));
                                audioButton.setColorFilter(BLACK);
                                videoLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.red));
                                videoButton.setColorFilter(BLACK);
                                imageLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.yellow));
                                imageButton.setColorFilter(BLACK);
                                drawingLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.green));
                                drawingButton.setColorFilter(BLACK);

                                // Each removal is a separate synchronous write to the preferences
                                // file.
                                file.edit().remove("textLayoutColor").commit();
                                file.edit().remove("textColor").commit();
                                file.edit().remove("audioColor").commit();
                                file.edit().remove("audioButtonColor").commit();
                                file.edit().remove("videoColor").commit();
                                file.edit().remove("videoButtonColor").commit();
                                file.edit().remove("imageColor").commit();
                                file.edit().remove("imageButtonColor").commit();
                                file.edit().remove("drawingColor").commit();
                                file.edit().remove("drawingButtonColor").commit();
                            }
                        })
                        .setNegativeButton(R.string.no, null);
                dialog.create().show();
            }
        });

        /*
        Configure frameLayout color options
         */

        final RadioButton rbOrange = findViewById(R.id.Orange);
        final RadioButton rbBlack = findViewById(R.id.Black);
        final RadioButton rbBlue = findViewById(R.id.Blue);
        final RadioButton rbBlueGray = findViewById(R.id.BlueGray);
        final RadioButton rbGray = findViewById(R.id.Gray);
        final RadioButton rbDarkGray = findViewById(R.id.DarkGray);
        final RadioButton rbGreen = findViewById(R.id.Green);
        final RadioButton rbPink = findViewById(R.id.Pink);
        final RadioButton rbPurple = findViewById(R.id.Purple);
        final RadioButton rbCustom = findViewById(R.id.Custom);

        // Custom is left out of this list and handled on its own by uncheckOthers and by
        // its click listener.
        rbList = new ArrayList<>(); //To facilitate with uncheck the unselected RadioButton
        rbList.add(rbOrange);
        rbList.add(rbBlue);
        rbList.add(rbBlack);
        rbList.add(rbBlueGray);
        rbList.add(rbGray);
        rbList.add(rbDarkGray);
        rbList.add(rbGreen);
        rbList.add(rbPink);
        rbList.add(rbPurple);

        /*
        Check the previous color selection
         */
        if (getId(color) == 0) {
            rbCustom.setChecked(true);
            isNowCustom = true;
            Switch bwSwitch = findViewById(R.id.switch1);
            bwSwitch.setVisibility(View.VISIBLE);
            bwSwitch.setChecked(darkTheme);
            // Toggling saves darkThemeForCustomColor at once, so onCreate's dark check uses it on
            // the next launch. It also rebuilds the menu to recolor the toolbar.
            bwSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    darkTheme = isChecked;
                    invalidateOptionsMenu();
                    file = getSharedPreferences("style", MODE_PRIVATE);
                    file.edit().putBoolean("darkThemeForCustomColor", isChecked).commit();
                }
            });
        }
        //Loop through all RadioButtons in radio group and respond to user actions
        for (final RadioButton rb : rbList) {
            if (rb.getId() == getId(color)) {
                rb.setChecked(true);
            }
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The resource entry name of the button's id drives the switch, so the
                        // case labels must match the ids used in the layout.
                        String stringColor = getResources().getResourceEntryName(rb.getId());  // Get name of selected RadioButton
                        switch (stringColor) {
                            case "Orange":
                                color = ORANGE;
                                darkTheme = false;
                                break;
                            case "Black":
                                color = BLACK;
                                darkTheme = true;
                                break;
                            case "Blue":
                                color = BLUE;
                                darkTheme = false;
                                break;
                            case "BlueGray":
                                color = BLUE_GRAY;
                                darkTheme = false;
                                break;
                            case "Gray":
                                color = GRAY;
                                darkTheme = false;
                                break;
                            case "DarkGray":
                                color = DARK_GRAY;
                                darkTheme = true;
                                break;
                            case "Green":
                                color = GREEN;
                                darkTheme = false;
                                break;
                            case "Pink":
                                color = PINK;
                                darkTheme = false;
                                break;
                            case "Purple":
                                color = PURPLE;
                                darkTheme = false;
                                break;
                            case "Custom":
                                //Pop out a customize window for the user to choose custom color
                                popupwindow_obj = customColor("customFrameColor", color);
                                popupwindow_obj.showAsDropDown(rbCustom, 0, -500);
                                break;
                        }
                        // Choosing a preset leaves custom mode: the dark flag is removed from the
                        // preferences, the switch is hidden and its listener removed, and the
                        // other buttons are cleared by hand.
                        if (!stringColor.equals("Custom")) {
                            isNowCustom = false;
                            file.edit()
                                    .remove("darkThemeForCustomColor")
                                    .commit(); // Remove this value
                            Switch bwSwitch = findViewById(R.id.switch1);
                            bwSwitch.setVisibility(View.GONE); // Hide this switch
                            bwSwitch.setOnCheckedChangeListener(null);
                            uncheckOthers(stringColor);

                        }

                        //Adjust current layout color in frameLayout and toolbar
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setBackgroundDrawable(new ColorDrawable
                                    (color));
                        }
                        toolbar.setBackgroundColor(color);
                        layout.setBackgroundColor(color);

                        invalidateOptionsMenu(); // Adjust toolbar menu items' colors

                    }
                }
            });
        }
        // Tapping Custom opens the picker on the current frame color. If the popup closes without
        // OK while the frame was not already custom, the dismiss listener unchecks Custom, and the
        // preset that was checked before stays checked. OK sets isNowCustom before it dismisses,
        // so Custom stays checked.
        rbCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow_obj = customColor("customFrameColor", color);
                popupwindow_obj.showAsDropDown(rbCustom, 0, -500);
                popupwindow_obj.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (!isNowCustom) {
                            rbCustom.setChecked(false);
                        }
                    }
                });

            }
        });

        // Initializes the Mobile Ads SDK before the banner below requests its first ad.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

/**
 * Returns the height of the default display in pixels, as filled in by getSize.
 */
private int getScreenHeight() {
    Point size = new Point();
    this.getWindowManager().getDefaultDisplay().getSize(size);
    return size.y;
    }

    /**
     * Unchecks every preset whose id name differs from stringColor, then does the same test for
     * Custom. Example: uncheckOthers("Custom") clears all nine presets and leaves Custom as it is.
     */
    private void uncheckOthers(String stringColor) {
        for (RadioButton rb : rbList) {
            String stringRb = getResources().getResourceEntryName(rb.getId());
            if (!stringRb.equals(stringColor)) {
                rb.setChecked(false);
            }
        }
        //Compare for the Custom value
        RadioButton rbCustom = findViewById(R.id.Custom);
        String stringCustom = getResources().getResourceEntryName(rbCustom.getId());
        if (!stringCustom.equals(stringColor)) {
            rbCustom.setChecked(false);
        }
    }

    /**
     * Maps a frame color to its preset RadioButton id, or to 0 when the value matches no preset;
     * onCreate treats 0 as a custom color. The case labels compile because the constants are final
     * ints with constant initializers.
     */
    public int getId(int color) {
        int id;
        switch (color) {
            case ORANGE:
                id = R.id.Orange;
                break;
            case BLUE:
                id = R.id.Blue;
                break;
            case BLACK:
                id = R.id.Black;
                break;
            case BLUE_GRAY:
                id = R.id.BlueGray;
                break;
            case GRAY:
                id = R.id.Gray;
                break;
            case DARK_GRAY:
                id = R.id.DarkGray;
                break;
            case GREEN:
                id = R.id.Green;
                break;
            case PINK:
                id = R.id.Pink;
                break;
            case PURPLE:
                id = R.id.Purple;
                break;
            default:
                id = 0;
        }
        return id;
    }

    /**
     * Builds a full-width picker popup for one preference key, starting at mColor, and returns it
     * without showing it. The hsv array is shared by the three SeekBar listeners and the OK
     * handler: each bar edits one component, and OK saves the color the bars last produced.
     */
    private PopupWindow customColor(final String key, int mColor) {
        //Create popup window
        PopupWindow popupWindow = new PopupWindow(this);

        //The popup window is filled with layout
        LayoutInflater inflater = getLayoutInflater();
        View customColorView = inflater.inflate(R.layout.custom_colors, null);

        //Convert the currently displayed element background color to hsv
        final float[] hsv = new float[3];
        // Example: 0xFF388E3C converts to about hue 122.8, saturation 0.605 and value 0.557, so
        // the bars start at 122, 60 and 55 after the int casts.
        Color.colorToHSV(mColor, hsv);
        //Setting up three SeekBars
        final SeekBar hueSB = customColorView.findViewById(R.id.seekBar2);
        final SeekBar saturationSB = customColorView.findViewById(R.id.seekBar3);
        final SeekBar valueSB = customColorView.findViewById(R.id.seekBar4);

        //Set up SeekBar hueSB
        hueSB.setProgress((int)hsv[0]);
        // The hue track does not depend on the other components, so it is built only once. The
        // saturation and value tracks are rebuilt as the color changes.
        hueSB.setProgressDrawable(getPaintGradient("hue", hsv));

        //Sync with the newColorView's background color
        final TextView newColorView = customColorView.findViewById(R.id.textView3);
        final TextView prevColorView = customColorView.findViewById(R.id.textView4);
        // Both swatches start at mColor. Only the new one follows the bars, which leaves the old
        // one for comparison.
        prevColorView.setBackgroundColor(mColor);
        newColorView.setBackgroundColor(mColor);

        //Set up SeekBar listeners
        hueSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hsv[0] = progress; // When the user changes progress, change hue in HSV
                newColorView.setBackgroundColor(Color.HSVToColor(hsv)); // Sync new color
                saturationSB.setProgressDrawable(getPaintGradient("saturation", hsv));
                //Also update the gradient for value SeekBar
                valueSB.setProgressDrawable(getPaintGradient("value", hsv));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set before this bar's listener exists, so the starting position does not feed back into
        // hsv.
        saturationSB.setProgress((int)(hsv[1] * 100));  //Sync with color
        saturationSB.setProgressDrawable(getPaintGradient("saturation", hsv));
        saturationSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 40 gives saturation 0.4. The value track is rebuilt because
                // its colors use saturation; the hue track is not.
                hsv[1] = progress/100f; // When the user changes progress, change saturation in HSV
                newColorView.setBackgroundColor(Color.HSVToColor(hsv)); //Sync new color

                //Also update the gradient for value SeekBar
                valueSB.setProgressDrawable(getPaintGradient("value", hsv));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Value is scaled like saturation, so progress 100 means full brightness and 0 means
        // black.
        valueSB.setProgress((int)(hsv[2] * 100));
        valueSB.setProgressDrawable(getPaintGradient("value", hsv));
        valueSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 25 gives value 0.25. The saturation track is rebuilt because
                // its end colors use the current value.
                hsv[2] = progress/100f; //Change value in HSV according to user input
                newColorView.setBackgroundColor(Color.HSVToColor(hsv)); //Sync new color
                //Also update the gradient for saturation SeekBar
                saturationSB.setProgressDrawable(getPaintGradient("saturation", hsv));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Set up Button
        Button okBtn = customColorView.findViewById(R.id.button17);
        okBtn.setOnClickListener(new View.OnClickListener() {
            /*
            When the user clicks the OK button, his/her selected color is saved in SharedPref
            with key and color changes will be applied according to key.
             */
            @Override
            public void onClick(View v) {
                // If no bar was moved, hsv still holds the converted mColor, so the saved color
                // equals the starting one apart from rounding in the HSV round trip.
                int newColor = Color.HSVToColor(hsv); //value is in HSV

                //Save user's new color into file
                file.edit().putInt(key, newColor).commit();

                //Different keys will result into different areas' background color change
                switch (key) {
                    case "textLayoutColor":
                        textLayout.setBackgroundColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "textColor":
                        textSample.setTextColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "audioColor":
                        audioLayout.setBackgroundColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "audioButtonColor":
                        audioButton.setColorFilter(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "videoColor":
                        videoLayout.setBackgroundColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "videoButtonColor":
                        videoButton.setColorFilter(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "imageColor":
                        imageLayout.setBackgroundColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "imageButtonColor":
                        imageButton.setColorFilter(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "drawingColor":
                        drawingLayout.setBackgroundColor(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    case "drawingButtonColor":
                        drawingButton.setColorFilter(newColor);
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                    // For a custom frame, the color field takes the new value, and darkTheme
                    // starts false to match the switch being reset to off. The switch is then
                    // shown and given a listener, so later toggles save the dark flag.
                    case "customFrameColor":
                        /*
                        Change frameLayout, toolbar and title color based on newColor.
                         */
                        // Change layout to user's new color
                        color = newColor;
                        darkTheme = false;
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setBackgroundDrawable(new ColorDrawable
                                    (color));
                        }
                        toolbar.setBackgroundColor(color);
                        layout.setBackgroundColor(color);
                        invalidateOptionsMenu(); //Adjust toolbar icon color
                        // Set up Switch
                        Switch bwSwitch = findViewById(R.id.switch1);
                        bwSwitch.setVisibility(View.VISIBLE); // Make this switch visible
                        // If a listener from onCreate or an earlier OK is still attached and the
                        // switch was on, this call fires that listener, which saves false and
                        // agrees with darkTheme above.
                        bwSwitch.setChecked(false); // Initialize switch as unchecked
                        bwSwitch.setOnCheckedChangeListener(new CompoundButton
                                .OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean
                                    isChecked) {
                                darkTheme = isChecked;
                                invalidateOptionsMenu(); // Adjust toolbar menu
                                file = getSharedPreferences("style", MODE_PRIVATE);
                                file.edit().putBoolean("darkThemeForCustomColor", isChecked)
                                        .commit();
                            }
                        });

                        uncheckOthers("Custom"); // Only check Custom RadioButton
                        isNowCustom = true; // Remember this is custom color now
                        popupwindow_obj.dismiss(); //Dismiss popupwindow once done
                        break;
                }
            }
        });
        Button cancelBtn = customColorView.findViewById(R.id.button18);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way leaves the preferences and views unchanged. For the Custom
                // button it also runs the dismiss listener set by the caller.
                popupwindow_obj.dismiss(); //Dismiss popupwindow once done
            }
        });

        // Focusable lets the popup take input focus for its bars and buttons. The content view is
        // set last, after all its listeners are wired.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(customColorView);
        return popupWindow;
    }

    /*
    Detect type of SeekBar, and do so accordingly
     */
    private PaintDrawable getPaintGradient(String type, final float[] hsv) {
        /*
        Create Drawable, using ShaderFactory.resize to resize the drawable
         */
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return null;
            }
        };

        //Update PaintDrawable to represent user's current color choice
        switch (type) {
            // Seven stops at sixths of the width run red, yellow, green, cyan, blue, magenta and
            // back to red, covering hue 0 to 360. Example: on a 600-pixel bar, green sits at about
            // 200 pixels, which is hue 120.
            case "hue":
                //Show HUE
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        LinearGradient linearGradient = new LinearGradient(0, height, width,
                                height - 4.7f, new int[] {Color.RED, Color.YELLOW, Color.GREEN,
                                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED},
                                new float[] {0, 0.167f, 0.333f, 0.5f, 0.667f, 0.833f,
                                        1}, Shader.TileMode.REPEAT);
                        return linearGradient; //Return this gradient
                    }
                };
                break;
            case "saturation":
                //Show SATURATION
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        //Show SATURATION
                        int colorStart = Color.HSVToColor(new float[] {hsv[0], 0, hsv[2]});
                        int colorEnd = Color.HSVToColor(new float[] {hsv[0], 1, hsv[2]});

                        LinearGradient linearGradient = new LinearGradient(0, height, width,
                                height - 4.7f, new int[] {colorStart, colorEnd},
                                new float[] {0, 1}, Shader.TileMode.REPEAT);
                        return linearGradient; //Return this gradient
                    }
                };
                break;
            case "value":
                //Show VALUE
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // The track runs from black at value 0 to full brightness at the current
                        // hue and saturation.
                        int colorStart = Color.HSVToColor(new float[] {hsv[0], hsv[1], 0});
                        int colorEnd = Color.HSVToColor(new float[] {hsv[0], hsv[1], 1});

                        LinearGradient linearGradient = new LinearGradient(0, height, width,
                                height - 4.7f, new int[] {colorStart, colorEnd},
                                new float[]{0, 1}, Shader.TileMode.REPEAT);
                        return linearGradient; //Return this gradient
                    }
                };
                break;
        }

        // Create paint drawable with above settings
        PaintDrawable paint = new PaintDrawable();
        // A plain rectangle gives the track square corners; the shader factory supplies its fill
        // when the bar is sized.
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory);
        return paint;
    }

    /**
     * Inflates the light or dark toolbar menu depending on the current theme
     * and colors the toolbar title and icons to match.
     *
     * @param menu The options menu in which the items are placed.
     * @return true so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!this.darkTheme) {
            toolbar.setTitleTextColor(BLACK);
            // A null filter brings back the icons' own colors and undoes the white tint set for a
            // dark frame.
            saveBtn.setColorFilter(null);
            addBtn.setColorFilter(null);
            deleteBtn.setColorFilter(null);
            getMenuInflater().inflate(R.menu.menu, menu);
        } else {
            toolbar.setTitleTextColor(Color.WHITE);
            saveBtn.setColorFilter(Color.WHITE);
            addBtn.setColorFilter(Color.WHITE);
            deleteBtn.setColorFilter(Color.WHITE);
            // The dark menu resource is used when the frame is dark. Both branches then look up
            // the same item ids below.
            getMenuInflater().inflate(R.menu.menu_dark, menu);
        }

        // Disable or hide toolbar menu items not used here
        menu.findItem(R.id.new_note).setEnabled(false);
        menu.findItem(R.id.search).setEnabled(false);
        menu.findItem(R.id.share).setVisible(false);
        menu.findItem(R.id.style).setVisible(false);
        return true;
    }

    /**
     * Handles the feedback and more apps menu items.
     *
     * @param item The menu item that was selected.
     * @return always true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_feedback:
                // ACTION_SENDTO with a mailto URI is offered only to email handlers. If there is
                // no email client, the catch below shows a toast instead of a crash.
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"}); // recipients
                // The app name becomes the subject line of the feedback email.
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_email_clients, Toast
                            .LENGTH_LONG).show();
                }
                break;
            case R.id.more_apps:
                // Opens the developer store page in whichever app handles the link.
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                startActivity(storeIntent);
                break;
        }
        return true;
    }

    /**
     * Save the frame color and close the activity
     */
    @Override
    public void onBackPressed() {
        //Save color and leave the activity
        file.edit().putInt("color", color).commit();
        // The commit above is synchronous, so the frame color is stored before the activity
        // closes.
        finish(); //Close activity
    }

}
