package com.solvovan.liveromano;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

/**
 * Helpers that MainActivity and RomanoWallpaper share: the screen, and the background photo that
 * MainActivity saves as background.jpg in the private directory imageDir.
 */
public class Utils {

    /**
     * The room the system navigation bar takes: x is its width when it stands beside the app, y
     * its height when it stands below, each 0 where there is none.
     */
    public static Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point usable = new Point();
        Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        return new Point(real.x - usable.x, real.y - usable.y);
    }

    /**
     * The user's background photo, or null when none has been saved.
     */
    public static Bitmap getCroppedPhoto(Context context) {
        File photo = new File(context.getDir("imageDir", Context.MODE_PRIVATE), "background.jpg");
        return photo.exists() ? BitmapFactory.decodeFile(photo.getPath()) : null;
    }

    /**
     * True in landscape.
     */
    public static boolean getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
