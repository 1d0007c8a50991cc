package com.gallavio.client.ui.view;

import com.gallavio.storage.QueryResult;

import java.util.HashMap;

/**
 * View showing the label list, which can also act as a label picker, as isLabelPicker reports.
 */
public interface LabelsView {
    
    /**
     * Tells to the view that the content is the underlying dataset is changed
     */
    public void refreshLabelList();
    
    /**
     * Sets the title for the View
     * @param title, it's the title
     */
    public void setTitle(String title);
    
    /**
     * Sets the empty text for the empty list
     * 
     * @param text the text
     */
    public void setEmptyText(String text);
    
    
    /**
     * Returns id this class is working as Label picker
     * @return  true if this class is working as Label picker
     */
    public boolean isLabelPicker();
    
    /**
     * Sets new labels
     * @param labels the new lable list
     */
    public void setLabels(QueryResult labels);
    
    /**
     * report Analytics event
     */
    public void reportAnalytics(String eventName, HashMap<String, String> attributes);
}
