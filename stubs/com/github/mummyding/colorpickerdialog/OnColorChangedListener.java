package com.github.mummyding.colorpickerdialog;

/**
 * Stand-in for the colour-picker library's OnColorChangedListener: told the colour the user
 * tapped in a ColorPickerDialog.
 */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
