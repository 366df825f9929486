/*
 * Builds the swatch rows once, when the dialog is created, from setColors and the columns, size
 * and title_id arguments; missing ones mean 4 columns, 64 dp swatches and no title, and columns
 * below 1 count as 1.
 */
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the AOSP colour picker library (com.android.colorpicker, not served): a dialog with
 * the given colours as swatches in rows of "columns"; "size" 1 is large, else small. Picking one
 * tells mListener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    public static final int SIZE_LARGE = 1;

    public ColorPickerSwatch.OnColorSelectedListener mListener;
    protected int[] mColors = new int[0];
    protected int mSelectedColor;

    public void setColors(int[] colors, int selectedColor) {
        mColors = colors;
        mSelectedColor = selectedColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int columns = Math.max(1, args.getInt("columns", 4));
        float density = getResources().getDisplayMetrics().density;
        int side = (int) ((args.getInt("size", SIZE_LARGE) == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);
        LinearLayout table = new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < mColors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                table.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), mColors[i], mColors[i] == mSelectedColor, this), params);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(table);
        if (args.getInt("title_id", 0) != 0) {
            builder.setTitle(args.getInt("title_id"));
        }
        return builder.create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        mSelectedColor = color;
        dismissAllowingStateLoss();
    }
}
