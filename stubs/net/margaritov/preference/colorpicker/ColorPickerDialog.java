/*
 * Stand-in for the colour picker dialog of net.margaritov.preference.colorpicker, which no
 * registry here serves; written from MainActivity's calls. It opens on the initial colour, shows
 * the colour being chosen, and lets a person set its red, green and blue, its alpha while the alpha
 * slider is visible, and type it in hex while the hex field is enabled. OK hands the colour to the
 * listener once; Cancel hands on nothing.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final View mPreview;
    private final EditText mHexValue;
    /** Alpha, red, green and blue, 0 to 255 each. */
    private final SeekBar[] mBars = new SeekBar[4];
    private int mColor;
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        mColor = initialColor;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPreview = new View(context);
        layout.addView(mPreview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        for (int i = 0; i < mBars.length; i++) {
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setColor(Color.argb(mBars[0].getProgress(), mBars[1].getProgress(),
                            mBars[2].getProgress(), mBars[3].getProgress()), false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(mBars[i]);
        }
        mBars[0].setVisibility(View.GONE);
        mHexValue = new EditText(context);
        mHexValue.setSingleLine();
        mHexValue.setVisibility(View.GONE);
        mHexValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mHexValue.hasFocus()) return;
                try {
                    setColor(Color.parseColor(s.toString()), true);
                } catch (IllegalArgumentException e) {
                    // not a colour yet: the person is still typing
                }
            }
        });
        layout.addView(mHexValue);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (mListener != null) mListener.onColorChanged(mColor);
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> { });
        setColor(mColor, true);
    }

    private void setColor(int color, boolean moveBars) {
        mColor = color;
        mPreview.setBackgroundColor(color);
        if (moveBars) {
            int[] parts = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
            for (int i = 0; i < mBars.length; i++) mBars[i].setProgress(parts[i]);
        }
        if (!mHexValue.hasFocus()) mHexValue.setText(String.format("#%08X", color));
    }

    public void setAlphaSliderVisible(boolean visible) {
        mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHexValueEnabled(boolean enabled) {
        mHexValue.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }
}
