/*
 * The build call must come before show, since show only displays the dialog build made; build
 * sizes swatches by screen density and rings the checked colour in its opaque inverse, so red
 * 0xFFFF0000 gets a 0xFF00FFFF ring.
 */
package com.github.mummyding.colorpickerdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

/**
 * Stand-in for the colour-picker library's ColorPickerDialog: a grid of round swatches of the
 * given colours, the checked colour ringed; tapping a swatch reports its colour and closes.
 */
public class ColorPickerDialog {
    private final Context mContext;
    private final int[] mColors;
    private int mCheckedColor;
    private String mTitle;
    private OnColorChangedListener mListener;
    private AlertDialog mDialog;

    public ColorPickerDialog(Context context, int[] colors) {
        mContext = context;
        mColors = colors;
    }

    public ColorPickerDialog setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
        return this;
    }

    public ColorPickerDialog setCheckedColor(int color) {
        mCheckedColor = color;
        return this;
    }

    public ColorPickerDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Lays the swatches out in rows of the given number of columns.
     */
    public ColorPickerDialog build(int columns) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int size = (int) (28 * density);
        int margin = (int) (3 * density);
        GridLayout grid = new GridLayout(mContext);
        grid.setColumnCount(columns);
        for (final int color : mColors) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            if (color == mCheckedColor) {
                swatch.setStroke(margin, ~color | Color.BLACK);
            } else {
                swatch.setStroke(1, Color.LTGRAY);
            }
            View view = new View(mContext);
            view.setBackground(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onColorChanged(color);
                    mDialog.dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        FrameLayout frame = new FrameLayout(mContext);
        frame.setPadding(0, margin * 4, 0, margin * 4);
        frame.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        mDialog = new AlertDialog.Builder(mContext).setTitle(mTitle).setView(frame).create();
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
