/*
 * Drives MainActivity under Robolectric through its real buttons, popup menu, dialogs, touches and
 * activity results, and checks three outcomes: pixels of the preview bitmap in R.id.imageView,
 * values in the default shared preferences, and the background.jpg photo in imageDir. Each test
 * seeds preferences, a saved photo, permissions or the system wallpaper before start(), because
 * the checks show the activity acting on them as it opens. Dialogs are reached through
 * ShadowDialog and the popup menu through the newest window, and each click helper idles the main
 * looper so the click's effects land before the assertion. Per-test @Config swaps in the shadows
 * below where Robolectric's WallpaperManager or MediaStore would hand back nothing useful.
 */
package com.solvovan.liveromano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Native graphics mode makes Canvas really render, so the pixel colours the tests read are the
 * ones the activity drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The colour of the placeholder default_back. */
    private static final int DEFAULT_BACK = 0xFF37474F;

    /**
     * Robolectric's WallpaperManager keeps the bitmap set as the system's wallpaper but answers
     * getDrawable with null; this hands that bitmap on, as the system does.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowSystemWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // getBitmap(FLAG_SYSTEM) reads the bitmap stored by setSystemWallpaper; with none set
            // the activity is handed null.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    /** A system wallpaper that is no bitmap: a plain colour. */
    @Implements(WallpaperManager.class)
    public static class ShadowColourWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Always a solid Color.BLUE, so aSystemWallpaperThatIsNoBitmapIsDrawnToo can demand
            // that exact value with no JPEG tolerance.
            return new ColorDrawable(Color.BLUE);
        }
    }

    /** The system's media provider: Robolectric's answers a blank bitmap for any uri. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMediaProvider {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // Reads the uri's path as a file, so it serves only file: uris such as the cropped
            // picture in the crop test; an unreadable path gives null.
            return BitmapFactory.decodeFile(uri.getPath());
        }
    }

    /**
     * The application and preference store the activity also uses: tests write settings here
     * before start() and read back what the activity saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity start() {
        // setup() runs create, start and resume and makes the window visible, so dialogs the
        // activity shows on opening already exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grantRead() {
        // Grants the permission and also sets the preference flag for it; tests that call this
        // first see no permission dialog on start, which reuseIsNotAskedWhileRomanoIsTheWallpaper
        // relies on when it expects no dialog at all.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("prefIsReadPermission", true).commit();
    }

    private static Bitmap preview(Activity activity) {
        ImageView view = activity.findViewById(R.id.imageView);
        // The preview must be a BitmapDrawable; any other drawable makes this cast throw and fails
        // the test.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private int corner(Activity activity) {
        Bitmap preview = preview(activity);
        // Samples two pixels in from the bottom-left corner, where the tests expect the background
        // rather than the clock.
        return preview.getPixel(2, preview.getHeight() - 2);
    }

    private File photo() {
        // Same directory and file name that Utils.getCroppedPhoto reads.
        return new File(app.getDir("imageDir", Context.MODE_PRIVATE), "background.jpg");
    }

    private void savePhoto(int color, int width) throws Exception {
        // The photo is as tall as the screen in pixels; its width decides whether the scroll
        // option takes it, as scrollingAWideBackgroundIsTaken does with 900.
        savePicture(photo(), color, width, app.getResources().getDisplayMetrics().heightPixels);
    }

    private static void savePicture(File file, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 100 still shifts a solid colour slightly, which is why photo colours
            // are compared with assertNear.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private void setSystemWallpaper(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Stored by ShadowWallpaperManager; only the ShadowSystemWallpaper shadow hands it back
        // through getDrawable.
        WallpaperManager.getInstance(app).setBitmap(bitmap);
    }

    private void setLiveWallpaperToRomano() throws Exception {
        // Granted before setWallpaperComponent so that naming Romano as the live wallpaper is
        // accepted; the activity then finds its own service as the current wallpaper.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RomanoWallpaper.class));
    }

    /** JPEG keeps a solid colour only near its value. */
    private static void assertNear(int expected, int actual) {
        String message = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        // Each colour channel must differ by under 12 and alpha is not compared: expected
        // 0xFFFF0000 passes with 0xFFF50309 (differences 10, 3, 9) but fails with 0xFFF00000 (15).
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 12);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 12);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static Dialog latestDialog() {
        // The last dialog shown during this test, or null when none was shown.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Dialog dialog, int button) {
        // Handles both the androidx and the framework AlertDialog; any other Dialog type makes the
        // cast throw.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        // Runs what the click posted to the main looper, such as dismissal, saving and redrawing,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Depth-first in child order, the root itself included; matches are appended to found,
        // which is also returned.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** Opens the popup menu with the colour button and lists the items it shows. */
    private static ListView openMenu(Activity activity) {
        activity.findViewById(R.id.btn_sel_col).performClick();
        // The popup opens as the newest window, the last in WindowManagerGlobal's list, and the
        // first ListView inside it holds the items.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return find(windows.get(windows.size() - 1), ListView.class, new ArrayList<>()).get(0);
    }

    private static List<Integer> menuItems(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Ids in shown order; items the menu hides are absent from the adapter, which is how the
        // scroll tests see them missing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    private static MenuItem clickMenu(Activity activity, int itemId) {
        return clickItem(openMenu(activity), itemId);
    }

    private static MenuItem clickItem(ListView list, int itemId) {
        // An id that is not shown gives -1 here and getItem(-1) then throws, so callers must pick
        // an item the menu shows.
        int position = menuItems(list).indexOf(itemId);
        MenuItem item = (MenuItem) list.getAdapter().getItem(position);
        // Clicked by position with no row view; the looper is idled so the menu's handler has run
        // when the item is returned.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    private static void drag(Activity activity, float x, float y) {
        int[] at = new int[2];
        activity.findViewById(R.id.imageView).getLocationInWindow(at);
        // The press starts 5 px inside the image view's top-left corner and the move, 10 ms later,
        // ends at (x, y) measured from that corner; the tests then find the clock centred at (x,
        // y) itself, not shifted by the 5 px start.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + x, at[1] + y, 0));
    }

    @Test
    public void openDrawsTheSavedClockOverTheDefaultBackgroundAsksForPermissionAndHoldsTheBanner() {
        // Positions are preview pixels; the assertions below find white at exactly this point.
        prefs.edit().putFloat("prefClockPosX", 100).putFloat("prefClockPosY", 150).commit();
        MainActivity activity = start();

        Bitmap preview = preview(activity);
        assertEquals(Color.WHITE, preview.getPixel(100, 150));
        // No photo and no system wallpaper, so the corner shows the placeholder colour.
        assertEquals(DEFAULT_BACK, corner(activity));
        FrameLayout banner = activity.findViewById(R.id.adView_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Without grantRead the activity opens on an explanation dialog; its positive button then
        // requests READ_EXTERNAL_STORAGE.
        Dialog info = latestDialog();
        assertEquals(activity.getString(R.string.txt_need_permission), message(info));
        click(info, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openShowsTheSubDialsThatAreSwitchedOn() {
        prefs.edit().putFloat("prefClockPosX", 160).putFloat("prefClockPosY", 200)
                .putBoolean("prefIsShowDay", false).commit();
        Bitmap preview = preview(start());
        // Sub-dial offset in the preview: heightPixels / 4 in integer division, / 2.2, times the
        // default face size of 90 percent; a height of 470 px gives 117 / 2.2 × 0.9 ≈ 47.9,
        // rounded to 48. With day off the left sub-dial is not white while the right and lower
        // ones are.
        int subDial = Math.round(app.getResources().getDisplayMetrics().heightPixels / 4 / 2.2f * 0.9f);
        assertNotEquals(Color.WHITE, preview.getPixel(160 - subDial, 200));
        assertEquals(Color.WHITE, preview.getPixel(160 + subDial, 200));
        assertEquals(Color.WHITE, preview.getPixel(160, 200 + subDial));
    }

    @Test
    public void reuseAsksForASavedPhotoAndYesShowsIt() throws Exception {
        savePhoto(Color.RED, 320);
        // A saved photo makes the activity ask whether to reuse it; Yes shows it, so the corner is
        // red within JPEG tolerance.
        MainActivity activity = start();
        Dialog reuse = latestDialog();
        assertEquals(activity.getString(R.string.txt_reuse_old_back), message(reuse));
        click(reuse, DialogInterface.BUTTON_POSITIVE);
        assertNear(Color.RED, corner(activity));
    }

    @Test
    @Config(shadows = ShadowSystemWallpaper.class)
    public void reuseNoTakesTheSystemsWallpaper() throws Exception {
        savePhoto(Color.RED, 320);
        setSystemWallpaper(Color.BLUE);
        grantRead();
        MainActivity activity = start();
        // No takes the system wallpaper instead: blue shows in the preview and is also written
        // over background.jpg, as the pixel read back from the file checks.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNear(Color.BLUE, corner(activity));
        assertNear(Color.BLUE, BitmapFactory.decodeFile(photo().getPath()).getPixel(0, 0));
    }

    @Test
    public void reuseIsNotAskedWhileRomanoIsTheWallpaper() throws Exception {
        savePhoto(Color.RED, 320);
        grantRead();
        // Photo saved and permission granted, but with Romano already the live wallpaper no dialog
        // of any kind is shown.
        setLiveWallpaperToRomano();
        start();
        assertNull(latestDialog());
    }

    @Test
    public void dragMovesTheClockAndTheCentreLineKeepsItCentred() {
        grantRead();
        MainActivity activity = start();
        // The first drag centres the clock at (80, 100); once the centre line is on, a drag to
        // (80, 300) keeps y but pins x to 160, so x 80 no longer shows the clock's white centre.
        drag(activity, 80, 100);
        assertEquals(Color.WHITE, preview(activity).getPixel(80, 100));

        activity.findViewById(R.id.btn_center).performClick();
        drag(activity, 80, 300);
        assertEquals(Color.WHITE, preview(activity).getPixel(160, 300));
        assertNotEquals(Color.WHITE, preview(activity).getPixel(80, 300));
    }

    @Test
    public void minusAndPlusResizeByTwoPercentAndSave() {
        MainActivity activity = start();
        // The size starts at 90 and each press changes it by 2 and saves at once: 90 + 2 = 92,
        // then 92 − 2 − 2 = 88.
        activity.findViewById(R.id.btn_plus).performClick();
        assertEquals(92f, prefs.getFloat("prefClockSize", 0), 0);
        activity.findViewById(R.id.btn_minus).performClick();
        activity.findViewById(R.id.btn_minus).performClick();
        assertEquals(88f, prefs.getFloat("prefClockSize", 0), 0);
    }

    @Test
    public void centreButtonTogglesTheLineAndCentresTheClock() {
        grantRead();
        prefs.edit().putFloat("prefClockPosX", 60).putFloat("prefClockPosY", 300).commit();
        MainActivity activity = start();
        // Pixel (160, 5) lies on the vertical centre line near the top: background while the line
        // is off, something else while it is on.
        assertEquals(DEFAULT_BACK, preview(activity).getPixel(160, 5));

        activity.findViewById(R.id.btn_center).performClick();
        assertNotEquals(DEFAULT_BACK, preview(activity).getPixel(160, 5));
        // Switching the line on also moves the clock from x 60 to x 160, keeping y 300.
        assertEquals(Color.WHITE, preview(activity).getPixel(160, 300));

        activity.findViewById(R.id.btn_center).performClick();
        assertEquals(DEFAULT_BACK, preview(activity).getPixel(160, 5));
    }

    @Test
    public void okSavesAndOpensTheLiveWallpaperChooserOnRomano() throws Exception {
        grantRead();
        MainActivity activity = start();
        drag(activity, 70, 90);
        // OK stores the dragged position, opens the system's live wallpaper chooser with Romano's
        // component named, and closes the activity.
        activity.findViewById(R.id.btn_ok).performClick();

        assertEquals(70f, prefs.getFloat("prefClockPosX", 0), 0);
        assertEquals(90f, prefs.getFloat("prefClockPosY", 0), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName named = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertTrue(activity.isFinishing());

        // The manifest declares the named service as a live wallpaper.
        ServiceInfo service = app.getPackageManager().getServiceInfo(named, PackageManager.GET_META_DATA);
        // The named service is RomanoWallpaper, guarded by BIND_WALLPAPER, with non-zero wallpaper
        // meta-data, and it is the package's only service answering the wallpaper service intent.
        assertEquals(RomanoWallpaper.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
        assertNotEquals(0, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        assertEquals(1, app.getPackageManager().queryIntentServices(bind, 0).size());
    }

    @Test
    public void okJustClosesWhileRomanoIsTheWallpaper() throws Exception {
        grantRead();
        setLiveWallpaperToRomano();
        MainActivity activity = start();
        activity.findViewById(R.id.btn_ok).performClick();
        // Romano is already the live wallpaper, so OK opens no chooser but still finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowMediaProvider.class)
    public void wallpaperPhotoCropsScalesSavesAndShowsTheResult() throws Exception {
        grantRead();
        MainActivity activity = start();
        clickMenu(activity, R.id.popup_wallpaper);
        // The wallpaper item starts the cropper for a result; cancelling that result leaves no
        // photo saved.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertFalse(photo().exists());

        File cropped = new File(app.getCacheDir(), "cropped.jpg");
        savePicture(cropped, Color.RED, 100, 50);
        // A crop result whose content uri is a red 100 x 50 file; ShadowMediaProvider decodes it
        // from that path.
        CropImage.ActivityResult result = new CropImage.ActivityResult(null, Uri.fromFile(cropped), null, new float[0], null, 0, null, 1);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        Bitmap saved = BitmapFactory.decodeFile(photo().getPath());
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // The saved photo is scaled to the screen height with its 2:1 shape kept: a height of 470
        // px gives 940 x 470.
        assertEquals(height, saved.getHeight());
        assertEquals(height * 2, saved.getWidth());
        assertNear(Color.RED, corner(activity));
    }

    @Test
    public void wallpaperPhotoWithoutPermissionAsksForIt() {
        MainActivity activity = start();
        clickMenu(activity, R.id.popup_wallpaper);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; no cropper follows it.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** It opens; its loading of the picture then wants EGL, which Robolectric lacks (that thread's error). */
    @Test
    public void cropperOpensOnAPicture() throws Exception {
        savePhoto(Color.RED, 200);
        Intent intent = new CropImageContract().createIntent(app,
                new CropImageContractOptions(Uri.fromFile(photo()), new CropImageOptions()));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        assertNotNull(cropper.findViewById(com.canhub.cropper.R.id.cropImageView));
    }

    @Test
    public void optionsDialogSavesTheSubDialSwitchesOnOk() {
        grantRead();
        MainActivity activity = start();
        clickMenu(activity, R.id.popup_option);
        AlertDialog options = (AlertDialog) latestDialog();
        // Items 0 and 2 are toggled and OK saves; the assertions expect day and battery off and
        // month on after that.
        options.getListView().performItemClick(null, 0, 0);
        options.getListView().performItemClick(null, 2, 2);
        click(options, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("prefIsShowDay", true));
        assertTrue(prefs.getBoolean("prefIsShowMonth", false));
        assertFalse(prefs.getBoolean("prefIsShowBattery", true));
    }

    @Test
    public void eachColourItemPicksItsColourSavesAndRedraws() {
        grantRead();
        MainActivity activity = start();
        int[] items = {R.id.popup_back_col1, R.id.popup_back_col2, R.id.popup_face_col, R.id.popup_text_col, R.id.popup_hand_col};
        String[] keys = {"prefBackColor1", "prefBackColor2", "prefFaceColor", "prefZiffernColor", "prefHandColor"};
        for (int i = 0; i < items.length; i++) {
            // The value before the change; the picker's second SeekBar must start at its red
            // channel.
            int before = prefs.getInt(keys[i], 0);
            // A copy, so the later comparison is against the pixels as they were before the
            // redraw.
            Bitmap shown = preview(activity).copy(Bitmap.Config.ARGB_8888, false);
            clickMenu(activity, items[i]);
            ColorPickerDialog picker = (ColorPickerDialog) latestDialog();
            List<SeekBar> bars = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
            assertEquals(Color.red(before), bars.get(1).getProgress());
            // Flips red to its far end and keeps the rest: for 0xFF37474F, red 0x37 = 55 is not
            // above 128, so it becomes 255, giving 0xFFFF474F.
            bars.get(1).setProgress(Color.red(before) > 128 ? 0 : 255);
            click(picker, DialogInterface.BUTTON_POSITIVE);
            int after = prefs.getInt(keys[i], 0);
            assertEquals(keys[i], Color.argb(Color.alpha(before), Color.red(before) > 128 ? 0 : 255,
                    Color.green(before), Color.blue(before)), after);
            // The redraw must change the preview for every one of the five colours.
            assertFalse(keys[i], shown.sameAs(preview(activity)));
        }
    }

    @Test
    public void cancellingTheColourPickerChangesNothing() {
        grantRead();
        MainActivity activity = start();
        int before = prefs.getInt("prefHandColor", 0);
        clickMenu(activity, R.id.popup_hand_col);
        ColorPickerDialog picker = (ColorPickerDialog) latestDialog();
        // Moves the third SeekBar; Cancel must then leave the saved colour as it was.
        find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(2).setProgress(7);
        click(picker, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, prefs.getInt("prefHandColor", 0));
    }

    @Test
    public void scrollItemsShowOnlyOnceTheWallpaperHasSeenScrolling() {
        grantRead();
        // Each start() builds a new activity; until prefOffsetsChangedWorking is set neither
        // scroll item appears.
        assertFalse(menuItems(openMenu(start())).contains(R.id.popup_scroll_wallpaper));
        assertFalse(menuItems(openMenu(start())).contains(R.id.popup_scroll_clock));

        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        MainActivity activity = start();
        assertTrue(menuItems(openMenu(activity)).contains(R.id.popup_scroll_clock));
        // Once the flag is set the scroll-clock item shows, and a click checks it.
        assertTrue(clickMenu(activity, R.id.popup_scroll_clock).isChecked());
    }

    @Test
    public void scrollingABackgroundNoWiderThanTheScreenIsRefused() {
        grantRead();
        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        MainActivity activity = start();
        MenuItem item = clickMenu(activity, R.id.popup_scroll_wallpaper);
        // With no photo saved the background is not wider than the screen, so the item stays
        // unchecked and a dialog explains why.
        assertFalse(item.isChecked());
        assertEquals(activity.getString(R.string.txt_back_not_scroll), message(latestDialog()));
    }

    @Test
    public void scrollingAWideBackgroundIsTaken() throws Exception {
        savePhoto(Color.RED, 900);
        grantRead();
        prefs.edit().putBoolean("prefOffsetsChangedWorking", true).commit();
        MainActivity activity = start();
        // Reuses the 900 px photo, checks scrolling, and OK then saves prefScrollBack.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(clickMenu(activity, R.id.popup_scroll_wallpaper).isChecked());
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(prefs.getBoolean("prefScrollBack", false));
    }

    @Test
    public void defaultPutsTheColoursBack() {
        grantRead();
        // Colours 3 and 4 have no menu item but are reset too; each key must get its resource
        // colour back over the magenta.
        String[] keys = {"prefBackColor1", "prefBackColor2", "prefBackColor3", "prefBackColor4", "prefFaceColor", "prefZiffernColor", "prefHandColor"};
        int[] defaults = {R.color.back_color1, R.color.back_color2, R.color.back_color3, R.color.back_color4,
                R.color.face_color, R.color.text_color_ziffern, R.color.color_hands_outer};
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) editor.putInt(key, Color.MAGENTA);
        editor.commit();
        MainActivity activity = start();
        clickMenu(activity, R.id.popup_default);
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], app.getColor(defaults[i]), prefs.getInt(keys[i], 0));
    }

    @Test
    @Config(shadows = ShadowSystemWallpaper.class)
    public void grantingReadPermissionRedrawsTheSystemsWallpaper() throws Exception {
        setSystemWallpaper(Color.GREEN);
        MainActivity activity = start();
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denied answer leaves the placeholder; a granted one, with the permission really
        // granted, redraws with the green system wallpaper.
        activity.onRequestPermissionsResult(55, read, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DEFAULT_BACK, corner(activity));

        shadowOf(app).grantPermissions(read);
        activity.onRequestPermissionsResult(55, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNear(Color.GREEN, corner(activity));
    }

    @Test
    @Config(shadows = ShadowColourWallpaper.class)
    public void aSystemWallpaperThatIsNoBitmapIsDrawnToo() {
        grantRead();
        // A plain ColorDrawable wallpaper fills the preview, exact blue since no JPEG is involved.
        assertEquals(Color.BLUE, corner(start()));
    }

    @Test
    public void savedSettingsFallBackToTheirDefaults() {
        // Invalid saved values, a negative size and colours of 0, are replaced on start by size 90
        // and the resource colours, and written back.
        prefs.edit().putFloat("prefClockSize", -4).putInt("prefFaceColor", 0).putInt("prefZiffernColor", 0).commit();
        start();
        assertEquals(90f, prefs.getFloat("prefClockSize", 0), 0);
        assertEquals(app.getColor(R.color.face_color), prefs.getInt("prefFaceColor", 0));
        assertEquals(app.getColor(R.color.text_color_ziffern), prefs.getInt("prefZiffernColor", 0));
    }
}
