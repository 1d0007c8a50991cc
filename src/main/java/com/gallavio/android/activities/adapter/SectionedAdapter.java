package com.gallavio.android.activities.adapter;

/**
 * An adapter whose items are grouped in sections (e.g. by date or by family member). The list
 * shows the section of the first visible item while it scrolls (SectionViewUpdater).
 */
public interface SectionedAdapter {

    /**
     * A group of items. Its toString() is the label shown, and equals() tells whether two items
     * are in the same section.
     */
    public interface Section {
    }

    /**
     * @return the section of the item at the given position, or null if it has none
     */
    Section getItemSection(int position);

    /**
     * @return the view type of the item at the given position
     */
    int getItemViewType(int position);
}
