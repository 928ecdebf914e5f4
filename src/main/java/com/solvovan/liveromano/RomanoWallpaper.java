/*
 * Paints an analog clock face as a live wallpaper, with Roman numerals, a seconds hand and up to
 * three sub-dials (weekday, month, battery level) over a background bitmap. The engine loads
 * colours, position, size and on/off switches from the default SharedPreferences, builds its
 * paints once in the constructor, and recolours them when a preference changes. drawFrame locks
 * the surface and calls drawFace, which draws every layer in a fixed order. drawFrame then reposts
 * itself every 40 ms through the service's Handler while the engine is visible. A sticky battery
 * broadcast, registered only while visible, supplies the battery level, and launcher scroll
 * offsets, once seen to vary, can pan the background and shift the clock.
 */
package com.solvovan.liveromano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Only creates engines and holds the state they share: the Handler that drives redraws, the
 * battery level, and the registration flag and visible-engine count for the battery receiver.
 */
public class RomanoWallpaper extends WallpaperService {

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * service, so every redraw posted to it runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Lives on the service, so one flag is shared by every engine. It keeps the battery receiver
     * from being registered twice or unregistered while not registered, since unregisterReceiver
     * throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mRegisteredBatteryReceiver;
    /**
     * How many engines are visible; the battery receiver is unregistered only when none is.
     */
    private int mVisibleEngines;
    /**
     * Stays 0 until the first battery broadcast arrives; showBatteryOption turns it into a pointer
     * angle.
     */
    private int mBatteryLevel;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the raw EXTRA_LEVEL value, or -1 when the intent carries no level extra;
            // EXTRA_SCALE is never read.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    };

