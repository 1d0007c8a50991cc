package com.gallavio.client.source;

/**
 * An ordered set of media items, seen as a list of item ids.
 */
public interface MediaSetView {

    int getCount();

    /**
     * The id of the item at the given position, counted in set order.
     */
    Long getItemAt(int position);
}
