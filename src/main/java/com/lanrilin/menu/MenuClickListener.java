/*
 * Forwards list item clicks to the owning BaseActivity with the adapter's item at the clicked
 * position. The offset is added to that position, so a listener built with offset 3 reports a
 * click on row 0 as index 3.
 */
package com.lanrilin.menu;

import android.view.View;
import android.widget.AdapterView;

import com.lanrilin.lanrilin.BaseActivity;

public class MenuClickListener implements AdapterView.OnItemClickListener {

    private BaseActivity context;
    private MenuAdapter adapter;
    private int offset;

    public MenuClickListener(BaseActivity context, MenuAdapter adapter, int offset) {
        this.context = context;
        this.adapter = adapter;
        this.offset = offset;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        context.menuItemClicked(adapter.getItem(position), offset + position);
    }

}