    /**
     * Each call yields a new engine, and all of them share the service fields above.
     */
    @Override
    public Engine onCreateEngine() {
        return new RomanoEngine();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
     * once instead of waiting for the next change.
     */
    private void registerMyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, filter);
    }

    /**
     * Must only follow registerMyReceiver; the engine's unregisterReceiver enforces that through
     * the registration flag.
     */
    private void unregisterMyReceiver() {
        unregisterReceiver(mBatteryReceiver);
    }

    /* *********************************************
     * Engine
     ***********************************************/

    private class RomanoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Reused by drawFace on every frame, with its time reset to the current moment at the
         * start of each frame.
         */
        private final Calendar mCalendar;
        /**
         * Display width and height are fixed at construction; they drive the default clock
         * position, background scaling and the background pan.
         */
        private final int mWidth;
        private final int mHeight;
        /**
         * The size of the surface, kept by onSurfaceChanged, that getUserSettings scales the
         * background to; the display size until a surface is reported.
         */
        private int mSurfaceWidth, mSurfaceHeight;
        /**
         * One quarter of the display height, used as the base radius that every dial dimension is
         * a multiple of.
         */
        private final int mHalfWidth;
        /**
         * The hand paths and pathDay are kept as fields and reset before each rebuild, so they are
         * not reallocated on every frame.
         */
        private final Path pathHrOuter;
        private final Path pathHrInner;
        private final Path pathMinOuter;
        private final Path pathMinInner;
        private final Path pathDay;
        /**
         * Fill paint for the main dial; drawFace replaces its shader on every frame with a
         * gradient from mBackColor1 to mBackColor2.
         */
        private final Paint mBackgroundPaint;
        /**
         * Fill paint of the three sub-dials, carrying the gradient from mBackColor3 to
         * mBackColor4 that the constructor builds and init() rebuilds.
         */
        private final Paint mBackgroundPaint1;
        private final Paint mHandPaintOutherFrame;
        private final Paint mTextPaintNormal;
        private final Paint mTextPaintTitel;
        private final Paint mHandPaintHrOuter;
        private final Paint mHandPaintHrInner;
        private final Paint mHandPaintMinInner;
        private final Paint mHandPaintMinOuter;
        private final Paint mHandPaintSecondsOuter;
        private final Paint mHandPaintSecondsInner;
        private final Paint mHandPaintSecondsBack;
        private final Paint mHandPaintSecondsCenter;
        /**
         * Paints the 60 tick marks and the two inner rings, coloured with mFaceColor.
         */
        private final Paint mHandPaintEintS;
        private final Paint mHandPaintDay;
        private final Paint mHandPaintDayO;
        private final Paint mTextPaintDayCircle;
        private final Paint mHandPaintSmall;

        // Member variables
        private int mBackColor1, mBackColor2, mBackColor3, mBackColor4;
        private int mTextColor;
        /**
         * Besides the ticks, this colour also tints the battery icon.
         */
        private int mFaceColor;
        private int mHandColor;
        private int mOutherFrameColor1, mOutherFrameColor2;
        /**
         * Clock centre in screen pixels. The -1 values set in the constructor are overwritten by
         * getUserSettings, which defaults to the screen centre.
         */
        private float mClockPosX, mClockPosY;
        /**
         * A percentage applied through canvas.scale, so 90 draws the face at 0.9 of its base size.
         */
        private float mClockSize;
        private boolean mVisible;
        private SharedPreferences mSharedPrefs;
        private boolean mIsShowBattery = false;
        private boolean mIsShowDay = false;
        private boolean mIsShowMonth = false;
        /**
         * Set only after drawFace returns, so drawFrame posts the canvas only when drawing has
         * finished.
         */
        private boolean surface_locked = false;
        private boolean mIsScrollClock = false;
        /**
         * When set, the background pans with the launcher offset. getUserSettings forces it false
         * until scroll offsets have been seen to work.
         */
        private boolean mIsScrollBack;
        /**
         * Becomes true the first time onOffsetsChanged reports an xOffset other than 0 and 0.5. It
         * is then persisted, so later engines start with it.
         */
        private boolean isOnOffsetsChangedWorking = false;

        /**
         * Counts the recorded offset callbacks; drawFace shifts the clock only after more than six
         * of them.
         */
        private int mScrollCount;
        /**
         * The last launcher offsets: mXOffset as a 0..1 fraction, mXPixels as the pixel offset,
         * and mXOffsetStep as the step per page.
         */
        private float mXOffset, mXPixels, mXOffsetStep;
        /**
         * Already scaled to the screen by getBackground, so drawFace draws it without further
         * scaling.
         */
        private Bitmap mBackgroundImage;
        /**
         * Whether this engine is counted in mVisibleEngines.
         */
        private boolean mCountedVisible;

        ///Konstruktor
        RomanoEngine() {
            super();
            // The field initialiser of mDrawFrame has already run at this point in the constructor.
            // The post only queues it, so the first drawFrame runs after construction finishes.
            mHandler.post(mDrawFrame);
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Width and height must be set before getUserSettings, whose position defaults and
            // background scaling read them.
            mWidth = displaymetrics.widthPixels;
            mHeight = displaymetrics.heightPixels;
            mSurfaceWidth = mWidth;
            mSurfaceHeight = mHeight;
            // For example, a display 2400 px tall gives mHalfWidth 600, so the dial radius is 630
            // px before the user's size scale.
            mHalfWidth = mHeight / 4;

            // sc scales stroke widths and text sizes with the face: 600 × 0.005 = 3, so the
            // numerals are 36 × 3 = 108 px.
            float sc = mHalfWidth * 0.005f;

            mClockPosX = -1f;
            mClockPosY = -1f;
            mXOffset = 0.0f;
            mXPixels = 0.0f;
            mXOffsetStep = 0.0f;

            // Must run before the paints below are built, because they copy mTextColor,
            // mHandColor, mFaceColor and mBackColor3/4 that it loads.
            getUserSettings();

            mCalendar = Calendar.getInstance();

            // Define custom character styles
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/CALIST.TTF");
            Typeface typefaceB = Typeface.createFromAsset(getAssets(), "fonts/CALISTB.TTF");

            //*****************************************************
            // Initialise the paints, bitmaps and paths for drawFace
            //*****************************************************
            // Path-Objects
            pathHrOuter = new Path();
            pathHrInner = new Path();
            pathMinOuter = new Path();
            pathMinInner = new Path();
            pathDay = new Path();

            // Hintergrundfarbe
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.analog_background));
            mBackgroundPaint.setAntiAlias(true);

            // Built from the colours loaded at construction; init() rebuilds it after later
            // preference changes. MIRROR tiling makes the colour ramp run back and forth every
            // mHalfWidth/3 px along the diagonal.
            final LinearGradient backgroundGradient1 = new LinearGradient(
                    0, 0, mHalfWidth / 3f, mHalfWidth / 3f, mBackColor3, mBackColor4, Shader.TileMode.MIRROR);

            mBackgroundPaint1 = new Paint();
            mBackgroundPaint1.setAntiAlias(true);
            mBackgroundPaint1.setStyle(Paint.Style.FILL);
            mBackgroundPaint1.setShader(backgroundGradient1);

            // Äußerer Rahmen der Uhr
            mHandPaintOutherFrame = new Paint();
            mHandPaintOutherFrame.setAntiAlias(true);
            mHandPaintOutherFrame.setShadowLayer(12f, 0, 0, Color.BLACK);
            // The stroke width scales with sc, while the shadow radius stays fixed in pixels.
            mHandPaintOutherFrame.setStrokeWidth(10.0f * sc);
            mHandPaintOutherFrame.setStyle(Paint.Style.STROKE);

            //Ziffern in der Uhr
            mTextPaintNormal = new Paint();
            mTextPaintNormal.setAntiAlias(true);
            mTextPaintNormal.setShadowLayer(1f, 1f, 1f, Color.BLACK);
            // Starts with the mTextColor loaded above; init() updates it after later preference
            // changes.
            mTextPaintNormal.setColor(mTextColor);
            mTextPaintNormal.setTypeface(typeface);
            mTextPaintNormal.setTextSize(36 * sc);

            //Schrift ROMANO Überschrift im oberen Bereich
            mTextPaintTitel = new Paint();
            mTextPaintTitel.setAntiAlias(true);
            mTextPaintTitel.setShadowLayer(1f, 1f, 1f, Color.BLACK);
            mTextPaintTitel.setColor(mTextColor);
            mTextPaintTitel.setTypeface(typeface);
            mTextPaintTitel.setTextSize(26 * sc);


            // Stundenzeiger
            mHandPaintHrOuter = new Paint();
            // Strokes the outline of the hour hand's outer section, while mHandPaintHrInner below
            // fills the inner wedge with the default FILL style.
            mHandPaintHrOuter.setAntiAlias(true);
            mHandPaintHrOuter.setStyle(Paint.Style.STROKE);
            mHandPaintHrOuter.setStrokeWidth(3f * sc);
            mHandPaintHrOuter.setShadowLayer(8.0f, 2, 2, Color.BLACK);
            mHandPaintHrOuter.setColor(mHandColor);

            mHandPaintHrInner = new Paint();
            mHandPaintHrInner.setAntiAlias(true);
            mHandPaintHrInner.setShadowLayer(10.0f, 2, 2, Color.BLACK);
            mHandPaintHrInner.setColor(mHandColor);
            mHandPaintHrInner.setStrokeWidth(6f * sc);
            mHandPaintHrInner.setStrokeCap(Paint.Cap.SQUARE);

            // Minutenzeiger
            mHandPaintMinInner = new Paint();
            mHandPaintMinInner.setAntiAlias(true);
            mHandPaintMinInner.setShadowLayer(10.0f, 4, 4, Color.BLACK);
            mHandPaintMinInner.setColor(mHandColor);
            mHandPaintMinInner.setStrokeWidth(6f * sc);
            mHandPaintMinInner.setStrokeCap(Paint.Cap.SQUARE);


            mHandPaintMinOuter = new Paint();
            mHandPaintMinOuter.setAntiAlias(true);
            mHandPaintMinOuter.setShadowLayer(8.0f, 4, 4, Color.BLACK);
            mHandPaintMinOuter.setColor(mHandColor);
            mHandPaintMinOuter.setStrokeWidth(3f * sc);
            mHandPaintMinOuter.setStyle(Paint.Style.STROKE);

            // Sekundenzeiger
            mHandPaintSecondsOuter = new Paint();
            mHandPaintSecondsOuter.setAntiAlias(true);
            mHandPaintSecondsOuter.setShadowLayer(8.0f, 2, 2, Color.BLACK);
            // The seconds-hand colours come from fixed resources and init() never touches them, so
            // preferences do not recolour them.
            mHandPaintSecondsOuter.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.analog_secondhand));
            mHandPaintSecondsOuter.setStrokeWidth(2f * sc);
            mHandPaintSecondsOuter.setStrokeCap(Paint.Cap.ROUND);

            mHandPaintSecondsInner = new Paint();
            mHandPaintSecondsInner.setAntiAlias(true);
            mHandPaintSecondsInner.setShadowLayer(8.0f, 1, 1, Color.BLACK);
            mHandPaintSecondsInner.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.color_hands_inner));
            mHandPaintSecondsInner.setStrokeWidth(2f * sc);
            mHandPaintSecondsInner.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintSecondsBack = new Paint();
            mHandPaintSecondsBack.setAntiAlias(true);
            mHandPaintSecondsBack.setShadowLayer(8, 1, 1, Color.BLACK);
            mHandPaintSecondsBack.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.color_hands_inner));
            mHandPaintSecondsBack.setStrokeWidth(6f * sc);
            mHandPaintSecondsBack.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintSecondsCenter = new Paint();
            mHandPaintSecondsCenter.setAntiAlias(true);
            mHandPaintSecondsCenter.setShadowLayer(6.0f, 1, 1, Color.BLACK);
            mHandPaintSecondsCenter.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.color_hands_center));
            mHandPaintSecondsCenter.setStyle(Paint.Style.FILL);

            // Einteilung der 60 Uhrsekunden allg.
            mHandPaintEintS = new Paint();
            mHandPaintEintS.setAntiAlias(true);
            mHandPaintEintS.setColor(mFaceColor);
            mHandPaintEintS.setStrokeWidth(2f * sc);
            mHandPaintEintS.setStyle(Paint.Style.STROKE);

            // Einteilung mittlerer Kreis Tag-Monat
            mHandPaintDay = new Paint();
            mHandPaintDay.setAntiAlias(true);
            // Fixed white for the hub dots drawn by drawFace and by each sub-dial; with the
            // default FILL style, drawCircle ignores the stroke width.
            mHandPaintDay.setColor(Color.WHITE);
            mHandPaintDay.setStrokeWidth(2f * sc);

            mHandPaintDayO = new Paint();
            mHandPaintDayO.setAntiAlias(true);
            // Draws a white outline around each sub-dial, on top of its gradient fill.
            mHandPaintDayO.setStyle(Paint.Style.STROKE);
            mHandPaintDayO.setShadowLayer(8.0f, 0.0f, 0.0f, Color.BLACK);
            mHandPaintDayO.setColor(Color.WHITE);
            mHandPaintDayO.setStrokeWidth(2f * sc);

            // Schrift Kreis mittlerer Kreis
            mTextPaintDayCircle = new Paint();
            mTextPaintDayCircle.setAntiAlias(true);
            mTextPaintDayCircle.setColor(mTextColor);
            mTextPaintDayCircle.setTypeface(typefaceB);
            // Small bold text for the weekday, month and battery labels; init() refreshes its
            // colour.
            mTextPaintDayCircle.setTextSize(13 * sc);

            // Zeiger mittlerer Kreis
            mHandPaintSmall = new Paint();
            mHandPaintSmall.setAntiAlias(true);
            mHandPaintSmall.setStyle(Paint.Style.STROKE);
            mHandPaintSmall.setShadowLayer(6.0f, 0.0f, 0.0f, Color.DKGRAY);
            // Pointer paint for the three sub-dials, recoloured with mHandColor by init().
            mHandPaintSmall.setColor(ContextCompat.getColor(RomanoWallpaper.this, R.color.color_small_hand));
            mHandPaintSmall.setStrokeWidth(2f * sc);

        }

        /**
         * Returns the bitmap that a BitmapDrawable already wraps. For any other drawable, or one
         * without a bitmap, it draws the drawable into a new ARGB_8888 bitmap of its intrinsic
         * size. It falls back to 1×1 when either size is zero or negative.
         */
        private Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            Bitmap bitmap;
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        /* ***********************************************
         * Engine delegates
         * ************************************************/

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Touch input is switched off; the engine responds only to time, preferences and
            // scroll offsets.
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);
            // The listener is registered here, and onDestroy removes the same listener.
            mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
            // Reloads because preferences may have changed between construction and onCreate.
            getUserSettings();
        }

        /**
         * Removing mDrawFrame ends the redraw chain, since each drawFrame only reposts itself.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawFrame);
            mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        }

        /**
         * Showing the wallpaper registers the battery receiver and starts the chain with an
         * immediate drawFrame. Hiding it unregisters the receiver and drops any queued frame, and
         * with mVisible false drawFrame no longer reposts.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                registerReceiver();
                drawFrame();
            } else {
                unregisterReceiver();
                mHandler.removeCallbacks(mDrawFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // A zero-sized surface keeps the previous background bitmap.
            if (width > 0 && height > 0) {
                // Rebuilds the scaled background for the new surface size, for example after a
                // rotation.
                mSurfaceWidth = width;
                mSurfaceHeight = height;
                getBackground(width, height);
            }

            // Redraws at once, so the new size shows without waiting for the next 40 ms tick.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // mVisible false stops drawFrame from reposting, and removing the callbacks discards
            // the frame already queued.
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {

            // Launchers that don't scroll the wallpaper report only 0 or 0.5, so any other xOffset
            // shows that the offsets move. The flag is set once and persisted.
            if (!isOnOffsetsChangedWorking && xOffset != 0.0f && xOffset != 0.5f) {
                isOnOffsetsChangedWorking = true; //onOffsetChanged function is working.
                // Writing the preference fires onSharedPreferenceChanged, which reruns
                // getUserSettings. The flag is now true, so the stored scroll options are no
                // longer forced off.
                saveUserSettings();
            }

            if (isOnOffsetsChangedWorking) {

                // From here on, every callback records the offsets and redraws at once, on top of
                // the timed loop.
                mScrollCount++;
                mXOffsetStep = xOffsetStep;
                mXOffset = xOffset;
                mXPixels = xPixelOffset;
                drawFrame();
            }
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        /**
         * Draws one frame: it draws into the locked canvas, posts it, then queues the next frame.
         * Each call first cancels any pending mDrawFrame, so the visibility, surface and offset
         * callbacks never stack up several parallel loops.
         */
        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            try {
                // lockCanvas returns null while the surface is unavailable; nothing is drawn then,
                // but the next frame is still scheduled.
                c = holder.lockCanvas();
                if (c != null) {
                    // draw something
                    drawFace(c);
                    surface_locked = true;
                }
            } finally {
                if (c != null) {
                    // Posting is skipped if the surface became invalid in the meantime;
                    // surface_locked is reset only after a successful post.
                    if (surface_locked && holder.getSurface().isValid()) {
                        holder.unlockCanvasAndPost(c);
                        surface_locked = false;
                    }
                }
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFrame);
            // 1000 / 25 gives 40 ms between frames, about 25 frames per second.
            if (mVisible) {
                mHandler.postDelayed(mDrawFrame, 1000 / 25);
            }
        }

        /*******************************************************
         * User Settings
         ********************************************************/
        private void getUserSettings() {
            // Reads every setting afresh. An int colour of 0 counts as unset and is replaced by
            // its resource default, so a stored 0 (transparent black) also yields the default.
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mBackColor1 = mSharedPrefs.getInt("prefBackColor1", 0);
            mBackColor2 = mSharedPrefs.getInt("prefBackColor2", 0);
            mBackColor3 = mSharedPrefs.getInt("prefBackColor3", 0);
            mBackColor4 = mSharedPrefs.getInt("prefBackColor4", 0);
            mFaceColor = mSharedPrefs.getInt("prefFaceColor", 0);
            mTextColor = mSharedPrefs.getInt("prefZiffernColor", 0);
            mHandColor = mSharedPrefs.getInt("prefHandColor", 0);
            // The position defaults to the screen centre, for example 540, 1200 on a 1080 × 2400
            // display.
            mClockPosX = mSharedPrefs.getFloat("prefClockPosX", (float) mWidth / 2);
            mClockPosY = mSharedPrefs.getFloat("prefClockPosY", (float) mHeight / 2);
            mClockSize = mSharedPrefs.getFloat("prefClockSize", 90f);
            mIsShowMonth = mSharedPrefs.getBoolean("prefIsShowMonth", true);
            mIsShowDay = mSharedPrefs.getBoolean("prefIsShowDay", true);
            mIsShowBattery = mSharedPrefs.getBoolean("prefIsShowBattery", true);
            mIsScrollBack = mSharedPrefs.getBoolean("prefScrollBack", false);
            mIsScrollClock = mSharedPrefs.getBoolean("prefScrollClock", false);
            // Loaded from storage, overriding the value in memory; onOffsetsChanged saves it
            // before the listener reruns this method.
            isOnOffsetsChangedWorking = mSharedPrefs.getBoolean("prefOffsetsChangedWorking", false);

            // Without working offsets, both scroll modes are turned off whatever the user stored,
            // since mXOffset and mXPixels would never change.
            if (!isOnOffsetsChangedWorking) {
                mIsScrollBack = false;
                mIsScrollClock = false;
            }

            if (mTextColor == 0) {
                mTextColor = ContextCompat.getColor(RomanoWallpaper.this, R.color.text_color_ziffern);
            }

            if (mBackColor1 == 0) {
                mBackColor1 = ContextCompat.getColor(RomanoWallpaper.this, R.color.back_color1);
            }

            if (mBackColor2 == 0) {
                mBackColor2 = ContextCompat.getColor(RomanoWallpaper.this, R.color.back_color2);
            }

            if (mBackColor3 == 0) {
                mBackColor3 = ContextCompat.getColor(RomanoWallpaper.this, R.color.back_color3);
            }

            if (mBackColor4 == 0) {
                mBackColor4 = ContextCompat.getColor(RomanoWallpaper.this, R.color.back_color4);
            }

            if (mFaceColor == 0) {
                mFaceColor = ContextCompat.getColor(RomanoWallpaper.this, R.color.face_color);
            }

            if (mHandColor == 0) {
                mHandColor = ContextCompat.getColor(RomanoWallpaper.this, R.color.color_hands_outer);
            }

            // A negative size would mirror the face through canvas.scale, so it is reset to 90
            // percent; a size of 0 passes and draws nothing.
            if (mClockSize < 0f) {
                mClockSize = 90f;
            }

            // The frame colours are fixed resources, not preferences.
            mOutherFrameColor1 = ContextCompat.getColor(RomanoWallpaper.this, R.color.mOutherFrameColor1);
            mOutherFrameColor2 = ContextCompat.getColor(RomanoWallpaper.this, R.color.mOutherFrameColor2);

            // Rebuilds the background at the surface's size every time settings are loaded, so
            // changing any preference reloads and rescales it.
            getBackground(mSurfaceWidth, mSurfaceHeight);
        }

        /**
         * apply() writes to disk asynchronously, but it updates the in-memory preferences at once
         * and notifies listeners, this engine included.
         */
        private void saveUserSettings() {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("prefOffsetsChangedWorking", isOnOffsetsChangedWorking);
            editor.apply();
        }

        /**
         * Takes the photo from Utils.getCroppedPhoto, or the bundled default_back drawable when
         * that returns null. A fixed background, or any background when Utils.getScreenOrientation
         * returns true, is stretched to exactly width × height. A scrolling one keeps its aspect
         * ratio at screen height, so it can be wider than the screen.
         */
        private void getBackground(final int width, final int height) {

            mBackgroundImage = Utils.getCroppedPhoto(RomanoWallpaper.this);
            if (mBackgroundImage == null) {
                mBackgroundImage = drawableToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.drawable.default_back));
            }

            if (!mIsScrollBack || Utils.getScreenOrientation(RomanoWallpaper.this)) {
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, width, height, false);
            } else {
                // Scales to mHeight rather than to the height argument.
                mBackgroundImage = scaleImageKeepAspectRatio(mBackgroundImage, mHeight);
            }

        }

        /**
         * Multiplies before dividing so integer maths keeps precision: scaling 1200 × 800 to
         * height 2400 gives 1200 × 2400 / 800 = 3600 px wide. A bitmap of height zero would divide
         * by zero.
         */
        public Bitmap scaleImageKeepAspectRatio(Bitmap orginalBitmap, final int newHeight) {

            final int newWidth = orginalBitmap.getWidth() * newHeight / orginalBitmap.getHeight();
            return Bitmap.createScaledBitmap(orginalBitmap, newWidth, newHeight, true);
        }

        /**
         * Pushes freshly loaded colours into the paints that depend on preferences. The main dial
         * gradient needs no update here because drawFace rebuilds it on every frame.
         */
        private void init() {
            mTextPaintTitel.setColor(mTextColor);
            mTextPaintNormal.setColor(mTextColor);
            mHandPaintEintS.setColor(mFaceColor);
            mHandPaintSmall.setColor(mHandColor);
            mHandPaintHrInner.setColor(mHandColor);
            mHandPaintHrOuter.setColor(mHandColor);
            mHandPaintMinInner.setColor(mHandColor);
            mHandPaintMinOuter.setColor(mHandColor);
            mTextPaintDayCircle.setColor(mTextColor);
            mBackgroundPaint1.setShader(new LinearGradient(
                    0, 0, mHalfWidth / 3f, mHalfWidth / 3f, mBackColor3, mBackColor4, Shader.TileMode.MIRROR));
        }

        /**
         * A change to any key reloads all settings and rescales the background, then recolours the
         * paints; the next frame shows the result.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            getUserSettings();
            init();
        }

        /***********************************************************
         *
         * Zeichnet den Wallpaper - Draw Wallpaper
         *
         ************************************************************/
        private final Runnable mDrawFrame = this::drawFrame;

        private void drawFace(Canvas canvas) {

            // Sizes come from mHalfWidth: at 600 the dial is 630, ticks run from 564 to 600, and
            // the seconds hand is 480. The exception is gradientSize, which uses the display width
            // to span the dial gradients.
            final float gradientSize = mWidth * 0.8f;
            final float dialRadius = mHalfWidth * 1.05f;
            final float frameRadius = mHalfWidth * 1.05f;
            final float secondHandLength = mHalfWidth * 0.8f;
            final float outerTickRadius = mHalfWidth * 1.0f;
            final float innerTickRadius = mHalfWidth * 0.94f;

            // Get the current time and draw the background (scrollable or fixed)
            mCalendar.setTimeInMillis(System.currentTimeMillis());

            // Create all shapes.
            final float minutes = mCalendar.get(Calendar.MINUTE);
            // Seconds map to radians as s/30·π and are used with sin and −cos, so 0 s points up
            // and 15 s (π/2) points right.
            final float sRot = mCalendar.get(Calendar.SECOND) / 30f * (float) Math.PI;
            // Minute and hour angles are used with cos and sin instead, where 0 points right, so
            // 15 minutes (or 3 hours) are subtracted: minute 0 gives −π/2, straight up.
            final float minRot = (mCalendar.get(Calendar.MINUTE) - 15) / 30f * (float) Math.PI;
            // HOUR runs 0–11, plus a fraction from the minutes: 4:30 gives (4.5 − 3)/6·π = π/4,
            // 45° clockwise from III, exactly the 4:30 position.
            final float hrRot = ((mCalendar.get(Calendar.HOUR) + (minutes / 60)) - 3) / 6 * (float) Math.PI;


            //Draw Wallpaper
            canvas.save();

            // With no background bitmap, a toast is shown on every frame while the dial is still
            // drawn.
            if (mBackgroundImage == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_no_bkgrdimage), Toast.LENGTH_SHORT).show();

            } else if (mIsScrollBack) {
                // Pans over the surplus width by the 0..1 offset: a 3600 px wide image on a 1080
                // px screen at offset 0.5 is drawn at x = −1260.
                final float x = (mBackgroundImage.getWidth() - mWidth) * mXOffset;
                canvas.drawBitmap(mBackgroundImage, -x, 0, null);
            } else {
                canvas.drawBitmap(mBackgroundImage, 0, 0, null);
            }

            //Mittelpunkt bestimmen
            canvas.translate(mClockPosX, mClockPosY);

            //Bewegen des Zifferblattes
            if (mIsScrollClock) {

                // The shift multiplies the pixel offset by (1/step + 1): with step 0.25 the factor
                // is 5, so an offset of −540 px moves the clock 2700 px left.
                if (mScrollCount > 6) {
                    canvas.translate(mXPixels * ((1 / mXOffsetStep) + 1), 0);
                }

            }

            //Größe des Zifferblattes (in %)
            canvas.scale(mClockSize / 100f, mClockSize / 100f);

            //Hintergrund zeichnen
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            // Rebuilt on every frame, so changes to mBackColor1/2 show up without any other paint
            // update.
            final LinearGradient backgroundGradient = new LinearGradient(
                    0, 0, gradientSize, gradientSize, mBackColor1, mBackColor2, Shader.TileMode.MIRROR);
            mBackgroundPaint.setShader(backgroundGradient);

            canvas.drawCircle(0, 0, dialRadius, mBackgroundPaint);

            //Titel ROMANO
            canvas.drawText("ROMANO", -mTextPaintTitel.measureText("ROMANO") / 2.0f, -mHalfWidth * 0.45f, mTextPaintTitel);

            // Ziffer 1 bis 12 zeichnen
            final float rn = mHalfWidth * 0.8f;
            // Each numeral is drawn on a circle of radius rn that starts at 3 o'clock and runs
            // clockwise, after the canvas is rotated. The running totals give each label's
            // starting angle: IV 27° (−8 + 35), V 57°, VI 87°, VII 117°, VIII 147°, IX 177°, X
            // 207°, XI 232°, XII 262°, I 302°, II 327°, III 357°. Each lands close to its hour
            // position at 30° per hour from III, and the uneven steps allow for labels of
            // different widths.
            Path path = new Path();
            canvas.save();
            canvas.rotate(-8);
            canvas.rotate(35);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("IV", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("V", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("VI", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("VII", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("VIII", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("IX", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("X", path, 0, 0, mTextPaintNormal);
            canvas.rotate(25);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("XI", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("XII", path, 0, 0, mTextPaintNormal);
            canvas.rotate(40);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("I", path, 0, 0, mTextPaintNormal);
            canvas.rotate(25);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("II", path, 0, 0, mTextPaintNormal);
            canvas.rotate(30);
            path.addCircle(0f, 0f, rn, Path.Direction.CW);
            canvas.drawTextOnPath("III", path, 0, 0, mTextPaintNormal);

            canvas.restore();

            // Für die 60 Sekunden: Positionen als Striche darstellen
            for (int tickIndex = 0; tickIndex < 60; tickIndex++) {
                // tickIndex/30·π with sin and −cos puts tick 0 at 12 o'clock; each tick runs from
                // 0.94 to 1.0 of mHalfWidth.
                final float tickRotation = tickIndex / 30.0f * (float) Math.PI;
                canvas.drawLine((float) Math.sin(tickRotation) * innerTickRadius, -(float) Math.cos(tickRotation) * innerTickRadius,
                        (float) Math.sin(tickRotation) * outerTickRadius, -(float) Math.cos(tickRotation) * outerTickRadius, mHandPaintEintS);

                // Kreise in die Uhr
                canvas.drawCircle(0.0f, 0.0f, frameRadius * 0.9f, mHandPaintEintS);
                // The rings sit at 0.9 and 0.95 of the dial radius, that is 567 and 598.5 px when
                // mHalfWidth is 600.
                canvas.drawCircle(0.0f, 0.0f, frameRadius * 0.95f, mHandPaintEintS);
            }

            //Day & Month Callendar show
            if (mIsShowDay) {
                // Each sub-dial moves to its own centre and back again, so the canvas is at the
                // clock centre before the next call. They are drawn before the hands, so the hands
                // cover them.
                showDayOption(canvas);
            }
            if (mIsShowMonth) {
                showMonthOption(canvas);
            }
            if (mIsShowBattery) {
                showBatteryOption(canvas);
            }

            // Zeiger : Stunden, Minuten, Sekunden
            showHour(canvas, hrRot);
            // The hands come after the sub-dials, and the seconds hand follows them, so it lies on
            // top.
            showMinutes(canvas, minRot);

            // Sekunden: Draw second hand.
            final float secondX = (float) Math.sin(sRot) * secondHandLength;
            // The seconds hand is three lines. The outer part runs from one third of the length to
            // the full 480 px (mHalfWidth 600), and the inner part from the centre to 160 px. A
            // thicker counterweight reaches 160 px in the opposite direction.
            final float secondY = (float) -Math.cos(sRot) * secondHandLength;
            final float secondInnerX = (float) Math.sin(sRot) * secondHandLength / 3;
            final float secondInnerY = (float) -Math.cos(sRot) * secondHandLength / 3;
            canvas.drawLine(secondInnerX, secondInnerY, secondX, secondY, mHandPaintSecondsOuter);
            canvas.drawLine(0, 0, secondInnerX, secondInnerY, mHandPaintSecondsInner);
            final float secondBackX = (float) -Math.sin(sRot) * secondHandLength / 3;
            final float secondBackY = (float) Math.cos(sRot) * secondHandLength / 3;
            canvas.drawLine(secondBackX, secondBackY, 0, 0, mHandPaintSecondsBack);
            // The hub radius of 28 is in canvas units, so it scales only with mClockSize, not with
            // sc.
            canvas.drawCircle(0, 0, 28f, mHandPaintSecondsCenter);

            // Zentraler Rotator
            canvas.drawCircle(0, 0, 8, mHandPaintDay);

            // Äußerer Rahmen der Uhr
            final LinearGradient gradientOutherFrame = new LinearGradient(
                    0, 0, gradientSize, gradientSize, mOutherFrameColor1, mOutherFrameColor2, Shader.TileMode.MIRROR);

            // The frame is stroked last, so it covers the dial edge and the ends of the ticks; its
            // shadow comes from setShadowLayer in the constructor.
            mHandPaintOutherFrame.setShader(gradientOutherFrame);
            canvas.drawCircle(0, 0, frameRadius, mHandPaintOutherFrame);

            // Matches the save at the start of the method, undoing the translate, the scale and
            // the sub-dial moves before the next frame.
            canvas.restore();
        }

        //Zeichnet den Stunden-Zeiger
        private void showHour(final Canvas canvas, final float hrRot) {

            // The inner hour wedge runs from 0.05 to 0.22 of mHalfWidth (30 to 132 px at 600). It
            // is ±0.5 rad wide at the base, narrows to ±0.18 rad, and is filled.
            float hrBase = mHalfWidth * 0.05f;    //Zeigermitte
            float hrTip = mHalfWidth * 0.22f;    //Zeigerspitze
            pathHrInner.reset();
            pathHrInner.moveTo((float) Math.cos(hrRot + .5) * hrBase, (float) Math.sin(hrRot + .5) * hrBase);
            pathHrInner.lineTo((float) Math.cos(hrRot + .18) * hrTip, (float) Math.sin(hrRot + .18) * hrTip);
            pathHrInner.lineTo((float) Math.cos(hrRot - .18) * hrTip, (float) Math.sin(hrRot - .18) * hrTip);
            pathHrInner.lineTo((float) Math.cos(hrRot - .5) * hrBase, (float) Math.sin(hrRot - .5) * hrBase);
            canvas.drawPath(pathHrInner, mHandPaintHrInner);

            // The outer outline runs from 132 px to shoulders at 300 px (0.5) and a tip at 360 px
            // (1.2 × 300). The path is stroked but never closed, so the base edge between the two
            // ±0.14 rad points is left open.
            hrBase = mHalfWidth * 0.22f;  //Zeigermitte
            float hrShoulder = mHalfWidth - mHalfWidth * 0.5f;  //Lage äußerer Bereich
            hrTip = hrShoulder * 1.2f; //Zeigerspitze
            pathHrOuter.reset();
            pathHrOuter.moveTo((float) Math.cos(hrRot + .14) * hrBase, (float) Math.sin(hrRot + .14) * hrBase);
            pathHrOuter.lineTo((float) Math.cos(hrRot + .12) * hrShoulder, (float) Math.sin(hrRot + .12) * hrShoulder);
            pathHrOuter.lineTo((float) Math.cos(hrRot) * hrTip, (float) Math.sin(hrRot) * hrTip);
            pathHrOuter.lineTo((float) Math.cos(hrRot - .12) * hrShoulder, (float) Math.sin(hrRot - .12) * hrShoulder);
            pathHrOuter.lineTo((float) Math.cos(hrRot - .14) * hrBase, (float) Math.sin(hrRot - .14) * hrBase);
            canvas.drawPath(pathHrOuter, mHandPaintHrOuter);
        }

        //Zeichnet den Minuten Zeiger
        private void showMinutes(final Canvas canvas, final float minRot) {

            // Built the same way as the hour hand but longer: the inner wedge runs from 0.04 to
            // 0.24 of mHalfWidth (24 to 144 px at 600).
            float minBase = mHalfWidth * 0.04f;    //Zeigermitte
            float minTip = mHalfWidth * 0.24f;    //Zeigerspitze
            pathMinInner.reset();
            pathMinInner.moveTo((float) Math.cos(minRot + .5) * minBase, (float) Math.sin(minRot + .5) * minBase);
            pathMinInner.lineTo((float) Math.cos(minRot + .14) * minTip, (float) Math.sin(minRot + .14) * minTip);
            pathMinInner.lineTo((float) Math.cos(minRot - .14) * minTip, (float) Math.sin(minRot - .14) * minTip);
            pathMinInner.lineTo((float) Math.cos(minRot - .5) * minBase, (float) Math.sin(minRot - .5) * minBase);
            canvas.drawPath(pathMinInner, mHandPaintMinInner);

            // The outer outline reaches shoulders at 0.67 (402 px) and a tip at 482.4 px, with
            // narrower angles of ±0.08 and ±0.12 rad.
            minBase = mHalfWidth * 0.24f;  //Zeigermitte
            float minShoulder = mHalfWidth - mHalfWidth * 0.33f; //Lage äußerer Bereich
            minTip = minShoulder * 1.2f; //Zeigerspitze
            pathMinOuter.reset();
            pathMinOuter.moveTo((float) Math.cos(minRot + .12) * minBase, (float) Math.sin(minRot + .12) * minBase);
            pathMinOuter.lineTo((float) Math.cos(minRot + .08) * minShoulder, (float) Math.sin(minRot + .08) * minShoulder);
            pathMinOuter.lineTo((float) Math.cos(minRot) * minTip, (float) Math.sin(minRot) * minTip);
            pathMinOuter.lineTo((float) Math.cos(minRot - .08) * minShoulder, (float) Math.sin(minRot - .08) * minShoulder);
            pathMinOuter.lineTo((float) Math.cos(minRot - .12) * minBase, (float) Math.sin(minRot - .12) * minBase);
            canvas.drawPath(pathMinOuter, mHandPaintMinOuter);

        }

        //Zeichnet Tageswahl mit Weisern
        private void showDayOption(final Canvas canvas) {

            // The weekday dial sits left of centre by mHalfWidth/2.2 (about 273 px at 600), with
            // radius mHalfWidth/3.8 (about 158 px).
            canvas.translate(-mHalfWidth / 2.2f, 0f);
            canvas.drawCircle(0f, 0f, mHalfWidth / 3.8f, mBackgroundPaint1);
            canvas.drawCircle(0f, 0f, mHalfWidth / 3.8f, mHandPaintDayO);

            final Path path = new Path();
            final String[] days = {"TUE", "WED", "THU", "FRI", "SAT", "SUN", "MON"};

            canvas.save();
            //Rotator mitte links
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[0]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[0], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(50);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[1]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[1], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(53);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[2]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[2], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(51);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[3]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[3], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(44);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[4]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[4], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(50);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[5]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[5], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(53);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(days[6]) * 1.45f, Path.Direction.CW);
            canvas.drawTextOnPath(days[6], path, 0, 0, mTextPaintDayCircle);
            canvas.restore();

            canvas.save();
            //Rotator Weiser zum richtigen Tag
            switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7. The pointer path points up, which is 270°
                // in the label frame, so Sunday's rotate(0) lands at 270°, inside SUN, which
                // starts at 248°. Monday's 51° gives 321°, inside MON at 301°.
                case 1: //SonntaG
                    canvas.rotate(0);
                    break;
                case 2: //MotagG
                    canvas.rotate(51);
                    break;
                case 3: //DienstagG
                    canvas.rotate(108);
                    break;
                case 4: //MittwochG
                    canvas.rotate(158);
                    break;
                case 5: //DonnerstagG
                    canvas.rotate(208);
                    break;
                case 6: //FreitagG
                    canvas.rotate(260);
                    break;
                case 7: //SamstagG
                    canvas.rotate(307);
                    break;

            }
            pathDay.reset();
            // A kite-shaped pointer: its base is ±13 to 14 px wide, with shoulders at mHalfWidth/8
            // and the tip at mHalfWidth/5 above the centre. Only the heights scale with the face.
            pathDay.moveTo(0f, 0f);
            pathDay.lineTo(14f, 0f);
            pathDay.lineTo(13f, -mHalfWidth / 8.0f);
            pathDay.lineTo(0f, -mHalfWidth / 5f);
            pathDay.lineTo(-14f, -mHalfWidth / 8.0f);
            pathDay.lineTo(-13f, 0f);

            canvas.drawPath(pathDay, mHandPaintSmall);
            canvas.restore();
            canvas.drawCircle(0, 0, 24f, mHandPaintSecondsCenter);
            canvas.drawCircle(0, 0, 8, mHandPaintDay);
            // Undoes the translate at the top; the two must match exactly, or every later drawing
            // is offset.
            canvas.translate(mHalfWidth / 2.2f, 0f);

        }

        //Zeichnet Monatswahl mit Weisern
        private void showMonthOption(final Canvas canvas) {

            // The month dial sits below the centre by mHalfWidth/2.2.
            canvas.translate(0f, mHalfWidth / 2.2f);
            canvas.drawCircle(0f, 0f, mHalfWidth / 3.8f, mBackgroundPaint1);
            canvas.drawCircle(0f, 0f, mHalfWidth / 3.8f, mHandPaintDayO);

            final Path path = new Path();
            final String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

            canvas.save();
            //Rotator mitte unten mitte
            canvas.rotate(15);
            // Only every second month gets a label, at running angles from 3 o'clock: MAY 15°, JUL
            // 80°, SEP 135°, NOV 190°, JAN 250°, MAR 310°.
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[4]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[4], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(65);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[6]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[6], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(55);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[8]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[8], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(55);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[10]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[10], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(60);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[0]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[0], path, 0, 0, mTextPaintDayCircle);
            canvas.rotate(60);
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText(months[2]) * 1.2f, Path.Direction.CW);
            canvas.drawTextOnPath(months[2], path, 0, 0, mTextPaintDayCircle);
            canvas.restore();

            //Rotator Weiser zum richtigen Monat
            canvas.save();
            // MONTH is zero-based. January (0) has no case, so the pointer stays up at 270°, just
            // after JAN at 250°. May (4) rotates 128° to 38°, just past MAY at 15°. Months without
            // a label fall between their neighbours, for example February at 300°, between JAN and
            // MAR.
            switch (mCalendar.get(Calendar.MONTH)) {
                case 1: //FEB
                    canvas.rotate(30);
                    break;
                case 2: //MAR
                    canvas.rotate(64);
                    break;
                case 3: //APR
                    canvas.rotate(96);
                    break;
                case 4: //MAY
                    canvas.rotate(128);
                    break;
                case 5: //JUN
                    canvas.rotate(156);
                    break;
                case 6: //JUL
                    canvas.rotate(188);
                    break;
                case 7: //AUG
                    canvas.rotate(214);
                    break;
                case 8: //SEP
                    canvas.rotate(246);
                    break;
                case 9: //OCT
                    canvas.rotate(270);
                    break;
                case 10: //NOV
                    canvas.rotate(304);
                    break;
                case 11: //DEC
                    canvas.rotate(330);
                    break;

            }

            pathDay.reset();
            pathDay.moveTo(0f, 0f);
            pathDay.lineTo(14f, 0f);
            pathDay.lineTo(13f, -mHalfWidth / 8.0f);
            pathDay.lineTo(0f, -mHalfWidth / 5f);
            pathDay.lineTo(-13f, -mHalfWidth / 8.0f);
            pathDay.lineTo(-14f, 0f);

            canvas.drawPath(pathDay, mHandPaintSmall);
            canvas.restore();
            canvas.drawCircle(0, 0, 24f, mHandPaintSecondsCenter);
            canvas.drawCircle(0, 0, 8, mHandPaintDay);
            // Moves the origin back to the clock centre, mirroring the translate at the top.
            canvas.translate(0f, -mHalfWidth / 2.2f);

        }

        //Zeichnet Battery-Option mit Weisern
        private void showBatteryOption(final Canvas canvas) {
            // The battery dial sits right of centre; its fill radius of mHalfWidth/4 is slightly
            // smaller than the outline's mHalfWidth/3.8.
            canvas.translate(mHalfWidth / 2.2f, 0f);
            canvas.drawCircle(0f, 0f, mHalfWidth / 4f, mBackgroundPaint1);
            canvas.drawCircle(0f, 0f, mHalfWidth / 3.8f, mHandPaintDayO);

            final Path path = new Path();

            canvas.save();
            canvas.rotate(175);
            // The scale text wraps on a circle whose radius is its width / 3.3. It therefore
            // covers about 360 × 3.3 / (2π) ≈ 189°, starting at 175° and ending near 4°.
            path.addCircle(0f, 0f, mTextPaintDayCircle.measureText("0 - 20 - 40 - 60 - 80 - 100") / 3.3f, Path.Direction.CW);
            canvas.drawTextOnPath("0 - 20 - 40 - 60 - 80 - 100", path, 0, 0, mTextPaintDayCircle);
            canvas.restore();

            canvas.save();
            // Two degrees per level unit, offset by 250. The upward pointer (270°) lands at 160°
            // for level 0 and at 360° for level 100, spanning the scale. The -1 stored when the
            // extra is missing gives 158°.
            canvas.rotate((mBatteryLevel * 2) + 250);

            pathDay.reset();
            pathDay.moveTo(0f, 0f);
            pathDay.lineTo(14f, 0f);
            pathDay.lineTo(13f, -mHalfWidth / 8.0f);
            pathDay.lineTo(0f, -mHalfWidth / 5f);
            pathDay.lineTo(-13f, -mHalfWidth / 8.0f);
            pathDay.lineTo(-14f, 0f);

            canvas.drawPath(pathDay, mHandPaintSmall);
            canvas.restore();
            canvas.drawCircle(0, 0, 24f, mHandPaintSecondsCenter);
            canvas.drawCircle(0, 0, 8, mHandPaintDay);
            // The drawable is looked up on every frame, placed below the pointer hub in canvas
            // units, and tinted by multiplying with mFaceColor.
            Drawable batteryIcon = ContextCompat.getDrawable(RomanoWallpaper.this, R.drawable.battery);
            batteryIcon.setBounds(-30, 44, 30, 80); //left, top, right, bottom
            batteryIcon.setColorFilter(mFaceColor, PorterDuff.Mode.MULTIPLY);
            batteryIcon.draw(canvas);

            // Returns to the clock centre for the drawing that follows.
            canvas.translate(-mHalfWidth / 2.2f, 0f);
        }

        /*********************************************************************
         *
         *  Broadcast Receiver für die Akko Ladezustand
         *  Battery Level information
         *
         *********************************************************************/
        private void registerReceiver() {
            // Checking and setting the shared flag means repeated visibility changes register the
            // receiver at most once; this engine counts itself once as visible.
            if (!mCountedVisible) {
                mCountedVisible = true;
                mVisibleEngines++;
            }
            if (!mRegisteredBatteryReceiver) {
                mRegisteredBatteryReceiver = true;
                registerMyReceiver();
            }
        }

        private void unregisterReceiver() {
            // Only unregisters what is registered, and only once no engine is visible, so hiding
            // one engine leaves the receiver to the others.
            if (mCountedVisible) {
                mCountedVisible = false;
                mVisibleEngines--;
            }
            if (mRegisteredBatteryReceiver && mVisibleEngines == 0) {
                mRegisteredBatteryReceiver = false;
                unregisterMyReceiver();
            }
        }

    }
}
