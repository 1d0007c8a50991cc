/*
 * Lists labels from a cursor, each row showing the label name plus a share button and a
 * more-options button. Both buttons pass the row's label to the LabelsViewController. newView
 * stores a ViewHolder in the row tag, and bindView depends on it, so rows must come from newView.
 * The sharing flag decides which of the two buttons is visible.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.platform.util.AndroidDataUtils;

public class LabelListAdapter extends CursorAdapter  {

    private LabelsViewController labelsViewController;
    /**
     * Set only in the constructor, so every bind takes the same visibility branch.
     */
    private boolean isLabelSharingAvailable;

    public LabelListAdapter(Context c, Cursor cursor, LabelsViewController labelsViewController, boolean isLabelSharingAvailable) {
        // autoRequery is false, so the cursor is not re-queried by the adapter when its content
        // changes.
        super(c, cursor, false);
        this.labelsViewController = labelsViewController;
        this.isLabelSharingAvailable = isLabelSharingAvailable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = layoutInflater.inflate(R.layout.rowlabel, null);

        final ViewHolder holder = new ViewHolder();
        holder.descriptionView = (TextView) row.findViewById(R.id.rowlabel_lbldescription);
        holder.rowlabel_lblshare = (ImageButton) row.findViewById(R.id.rowlabel_lblshare);
        holder.rowlabel_lblmoreover = (ImageButton) row.findViewById(R.id.rowlabel_lblmoreover);
        // bindView reads the holder back from the tag instead of calling findViewById on every
        // bind.
        row.setTag(holder);

        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The label is parsed fresh from the current cursor row, and the click listeners below
        // capture it.
        final Label label = AndroidDataUtils.parseLabel(cursor);

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.descriptionView.setText(label.getDisplayName());
        // Listeners are replaced on every bind so that a recycled row acts on its current label,
        // not the previous one.
        holder.rowlabel_lblshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				labelsViewController.shareLabel(label);				
			}
		});
        holder.rowlabel_lblmoreover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				labelsViewController.displayMoreoverMenu(label);
				
			}
		});
        
        // When sharing is unavailable, neither button's visibility is changed, so both stay as the
        // inflated layout defines them.
        if(isLabelSharingAvailable) {        	
        	
        	// Exactly one button is shown: share for a label not yet shared, more-options for one
        	// already shared.
        	if(!label.haveBeenShared()) {
        		holder.rowlabel_lblshare.setVisibility(View.VISIBLE);
            	holder.rowlabel_lblmoreover.setVisibility(View.GONE);
        	} else {
        		holder.rowlabel_lblshare.setVisibility(View.GONE);
            	holder.rowlabel_lblmoreover.setVisibility(View.VISIBLE);
        	}
        	
        }
         
    }

    /**
     * Caches the row's child views; it is created in newView and read in bindView.
     */
    static class ViewHolder {
        TextView descriptionView;
        ImageButton rowlabel_lblshare;
        ImageButton rowlabel_lblmoreover;
    }
}
