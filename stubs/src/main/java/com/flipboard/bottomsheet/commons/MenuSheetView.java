// Stand-in for Flipboard's commons.MenuSheetView (com.flipboard:bottomsheet-commons is not served):
// a sheet with a title over the visible items of a menu, laid out as a list or a grid; a tap on an
// item goes to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuSheetView extends LinearLayout {

    public enum MenuType {
        LIST, GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Menu menu;
    private final List<MenuItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private final MenuType menuType;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        this.menuType = menuType;
        menu = new MenuBuilder(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(32, 32, 32, 16);
        addView(titleView);
        AbsListView itemsView;
        if (menuType == MenuType.GRID) {
            GridView grid = new GridView(context);
            // The grid always has three columns in this stub, unlike Flipboard's MenuSheetView,
            // which works out its column count from the view's width and a settable column width.
            grid.setNumColumns(3);
            itemsView = grid;
        } else {
            itemsView = new ListView(context);
        }
        itemsView.setAdapter(adapter);
        itemsView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onMenuItemClick(items.get(position));
            }
        });
        addView(itemsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Menu getMenu() {
        return menu;
    }

    /** Shows the menu's visible items as they now are. */
    public void updateMenu() {
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private final class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            MenuItem item = items.get(position);
            view.setText(item.getTitle());
            view.setPadding(24, 24, 24, 24);
            view.setGravity(menuType == MenuType.GRID ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            view.setCompoundDrawablePadding(8);
            if (menuType == MenuType.GRID) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            }
            return view;
        }
    }
}
