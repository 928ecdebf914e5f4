/*
 * Runs the RomanoWallpaper service and its engine under Robolectric and checks what they draw into
 * WallpaperHost's bitmap surface: the clock and sub-dials at saved positions, the redraw loop, the
 * battery receiver, reloading on preference changes, and panning with launcher offsets. show()
 * creates the engine, attaches the surface, then calls onCreate and makes it visible, and keeps
 * engine and surface in fields for the test to drive. Frames are counted through surface.posted
 * and read back from the same bitmap, so tests copy it when they need an earlier frame.
 */
package com.solvovan.liveromano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's classes are instrumented so that their clock is Robolectric's: it stands still but
 * for idleFor, and a frame shows the same time as the one before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.solvovan.liveromano")
public class RomanoWallpaperTest {

    /** The screen is 720 x 1280 px, so the face's base radius (mHalfWidth) is 320 px. */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private WallpaperService.Engine engine;
    private WallpaperHost.BitmapSurface surface;

    /** Starts the service and shows an engine as the system does; returns what it draws on. */
    private Bitmap show() {
        WallpaperService service = Robolectric.setupService(RomanoWallpaper.class);
        engine = service.onCreateEngine();
        surface = WallpaperHost.attach(engine);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return surface.bitmap;
    }

    private static void idle(long millis) {
        // Advances Robolectric's clock by millis and runs every main-looper task due by then, such
        // as the 40 ms redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How far a sub-dial's centre lies from the clock's, at a face size in percent. */
    private static int subDial(float size) {
        // Base radius 320 / 2.2, scaled by size: 50 gives 72.7, rounded to 73; 90 gives 130.9,
        // rounded to 131.
        return Math.round(320 / 2.2f * size / 100);
    }

    private static int count(Bitmap bitmap, int color) {
        // Counts exact ARGB matches only; anti-aliased edges blended with other colours do not
        // count.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int found = 0;
        for (int pixel : pixels) if (pixel == color) found++;
        return found;
    }

    private boolean listensToTheBattery() {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) return true;
        }
        return false;
    }

    /** A photo twice as wide as the screen: its left half red, its right half blue. */
    private void saveWidePhoto(int width, int height) throws Exception {
        // Twice the given width and as tall as the given height; JPEG blurs the colours a little,
        // so isBlue and isRed test loose thresholds.
        Bitmap photo = Bitmap.createBitmap(2 * width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(width, 0, 2 * width, height, blue);
        File file = new File(app.getDir("imageDir", Context.MODE_PRIVATE), "background.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50;
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 50;
    }

    @Test
    public void drawsTheSavedClockAndRedrawsEvery40msWhileVisible() {
        prefs.edit().putFloat("prefClockPosX", 300).putFloat("prefClockPosY", 500).putFloat("prefClockSize", 50)
                .putInt("prefZiffernColor", Color.GREEN).commit();
        Bitmap frame = show();
        // show() posts one frame at once; idle(40) adds one, hiding stops the loop, and showing
        // again posts one more while onDestroy keeps the loop from resuming: 1, 2, 2, 3.
        assertEquals(1, surface.posted);
        // Centre and all three sub-dials white at size 50, labels green, and the corner the
        // default background colour.
        assertEquals(Color.WHITE, frame.getPixel(300, 500));
        assertEquals(Color.WHITE, frame.getPixel(300 - subDial(50), 500));
        assertEquals(Color.WHITE, frame.getPixel(300, 500 + subDial(50)));
        assertEquals(Color.WHITE, frame.getPixel(300 + subDial(50), 500));
        assertTrue(count(frame, Color.GREEN) > 0);
        assertEquals(0xFF37474F, frame.getPixel(5, 5));

        idle(40);
        assertEquals(2, surface.posted);
        engine.onVisibilityChanged(false);
        idle(400);
        assertEquals(2, surface.posted);

        engine.onVisibilityChanged(true);
        engine.onDestroy();
        idle(400);
        assertEquals(3, surface.posted);
    }

    @Test
    public void drawsOnlyTheSubDialsSwitchedOnAndANegativeSizeAs90() {
        prefs.edit().putBoolean("prefIsShowDay", false).putBoolean("prefIsShowBattery", false)
                .putFloat("prefClockSize", -20).commit();
        Bitmap frame = show();
        // Size -20 is drawn as 90, so sub-dials sit 131 px from the centre (360, 640): left (day)
        // and right (battery) absent, lower one shown.
        assertNotEquals(Color.WHITE, frame.getPixel(WIDTH / 2 - subDial(90), HEIGHT / 2));
        assertEquals(Color.WHITE, frame.getPixel(WIDTH / 2, HEIGHT / 2 + subDial(90)));
        assertNotEquals(Color.WHITE, frame.getPixel(WIDTH / 2 + subDial(90), HEIGHT / 2));
    }

    @Test
    public void listensToTheBatteryWhileVisibleAndShowsItsLevel() {
        Bitmap frame = show();
        // Registered only while visible; a level broadcast changes the next frame.
        assertTrue(listensToTheBattery());
        Bitmap before = frame.copy(Bitmap.Config.ARGB_8888, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100));
        idle(40);
        assertFalse(before.sameAs(frame));

        engine.onVisibilityChanged(false);
        assertFalse(listensToTheBattery());
    }

    @Test
    public void aChangedPreferenceReloadsTheSettingsAndRecoloursAtOnce() {
        Bitmap frame = show();
        assertEquals(0, count(frame, Color.GREEN));
        // No restart: the engine picks up the commit by the next frame, drawing the hands green
        // and the clock at x 200.
        prefs.edit().putInt("prefHandColor", Color.GREEN).putFloat("prefClockPosX", 200).commit();
        idle(40);
        assertTrue(count(frame, Color.GREEN) > 100);
        assertEquals(Color.WHITE, frame.getPixel(200, HEIGHT / 2));

        // The sub-dials' gradient and their labels follow too, inside the left one.
        prefs.edit().putInt("prefBackColor3", Color.BLUE).putInt("prefBackColor4", Color.BLUE)
                .putInt("prefZiffernColor", Color.RED).commit();
        idle(40);
        // A 100 x 100 px crop around the left sub-dial at (200 − 131, 640), covering x 19 to 118
        // and y 590 to 689.
        Bitmap subDial = Bitmap.createBitmap(frame, 200 - subDial(90) - 50, HEIGHT / 2 - 50, 100, 100);
        assertTrue(count(subDial, Color.BLUE) > 1000);
        assertTrue(count(subDial, Color.RED) > 10);
    }

    @Test
    public void offsetsOtherThanZeroAndHalfMarkScrollingAsWorking() {
        show();
        // Arguments are x offset, y offset, x step, y step and pixel offsets; offsets 0 and 0.5
        // leave the flag unset, 0.25 sets it.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -360, 0);
        assertFalse(prefs.getBoolean("prefOffsetsChangedWorking", false));
        engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, -180, 0);
        assertTrue(prefs.getBoolean("prefOffsetsChangedWorking", false));
    }

    @Test
    public void aWideBackgroundPansWithTheOffsetOnceScrollingWorks() throws Exception {
        saveWidePhoto(WIDTH, HEIGHT);
        prefs.edit().putBoolean("prefScrollBack", true).commit();
        Bitmap frame = show();
        // Before scrolling is marked as working the right edge is blue; then offset 0 shows the
        // red left half and offset 1 the blue right half.
        assertTrue(isBlue(frame.getPixel(WIDTH - 5, 5)));

        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        assertTrue(isRed(frame.getPixel(WIDTH - 5, 5)));
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -WIDTH, 0);
        assertTrue(isBlue(frame.getPixel(5, 5)));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeAScrollingBackgroundIsStretched() throws Exception {
        // Landscape here is 1280 x 720 px, so HEIGHT is the width and the photo is 2560 x 720; at
        // offset 0 the right edge is still blue, as if the whole photo were stretched across
        // rather than panned.
        saveWidePhoto(HEIGHT, WIDTH);
        prefs.edit().putBoolean("prefScrollBack", true).putBoolean("prefOffsetsChangedWorking", true).commit();
        Bitmap frame = show();
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        assertTrue(isBlue(frame.getPixel(HEIGHT - 5, 5)));
    }

    @Test
    public void theClockMovesWithThePagesAfterSixOffsets() {
        prefs.edit().putBoolean("prefScrollClock", true).putBoolean("prefOffsetsChangedWorking", true).commit();
        Bitmap frame = show();
        // Six identical offsets leave the clock centred; the seventh moves it 180 px left.
        for (int i = 0; i < 6; i++) engine.onOffsetsChanged(0.25f, 0f, 0.5f, 0f, -60, 0);
        assertEquals(Color.WHITE, frame.getPixel(WIDTH / 2, HEIGHT / 2));
        engine.onOffsetsChanged(0.25f, 0f, 0.5f, 0f, -60, 0);
        assertEquals(Color.WHITE, frame.getPixel(WIDTH / 2 - 180, HEIGHT / 2));
    }
}
