/*
 * Resolves the calculator package's launcher intent through the package manager, loads that
 * activity class by name and lets Robolectric run it on a screen of 360 by 640 dp at xhdpi, which
 * is two pixels per dp. The window's decor view is then drawn into a bitmap of its own pixel size
 * and stored as a PNG.
 */
package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the manifest's launcher activity on a phone-sized screen, with
 * Robolectric as the host, and writes a PNG of what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and the next step then stops with a NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadevio.calculator");
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // has a measured width and height when the bitmap is sized from it.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        View screen = controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        // The screenshot system property overrides the path, and a relative path is resolved
        // against the working directory.
        File out = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of the calculator written to " + out);
    }
}
