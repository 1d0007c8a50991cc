package com.gallavio.client.controller;

import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * This class contains the business logic for the personal info editing screen.
 * It interacts with the view object to know the value of the input fields and
 * uses this value in order to perform the required actions.
 */
public class EditPersonalInfoController {
	
	public class ProfileProperty {
		
		String textHint = "";
		String storedValue = "";
		public ProfileProperty(String textHint, String storedValue) {
			this.textHint = textHint;
			this.storedValue = storedValue;
		}
		/**
		 * @return the textHint
		 */
		public String getTextHint() {
			return textHint;
		}
		/**
		 * @return the storedValue
		 */
		public String getStoredValue() {
			return storedValue;
		}
	}

	public enum Property {FIRSTNAME, LASTNAME, PHONENUMBER, EMAIL};
	
	private List<Property> properties; 

	private final EditPersonalInfoView personalInfoView;

	public EditPersonalInfoController(EditPersonalInfoView editPersonalInfoView) {
		personalInfoView = editPersonalInfoView;
	}

	public List<Property> getPropertyList() {
		if (properties == null) {
			properties = new ArrayList<Property>();
			
			// give all properties by default, the properties member variable is our computed data which can be reset by
			// clients using the setProperties method
			properties.addAll(EnumSet.allOf(Property.class));
		}
		return properties;
	
	}
	
	/**
	 * Validates all fields and checks whether internet connection is available. If it is and all fields are valid,
	 * saves the user properties. Otherwise notifies the user of the no internet connection error.
	 */
	public boolean checkFieldsAndSaveIfValid() {

		boolean isAllValid = validateAll();
		DisplayManager dm = Controller.getInstance().getDisplayManager();
		
		// The connection check runs even when validation already failed, so the no-connection
		// message can appear together with the field errors. Nothing is saved without a
		// connection, and the method then returns false.
		if (!dm.isConnectionAvailableOrDisplayMessage(personalInfoView.getScreen(), Controller.getInstance().getLocalization().getLanguage("no_connection_toast"))) {
			// The connection is not available
			isAllValid = false;
		} else if (isAllValid) {
			saveValues();
		}
		
		return isAllValid;
	}

	/**
	  * Validates every property and shows the validation result in the view.
	  * If all the data is valid it returns true.
	  * Only valid data will be saved.
	  */
	protected boolean validateAll() {
		boolean allValid = true;
		// Every property is checked without stopping at the first error, so the view can mark all
		// invalid fields in one pass.
		for (Property p : getPropertyList()) {
			String value = this.personalInfoView.getUserProvidedValueFor(p);
			String errorMessage = validate(p, value);
			if (StringUtil.isNotNullNorEmpty(errorMessage)) {
				allValid = false;
				this.personalInfoView.showPropertyValidationResult(p, false, errorMessage);
			} else {
				this.personalInfoView.showPropertyValidationResult(p, true, null);
			}
		}
		return allValid;
	}
	
