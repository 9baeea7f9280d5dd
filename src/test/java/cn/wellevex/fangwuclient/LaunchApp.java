/*
 * Builds whatever activity the launch intent names rather than a fixed class, lets its posted work
 * run, and draws its whole window into a bitmap written out as a PNG; the server is stopped
 * whether or not this succeeds.
 */
package cn.wellevex.fangwuclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: runs the server stand-in on its default port, has Robolectric launch the
 * manifest's LAUNCHER activity, and saves a picture of that screen as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The port is fixed here and StaticClass.serviceUrl is left as it is, unlike the screen
        // tests, which start on a free port and point serviceUrl at it.
        AppServer server = new AppServer(Paths.get("stubs/server/data.json")).start(8090);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            // The qualifiers give a 360 by 640 dp screen at xxhdpi, three pixels per dp, so a
            // full-window decor is 1080 by 1920 pixels; a zero width or height would make
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File file = new File("target/launcher.png");
            // FileOutputStream fails if the target directory does not exist, and
            // try-with-resources closes the file even if compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Launched " + screen.getName() + "; picture: " + file.getAbsolutePath());
        } finally {
            // Stopping in finally frees port 8090 even when the launch or the drawing fails.
            server.stop();
        }
    }
}
