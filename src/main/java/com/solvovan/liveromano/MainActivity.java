/*
 * Lets the user preview and adjust an analog clock face drawn over a background image, keeps those
 * choices in the default SharedPreferences, and then hands over to the system live-wallpaper
 * chooser. onCreate sizes an off-screen bitmap to the display, shows it in an ImageView and loads
 * the settings. Nearly every user action then ends in saveUserSettings, which writes all
 * preferences, rebuilds every Paint in init and redraws through drawBackground and drawFace. The
 * background comes from a stored cropped photo, the system wallpaper, a cropper result or a
 * bundled default image, and the mIsChangedBckgrd flag decides when drawBackground reloads it.
 * Dragging on the preview moves the clock centre, and a banner and an interstitial ad are loaded
 * alongside.
 */
package com.solvovan.liveromano;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class MainActivity extends AppCompatActivity {

	/**
	 * Holds the loaded interstitial ad; it stays null until the load callback fires and is cleared
	 * again once the ad is dismissed.
	 */
	private AdManagerInterstitialAd adManagerInterstitialAd;

	private AdView mAdView;
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only handles results
	 * that carry this value.
	 */
	private final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 55;
	/**
	 * Live wallpaper that was active when the activity was created, or null when none is set; it
	 * decides whether OK only finishes or opens the chooser.
	 */
	private WallpaperInfo mAktWallpaper;

	// Background
	private Canvas canvas;
	/**
	 * Off-screen bitmap that canvas draws into; the ImageView shows it, and every redraw paints
	 * the whole preview onto it again.
	 */
	private Bitmap bmp;
	private ImageView mIvMainScreen;

	/**
	 * All paints below are rebuilt from scratch by init on each saveUserSettings call, so drawFace
	 * depends on init having run at least once.
	 */
	private Paint mTextPaintNormal;
	private Paint mTextPaintTitel;
	private Paint mTextPaintDayCircle;

	private Paint mBackgroundPaint;
	private Paint mBackgroundPaint1;
	private Paint mHandPaintHrOuter;
	private Paint mHandPaintHrInner;
	private Paint mHandPaintMinInner;
	private Paint mHandPaintMinOuter;

	private Paint mHandPaintSecondsInner;
	private Paint mHandPaintSecondsOuter;
	private Paint mHandPaintSecondsBack;

	private Paint mHandPaintSecondsCenter;
	private Paint mHandPaintOutherFrame;
	private Paint mHandPaintEintS;

	private Paint mHandPaintDay;
	private Paint mHandPaintDayO;
	private Paint mHandPaintSmall;
	private Paint mCenterLinePaint;

	// sonst
	private Path pathHrOuter;
	/**
	 * Paths reused for the hands and the small sub-dial pointers; each draw method resets its path
	 * before building it.
	 */
	private Path pathHrInner;
	private Path pathMinOuter;
	private Path pathMinInner;
	private Path pathDay;

	/**
	 * Clock scale in percent: drawFace scales the canvas by mClockSize/100, so 90 draws the clock
	 * at 0.9 of its base size, and plus and minus change it in steps of 2.
	 */
	private float mClockSize;
	/**
	 * Frame gradient colors are always loaded from resources in getUserSettings and are never
	 * stored.
	 */
	private int mOutherFrameColor1;
	private int mOutherFrameColor2;
	private int mTextColor;
	private int mHandColor;
	private int mFaceColor;

	private int mBackColor1;
	private int mBackColor2;
	private int mBackColor3;
	private int mBackColor4;

	/**
	 * Display size in pixels; mHeight is later enlarged by the navigation bar height.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * A quarter of mHeight after the navigation bar is added, used as the base radius unit of the
	 * whole face; mHeight 2400 gives 600.
	 */
	private int mHalfWidth;
	/**
	 * Stroke and text size unit, 0.005 of mHalfWidth: 600 gives 3.0, so a stroke factor of 10
	 * yields 30 px before clock scaling.
	 */
	private float mSizeKorr;

	private boolean mIsShowBattery = false;
	private boolean mIsShowDay = false;
	private boolean mIsShowMonth = false;
	/**
	 * Mirror of the storage read permission, persisted as prefIsReadPermission; it gates the crop
	 * action and loading of the system wallpaper.
	 */
	private boolean mIsReadPermission = false;
	private boolean mIsCroppedPhoto=false;
	/**
	 * When true, the next drawBackground reloads the background instead of reusing
	 * mBackgroundImageOrig; drawBackground clears it before loading.
	 */
	private boolean mIsChangedBckgrd=true;
	private boolean mIsCenterLine=false;
	private boolean mIsScrollBack=false;
	private boolean mIsScrollClock=false;
	/**
	 * Only read from preferences in this class, never written here; when false the two scroll
	 * entries are removed from the popup menu.
	 */
	private boolean isOnOffsetsChangedWorking=false;

	/**
	 * mBackgroundImageOrig is the loaded background and mBackgroundImage the one drawFace paints;
	 * drawBackground copies the first into the second before each draw.
	 */
	private Bitmap mBackgroundImage,mBackgroundImageOrig;

	private ColorPickerDialog colorPickerDialog;
	private SharedPreferences mSharedPrefs;
	/**
	 * Battery level in percent for the preview pointer; drawFace sets it to a fixed 50 before
	 * drawing.
	 */
	private int mBatteryLevel;

	/**
	 * Clock centre in screen pixels; -1 until getUserSettings loads the stored value or the
	 * screen-centre default.
	 */
	private float mClockPosX=-1;
	private float mClockPosY=-1;


	// An ActivityResultLauncher configured to crop images using custom Activity Contract
	final ActivityResultLauncher<CropImageContractOptions> cropImage =
			registerForActivityResult(new CropImageContract(), new ActivityResultCallback<CropImageView.CropResult>() {
				// Receives the cropper result: on success it decodes the image from its content
				// URI, scales it to mHeight keeping its aspect, and saves it as the stored
				// background. saveImageToInternalStorage clears mIsChangedBckgrd and redraws
				// through saveUserSettings, so that redraw paints this bitmap directly instead of
				// reloading. A null or failed result only logs, and a decode IOException is
				// printed while the old background stays.
				@Override
				public void onActivityResult(CropImageView.CropResult result) {
					if (result == null) {
						return;
					}
					if (result.getUriContent() != null && result.isSuccessful()) {
						try {
							mBackgroundImageOrig= MediaStore.Images.Media.getBitmap(getContentResolver(),
									result.getUriContent());
							if (mBackgroundImageOrig!=null) {
								mBackgroundImageOrig=scaleImageKeepAspectRatio(mBackgroundImageOrig,mHeight);
								mIsChangedBckgrd = true;
								saveImageToInternalStorage(mBackgroundImageOrig);
								mBackgroundImage=mBackgroundImageOrig;
								// With background scrolling on, an image no wider than the screen
								// has nothing to scroll, so the info dialog is shown; its OK turns
								// scrolling off.
								if (mIsScrollBack) {
									if (mBackgroundImageOrig.getWidth()<=mWidth)
										showAlertScrollinfo();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						Log.i("Cropimage","Not respond");
					}
				}

			});


	/**
	 * Builds the preview in a fixed order: display size, drawing bitmap and ImageView, then
	 * mHalfWidth and mSizeKorr, then settings. getUserSettings ends in saveUserSettings, which
	 * calls init and drawBackground, so the size fields and mIvMainScreen must be set before it
	 * runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mWidth = displayMetrics.widthPixels;
		mHeight =displayMetrics.heightPixels;

		mIvMainScreen =findViewById(R.id.imageView);
		// The drawing bitmap takes the display size before the navigation bar is added, while
		// mHeight afterwards includes it.
		bmp=Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.ARGB_8888);
		canvas=new Canvas(bmp);

		mIvMainScreen.setImageBitmap(bmp);

		Point point = Utils.getNavigationBarSize(getBaseContext());
		// Adds the navigation bar height so clock and background are sized against the full screen
		// height; a 2280 px display with a 120 px bar gives mHeight 2400.
		if (point.y>0)
			mHeight = mHeight+point.y;

		mHalfWidth = mHeight/4;
		mSizeKorr=0.005f*mHalfWidth;

		//Get the widget preferences
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAktWallpaper = WallpaperManager.getInstance(this).getWallpaperInfo();

		ImageButton btnMinus = findViewById(R.id.btn_minus);
		ImageButton btnPlus = findViewById(R.id.btn_plus);
		ImageButton btnSelectColor = findViewById(R.id.btn_sel_col);
		Button btnCenter = findViewById(R.id.btn_center);
		Button btnOk = findViewById(R.id.btn_ok);

		getUserSettings();

		// The saved-background question is only asked when this app's wallpaper is not the active
		// live wallpaper, either because none is set or another package's is, and background.jpg
		// already exists in the private imageDir written by saveImageToInternalStorage.
		if (mAktWallpaper!=null) {
			if (!mAktWallpaper.getPackageName().equals("com.solvovan.liveromano")){
				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
				File mypath = new File(directory, "background.jpg");
				if (fileExists(mypath.toString())) {
					showReuseOldBack();
				}
			}
		}else {
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			File mypath = new File(directory, "background.jpg");
			if (fileExists(mypath.toString())) {
				showReuseOldBack();
			}
		}

		// One listener serves all five buttons and dispatches on the view id; any click first asks
		// for the read permission if it is not yet held.
		View.OnClickListener clickListener=view->{
				if (!mIsReadPermission) getPermissions();
				if (view.getId() == R.id.btn_ok) {
					saveUserSettings();
					// OK persists the settings; if this app's wallpaper is already active the
					// activity just closes, otherwise the live-wallpaper chooser opens and the
					// activity finishes there.
					if (mAktWallpaper!=null) {
						if (!mAktWallpaper.getPackageName().equals("com.solvovan.liveromano")){
							openLiveWallPaperIntent();
						}
						else
							finish();
					}else {
							openLiveWallPaperIntent();
						}

				}
				// Toggles the vertical guide and snaps the clock to the horizontal centre in
				// either case; drawBackground does not persist the position, the next
				// saveUserSettings does.
				if (view.getId() == R.id.btn_center) {
					mIsCenterLine = !mIsCenterLine;
					mClockPosX=mWidth/2.0f;
					drawBackground();
				}
				if (view.getId() == R.id.btn_sel_col) {
					showPopup(view);
				}
				// Size steps are 2 percentage points with no bound here; a negative size is only
				// reset to 90 the next time getUserSettings runs, and saveUserSettings redraws
				// with the new size.
				if (view.getId() == R.id.btn_minus) {
					mClockSize = mClockSize - 2;
					saveUserSettings();
				}
				if (view.getId() == R.id.btn_plus) {
					mClockSize = mClockSize + 2;
					saveUserSettings();
				}
			};

		btnMinus.setOnClickListener(clickListener);
		btnPlus.setOnClickListener(clickListener);
		btnSelectColor.setOnClickListener(clickListener);
		btnOk.setOnClickListener(clickListener);
		btnCenter.setOnClickListener(clickListener);

		// While dragging, the clock centre follows the finger; with the centre line on, X stays
		// pinned to mWidth/2 and only Y moves. Positions are drawn at once but stored only by a
		// later saveUserSettings, and returning false leaves the event unconsumed.
		mIvMainScreen.setOnTouchListener((view, event) -> {
            float x = event.getX();
            float y = event.getY();
            int eventAction = event.getAction();
            if (eventAction == MotionEvent.ACTION_MOVE) {
                if (mIsCenterLine) mClockPosX= mWidth/2.0f;
                else mClockPosX = x;
                mClockPosY = y;
                drawBackground();
            }
            return false;
        });

		final FullScreenContentCallback fullScreenContentCallback =
				new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
						// Set the ad reference to null so the ad is not shown a second time.
						adManagerInterstitialAd = null;
					}

				};

		AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
		// Starts an asynchronous interstitial load; on failure nothing is done, so the field stays
		// null.
		AdManagerInterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
				new AdManagerInterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
						// The adManagerInterstitialAd reference will be null until
						// an ad is loaded.
						adManagerInterstitialAd = interstitialAd;
						adManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
					}
				});

		// The banner AdView is created in code inside the container and needs its ad unit id set
		// before loadBanner gives it an adaptive size and requests an ad.
		FrameLayout adContainerView = findViewById(R.id.adView_container);
		mAdView = new AdView(this);
		adContainerView.addView(mAdView);
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		loadBanner();
	}

	private void loadBanner() {
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Get the adaptive ad size.
		AdSize adSize = getAdSize();

		// Set the adaptive ad size to the ad view.
		mAdView.setAdSize(adSize);

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
	}

	// Determine the screen width (less decorations) to use for the ad width.
	private AdSize getAdSize() {
		// Converts the pixel width to dp by dividing by density, for example 1080 px at density
		// 2.625 gives 411 dp after the cast truncates.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Multi-choice dialog for the three sub-dials. checkedItems indices follow the order the
	 * labels are added: 0 day, 1 month, 2 battery. Ticks only change the local array; OK copies it
	 * into the flags and saves, which also redraws, while Cancel discards them.
	 */
	private void showOptionDialog(){
		List<CharSequence> items = new ArrayList<>();
					items.add(getString(R.string.opt_day));
					items.add(getString(R.string.opt_month));
					items.add(getString(R.string.opt_battery));
					CharSequence[] items2 = items.toArray(new CharSequence[0]);

					final boolean[] checkedItems=new boolean[items2.length];
					checkedItems[0]=mIsShowDay;
					checkedItems[1]=mIsShowMonth;
					checkedItems[2]=mIsShowBattery;

		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(getString(R.string.opt_text));
					dialog.setMultiChoiceItems(items2, checkedItems, (dialogInterface, item, isChecked) -> {
								checkedItems[item] = isChecked;
						});
					dialog.setPositiveButton(android.R.string.ok,
                            (dialogInterface, which) -> {
								mIsShowDay=checkedItems[0];
								mIsShowMonth=checkedItems[1];
								mIsShowBattery=checkedItems[2];
								saveUserSettings();
                            });
					dialog.setNegativeButton( android.R.string.cancel,
						null);
					dialog.create();
					dialog.show();

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to background.jpg in the app's private imageDir,
	 * replacing any earlier file; onCreate checks the same path. A write error is printed and the
	 * method carries on.
	 */
	private void saveImageToInternalStorage(Bitmap image) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath=new File(directory,"background.jpg");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing the flag makes the redraw done by saveUserSettings use the bitmap in memory
		// rather than reload it; the X position is also nudged by 0.001 px, too small to see,
		// before it is saved.
		mIsChangedBckgrd=false;
		mClockPosX+=0.001f;
		saveUserSettings();
		Toast.makeText(this,"Image Saved!!!",Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks READ_EXTERNAL_STORAGE: if granted it sets mIsReadPermission, otherwise it requests it
	 * under REQUEST_CODE_SOME_FEATURES_PERMISSIONS and the answer arrives in
	 * onRequestPermissionsResult. The flag is never cleared here, and the method always ends with
	 * saveUserSettings, which persists the flag and redraws.
	 */
	private void getPermissions(){
		String READ_EXTERNAL_STORAGE=Manifest.permission.READ_EXTERNAL_STORAGE;
		int readPermission =ActivityCompat.checkSelfPermission(this,READ_EXTERNAL_STORAGE);
		List<String> listPermissionsNeeded = new ArrayList<>();
		if (readPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(READ_EXTERNAL_STORAGE);
		} else {
			mIsReadPermission=true;
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]),
					REQUEST_CODE_SOME_FEATURES_PERMISSIONS);
		}
		saveUserSettings();
	}

	/**
	 * Only one permission is ever requested, so index 0 is the read permission and updates
	 * mIsReadPermission either way; other request codes go to the superclass. Whenever the flag
	 * ends up true, the background is marked changed and redrawn so a photo can now be loaded.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_SOME_FEATURES_PERMISSIONS) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
					if (i==0) mIsReadPermission=true;
					Log.d("Permissions", "Permission Granted: " + permissions[i]);
				} else if (grantResults[i] == PackageManager.PERMISSION_DENIED){
					if (i==0) mIsReadPermission=false;
					Log.d("Permissions", "Permission Denied: " + permissions[i]);
				}
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (mIsReadPermission) {
			mIsChangedBckgrd = true;
			drawBackground();
		}

	}

	/**
	 * Builds the settings popup from menu_popup. Reflection looks for a field named mPopup on the
	 * PopupMenu and calls its setForceShowIcon(true) so item icons appear; any failure is printed
	 * and the menu shows without forced icons.
	 */
	private void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_popup, popup.getMenu());

		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The two scroll entries show their current state when offset scrolling is reported as
		// working and are removed from the menu otherwise.
		if (isOnOffsetsChangedWorking) {
			popup.getMenu().findItem(R.id.popup_scroll_wallpaper).setChecked(mIsScrollBack);
			popup.getMenu().findItem(R.id.popup_scroll_clock).setChecked(mIsScrollClock);
		}
		else {
			Menu menu = popup.getMenu();
			menu.removeItem(R.id.popup_scroll_wallpaper);
			menu.removeItem(R.id.popup_scroll_clock);
		}
		popup.setOnMenuItemClickListener(item -> {
			int itemId = item.getItemId();
            if (itemId == R.id.popup_wallpaper) {
                // Cropping starts only with the read permission; without it the click just asks
                // for the permission and the user must pick the item again.
                if (mIsReadPermission) {
                    CropImageOptions cropOptions = new CropImageOptions();
                    cropOptions.scaleType = CropImageView.ScaleType.CENTER;
                    cropOptions.guidelines = CropImageView.Guidelines.ON;
                    cropOptions.fixAspectRatio = false;
                    cropOptions.autoZoomEnabled = true;
                    cropOptions.cropMenuCropButtonTitle = "Crop";
                    cropImage.launch(new CropImageContractOptions(null, cropOptions));
                } else getPermissions();
            }
            if (itemId == R.id.popup_option) {
                showOptionDialog();
            }
            if (itemId == R.id.popup_back_col1) {
                showBack1ColorPicker();
            }
            if (itemId == R.id.popup_back_col2) {
                showBack2ColorPicker();
            }
            if (itemId == R.id.popup_face_col) {
                showFaceColorPicker();
            }
            if (itemId == R.id.popup_text_col) {
                showTextColorPicker();
            }
            if (itemId == R.id.popup_hand_col) {
                showHandColorPicker();
            }
            // Turning background scrolling on needs a background wider than the screen; if it is
            // not, the info dialog appears and the flag is reverted before the check mark is set.
            if (itemId == R.id.popup_scroll_wallpaper) {
                mIsScrollBack = !mIsScrollBack;
                if (mIsScrollBack) if (mBackgroundImageOrig.getWidth() <= mWidth) {
                    showAlertScrollinfo();
                    mIsScrollBack = false;
                }
                item.setChecked(mIsScrollBack);
                drawBackground();
            }
            // Toggling clock scrolling marks the background changed so the redraw reloads it;
            // neither scroll toggle is saved until the next saveUserSettings.
            if (itemId == R.id.popup_scroll_clock) {
                mIsScrollClock=!mIsScrollClock;
                item.setChecked(mIsScrollClock);
                mIsChangedBckgrd=true;
                drawBackground();
            }

            // Restores the resource defaults for the four background colors and the face, text and
            // hand colors; size, position and sub-dial options stay as they are.
            if (itemId == R.id.popup_default) {
                mBackColor1 = ContextCompat.getColor(this, R.color.back_color1);
                mBackColor2 = ContextCompat.getColor(this, R.color.back_color2);
                mBackColor3 = ContextCompat.getColor(this, R.color.back_color3);
                mBackColor4 = ContextCompat.getColor(this, R.color.back_color4);
                mFaceColor = ContextCompat.getColor(this, R.color.face_color);
                mTextColor = ContextCompat.getColor(this, R.color.text_color_ziffern);
                mHandColor = ContextCompat.getColor(this, R.color.color_hands_outer);
                mIsChangedBckgrd = true;
                saveUserSettings();
            }

			return true;
		});
		popup.show();
	}



	/**
	 * Forwards the activity lifecycle to the banner view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();

	}

	/**
	 * Replaces the background with the current system wallpaper: without read permission it only
	 * requests it; otherwise it converts the wallpaper drawable to a bitmap, scales it to mHeight
	 * keeping its aspect, and saves it, which also redraws. A null drawable leaves the background
	 * unchanged.
	 */
	private void refreshBackPicture(){
		//wenn kein Permission dann Abbruch
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE ) !=
				PackageManager.PERMISSION_GRANTED)
		{
			getPermissions();
		}
		else {
			Drawable wallpaperDrawable =
					WallpaperManager.getInstance(this).getDrawable();
			if (wallpaperDrawable!=null){
				mBackgroundImageOrig=drawableToBitmap(wallpaperDrawable);
				mBackgroundImageOrig=scaleImageKeepAspectRatio(mBackgroundImageOrig,mHeight);
				mBackgroundImage=mBackgroundImageOrig;
				saveImageToInternalStorage(mBackgroundImageOrig);
			}
		}
	}

	private boolean fileExists(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * Redraws the preview. When mIsChangedBckgrd is set it is cleared first, then the background
	 * comes from Utils.getCroppedPhoto and, if that yields null and permission is held, from the
	 * system wallpaper; clearing first matters because refreshBackPicture saves and so re-enters
	 * this method, which then skips the reload. With still no image, the bundled default is
	 * stretched to exactly mWidth by mHeight and scrolling is switched off, since that image is
	 * not wider than the screen.
	 */
	private void drawBackground(){
		if (mWidth>0 && mHeight > 0) {
			try {
				mIvMainScreen.setImageBitmap(bmp);
			}catch (Exception e ){
				e.printStackTrace();
			}
			if (mIsChangedBckgrd) {
				mIsChangedBckgrd = false;
				mBackgroundImageOrig = Utils.getCroppedPhoto(this);
				if (mIsReadPermission) {
					if (mBackgroundImageOrig == null) {
						refreshBackPicture();
					}
				}
			}
			if (mBackgroundImageOrig == null) {
				mBackgroundImageOrig = drawableToBitmap(ContextCompat.getDrawable(this,
						R.drawable.default_back));
				mBackgroundImageOrig = Bitmap.createScaledBitmap(mBackgroundImageOrig, mWidth, mHeight, false);
				mIsScrollBack=false;
			}
		}
		// These two steps run even when the size check fails, so drawFace always paints with
		// whatever background is current.
		mBackgroundImage=mBackgroundImageOrig;
		drawFace(canvas);
	}

	/**
	 * Tells the user the background cannot scroll; OK switches scrolling off and reloads the
	 * background before dismissing.
	 */
	private void showAlertScrollinfo() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle(getString(R.string.txt_info));
		dialog.setMessage(getString(R.string.txt_back_not_scroll));
		dialog.setPositiveButton(android.R.string.ok,
				(dialogInterface, which) -> {
                    mIsChangedBckgrd = true;
                    mIsScrollBack = false;
                    drawBackground();
                    dialogInterface.dismiss();
                });
		dialog.create();
		dialog.show();
	}

	/**
	 * OK runs getPermissions, which requests the permission only when it is missing and then saves
	 * and redraws.
	 */
	private void showPermissioninfo() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle(getString(R.string.txt_info));
		dialog.setMessage(getString(R.string.txt_need_permission));
		dialog.setPositiveButton(android.R.string.ok,
				(dialogInterface, which) -> {
                    getPermissions();
                    dialogInterface.dismiss();
                });

		dialog.create();
		dialog.show();
	}

	/**
	 * Asks whether to keep the stored background. Yes marks it changed so drawBackground loads it
	 * again; No requests the read permission and replaces the background with the current system
	 * wallpaper, which refreshBackPicture only does when the permission is already granted.
	 */
	private void showReuseOldBack() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle(getString(R.string.txt_info));
		dialog.setMessage(getString(R.string.txt_reuse_old_back));
		dialog.setPositiveButton(getString(R.string.txt_yes),
				(dialogInterface, which) -> {
                    mIsChangedBckgrd = true;
                    drawBackground();
                    dialogInterface.dismiss();
                });
		dialog.setNegativeButton(getString(R.string.txt_no),
				(dialogInterface, which) -> {
                    getPermissions();
                    refreshBackPicture();
                    dialogInterface.dismiss();
                });
		dialog.create();
		dialog.show();
	}


	/**
	 * Scales to outHeight and derives the width from the aspect ratio in integer maths,
	 * truncating: 3000 by 4000 scaled to height 2400 gives width 3000*2400/4000 = 1800. Filtering
	 * is on, and the source height must be nonzero.
	 */
	public Bitmap scaleImageKeepAspectRatio(Bitmap image,
											int outHeight) {
		int outWidth = image.getWidth() * outHeight / image.getHeight();
		return Bitmap.createScaledBitmap(image, outWidth, outHeight, true);
	}


	/**
	 * Color picker for the first main-dial gradient color, seeded with the current value and
	 * showing an alpha slider. Each reported change stores the color and saves, which rebuilds the
	 * paints and redraws the preview.
	 */
	private void showBack1ColorPicker() {
		colorPickerDialog = new ColorPickerDialog(this, mBackColor1);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setHexValueEnabled(false);
		colorPickerDialog.setTitle("Choose color");
		colorPickerDialog.setOnColorChangedListener(newColor->{
					mBackColor1 = newColor;
					mIsChangedBckgrd = true;
				saveUserSettings();
				});
		colorPickerDialog.show();
	}

	/**
	 * Same flow as the first picker, for the second main-dial gradient color.
	 */
	private void showBack2ColorPicker() {
		colorPickerDialog = new ColorPickerDialog(this, mBackColor2);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setHexValueEnabled(false);
		colorPickerDialog.setTitle("Choose color");
		colorPickerDialog.setOnColorChangedListener(newColor->{
					mBackColor2 = newColor;
					mIsChangedBckgrd = true;
					saveUserSettings();
				});
		colorPickerDialog.show();
	}

	/**
	 * Same flow, for the face color, which colors the tick marks and rings and tints the battery
	 * icon.
	 */
	private void showFaceColorPicker() {
		colorPickerDialog = new ColorPickerDialog(this, mFaceColor);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setHexValueEnabled(false);
		colorPickerDialog.setTitle("Choose color");
		colorPickerDialog.setOnColorChangedListener(newColor->{
					mFaceColor = newColor;
					mIsChangedBckgrd = true;
					saveUserSettings();
		});
		colorPickerDialog.show();
	}

	/**
	 * Same flow, for the text color used by the numerals, the title and the sub-dial labels.
	 */
	private void showTextColorPicker() {
		colorPickerDialog = new ColorPickerDialog(this, mTextColor);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setHexValueEnabled(false);
		colorPickerDialog.setTitle("Choose color");
		colorPickerDialog.setOnColorChangedListener(newColor->{
					mTextColor = newColor;
					mIsChangedBckgrd = true;
					saveUserSettings();
				});
		colorPickerDialog.show();
	}

	/**
	 * Same flow, for the color of the hour and minute hands.
	 */
	private void showHandColorPicker() {
		colorPickerDialog = new ColorPickerDialog(this, mHandColor);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setHexValueEnabled(false);
		colorPickerDialog.setTitle("Choose color");
		colorPickerDialog.setOnColorChangedListener(newColor->{
					mHandColor = newColor;
					mIsChangedBckgrd = true;
					saveUserSettings();
				});
		colorPickerDialog.show();

	}

	/**
	 * Opens the system chooser with this app's RomanoWallpaper service preselected, then finishes
	 * this activity.
	 */
	private void openLiveWallPaperIntent() {
		Intent intent = new Intent();
		intent.setAction(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName("com.solvovan.liveromano",
						"com.solvovan.liveromano.RomanoWallpaper"));
		startActivity(intent);
		finish();
	}


	//Liest die gespeicherten Daten
	private void getUserSettings(){
		// A stored 0 counts as not set for every color, so a saved 0, fully transparent black, is
		// replaced by the resource default below. Position defaults to the screen centre using the
		// enlarged mHeight, and size defaults to 90 percent.
		mBackColor1 = mSharedPrefs.getInt ("prefBackColor1", 0);
		mBackColor2 = mSharedPrefs.getInt ("prefBackColor2", 0);
		mBackColor3 = mSharedPrefs.getInt ("prefBackColor3", 0);
		mBackColor4 = mSharedPrefs.getInt ("prefBackColor4", 0);

		mFaceColor = mSharedPrefs.getInt ("prefFaceColor", 0);
		mTextColor = mSharedPrefs.getInt("prefZiffernColor", 0);
		mHandColor = mSharedPrefs.getInt("prefHandColor", 0);

		mClockPosX = mSharedPrefs.getFloat("prefClockPosX", mWidth/2.0f);
		mClockPosY = mSharedPrefs.getFloat("prefClockPosY", mHeight/2.0f);

		mClockSize = mSharedPrefs.getFloat("prefClockSize", 90);
		mIsShowMonth = mSharedPrefs.getBoolean("prefIsShowMonth", true);
		mIsShowDay = mSharedPrefs.getBoolean("prefIsShowDay", true);
		mIsShowBattery = mSharedPrefs.getBoolean("prefIsShowBattery", true);
		mIsCroppedPhoto = mSharedPrefs.getBoolean("prefCroppedPhoto", false);
		mIsReadPermission = mSharedPrefs.getBoolean("prefIsReadPermission", false);
		isOnOffsetsChangedWorking = mSharedPrefs.getBoolean("prefOffsetsChangedWorking", false);


		if (mTextColor==0) mTextColor = ContextCompat.getColor(this, R.color.text_color_ziffern);
		if (mBackColor1==0) mBackColor1 = ContextCompat.getColor(this, R.color.back_color1);
		if (mBackColor2==0) mBackColor2 = ContextCompat.getColor(this, R.color.back_color2);
		if (mBackColor3==0) mBackColor3 = ContextCompat.getColor(this, R.color.back_color3);
		if (mBackColor4==0) mBackColor4 = ContextCompat.getColor(this, R.color.back_color4);
		if (mFaceColor==0) mFaceColor = ContextCompat.getColor(this, R.color.face_color);
		if (mHandColor==0) mHandColor = ContextCompat.getColor(this, R.color.color_hands_outer);
		// Only a negative size is reset; a size of 0 is kept.
		if (mClockSize<0) mClockSize = 90;
		mOutherFrameColor1 = ContextCompat.getColor(this, R.color.mOutherFrameColor1);
		mOutherFrameColor2 = ContextCompat.getColor(this, R.color.mOutherFrameColor2);
		mIsScrollBack = mSharedPrefs.getBoolean("prefScrollBack",false);
		mIsScrollClock = mSharedPrefs.getBoolean("prefScrollClock",false);

		// Saving at once writes the defaults back, builds the paints and draws the first preview;
		// without the permission flag the info dialog then offers to request it.
		saveUserSettings();
		if (!mIsReadPermission) showPermissioninfo();
	}

	/**
	 * Persists the user settings asynchronously with apply, then rebuilds paints and redraws; init
	 * must run before drawBackground because drawFace reads the paints. isOnOffsetsChangedWorking
	 * is not written here, and since almost every change comes through this method, each call
	 * costs a full rebuild and redraw.
	 */
	private void saveUserSettings(){
		SharedPreferences.Editor editor = mSharedPrefs.edit();

		editor.putInt("prefBackColor1",mBackColor1);
		editor.putInt("prefBackColor2",mBackColor2);
		editor.putInt("prefBackColor3",mBackColor3);
		editor.putInt("prefBackColor4",mBackColor4);

		editor.putInt("prefFaceColor",mFaceColor);
		editor.putInt("prefZiffernColor", mTextColor);
		editor.putInt("prefHandColor", mHandColor);

		editor.putFloat("prefClockPosX", mClockPosX);
		editor.putFloat("prefClockPosY", mClockPosY);
		editor.putFloat("prefClockSize", mClockSize);
		editor.putBoolean("prefIsShowMonth", mIsShowMonth);
		editor.putBoolean("prefIsShowDay", mIsShowDay);
		editor.putBoolean("prefIsShowBattery", mIsShowBattery);
		editor.putBoolean("prefCroppedPhoto", mIsCroppedPhoto);
		editor.putBoolean("prefIsReadPermission", mIsReadPermission);
		editor.putBoolean("prefScrollBack",mIsScrollBack);
		editor.putBoolean("prefScrollClock",mIsScrollClock);
		editor.apply();
		init();
		drawBackground();
	}


	/**
	 * Recreates every Paint and Path from the current colors and mSizeKorr and reloads both
	 * typefaces from assets. Stroke widths and text sizes are multiples of mSizeKorr, so with
	 * mHalfWidth 600 the numerals are 36*3.0 = 108 px before the clock scale applies.
	 */
	private void init(){
		Typeface typeface= Typeface.createFromAsset(getAssets(),"fonts/CALIST.TTF");
		Typeface typefaceB= Typeface.createFromAsset(getAssets(),"fonts/CALISTB.TTF");

		pathHrOuter=new Path();
		pathHrInner=new Path();
		pathMinOuter=new Path();
		pathMinInner=new Path();
		pathDay=new Path();

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(ContextCompat.getColor(this, R.color.analog_background));
		mBackgroundPaint.setAntiAlias(true);

		// Sub-dial fill gradient between back colors 3 and 4 over a diagonal of mHalfWidth/3,
		// mirrored beyond it, measured from the canvas origin at draw time, which the sub-dial
		// methods move to each sub-dial centre.
		LinearGradient linearGradient1 = new LinearGradient(0.0f,
				0.0f,
				mHalfWidth/3.0f,
				mHalfWidth/3.0f,
				mBackColor3,
				mBackColor4,
                Shader.TileMode.MIRROR);
		mBackgroundPaint1=new Paint();
		mBackgroundPaint1.setAntiAlias(true);
		mBackgroundPaint1.setStyle(Paint.Style.FILL);
		mBackgroundPaint1.setShader(linearGradient1);

		LinearGradient linearGradient;
			// Main dial gradient between back colors 1 and 2 along a diagonal of 0.8 mWidth from
			// the canvas origin at draw time, which drawFace has moved to the clock centre.
			linearGradient = new LinearGradient(0.0f,
					0.0f,
					mWidth*0.80f,
					mWidth*0.80f,
					mBackColor1,
					mBackColor2,
                    Shader.TileMode.MIRROR);

		// The shader replaces the solid color set earlier; only that color's alpha still applies.
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setShader(linearGradient); // linear

		mCenterLinePaint = new Paint();
		mCenterLinePaint.setAntiAlias(true);
		mCenterLinePaint.setColor(Color.BLACK);
		mCenterLinePaint.setShadowLayer(12.0f, 0, 0, Color.WHITE);
		mCenterLinePaint.setStrokeWidth(mSizeKorr * 2);
		mCenterLinePaint.setStyle(Paint.Style.STROKE);

		mHandPaintOutherFrame = new Paint();
		mHandPaintOutherFrame.setAntiAlias(true);
		mHandPaintOutherFrame.setShadowLayer(12.0f, 0, 0, Color.BLACK);
		mHandPaintOutherFrame.setStrokeWidth(mSizeKorr * 10);
		mHandPaintOutherFrame.setStyle(Paint.Style.STROKE);
		LinearGradient gradientOutherFrame = new LinearGradient(0.0f,
				0.0f,
				mWidth*0.8f,
				mWidth*0.8f,
				mOutherFrameColor1,
				mOutherFrameColor2,
                Shader.TileMode.MIRROR);
		mHandPaintOutherFrame.setShader(gradientOutherFrame);

		mTextPaintNormal = new Paint();
		mTextPaintNormal.setAntiAlias(true);
		mTextPaintNormal.setColor(mTextColor);
		mTextPaintNormal.setTextSize(mSizeKorr * 36);
		mTextPaintNormal.setTypeface(typeface);


		mTextPaintTitel = new Paint();
		mTextPaintTitel.setAntiAlias(true);
		mTextPaintTitel.setShadowLayer(6.0f, 1, 1, Color.GRAY);
		mTextPaintTitel.setColor(mTextColor);
		mTextPaintTitel.setTypeface(typeface);
		mTextPaintTitel.setTextSize(mSizeKorr * 26);

		mHandPaintHrOuter = new Paint();
		mHandPaintHrOuter.setAntiAlias(true);
		mHandPaintHrOuter.setStyle(Paint.Style.STROKE);
		mHandPaintHrOuter.setStrokeWidth(mSizeKorr * 3);
		mHandPaintHrOuter.setShadowLayer(8.0f, 2, 2, Color.BLACK);
		mHandPaintHrOuter.setColor(mHandColor);

		mHandPaintHrInner = new Paint();
		mHandPaintHrInner.setAntiAlias(true);
		mHandPaintHrInner.setShadowLayer(10.0f, 2, 2, Color.BLACK);
		mHandPaintHrInner.setColor(mHandColor);
		mHandPaintHrInner.setStrokeWidth(mSizeKorr * 6);
		mHandPaintHrInner.setStrokeCap(Paint.Cap.SQUARE);

		mHandPaintMinInner = new Paint();
		mHandPaintMinInner.setAntiAlias(true);
		mHandPaintMinInner.setShadowLayer(10.0f, 4, 4, Color.BLACK);
		mHandPaintMinInner.setColor(mHandColor);
		mHandPaintMinInner.setStrokeWidth(mSizeKorr * 6);
		mHandPaintMinInner.setStrokeCap(Paint.Cap.SQUARE);

		mHandPaintMinOuter = new Paint();
		mHandPaintMinOuter.setAntiAlias(true);
		mHandPaintMinOuter.setShadowLayer(8.0f, 4, 4, Color.BLACK);
		mHandPaintMinOuter.setColor(mHandColor);
		mHandPaintMinOuter.setStrokeWidth(mSizeKorr * 3);
		mHandPaintMinOuter.setStyle(Paint.Style.STROKE);

		mHandPaintSecondsOuter = new Paint();
		mHandPaintSecondsOuter.setAntiAlias(true);
		mHandPaintSecondsOuter.setShadowLayer(8.0f, 2, 2, Color.BLACK);
		mHandPaintSecondsOuter.setColor(ContextCompat.getColor(this, R.color.analog_secondhand));
		mHandPaintSecondsOuter.setStrokeWidth(mSizeKorr * 2);
		mHandPaintSecondsOuter.setStrokeCap(Paint.Cap.ROUND);

		mHandPaintSecondsInner = new Paint();
		mHandPaintSecondsInner.setAntiAlias(true);
		mHandPaintSecondsInner.setShadowLayer(8.0f, 1, 1, Color.BLACK);
		mHandPaintSecondsInner.setColor(ContextCompat.getColor(this, R.color.color_hands_inner));
		mHandPaintSecondsInner.setStrokeWidth(mSizeKorr * 2);
		mHandPaintSecondsInner.setStrokeCap(Paint.Cap.SQUARE);

		mHandPaintSecondsBack = new Paint();
		mHandPaintSecondsBack.setAntiAlias(true);
		mHandPaintSecondsBack.setShadowLayer(8.0f, 1, 1, Color.BLACK);
		mHandPaintSecondsBack.setColor(ContextCompat.getColor(this, R.color.color_hands_inner));
		mHandPaintSecondsBack.setStrokeWidth(mSizeKorr * 6);
		mHandPaintSecondsBack.setStrokeCap(Paint.Cap.SQUARE);

		mHandPaintSecondsCenter = new Paint();
		mHandPaintSecondsCenter.setAntiAlias(true);
		mHandPaintSecondsCenter.setShadowLayer(6.0f, 1, 1, Color.BLACK);
		mHandPaintSecondsCenter.setColor(ContextCompat.getColor(this, R.color.color_hands_center));
		mHandPaintSecondsCenter.setStyle(Paint.Style.FILL);

		mHandPaintEintS = new Paint();
		mHandPaintEintS.setAntiAlias(true);
		mHandPaintEintS.setColor(mFaceColor);
		mHandPaintEintS.setStrokeWidth(mSizeKorr * 2);
		mHandPaintEintS.setStyle(Paint.Style.STROKE);

		mHandPaintDay = new Paint();
		mHandPaintDay.setAntiAlias(true);
		mHandPaintDay.setColor(Color.WHITE);
		mHandPaintDay.setStrokeWidth(mSizeKorr * 2);

		mHandPaintDayO = new Paint();
		mHandPaintDayO.setAntiAlias(true);
		mHandPaintDayO.setStyle(Paint.Style.STROKE);
		mHandPaintDayO.setShadowLayer(8.0f, 0, 0, Color.BLACK);
		mHandPaintDayO.setColor(Color.WHITE);
		mHandPaintDayO.setStrokeWidth(mSizeKorr * 2);

		mTextPaintDayCircle = new Paint();
		mTextPaintDayCircle.setAntiAlias(true);
		mTextPaintDayCircle.setColor(mTextColor);
		mTextPaintDayCircle.setTypeface(typefaceB);
		mTextPaintDayCircle.setTextSize(mSizeKorr * 13);

		mHandPaintSmall = new Paint();
		mHandPaintSmall.setAntiAlias(true);
		mHandPaintSmall.setStyle(Paint.Style.STROKE);
		mHandPaintSmall.setShadowLayer(6.0f, 0, 0, Color.DKGRAY);
		mHandPaintSmall.setColor(ContextCompat.getColor(this, R.color.color_small_hand));
		mHandPaintSmall.setStrokeWidth(mSizeKorr * 2);
	}


	/**
	 * Returns the bitmap a BitmapDrawable already holds; any other drawable is rendered into a new
	 * ARGB bitmap of its intrinsic size, or 1 by 1 when it reports no positive size, as a plain
	 * color drawable does.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if(bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas bitmapCanvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
		drawable.draw(bitmapCanvas);
		return bitmap;
	}


	/**
	 * Paints the full preview: background bitmap at the origin (or a toast when none is loaded),
	 * an optional centre line, then the origin moves to the clock centre and is scaled by
	 * mClockSize/100, so later coordinates are in clock units with mHalfWidth as the base radius.
	 * Items are drawn dial, title, numerals, ticks, sub-dials, hands, second hand, frame, so later
	 * ones overlap earlier ones, and the outer save and restore undo the translate and scale.
	 */
	private void drawFace(Canvas canvas) {
		// With mHalfWidth 600: ticks run from 564 to 600, dial and frame have radius 630 and the
		// second hand is 480 long, all before scaling.
		float outerTickRadius = mHalfWidth * 1.0f;
		float innerTickRadius = mHalfWidth * 0.94f;
		float dialRadius = mHalfWidth * 1.05f;
		float frameRadius = mHalfWidth * 1.05f;
		float secondHandLength = mHalfWidth * 0.80f;

		canvas.save();
		if (mBackgroundImage==null) Toast.makeText(getApplicationContext(),
				getString(R.string.txt_no_bkgrdimage),Toast.LENGTH_SHORT).show();
		else canvas.drawBitmap(mBackgroundImage, 0,0,null);


		if (mIsCenterLine) canvas.drawLine(mWidth/2.0f,0,mWidth/2.0f,mHeight,mCenterLinePaint);

		canvas.translate(mClockPosX,mClockPosY);
		canvas.scale(mClockSize/100.0f,mClockSize/100.0f);

		canvas.drawCircle( 0.0f,
				0.0f,
				dialRadius,
				mBackgroundPaint);

		canvas.drawText("ROMANO",-mTextPaintTitel.measureText("ROMANO") / 2.0f,
				-mHalfWidth * 0.450f,
				mTextPaintTitel);

		float mTextRad=mHalfWidth*0.80f;
		Path path=new Path();
		canvas.save();

		// Each numeral is placed by rotating the canvas and drawing text along a circle of radius
		// 0.8 mHalfWidth; rotations accumulate, starting at 27 degrees for IV and ending at 357
		// for III, with steps of 25 to 40 degrees between labels.
		canvas.rotate(-8.0f);
		canvas.rotate(35.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("IV",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("V",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("VI",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("VII",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("VIII",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("IX",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("X",path,0,0,mTextPaintNormal);
		canvas.rotate(25.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("XI",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("XII",path,0,0,mTextPaintNormal);
		canvas.rotate(40.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("I",path,0,0,mTextPaintNormal);
		canvas.rotate(25.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("II",path,0,0,mTextPaintNormal);
		canvas.rotate(30.0f);
		path.addCircle(0,0,mTextRad, Path.Direction.CW);
		canvas.drawTextOnPath("III",path,0,0,mTextPaintNormal);

		// Restores the unrotated clock space before the ticks are drawn.
		canvas.restore();

		// Sixty ticks: index times 2π/60 with sin for X and -cos for Y puts index 0 at twelve
		// o'clock and runs clockwise; index 15 gives angle π/2 and the point (r, 0) at three
		// o'clock.
		for (int tickIndex = 0; tickIndex < 60; tickIndex++) {
			float tickRotation = (float) (tickIndex * Math.PI * 2 / 60);
			float innerX = (float) Math.sin(tickRotation) * innerTickRadius;
			float innerY = (float) -Math.cos(tickRotation) * innerTickRadius;
			float outerX = (float) Math.sin(tickRotation) * outerTickRadius;
			float outerY = (float) -Math.cos(tickRotation) * outerTickRadius;
			canvas.drawLine(innerX, innerY, outerX, outerY, mHandPaintEintS);

			canvas.drawCircle(0,0,dialRadius*0.90f,mHandPaintEintS);
			canvas.drawCircle(0,0,dialRadius*0.95f,mHandPaintEintS);
		}

		// Each sub-dial method translates to its own centre and translates back before returning,
		// so the hands below are still drawn around the clock centre.
		if (mIsShowDay) showDayOption(canvas);
		if (mIsShowMonth) showMonthOption(canvas);

		// A level of 50 turns the battery pointer to 50*2+250 = 350 degrees.
		mBatteryLevel = 50;
		if (mIsShowBattery) showBatteryOption(canvas);

		showHour(canvas);
		showMinutes(canvas);

		// The preview second hand uses second 0, so it points straight up with secondX 0 and
		// secondY -0.8 mHalfWidth. The outer part runs from a third of the length to the tip, the
		// inner part from the centre to that third, and the back part mirrors the inner one behind
		// the centre; the 28 and 8 px caps are fixed sizes scaled only by the clock scale.
		double mRad = 0 * Math.PI * 2 / 60;
		float secondX = (float) Math.sin(mRad) * secondHandLength;
		float secondY = (float) -Math.cos(mRad) * secondHandLength;

		canvas.drawLine(secondX / 3.0f, secondY / 3.0f, secondX, secondY, mHandPaintSecondsOuter);
		canvas.drawLine(0, 0, secondX / 3.0f, secondY / 3.0f, mHandPaintSecondsInner);
		canvas.drawLine(-secondX / 3.0f, -secondY / 3.0f, 0, 0, mHandPaintSecondsBack);
		canvas.drawCircle(0, 0, 28, mHandPaintSecondsCenter);
		canvas.drawCircle(0, 0, 8, mHandPaintDay);

		// The frame ring is drawn last so it lies over the dial edge.
		canvas.drawCircle(0, 0, frameRadius, mHandPaintOutherFrame);

		canvas.restore();
	}

	/**
	 * Draws the hour hand at a fixed preview angle: a filled inner wedge and an outlined outer
	 * blade, each built from polar points (cos a times r, sin a times r) with angles near 10
	 * radians around the canvas origin. The outer blade reaches 0.5 mHalfWidth and its tip 1.2
	 * times that, 360 px for mHalfWidth 600.
	 */
	private void showHour(Canvas canvas){
		// Stundenzeiger
		float mHrInnerBase=mHalfWidth * 0.05f;
		float mHrInnerIns=mHalfWidth * 0.22f;

		pathHrInner.reset();
		pathHrInner.moveTo((float) Math.cos(10.6f) * mHrInnerBase, (float) Math.sin(10.6f) * mHrInnerBase);
		pathHrInner.lineTo((float) Math.cos(10.28f) * mHrInnerIns, (float) Math.sin(10.28f) * mHrInnerIns);
		pathHrInner.lineTo((float) Math.cos(9.92f) * mHrInnerIns, (float) Math.sin(9.92f) * mHrInnerIns);
		pathHrInner.lineTo((float) Math.cos(9.6f) * mHrInnerBase, (float) Math.sin(9.6f) * mHrInnerBase);
		pathHrInner.close();
		canvas.drawPath(pathHrInner, mHandPaintHrInner);

		float mHrBase=mHalfWidth * 0.21f;
		float mHrIns=mHalfWidth-mHalfWidth * 0.50f;

		pathHrOuter.reset();
		pathHrOuter.moveTo((float) Math.cos(10.22f) * mHrBase, (float) Math.sin(10.28f) * mHrBase);
		pathHrOuter.lineTo((float) Math.cos(10.22f) * mHrIns, (float) Math.sin(10.22f) * mHrIns);
		pathHrOuter.lineTo((float) Math.cos(10.1f) * (1.2f*mHrIns), (float) Math.sin(10.1f) * (1.2f*mHrIns));
		pathHrOuter.lineTo((float) Math.cos(9.98f) * mHrIns, (float) Math.sin(9.98f) * mHrIns);
		pathHrOuter.lineTo((float) Math.cos(9.98f) * mHrBase, (float) Math.sin(9.92f) * mHrBase);
		canvas.drawPath(pathHrOuter, mHandPaintHrOuter);
	}

	/**
	 * Same construction as the hour hand for the minute hand, with angles near 49.5 radians and a
	 * longer reach: mMinIns is 0.67 mHalfWidth and the tip 1.2 times that, about 482 px for
	 * mHalfWidth 600.
	 */
	private void showMinutes(Canvas canvas){
		float mMinInnerBase=mHalfWidth * 0.04f;
		float mMinInnerIns=mHalfWidth * 0.24f;

		pathMinInner.reset();
		pathMinInner.moveTo((float) Math.cos(50.0) * mMinInnerBase, (float) Math.sin(50.0) * mMinInnerBase);
		pathMinInner.lineTo((float) Math.cos(49.64) * mMinInnerIns, (float) Math.sin(49.64) * mMinInnerIns);
		pathMinInner.lineTo((float) Math.cos(49.36) * mMinInnerIns, (float) Math.sin(49.36) * mMinInnerIns);
		pathMinInner.lineTo((float) Math.cos(49.0) * mMinInnerBase, (float) Math.sin(49.0) * mMinInnerBase);
		pathMinInner.close();
		canvas.drawPath(pathMinInner, mHandPaintMinInner);

		float mMinBase=mHalfWidth * 0.23f;
		float mMinIns=mHalfWidth-mHalfWidth * 0.33f;

		pathMinOuter.reset();
		pathMinOuter.moveTo((float) Math.cos(49.6) * mMinBase, (float) Math.sin(49.64) * mMinBase);
		pathMinOuter.lineTo((float) Math.cos(49.58) * mMinIns, (float) Math.sin(49.58) * mMinIns);
		pathMinOuter.lineTo((float) Math.cos(49.5) * (1.2f*mMinIns), (float) Math.sin(49.5) * (1.2f*mMinIns));
		pathMinOuter.lineTo((float) Math.cos(49.42) * mMinIns, (float) Math.sin(49.42) * mMinIns);
		pathMinOuter.lineTo((float) Math.cos(49.4) * mMinBase, (float) Math.sin(49.36) * mMinBase);
		canvas.drawPath(pathMinOuter, mHandPaintMinOuter);
	}


	/**
	 * Day sub-dial left of centre: translates by -mHalfWidth/2.2, about -273 for 600, draws fill
	 * and ring of radius mHalfWidth/3.8, about 158, then weekday labels on circles sized from each
	 * label's measured width times 1.45 at accumulating rotations, and a pointer turned 51
	 * degrees. Pointer and cap sizes are fixed pixels scaled only by the clock scale, and the
	 * final translate undoes the first one, which drawFace relies on.
	 */
	private void showDayOption(Canvas canvas){
		canvas.translate(-mHalfWidth/2.20f,0);

		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/3.80f,
				mBackgroundPaint1);
		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/3.80f,
				mHandPaintDayO);

		Path path=new Path();
		canvas.save();
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("TUE")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("TUE",path,0,0,mTextPaintDayCircle);
		canvas.rotate(50.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("WED")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("WED",path,0,0,mTextPaintDayCircle);
		canvas.rotate(53.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("THU")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("THU",path,0,0,mTextPaintDayCircle);
		canvas.rotate(51.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("FRI")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("FRI",path,0,0,mTextPaintDayCircle);
		canvas.rotate(44.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("SAT")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("SAT",path,0,0,mTextPaintDayCircle);
		canvas.rotate(50.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("SUN")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("SUN",path,0,0,mTextPaintDayCircle);
		canvas.rotate(53.0f);
		path.addCircle(0, 0,mTextPaintDayCircle.measureText("MON")*1.45f, Path.Direction.CW);
		canvas.drawTextOnPath("MON",path,0,0,mTextPaintDayCircle);
		canvas.restore();

		canvas.save();
		canvas.rotate(51.0f);
		pathDay.reset();
		pathDay.moveTo(0,0);
		pathDay.lineTo(14, 0);
		pathDay.lineTo(13, -mHalfWidth / 8.0f);
		pathDay.lineTo(0, -mHalfWidth / 5.0f);
		pathDay.lineTo(-14, -mHalfWidth / 8.0f);
		pathDay.lineTo(-13, 0);
		canvas.drawPath(pathDay, mHandPaintSmall);
		canvas.restore();

		canvas.drawCircle(0, 0, 24, mHandPaintSecondsCenter);
		canvas.drawCircle(0, 0, 8, mHandPaintDay);
		canvas.translate(mHalfWidth/2.20f,0);
	}

	/**
	 * Month sub-dial below the centre, built like the day dial but with six month labels on
	 * circles of 1.2 times their width and a pointer at 330 degrees; it translates down by
	 * mHalfWidth/2.2 and back up at the end.
	 */
	private void showMonthOption(Canvas canvas){
		canvas.translate(0,mHalfWidth/2.20f);

		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/3.80f,
				mBackgroundPaint1);
		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/3.80f,
				mHandPaintDayO);

		Path path=new Path();
		canvas.save();

		canvas.rotate(15.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("MAY")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("MAY",path,0,0,mTextPaintDayCircle);
		canvas.rotate(65.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("JUL")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("JUL",path,0,0,mTextPaintDayCircle);
		canvas.rotate(55.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("SEP")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("SEP",path,0,0,mTextPaintDayCircle);
		canvas.rotate(55.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("NOV")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("NOV",path,0,0,mTextPaintDayCircle);
		canvas.rotate(60.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("JAN")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("JAN",path,0,0,mTextPaintDayCircle);
		canvas.rotate(60.0f);
		path.addCircle(0,0,mTextPaintDayCircle.measureText("MAR")*1.20f, Path.Direction.CW);
		canvas.drawTextOnPath("MAR",path,0,0,mTextPaintDayCircle);
		canvas.restore();

		 canvas.save();
		canvas.rotate(330);
		pathDay.reset();
		pathDay.moveTo(0,0);
		pathDay.lineTo(14, 0);
		pathDay.lineTo(13, -mHalfWidth / 8.f);
		pathDay.lineTo(0, -mHalfWidth / 5.f);
		pathDay.lineTo(-13, -mHalfWidth / 8.0f);
		pathDay.lineTo(-14, 0);
		canvas.drawPath(pathDay, mHandPaintSmall);
		canvas.restore();

		canvas.drawCircle(0, 0, 24, mHandPaintSecondsCenter);
		canvas.drawCircle(0, 0, 8, mHandPaintDay);
		canvas.translate(0,-mHalfWidth/2.20f);
	}


	/**
	 * Battery sub-dial right of the centre: fill of radius mHalfWidth/4 inside a ring of
	 * mHalfWidth/3.8, a scale label on a circle whose radius is its text width divided by 3.3, and
	 * a pointer rotated level*2+250 degrees, so 0 gives 250, 50 gives 350 and 100 gives 450, the
	 * same as 90.
	 */
	private void showBatteryOption(Canvas canvas){
		canvas.translate(mHalfWidth/2.20f,0);
		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/4f ,
				mBackgroundPaint1);
		canvas.drawCircle( 0.0f,0.0f,
				mHalfWidth/3.80f,
				mHandPaintDayO);

		Path path = new Path();
		canvas.save();
		canvas.rotate(175f);
		path.addCircle(0, 0, mTextPaintDayCircle.measureText("0 - 20 - 40 - 60 - 80 - 100") / 3.3f, Path.Direction.CW);
		canvas.drawTextOnPath("0 - 20 - 40 - 60 - 80 - 100", path, 0, 0, mTextPaintDayCircle);
		canvas.restore();

		canvas.save();
		canvas.rotate(mBatteryLevel * 2 + 250);
		pathDay.reset();
		pathDay.moveTo(0, 0);
		pathDay.lineTo(14, 0);
		pathDay.lineTo(13, -mHalfWidth / 8.0f);
		pathDay.lineTo(0, -mHalfWidth / 5.0f);
		pathDay.lineTo(-13, -mHalfWidth / 8.0f);
		pathDay.lineTo(-14, 0);
		canvas.drawPath(pathDay, mHandPaintSmall);
		canvas.restore();

		canvas.drawCircle(0, 0, 24, mHandPaintSecondsCenter);
		canvas.drawCircle(0, 0, 8, mHandPaintDay);

		Drawable dw = ContextCompat.getDrawable(this,
				R.drawable.battery);
		// The battery icon sits below the sub-dial centre in a fixed 60 by 36 px box and is tinted
		// by multiplying with the face color.
		dw.setBounds(-30, 44, 30, 80);
		dw.setColorFilter(mFaceColor, android.graphics.PorterDuff.Mode.MULTIPLY);
		dw.draw(canvas);

		// Undoes the translate so drawFace continues at the clock centre.
		canvas.translate(-mHalfWidth/2.20f,0);
	}

}
