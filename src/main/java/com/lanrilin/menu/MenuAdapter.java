/*
 * Fills the drawer's list from a fixed array of menu items. Each item gets one row, whose only
 * content is the item's label.
 */
package com.lanrilin.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrilin.lanrilin.R;

/**
 * Shows each menu item's label in a drawer row.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public MenuAdapter(Context context, MenuItem[] items) {
        super(context, R.layout.left_menu_element, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row the list passes back is reused, and only a missing one is inflated. The label is
        // reset every time either way.
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(R.layout.left_menu_element, parent, false);
        ((TextView) v.findViewById(R.id.left_menu_element_text)).setText(getItem(position).getLabel());
        return v;
    }

}
