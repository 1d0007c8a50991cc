package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.family.FamilyItemInfoFactory;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

/**
 * The pages of the open item screen, one per item of the playback: each page is the source
 * holder fragment that the item's media plugin creates, with the downloader of its preview and
 * the details of its media type (for an item of the family hub, with who posted it and when).
 * Keeps the pages that are alive, so that the pager can ask the current one about its zoom.
 */
public class MediaItemStatePagerAdapter extends FragmentStatePagerAdapter {

    private final Playback playback;

    /**
     * Holds only the pages that are alive: instantiateItem adds a page and destroyItem removes it,
     * so the key is the pager position.
     */
    private final SparseArray<SourceHolderFragment> fragments = new SparseArray<SourceHolderFragment>();

    public MediaItemStatePagerAdapter(FragmentManager fm, Playback playback) {
        super(fm);
        this.playback = playback;
    }

    @Override
    public int getCount() {
        return playback.size();
    }

    @Override
    public Fragment getItem(int position) {
        ItemLocation location = playback.getItemAt(playback.new Position(position));
        // Assumes the plugin of every item in the playback is a MediaSourcePlugin; any other
        // plugin throws ClassCastException here.
        MediaSourcePlugin plugin = (MediaSourcePlugin) location.getPlugin();
        Tuple item = location.getTuple();
        MetadataItemInfoFactory infoFactory = plugin.getBaseMetadataItemInfoFactory();
        // An item of the family hub (its row has an owner) tells who posted it and when
        if (item.containsColumn(FamilyItemsMetadata.METADATA_OWNER)) {
            infoFactory = new FamilyItemInfoFactory(infoFactory,
                    Controller.getInstance().getSourcePluginManager().getFamilyPlugin().getFamilyMembers());
        }
        // Every page gets its own empty Bundle as arguments.
        return plugin.createSourceHolderFragment(item, plugin.createItemPreviewDownloader(item),
                infoFactory, new Bundle());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The manager may hand back a fragment restored from saved state instead of calling
        // getItem, so recording it here covers both cases. The cast relies on getItem returning a
        // SourceHolderFragment.
        SourceHolderFragment fragment = (SourceHolderFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super destroys it, so getFragment never returns a page that is being torn
        // down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * @return the page at the position, or null if it is not alive
     */
    public SourceHolderFragment getFragment(int position) {
        return fragments.get(position);
    }
}
