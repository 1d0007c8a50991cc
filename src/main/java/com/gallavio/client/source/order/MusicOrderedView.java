/*
 * Shows music items sorted by track title, or by name when the title is null or empty, ignoring
 * case, in ascending order. It also adds four music search filters. fillFilters lists these
 * filters, and the inherited search builder passes their flags to getSpecificSelectionInfo, which
 * adds the column conditions and their LIKE arguments.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

public class MusicOrderedView extends ChronologicalOrderedView {
    /** MusicFilters for data research */

    public static final String SEARCH_MUSIC_ALBUM  = "MUSIC_ALBUM";
    public static final String SEARCH_MUSIC_TITLE  = "MUSIC_TITLE";
    public static final String SEARCH_MUSIC_ARTIST = "MUSIC_ARTIST";
    public static final String SEARCH_MUSIC_GENRE  = "MUSIC_GENRE";

    public MusicOrderedView(Table metadataTable, SourcePlugin sourcePlugin, Controller controller) {
        // The parent receives a null criterion, so getMediaOrderingCriterion returns null; the
        // sorting comes instead from the static getCriterion inside getSortOrder.
        super(metadataTable, sourcePlugin, controller, null);
    }

    @Override
    public String getSortOrder() {
        StringBuffer sortOrder = new StringBuffer();

        // The criterion already ends in ASC, so no direction is added here; for example, a track
        // with an empty title named b.mp3 sorts as b.mp3 among the titles.
        sortOrder.append(getCriterion().orderColumn);

        sortOrder.append(",");
        // We are using the server id as second order. Not all items may have a server id, so
        // in this case we want to fall back on the id
        sortOrder.append("COALESCE(CAST(");
        sortOrder.append("guid");
        sortOrder.append(" AS INTEGER),");
        sortOrder.append("id");
        sortOrder.append(") DESC");

        return sortOrder.toString();
    }

    @Override
    protected void getSpecificSelectionInfo(String filterKey, String cons){
        // Each case stores a LIKE condition, keyed by column, in the shared selectionParameters
        // and adds its %-wrapped argument to args; an ALL search visits every available filter,
        // and the parent joins the conditions with OR.
        switch (filterKey) {
            case SEARCH_MUSIC_TITLE:
                selectionParameters.put("trackTitle", " LIKE ?");
                args.add("%"+cons+"%");
                break;
            case SEARCH_MUSIC_ALBUM:
                selectionParameters.put("trackAlbum", " LIKE ?");
                args.add("%"+cons+"%");
                break;
            case SEARCH_MUSIC_ARTIST:
                selectionParameters.put("trackArtist", " LIKE ?");
                args.add("%"+cons+"%");
                break;
            case SEARCH_MUSIC_GENRE:
                selectionParameters.put("trackGenre", " LIKE ?");
                args.add("%"+cons+"%");
                break;
            default:
                //Add here the specific database query for your custom view filters
                break;
        }
    }

    public static MediaOrderingCriterion getCriterion() {
        StringBuffer sortOrder = new StringBuffer();
        sortOrder.append("COALESCE(");
        sortOrder.append("NULLIF(").append("trackTitle").append(",''),");
        sortOrder.append("name").append(")");
        sortOrder.append("COLLATE NOCASE ASC");

        return new MediaOrderingCriterion(sortOrder.toString());
    }

    /**
     * fillFilters calls this between the ALL and NAME entries, so these flags come right after ALL
     * in the list.
     */
    public void fillChildrenFilters (){
        // Add here your custom view filters
        availableFilters.add(SEARCH_MUSIC_ALBUM);
        availableFilters.add(SEARCH_MUSIC_TITLE);
        availableFilters.add(SEARCH_MUSIC_ARTIST);
        availableFilters.add(SEARCH_MUSIC_GENRE);
    }
}