	/**
	 * Copies the values typed in the view into the user profile and schedules the task that
	 * updates the profile and the configuration.
	 */
	protected void saveValues() {
		ProfileHelper helper = new ProfileHelper(Controller.getInstance(), Controller.getInstance().getConfiguration());
		// Save
		ProfileHelper.Profile profile = helper.getProfileFromConfiguration();
		
		for (Property p : getPropertyList()) {
			// The value is read from the view again rather than reused from validation, so saving
			// relies on the view being unchanged since validateAll ran.
			String value = this.personalInfoView.getUserProvidedValueFor(p);
			// set the profile's property using the one in the view.
			switch(p) {
				case EMAIL:
					profile.useremail = value;
					break;
				
				case FIRSTNAME:
					profile.firstname = value;
					break;
					
				case LASTNAME:
					profile.lastname = value;
					break;
					
				// Only the first entry of the profile's phones array is written, so the profile
				// must already hold at least one phone entry.
				case PHONENUMBER:
					// TODO: Find a dynamic way to handle multiple phone numbers here. 
					profile.phones[0].phoneNumber = value;
			}
		}

		Task t = helper.new UpdateUserProfileAndConfigurationTask(profile, this.personalInfoView.getScreen());
		// The network task is queued only after every property value has been copied into the
		// profile, so the update carries the whole edit at once. The two numbers are scheduling
		// arguments passed through unchanged.
		Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(t, TasksPriorities.MANUAL_UPDATE_PROFILE, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
	}

	/**
	 * Allows clients to set a limited list of properties to use, so we can have the same UI for a variety of subtle use cases.
	 * For instance, we might want a simple screen that only allows users to edit their profile phone#. 
	 * @return this controller
	 */
	public EditPersonalInfoController withProperties(List<Property> props) {
		setProperties(props);
		return this;
	}
	
	public void setProperties(List<Property> properties) {
		// The list is stored as given, without a copy, so later changes the caller makes to it
		// affect validation and saving. Passing null restores the full default list on the next
		// getPropertyList call.
		this.properties = properties;
	}

	/**
	  * @param p - the property to validate.
	  * @param text - the value typed by the user.
	  *
	  * @return the localized error message if the value is not valid, otherwise null.
	  */
	protected String validate(Property p, String text) {
		String errorMessage = null;

		// FIRSTNAME and LASTNAME have no case here, so any value, including empty, is accepted for
		// them.
		switch(p) {
			case EMAIL:
				// Enforcing a non-null email constraint here
				if (StringUtil.isNullOrEmpty(text) || !(new ProfileHelper(Controller.getInstance(), Controller.getInstance().getConfiguration())).isValidEmail(text)) {
					errorMessage = Controller.getInstance().getLocalization().getLanguage("accountsettings_invalid_email_address");
				}
				break;
			case PHONENUMBER:
				// No empty check is made here, so whether an empty phone number passes depends
				// entirely on isValidPhoneNumber.
				if (!(new ProfileHelper(Controller.getInstance(), Controller.getInstance().getConfiguration())).isValidPhoneNumber(text)) {
					errorMessage = Controller.getInstance().getLocalization().getLanguage("accountsettings_invalid_phone_number");
				}
				break;
		}
		return errorMessage;
	}
	
	/**
	 * Returns the localized hint and the value currently held in the configuration, for prefilling
	 * the field.
	 */
	public ProfileProperty getProfileProperty(Property p) {

		ProfileProperty prop = null;
		
		switch(p) {
		case EMAIL:
			prop = getEmailProfileProperty();
			break;
			
		case FIRSTNAME:
			prop = getFirstNameProfileProperty();
			break;
			
		case LASTNAME:
			prop = getLastNameProfileProperty();
			break;
			
		case PHONENUMBER:
			prop = getPhoneNumberProfileProperty();
			break;
		}
		
		return prop;
	}
	
	private ProfileProperty getEmailProfileProperty() {
		String hint = Controller.getInstance().getLocalization().getLanguage("account_lbl_email");
		String email = Controller.getInstance().getConfiguration().getEmail();
		return new ProfileProperty(hint, email);
	}
	
	private ProfileProperty getPhoneNumberProfileProperty() {
		String hint = Controller.getInstance().getLocalization().getLanguage("account_lbl_phone");
		String phoneNumber = Controller.getInstance().getConfiguration().getPhoneNumber();
		return new ProfileProperty(hint, phoneNumber);
	}
	
	private ProfileProperty getFirstNameProfileProperty() {
		String hint = Controller.getInstance().getLocalization().getLanguage("account_lbl_firstname");
		String firstName = Controller.getInstance().getConfiguration().getFirstName();
		return new ProfileProperty(hint, firstName);
	}
	
	private ProfileProperty getLastNameProfileProperty() {
		String hint = Controller.getInstance().getLocalization().getLanguage("account_lbl_lastname");
		String lastName = Controller.getInstance().getConfiguration().getLastName();
		return new ProfileProperty(hint, lastName);
	}
	
}
