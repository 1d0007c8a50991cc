/*
 * Adapts a Menu to an ExpandableListView. loadGroups takes a snapshot of the visible top-level
 * items, while the children are worked out again from each group's SubMenu on every call. A child
 * that is shown or hidden therefore appears at once, but a top-level change needs setMenu. bindRow
 * builds or reuses one TextView per row and makes the row whose id equals checkedMenuId bold;
 * setCheckedMenuId changes that id and redraws.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an android Menu in an ExpandableListView: the visible top items are the groups, and the
 * visible items of a group's submenu are its children. The item with the checked id is shown in
 * bold. Group and child ids are the menu item ids.
 */
public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Holds only the visible top-level items, in menu order, and an index in this list is the
     * group position.
     */
    private final List<MenuItem> groups = new ArrayList<MenuItem>();
    /**
     * Starts at -1, so no row is bold until setCheckedMenuId is called, unless some item really
     * has the id -1.
     */
    private int checkedMenuId = -1;

    public ExpandableMenuAdapter(Context context, Menu menu) {
        this.context = context;
        loadGroups(menu);
    }

    /**
     * Replaces the menu shown and redraws the list.
     */
    public void setMenu(Menu menu) {
        loadGroups(menu);
        notifyDataSetChanged();
    }

    private void loadGroups(Menu menu) {
        // The list is cleared before the null check, so a null menu leaves an empty list rather
        // than the previous groups.
        groups.clear();
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                groups.add(item);
            }
        }
    }

    public void setCheckedMenuId(int id) {
        checkedMenuId = id;
        notifyDataSetChanged();
    }

    /**
     * Finds a group or child item by its id, or null when no shown item has it.
     */
    public MenuItem getItem(long id) {
        // Each group is checked before its own children, so when a group and a child share an id
        // the group is returned. The search goes only one level down.
        for (MenuItem group : groups) {
            if (group.getItemId() == id) {
                return group;
            }
            for (MenuItem child : getChildren(group)) {
                if (child.getItemId() == id) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Built fresh on each call, which is why a visibility change inside a submenu shows up
     * immediately. getChildrenCount, getChild, getChildId, getChildView and isChildSelectable all
     * rebuild it.
     */
    private List<MenuItem> getChildren(MenuItem group) {
        List<MenuItem> children = new ArrayList<MenuItem>();
        SubMenu subMenu = group.getSubMenu();
        if (subMenu != null) {
            for (int i = 0; i < subMenu.size(); i++) {
                MenuItem child = subMenu.getItem(i);
                if (child.isVisible()) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groups.get(groupPosition)).size();
    }

    @Override
    public MenuItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        return getChildren(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getItemId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getItemId();
    }

    @Override
    public boolean hasStableIds() {
        // True because the ids come from the menu items and not from positions, so an id stays
        // with its item when the list is reloaded.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Groups are indented 16 dp and children 48 dp, so children read as nested under their
        // group.
        return bindRow(convertView, getGroup(groupPosition), 16);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return bindRow(convertView, getChild(groupPosition, childPosition), 48);
    }

    private View bindRow(View convertView, MenuItem item, int leftPaddingDp) {
        // A recycled view is reused only when it is a TextView, which every row made here is; any
        // other view is replaced by a new TextView.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels. At a density of 2.0, the 12 dp padding becomes 24 px on the top,
        // right and bottom, and a child's 48 dp left padding becomes 96 px.
        int padding = (int) (12 * density);
        row.setPadding((int) (leftPaddingDp * density), padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding((int) (16 * density));
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        row.setText(item.getTitle());
        row.setEnabled(item.isEnabled());
        // The typeface is set in both cases on every bind, because a recycled row may still be
        // bold from the item it showed before.
        row.setTypeface(null, item.getItemId() == checkedMenuId ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Disabled child items cannot be selected, which matches the disabled look that bindRow
        // gives them.
        return getChild(groupPosition, childPosition).isEnabled();
    }
}
