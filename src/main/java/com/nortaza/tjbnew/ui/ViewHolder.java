/*
 * Holds one public TextView field so a row's text view can be stored with the row and reused.
 */
package com.nortaza.tjbnew.ui;

import android.widget.TextView;

public class ViewHolder {
    public TextView textView;
}
