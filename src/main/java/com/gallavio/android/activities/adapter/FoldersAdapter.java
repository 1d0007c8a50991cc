/*
 * Shows folder rows from a cursor: each row is turned into a Tuple using the schema of the given
 * folders table and handed to the FolderViewBinder on the calling thread.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

public class FoldersAdapter extends CursorAdapter {

    private final FolderViewFactory mFolderViewFactory;
    private final FolderViewBinder mFolderViewBinder;
    private final TableSchema mTableSchema;

    public FoldersAdapter(Context context,
            FolderViewFactory folederViewFactory,
            FolderViewBinder folderViewBinder,
            Table folders) {
        super(context, null);

        this.mFolderViewFactory = folederViewFactory;
        this.mFolderViewBinder = folderViewBinder;
        // The schema is read once, and the cursor's columns must match it for createTuple to build
        // the folder tuple.
        this.mTableSchema = folders.getSchema();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
        View folderView = (View)mFolderViewFactory.createFolderView();
        // The new view is bound right away, before it is returned to CursorAdapter.
        bindView(folderView, context, cursor);
        return folderView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views that are not FolderView instances are left untouched.
        if (view instanceof FolderView) {
            final FolderView folderView = (FolderView)view;
            final Tuple folder = CursorQueryResult.createTuple(cursor, mTableSchema);
            mFolderViewBinder.bindFolderView(folderView, folder);
        }
    }

}
