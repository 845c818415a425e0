/*
 * Finds the launcher activity at run time through the package manager, so it follows whichever
 * activity the manifest marks with ACTION_MAIN and CATEGORY_LAUNCHER. Unlike AppTest, it leaves
 * the external storage directory at Robolectric's default.
 */
package com.brivovio.supernotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The app's start on its host, Robolectric (not a test; the README's start command runs it). It does
 * what a device does for the app, starts the launcher activity from the manifest, draws the screen
 * into target/main-screen.png and prints the title shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        // get(0) takes the first match; with no launcher activity this throws and the run fails.
        ResolveInfo launcher = application.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(application, launcher.activityInfo.name);
        // asSubclass fails at once if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        // setup has already laid out the decor view, so its width and height give the size of the
        // whole window.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView title = activity.findViewById(R.id.textViewSave);
        System.out.println("Started " + launcher.activityInfo.name + ", note title: " + title.getText() + "; screen in target/main-screen.png");
    }
}
