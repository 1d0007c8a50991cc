package com.gallavio.android.activities;

import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.activities.adapter.SectionedAdapter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Tuple;

import java.util.Calendar;

/**
 * The full view of a chronological media source (pictures, videos, files): the items newest
 * first, in the order of the source's detailed ordered view, in sections by month of the date
 * they are sorted by.
 */
public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {

    public AndroidChronologicalSourceView() {
        super();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }

    @Override
    protected MetadataAdapter.MetadataSectionFactory createMetadataSectionFactory() {
        // Sections use the same column the ordered view sorts by, so section breaks follow the
        // sort order.
        final String dateColumn = thumbnailsGridViewController.createMediaOrderedView()
                .getMediaOrderingCriterion().orderColumn;
        return new MetadataAdapter.MetadataSectionFactory() {
            public SectionedAdapter.Section createSectionForItem(Tuple item) {
                // An item with no value in that column gets a null section. getColIndexOrThrow
                // throws if the column is missing.
                Long date = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(dateColumn));
                return date == null ? null : new MonthSection(date, localization);
            }
        };
    }

    /**
     * The month of an item's date: items of the same year and month are in the same section,
     * labelled with the month and year.
     */
    public static class MonthSection implements SectionedAdapter.Section {

        private final int year;
        private final int month;
        private final String label;

        public MonthSection(long date, Localization localization) {
            // Calendar.getInstance uses the device's default time zone, so an item near midnight
            // on a month's edge falls in the month of local time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            label = localization.getMonthYear(date);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MonthSection && ((MonthSection) o).year == year && ((MonthSection) o).month == month;
        }

        @Override
        public int hashCode() {
            // Month is 0–11, so each year and month gets its own code. For example, March 2020 is
            // 2020 * 12 + 2 = 24242. The label is not part of equality.
            return year * 12 + month;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
