/*
 * Drawer body that inflates its layout and exposes the expandable menu list, operation bar and
 * account view found in it, so callers wire up each part themselves. setOperationView fills in the
 * operation bar's missing-items text and direction in one call and returns the bar for further
 * setup.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.digicel.space.R;

/**
 * Drawer navigation view. This view contains the menu list and bar operations views.
 * @see RelativeLayout
 *
 */
public class NavigationList extends RelativeLayout {

    private OperationView operationView;
    private MenuAccountView accountView;
    private ExpandableListView listView;

    public NavigationList(Context context) {
        super(context);
        init(context);
    }

    public NavigationList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The body is inflated without a parent and added as a child. All three lookups rely on
        // the layout defining these ids with matching view types; otherwise the casts fail.
        View body = inflater.inflate(R.layout.vwnavigation_list, null);
        addView(body);

        listView = (ExpandableListView) findViewById(R.id.navigation_list_listview);
        operationView = (OperationView) findViewById(R.id.navigation_list_operation);
        accountView = (MenuAccountView) findViewById(R.id.navigation_list_account);
    }

    public ExpandableListView getListView(){
        return listView;
    }

    public OperationView getOperationView(){
        return operationView;
    }

    public MenuAccountView getAccountView() {
        return accountView;
    }

    public OperationView setOperationView(String itemsMissing, String direction){
        operationView.setOperationsItemsMissing(itemsMissing);
        operationView.setOperationsDirection(direction);
        return operationView;
    }
}
