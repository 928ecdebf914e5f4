/*
 * Test host, not app code: plays the system's part for a live wallpaper under Robolectric, which
 * attaches no surface to a WallpaperService.Engine (lockCanvas would return null). It gives the
 * engine a Surface that draws into a Bitmap of the screen's size, so that drawFrame's lockCanvas
 * and unlockCanvasAndPost work and what the engine drew can be read back.
 */
package com.solvovan.liveromano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

class WallpaperHost {

    static class BitmapSurface extends Surface {
        final Bitmap bitmap;
        int posted;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    /** Gives the engine a surface to draw on, as the system does before it shows a wallpaper. */
    static BitmapSurface attach(WallpaperService.Engine engine) {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        BitmapSurface surface = new BitmapSurface(metrics.widthPixels, metrics.heightPixels);
        ReflectionHelpers.setField(engine.getSurfaceHolder(), "mSurface", surface);
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        return surface;
    }
}
