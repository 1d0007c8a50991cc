package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Receives the choice made in the label picker screen.
 */
public interface LabelPickerResultReceiver {

    /**
     * callerScreen is handed back so the receiver knows which screen reported the choice.
     */
    void labelPickerResultLabelSelected(Label selectedLabel, Screen callerScreen);

    void labelPickerResultCreateNewLabel(String labelName, Screen callerScreen);

    /**
     * @return the ids of the items waiting for the label
     */
    List<Long> getLabelPickerInfoItemIDs();
}
