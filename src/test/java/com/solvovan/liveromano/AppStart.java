/*
 * The app's start under Robolectric, its host here (README: start command); not a test. It starts
 * MainActivity through the launcher intent of the manifest, and the RomanoWallpaper service as the
 * system would, and writes what each shows to target/main-activity.png and
 * target/romano-wallpaper.png.
 */
package com.solvovan.liveromano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Resolved from the manifest's launcher entry, so the run follows whatever activity the
        // manifest launches; with no launcher activity this is null and the next lines throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solvovan.liveromano");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view has a laid-out size before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels; the qualifiers above set 360
        // x 640 dp at xhdpi, 2 px per dp.
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        write(shown, "target/main-activity.png");

        WallpaperService service = Robolectric.setupService(RomanoWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The host surface is attached before onCreate and the visibility change, which draw the
        // first frame into surface.bitmap.
        WallpaperHost.BitmapSurface surface = WallpaperHost.attach(engine);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        write(surface.bitmap, "target/romano-wallpaper.png");
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        // The path is relative to the working directory; PNG is lossless, so the quality 100 does
        // not change its output.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
