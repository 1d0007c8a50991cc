/*
 * Builds an editable form of profile fields, one text input per property chosen by the controller.
 * The constructor creates the controller with FIRSTNAME and LASTNAME, and onCreateView inflates an
 * empty container. onViewCreated asks the controller for its property list and a ProfileProperty
 * (hint and stored value) for each entry. It then inflates one TextInputLayout per property, fills
 * it and records it in propertyViewMap. The controller reads input back through
 * getUserProvidedValueFor and reports checks through showPropertyValidationResult; both look views
 * up in that map, so they only find fields once onViewCreated has run.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.digicel.space.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.EditPersonalInfoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPersonalInfoFragment extends BasicFragment implements EditPersonalInfoView {
    private static final String TAG_LOG = EditPersonalInfoFragment.class.getSimpleName();

    private ViewGroup propertyContainer;
    /**
     * Filled in onViewCreated. A property without an entry makes getView return null.
     */
    private Map<EditPersonalInfoController.Property, TextInputLayout> propertyViewMap = new HashMap<>();
    private Map<EditPersonalInfoController.Property, EditPersonalInfoController.ProfileProperty> propertyProfilePropertyMap = new HashMap<>();
    /**
     * Cached on the first getPropertyList call and never refreshed, so later changes to the
     * controller's list are not picked up.
     */
    private List<EditPersonalInfoController.Property> theProperties = null;
    private EditPersonalInfoController editPersonalInfoController;

    /**
     * The controller exists before any view does, so the property list is fixed at construction
     * time.
     */
    public EditPersonalInfoFragment(){
        List<EditPersonalInfoController.Property> properties = new ArrayList<>();
        properties.add(EditPersonalInfoController.Property.FIRSTNAME);
        properties.add(EditPersonalInfoController.Property.LASTNAME);
        this.editPersonalInfoController = new EditPersonalInfoController(this).withProperties(properties);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
        propertyContainer = (ViewGroup) view.findViewById(R.id.edit_personal_info_property_container);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu_edit_account_details_screen, menu);
    }

    private List<EditPersonalInfoController.Property> getPropertyList(){
        if (theProperties==null){
            theProperties = editPersonalInfoController.getPropertyList();
        }

        return theProperties;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final List<EditPersonalInfoController.Property> properties = getPropertyList();
        propertyProfilePropertyMap = getInfoList(properties);

        // Rows are added to the container in the order of the controller's list.
        for (int i = 0; i < properties.size(); i++) {
            TextInputLayout view_ = createPropertyView(propertyContainer);
            propertyViewMap.put(properties.get(i), view_);
            boundView(view_, propertyProfilePropertyMap.get(properties.get(i)));
            propertyContainer.addView(view_);
        }
    }

    /**
     * The hint labels the field, and the stored value pre-fills it so the user edits the current
     * data.
     */
    private void boundView(TextInputLayout v_, EditPersonalInfoController.ProfileProperty property) {
        v_.setHint(property.getTextHint());
        v_.getEditText().setText(property.getStoredValue());
    }

    private TextInputLayout createPropertyView(ViewGroup propertyContainer) {
        // attachToRoot is false, so the layout gets the container's layout params but is only
        // attached by the addView call in onViewCreated.
        TextInputLayout view = (TextInputLayout) LayoutInflater.from(propertyContainer.getContext()).inflate(R.layout.lay_editable_property, propertyContainer, false);
        return view;
    }

    private TextInputLayout getView(EditPersonalInfoController.Property p) {
        return this.propertyViewMap.get(p);
    }

    private Map<EditPersonalInfoController.Property, EditPersonalInfoController.ProfileProperty> getInfoList(List<EditPersonalInfoController.Property> propertyList){
        Map<EditPersonalInfoController.Property, EditPersonalInfoController.ProfileProperty> infoList = new HashMap<>();
        for (EditPersonalInfoController.Property p : propertyList) {
            infoList.put(p, editPersonalInfoController.getProfileProperty(p));
        }
        return infoList;
    }

    @Override
    public String getUserProvidedValueFor(EditPersonalInfoController.Property p) {
        TextInputLayout view = getView(p);
        if (view != null) {
            return view.getEditText().getText().toString();
        }
        return null;
    }

    @Override
    public void showPropertyValidationResult(EditPersonalInfoController.Property p, boolean success, String errorMessage) {
        // The error state is reset on every call, so a field that passes clears an earlier
        // failure.
        getView(p).setErrorEnabled(!success);
        if (!success) {
            getView(p).setError(errorMessage);
        }
    }

    @Override
    public Screen getScreen() {
        // Casts the host activity, so the host must implement Screen.
        return (Screen) getActivity();
    }

    public EditPersonalInfoController getController() {
        return editPersonalInfoController;
    }

}
