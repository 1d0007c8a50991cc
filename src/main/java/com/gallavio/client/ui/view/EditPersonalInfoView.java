package com.gallavio.client.ui.view;

import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.ui.Screen;

/**
 * Defines the edit personal info view interface
 */
public interface EditPersonalInfoView {
   
    /**
     * Returns the user provided value for the given property
     * @param property the property for which a value is needed
     * @return the string containing the value of the property. It can be null
     * @see java.lang.String#trim() , this method trims the value of the TextEdit before to return the result
     */
    public String getUserProvidedValueFor(EditPersonalInfoController.Property property);
    
    /**
     * Shows the validation result on the given property
     * @param property the property for which the result is available
     * @param isValid true if the user provided value is a valid value
     * @param reason the reason of a not valid value
     */
    public void showPropertyValidationResult(
            EditPersonalInfoController.Property property, boolean isValid, String reason);
    
    /**
     * @return the platform specific screen wrapped by this view
     */
    public Screen getScreen();

}
