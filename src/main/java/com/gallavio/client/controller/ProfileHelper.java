/*
 * Reads and updates the user's server-side profile through SAPI JSON requests and mirrors it into
 * the local Configuration. getUserProfile queries the server when the network is up and saves the
 * result through saveProfile. When offline, or when the server returns nothing, it falls back to
 * values cached in configuration. Update calls build nested data/user JSON bodies and send each
 * one through a new SapiHandler. Server error objects become user-facing messages in
 * handleResponseError and handleResponseErrorError, and codes they don't map become
 * SapiExceptions. Device registration chains carrier, manufacturer and model lookups before adding
 * a device, and two BasicTask classes wrap the profile update and the picture upload.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class make some profile data check operation
 */
public class ProfileHelper {

	/**
	 * Gives access to customization, localization, source plugins and the server caps check used
	 * below.
	 */
	private Controller controller;
	/**
	 * Holds the cached profile data this helper reads and writes back; it is taken from the
	 * controller in the constructor.
	 */
	private Configuration configuration;
	private SapiHandler sapiHandler;
	/**
	 * Decides in getUserProfile whether to query the server or use cached data, and supplies the
	 * carrier name in getCarrierId; setNetworkStatus can replace it.
	 */
	private NetworkStatus networkStatus;
	/**
	 * Resolves the localized messages returned for handled server error codes.
	 */
	private Localization localization = null;
	private static final String TAG_LOG = ProfileHelper.class.getSimpleName();

	/**
	 * Visibility values compared with the customization's username visibility in getRightUsername;
	 * only VISIBLE shows the configured username.
	 */
	public static final int VISIBLE = 0;
	public static final int EDITABLE = 1;   // Field visible and it can be edited
	public static final int UNEDITABLE = 2; // Field visible but it cannot be edited
	public static final int HIDDEN = 3;     // Field not visible

	/**
	 * One device entry of a profile, with every value kept as a string as the server sends it;
	 * active holds the text "true" for the active device.
	 */
	public static class Phones {
		public String phoneNumber ;
		public String deviceId;
		public String modelId;
		public String carrierId;
		public String countryA2;
		public String active;
		public String converttmz;

		public Phones(String phoneNumber, String deviceId){
			this.phoneNumber = phoneNumber;
			this.deviceId = deviceId;
		}

		public Phones(){}
	}

	/**
	 * Profile fields as read from the "generic" section of the server profile, plus its phones in
	 * server order.
	 */
	public static class Profile {
		public String userid;
		public String firstname;
		public String lastname;
		public String useremail;
		public String timezone;
		public String l10n;
		public Phones[] phones;

		/**
		 * Null names count as empty and the joined result is trimmed, so a null first name with
		 * last name "X" gives " X" and then "X", and two nulls give "".
		 */
		public String getAccountOwner(){
			String f;
			if(firstname == null){
				f = "";
			}else{
				f = firstname;
			}

			String l;
			if(lastname == null){
				l = "";
			}else{
				l = lastname;
			}

			String accountOwner = f + " " + l;
			return accountOwner.trim();
		}
	}

	//--------------------------------------------------------------------------
	public ProfileHelper(Controller controller, Configuration configuration){
		this.controller = controller;
		this.configuration = controller.getConfiguration();
		sapiHandler = new SapiHandler(configuration,
										   configuration.getCredentialsProvider());
		localization = controller.getLocalization();

		// A platform network status is created here; setNetworkStatus can swap it later.
		networkStatus = PlatformFactory.createNetworkStatus();

	}

	public void setNetworkStatus(NetworkStatus networkStatus){
		this.networkStatus = networkStatus;
	}

	public NetworkStatus getNetworkStatus(){
		return networkStatus;
	}

	public Configuration getConfiguration(){
		return this.configuration;
	}

	/**
	 * This function updates the user profile and the phone number.
	 * Both calls are performed.
	 * @param profile
	 * @return errors string
	 * @throws SapiException
	 */
	public String updateUserProfile(Profile profile) throws SapiException{

		// The two error texts are joined with a space and trimmed: "A" and "B" give "A B", only
		// "A" gives "A", and no errors give "".
		StringBuffer b = new StringBuffer();

		String errorProfile = updateUserProfile(profile.firstname, profile.lastname, profile.useremail);
		if(errorProfile !=  null){
			b.append(errorProfile);
			b.append(" ");
		}

		// without an active device id, create a new device and make it the active one
		if(configuration.getActiveDeviceId() == null || configuration.getActiveDeviceId().isEmpty()){
			// If addDevice returns null, the stored id stays unset, so the phone update below is
			// sent with that null or empty id.
			String deviceid = addDevice(PlatformEnvironment.getManufacturer(), profile.phones[0].phoneNumber);
			if(deviceid != null){
				configuration.setActiveDeviceId(deviceid);
			}
		}

		// Runs even when the profile update reported an error; profile.phones must hold at least
		// one entry, since only phones[0] is used.
		String errorPhone = updatePhoneNumber(configuration.getActiveDeviceId(), profile.phones[0].phoneNumber);
		if(errorPhone !=  null){
			b.append(errorPhone);
		}

		return b.toString().trim();
	}

	/**
	 * Only non-null fields are added, so a null argument leaves that field unchanged on the
	 * server. Returns the handled error message, or null on success; an unhandled error throws.
	 */
	public String updateUserProfile(String firstName, String lastName, String email) throws SapiException{

		try {
			JSONObject generic = new JSONObject();

			if (firstName != null) {
				generic.put("firstname", firstName);
			}
			if (lastName != null) {
				generic.put("lastname", lastName);
			}
			if (email != null) {
				generic.put("useremail", email);
			}

			// Wraps the fields as {"data":{"user":{"generic":{...}}}}, the body sent to the
			// profile/generic update.
			JSONObject user = new JSONObject();
			user.put("generic", generic);


			JSONObject data = new JSONObject();
			data.put("user", user);

			JSONObject request = new JSONObject();
			request.put("data", data);

			// Do the call
			JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, request, "POST");
			// Stays null when the response is null or has no error key, which callers read as
			// success.
			String errorMessage = null;

			// A handleResponseError failure is reported to the caller as a SapiException, so an
			// unrecognised server error does not look like a successful update.
			if (response != null && response.has("error")) {
				try {
					errorMessage = handleResponseError(response);
				} catch (Exception e) {
					e.printStackTrace();
					throw new SapiException.Unknown();
				}
			}

			return errorMessage;
		} catch (NotSupportedCallException ex) {
			Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
			throw new SapiException.CallNotSupported();
		} catch (JSONException e) {
			// A JSONException while building the body or reading the response becomes a generic
			// SapiException.Unknown.
			throw new SapiException.Unknown();
		} catch (IOException ex) {
			// A network failure surfaces as SapiException.NoConnection, so callers can tell it
			// apart from a server-side error.
			Log.error(TAG_LOG, "ioexception updating profile", ex);
			throw new SapiException.NoConnection();
		}
	}

	/**
	 * Sends {"data":{"user":{"phone":{"phonenumber":...}}}} to the profile/device update for the
	 * device named in the query; returns the handled error message or null, with the same
	 * exception mapping as the profile update.
	 */
	public String updatePhoneNumber(String deviceId, String phoneNo) throws SapiException{
		try {
			JSONObject generic = new JSONObject();

			generic.put("phonenumber", phoneNo);

			JSONObject user = new JSONObject();
			user.put("phone", generic);


			JSONObject data = new JSONObject();
			data.put("user", user);

			JSONObject request = new JSONObject();
			request.put("data", data);

			// Do the call
			Log.debug(TAG_LOG, "deviceId: " + deviceId + " number: " + phoneNo);
			Vector params = new Vector();
			// The device id travels as a query parameter, not in the body; by string concatenation
			// a null id is sent as "deviceid=null".
			params.addElement("deviceid=" + deviceId);
			JSONObject response = createSapiHandler().query("profile/device", "update", params, null, request, "POST");
			String errorMessage = null;

			if (response != null && response.has("error")) {
				try {
					errorMessage = handleResponseError(response);
				} catch (Exception e) {
					e.printStackTrace();
					throw new SapiException.Unknown();
				}
			}

			return errorMessage;

		} catch (NotSupportedCallException ex) {
			Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
			throw new SapiException.CallNotSupported();
		} catch (JSONException e) {
			throw new SapiException.Unknown();
		} catch (IOException e) {
			throw new SapiException.NoConnection();
		}

	}

	/**
	 * Unlike updateUserProfile, any server error is thrown rather than returned: the error's code
	 * becomes the SapiException code, so no message string reaches the caller.
	 */
	public void updateUserEmail(String email) throws SapiException{

		try {
			JSONObject generic = new JSONObject();

			generic.put("useremail", email);

			JSONObject user = new JSONObject();
			user.put("generic", generic);


			JSONObject data = new JSONObject();
			data.put("user", user);

			JSONObject request = new JSONObject();
			request.put("data", data);

			// Do the call
			JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, request, "POST");

			if (response != null && response.has("error")) {
				JSONObject error = response.getJSONObject("error");
				// A missing code key raises JSONException, which turns into SapiException.Unknown
				// below.
				String code = error.getString("code");

				throw new SapiException(code, "Error in profile update");
			}

		} catch (NotSupportedCallException ex) {
			Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
			throw new SapiException.CallNotSupported();
		} catch (JSONException e) {
			throw new SapiException.Unknown();
		} catch (IOException e) {
			throw new SapiException.NoConnection();
		}

	}

	/**
	 * Builds a Profile from configuration alone, without network access; it prefers the username,
	 * falls back to the user id, and carries one phone with the stored number and active device
	 * id.
	 */
	public Profile getUserProfileWithoutCall() {
		Profile profile = new Profile();

		profile.userid = configuration.getUsername();
		if(StringUtil.isNullOrEmpty(profile.userid)) {
			profile.userid = configuration.getUserId();
		}
		profile.firstname = configuration.getFirstName();
		profile.lastname = configuration.getLastName();

		profile.phones = new Phones[1];
		profile.phones[0] =
			new Phones(configuration.getPhoneNumber(), configuration.getActiveDeviceId());

		profile.useremail = configuration.getEmail();

		return profile;
	}

	/**
	 * This function gets information about the user profile.
	 *
	 * @return profile informations
	 * @throws SapiException
	 */
	public Profile getUserProfile() throws SapiException {
		try {

			// When offline, or when the server answers with nothing, the cached profile from
			// getProfileFromConfiguration is returned instead of failing.
			if (networkStatus.isConnected()) {

				JSONObject response = createSapiHandler().query("profile", "get", null, null, null, "GET");
				if (response == null) {
					if (Log.isLoggable(Log.INFO)) {
						Log.info(TAG_LOG, "Using cached profile");
					}
					return getProfileFromConfiguration();
				} else {
					// data, user, generic and phones must all be present; a missing one raises
					// JSONException, reported as SapiException.Unknown.
					JSONObject data = response.getJSONObject("data");
					JSONObject user = data.getJSONObject("user");
					JSONObject generic = user.getJSONObject("generic");
					JSONArray phones = user.getJSONArray("phones");

					Profile profile = new Profile();

					// Each generic field is copied only when present, so an absent key leaves that
					// Profile field null.
					if (generic.has("userid")) {
						profile.userid = generic.getString("userid");
					}
					if (generic.has("firstname")) {
						profile.firstname = generic.getString("firstname");
					}
					if (generic.has("lastname")) {
						profile.lastname = generic.getString("lastname");
					}
					if (generic.has("useremail")) {
						profile.useremail = generic.getString("useremail");
					}
					if (generic.has("timezone")) {
						profile.timezone = generic.getString("timezone");
					}
					if (generic.has("l10n")) {
						profile.l10n = generic.getString("l10n");
					}

					profile.phones = getUserPhones(phones);

					// A successful fetch overwrites the cached user, names, active phone and
					// possibly the email in configuration before returning.
					saveProfile(profile);

					return profile;
				}

			} else {
				if (Log.isLoggable(Log.INFO)) {
					Log.info(TAG_LOG, "Using cached profile");
				}

				return getProfileFromConfiguration();
			}

		} catch (NotSupportedCallException ex) {
			Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
			throw new SapiException.CallNotSupported();
		} catch (JSONException e) {
			throw new SapiException.Unknown();
		} catch (IOException e) {
			throw new SapiException.NoConnection();
		}
	}

	/**
	 * Returns the server id of the manufacturer whose name matches deviceName ignoring case,
	 * otherwise the id of an entry named "android", otherwise null.
	 */
	public String getManufactureId(String deviceName) {
		String manufactureId = null;

		if(deviceName != null){
			String androidManufactureId = null;

			try {
				JSONObject response = createSapiHandler().query("system/manufacturer", "get", null, null, null, "GET");

				if(response != null){
					JSONObject data = response.getJSONObject("data");
					JSONArray manufactors = data.getJSONArray("manufacturers");

					// The loop stops at the first exact match but keeps scanning past android
					// entries, so order doesn't matter: with
					// [{name:"Android",id:7},{name:"X",id:12}], "x" gives "12" and "y" gives "7".
					// With several android entries, the last one seen wins.
					for (int i=0; i<manufactors.length(); i++) {

						if(manufactors.getJSONObject(i).getString("name").equalsIgnoreCase(deviceName)){
							manufactureId = String.valueOf(manufactors.getJSONObject(i).getInt("id"));
							break;
						}else if(manufactors.getJSONObject(i).getString("name").equalsIgnoreCase("android")){
							androidManufactureId = String.valueOf(manufactors.getJSONObject(i).getInt("id"));
						}
					}
				}	

			} catch (IOException | JSONException e) {
				// Failures are only logged, so a request or parse error yields null unless an
				// android id was recorded before it.
				Log.error(TAG_LOG, "Error getting manufactor id" , e);
			}

			// if don't found manufactor -i am forcing to use an "android" id.
			if(manufactureId == null && androidManufactureId != null){
				manufactureId = androidManufactureId;
			}
		}

		return manufactureId;
	}

	/**
	 * Returns the id of the first model listed for the manufacturer; a null id, a null response,
	 * an empty list or any error gives null.
	 */
	public String getModelId(String manufactureId) {
		String modelId = null;

		if(manufactureId != null){
			try {
				Vector<String> param = new Vector<String>();
				param.add("manufacturerid=" + manufactureId);

				JSONObject response = createSapiHandler().query("system/model", "get", param, null, null, "GET");

				if(response != null){
					JSONObject data = response.getJSONObject("data");
					JSONArray models = data.getJSONArray("models");

					// The loop breaks after its first pass, so only element 0 is ever read.
					for (int i=0; i<models.length(); i++) {
						modelId = String.valueOf(models.getJSONObject(i).getInt("id"));
						break;
					}
				}

			} catch (IOException | JSONException e) {
				Log.error(TAG_LOG, "Error getting model id" , e);
			}

			// don't force an id. If not found the call addDevice will do it.
		}

		return modelId;
	}

	/**
	 * Picks the carrier whose name equals the network's carrier name ignoring case, falling back
	 * to an entry named "other"; a null or empty country makes no request and returns null.
	 */
	public String getCarrierId(String countryId) {
		String carrierId = null;
		String otherCarrierId = null;

		if(countryId != null && ( !countryId.isEmpty())){

			Vector<String> param = new Vector<String>();
			param.add("countryid=" + countryId);

			try {
				JSONObject response = createSapiHandler().query("system/carrier", "get", param, null, null, "GET");

				if(response != null){
					JSONObject data = response.getJSONObject("data");
					JSONArray carriers = data.getJSONArray("carriers");

					for (int i=0; i<carriers.length(); i++) {

						// If the network reports no carrier name, equalsIgnoreCase(null) is false,
						// and only the "other" fallback can match.
						if(carriers.getJSONObject(i).getString("name").equalsIgnoreCase(getNetworkStatus().getCarrierName())){
							carrierId = String.valueOf(carriers.getJSONObject(i).getInt("id"));
							break;
						}else if(carriers.getJSONObject(i).getString("name").equalsIgnoreCase("other")){
							otherCarrierId = String.valueOf(carriers.getJSONObject(i).getInt("id"));
						}
					}
				}

			} catch (IOException | JSONException e) {
				Log.error(TAG_LOG, "Error getting carrier id" , e);
			}
		}

		// if don't found carrier -i am forcing to use "other".
		if(carrierId == null && otherCarrierId != null){
			carrierId = otherCarrierId;
		}

		return carrierId;
	}

	/**
	 * This function add a new device.
	 * @param deviceName
	 * @param phoneNumber
	 * @return the new id
	 */
	public String addDevice(String deviceName, String phoneNumber) {
		// Registers the phone as a new device under the configured user id and returns the
		// server's deviceid. It returns null when a precondition fails, the response is null, or
		// any request or JSON error occurs.
		String deviceId = null;

		// Name, number and a stored user id are all required, since the user id is sent as the
		// userid query parameter.
		if((deviceName != null) && (phoneNumber != null) && (configuration.getUserId() != null)){
			String model = null;

			// The device country comes from the JVM default locale, which may be empty.
			String countryA2 = Locale.getDefault().getCountry();

			// Each lookup is its own server request, up to three before the add; a manufacturer
			// that can't be resolved skips the model lookup.
			String carrierId = getCarrierId(countryA2);// Input valid ISO2
			String manufactor = getManufactureId(deviceName);
			if(manufactor != null){
				model = getModelId(manufactor);
			}

			try {
				JSONObject generic = new JSONObject();

				generic.put("phonenumber", phoneNumber);

				// When a lookup gives nothing, a fixed fallback model id or carrier id is sent, so
				// the add request always carries both.
				if(model == null){
					// fallback model id
					model = "3482";
				}

				generic.put("modelid", model);

				if(carrierId == null){
					// fallback carrier id
					carrierId = "10019";
				}
				generic.put("carrierid", carrierId);

				// The carrier lookup above already ran with the raw locale country; only the value
				// sent here is replaced by "US" when it isn't two characters, such as "" or a
				// three-digit area code.
				if((countryA2 == null) || (countryA2.isEmpty()) || (countryA2.length() != 2)){
					countryA2= "US";
				}

				generic.put("countrya2", countryA2);

				JSONObject user = new JSONObject();
				user.put("phone", generic);


				JSONObject data = new JSONObject();
				data.put("user", user);

				JSONObject request = new JSONObject();
				request.put("data", data);

				// Do the call
				Vector<String> param = new Vector();
				param.add("userid=" + configuration.getUserId());

				JSONObject response = createSapiHandler().query("profile/device", "add", param, null, request, "POST");

				if(response != null){
					// The new id is read from data.user.phone.deviceid; a missing key raises
					// JSONException, and the method returns null.
					data = response.getJSONObject("data");
					user = data.getJSONObject("user");
					JSONObject phone = user.getJSONObject("phone");
					deviceId = String.valueOf(phone.getString("deviceid"));
				}

			} catch (JSONException | IOException e) {
				e.printStackTrace();
			}
		}

		return deviceId;
	}

	/**
	 * Builds a cached Profile from configuration. Unlike getUserProfileWithoutCall, it uses the
	 * user id rather than the username and marks its one phone active, so saveProfile would keep
	 * that number.
	 */
	public Profile getProfileFromConfiguration(){
		Profile profile = new Profile();

		profile.userid = configuration.getUserId();
		profile.firstname = configuration.getFirstName();
		profile.lastname = configuration.getLastName();

		profile.useremail = configuration.getEmail();


		profile.phones = new Phones[1];
		profile.phones[0] = new Phones();
		profile.phones[0].active="true";
		profile.phones[0].phoneNumber= configuration.getPhoneNumber();

		return profile;

	}


	/**
	 * Writes the profile into configuration, saves it and returns the same object; profile.phones
	 * must not be null.
	 */
	public Profile saveProfile(Profile profile){
		// Keep the configured username, fall back to the profile user id when none is set
		String profileUsername = configuration.getUsername();
		if(StringUtil.isNullOrEmpty(configuration.getUsername())) {
			profileUsername = profile.userid;
		}
		configuration.setUsername(profileUsername);
		configuration.setUserId(profile.userid);
		configuration.setFirstName(profile.firstname);
		configuration.setLastName(profile.lastname);

		String deviceId = null;
		String phoneNumber = null;

		// The last phone whose active flag equals "true" ignoring case wins: phones [A "true", B
		// "TRUE"] store B. If none is active, both the active device id and the phone number are
		// set to null.
		for (int i=0; i<profile.phones.length; i++) {
			Phones userPhone = profile.phones[i];
			// A phone read without the "active" key has a null flag and is treated as not
			// active.
			if("true".equalsIgnoreCase(userPhone.active)){
					phoneNumber = userPhone.phoneNumber;
					deviceId = userPhone.deviceId;
			}
		}

		configuration.setActiveDeviceId(deviceId);

		configuration.setPhoneNumber(phoneNumber);

		// The email and the pending-request flag are stored only when the email request screen is
		// enabled; a null or empty email marks the request as pending.
		if (controller.getCustomization().isEmailRequestScreenEnabled()) {
			configuration.setEmailRequestPending(StringUtil.isNullOrEmpty(profile.useremail));
			configuration.setEmail(profile.useremail);
		}

		configuration.save();

		return profile;
	}


	/**
	 * Converts the server phones array into Phones objects of the same length and order, copying
	 * each key only when present; an element that isn't a JSONObject fails the cast.
	 */
	private Phones[] getUserPhones(JSONArray phones) throws JSONException {
		Phones[] userPhones =  new Phones[phones.length()];

		for (int i=0; i<phones.length(); i++) {
			JSONObject phone = (JSONObject)phones.get(i);

			Phones userPhone = new Phones();

			if(phone.has("deviceid")){
				userPhone.deviceId = phone.getString("deviceid");
			}
			if(phone.has("modelid")){
				userPhone.modelId = phone.getString("modelid");
			}
			if(phone.has("carrierid")){
				userPhone.carrierId = phone.getString("carrierid");
			}
			if(phone.has("countrya2")){
				userPhone.countryA2 = phone.getString("countrya2");
			}
			if(phone.has("active")){
				userPhone.active = phone.getString("active");
			}
			if(phone.has("converttmz")){
				userPhone.converttmz = phone.getString("converttmz");
			}
			if(phone.has("phonenumber")){
				userPhone.phoneNumber = phone.getString("phonenumber");
			}

			userPhones[i] = userPhone;

		}//-for phones

		return userPhones;
	}

	/**
	 * Starts from the configured username only when username visibility is VISIBLE, otherwise from
	 * "". Unless the customization asks for the username, a non-blank account owner then replaces
	 * it, so HIDDEN visibility with owner "first last" returns "first last".
	 */
	public String getRightUsername(Configuration configuration, Customization customization){
		String username = "";
		if (customization.getUserNameVisibility() == VISIBLE) {
			username = configuration.getUsername();
		}

		if (!customization.showUsernameInsteadOfFirstnameAndSecondname()) {
			// If we have a firtname and secondname show it, otherwise use the username
			if (configuration.getAccountOwner() != null && !configuration.getAccountOwner().trim().equals("")) {
				username = configuration.getAccountOwner();
			}
		}
		return username;
	}


	/**
	 * Collects the distinct origins of all enabled, working SAPI sources, then asks the server
	 * whether media exist for them, to record whether the next media sync is the very first one.
	 */
	public void updateVeryFirstSyncConfiguration() throws SapiException {
		Vector<String> origins = new Vector<String>();
		Enumeration<SourcePlugin> plugins = controller.getSourcePluginManager().getEnabledAndWorkingSources();
		while (plugins.hasMoreElements()) {
			SourcePlugin sourcePlugin = plugins.nextElement();
			// Sources that aren't SAPI sync sources contribute no origins.
			if (sourcePlugin.getSyncSource() instanceof SapiSyncSource) {
				Vector<String> sourceOrigins =
					((SapiSyncSource) sourcePlugin.getSyncSource()).getSupportedOrigins();
				if (sourceOrigins != null && !sourceOrigins.isEmpty()) {
					for (String sourceOrigin: sourceOrigins) {
						if (!origins.contains(sourceOrigin)) {
							origins.add(sourceOrigin);
						}
					}
				}
			}
		}

		boolean mediaFirst = false;
		try {
			// No remote media means the next media sync is the first; any failure, including in
			// the server call, records false instead.
			if (!createSapiSyncHandler().getRemoteMediaItemsExistence(origins)) {
				mediaFirst = true;
			} else {
				mediaFirst = false;
			}
			if (mediaFirst) {
				Log.info(TAG_LOG, "There aren't any remote media items, this is the first media sync");
			} else {
				Log.info(TAG_LOG, "There are remote media items, this is not the first media sync");
			}
		} catch (Exception ex) {
			Log.error(TAG_LOG, "Failed to get remote media items existences", ex);
			mediaFirst = false;
		} finally {
			// The flag is stored and saved in finally, so configuration is updated even when the
			// server check throws.
			configuration.setMediaVeryFirstSync(mediaFirst);
			configuration.save();
		}
	}

	/**
	 * A new handler is built for every request; subclasses can override these factories to supply
	 * other handlers.
	 */
	protected SapiHandler createSapiHandler() {
		return new SapiHandler(configuration, configuration.getCredentialsProvider());
	}

	protected SapiSyncHandler createSapiSyncHandler() {
		return new SapiSyncHandler(configuration);
	}


	/**
	 * This class handle a async update user profile and the the specific configuration save.
	 */
	public class UpdateUserProfileAndConfigurationTask extends BasicTask{

		/**
		 * Built from the class name and the creation time in milliseconds, so two tasks created in
		 * the same millisecond share an id.
		 */
		private final String id;
		private final Profile profile;
		private final Screen screen;

		public UpdateUserProfileAndConfigurationTask(Profile profile, Screen screen) {
			this.profile = profile;
			this.screen = screen;

			id = getClass().getSimpleName() + String.valueOf(System.currentTimeMillis());
		}

		@Override
		public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
			return super.getNextRescheduleStrategy();
		}

		@Override
		public void run() {
			try {
				// Runs both the profile and the phone update; any returned text means at least one
				// handled server error.
				String r = updateUserProfile(profile);

				Configuration c = Controller.getInstance().getConfiguration();

				// On a handled error the message is shown and local configuration is left
				// unchanged; only a fully successful update copies names, phone and email and
				// announces ProfileUpdatedMessage.
				if(StringUtil.isNotNullNorEmpty(r)){

					Controller.getInstance().getDisplayManager().showMessage(screen, r);
				}else{
					// Update configuration profile
					c.setFirstName(profile.firstname);
					c.setLastName(profile.lastname);
					c.setPhoneNumber(profile.phones[0].phoneNumber);
					c.setEmail(profile.useremail);
					c.save();

					Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
				}
			}catch (Exception e) {
				// Any exception, including a SapiException from the calls, shows one generic
				// localized message.
				Controller.getInstance().getDisplayManager().showMessage(screen, Controller.getInstance().getLocalization().getLanguage("error_updating_profile_generic_error"));
			}
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Task for uploading a profile picture. When the upload is completed it sends a
	 * ProfileUpdatedMessage on the bus.
	 */
	public static class UploadProfilePictureTask extends BasicTask {

		private final File file;
		private final long timestamp;
		/**
		 * Optional; when set before run, it receives onTaskStarted, then either onTaskFailed or
		 * onTaskCompleted.
		 */
		private TaskListener taskListener;


		public UploadProfilePictureTask(File file) {
			this.file = file;
			timestamp = System.currentTimeMillis();
		}

		public void run() {
			if (taskListener != null) {
				taskListener.onTaskStarted();
			}

			try {
				startLoading();

				AccountInformationHandler accountHandler = getAccountInformationHandler();

				AccountInformation account = accountHandler.uploadAccountProfilePicture(file);
				// The bus message is sent only when the account reports the picture as uploaded,
				// but the listener still gets SUCCESS otherwise, as long as nothing threw.
				if (account.isUploadPictureProfile()) {
					endLoading(account);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Returning here skips onTaskCompleted after a failure.
				if (taskListener != null) {
					taskListener.onTaskFailed();
				}
				return;
			}

			if (taskListener != null) {
				taskListener.onTaskCompleted(TaskListener.Result.SUCCESS);
			}
		}

		/**
		 * Protected so a subclass can supply a different handler.
		 */
		protected AccountInformationHandler getAccountInformationHandler() {
			return new AccountInformationHandler(Controller.getInstance().getConfiguration());
		}

		private void startLoading() {
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Start uploading picture profile");
			}
		}

		private void endLoading(AccountInformation account) {
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "End uploading picture profile");
			}
			Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
		}

		public String getId() {
			return toString();
		}

		public void setTaskListener(TaskListener taskListener) {
			this.taskListener = taskListener;
		}
	}

	//--------------------------------------------------------------------------
	private String handleResponseError(JSONObject response) throws Exception {
		// An error object that cannot be read as JSON becomes a plain Exception, and the profile
		// update methods catch it and throw a SapiException.
		String errMessage = "";
		try {
			if (response.has(JSON_OBJECT_ERROR)) {
				JSONObject error = response.getJSONObject(JSON_OBJECT_ERROR);
				
				// A readable error object is mapped by handleResponseErrorError. Missing code,
				// message or cause keys there raise JSONException and so also end in the generic
				// exception below.
				if(error != null) {
					errMessage = handleResponseErrorError(response, error);
				}
			}
		} catch (JSONException e) {
			// If the JSON object does not have error information we throw a generic error
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Failed to retrieve error json object");
			}

			Log.error(TAG_LOG, "Unhandled error code");
			throw new Exception("Unhandled error code");
		}
		
		return errMessage;
	}

	/**
	 * extract the error message from response.
	 * @param response
	 * @param error
	 */
	private String handleResponseErrorError(JSONObject response, JSONObject error) throws Exception {
		// We received a server error, check if it has a code and cause
		String code = error.getString(JSON_OBJECT_ERROR_FIELD_CODE);
		// code, message and cause are all read with getString, so each must be present even when
		// the mapping below ignores it.
		String message = error.getString(JSON_OBJECT_ERROR_FIELD_MESSAGE);
		String cause = error.getString(JSON_OBJECT_ERROR_FIELD_CAUSE);
		if (Log.isLoggable(Log.DEBUG)) {
			StringBuffer logMsg = new StringBuffer("Error in SAPI response").append("\r\n");
			logMsg.append("code: ").append(code).append("\r\n");
			logMsg.append("cause: ").append(cause).append("\r\n");
			logMsg.append("message: ").append(message).append("\r\n");

			// The debug log lists the parameters of the top-level response object, while the phone
			// number branch below reads them from the error object.
			String[] parameters = getParameters(response);
			for (int i=0; i<parameters.length; i++) {
				String param = parameters[i];
				logMsg.append("param: ");
				if (StringUtil.isNotNullNorEmpty(param)) {
					logMsg.append(param);
				}
				logMsg.append("\r\n");
			}
			Log.debug(TAG_LOG, logMsg.toString());
		}

		boolean handled = false;

		String errMessage = "";

		// Codes PRO-1000 and PRO-1001 are never handled here, so they fall through to the
		// unhandled branch and throw, which the callers turn into a SapiException.
		if (!"PRO-1000".equals(code) && !"PRO-1001".equals(code)) {
			// PRO-1122 and COM-1006 return the server's own message text.
			if ("PRO-1122".equals(code)) {
				errMessage = message;
				handled = true;
			} else if (!"PRO-1106".equals(code) && !"PRO-1128".equals(code)) {
				if ("COM-1006".equals(code)) {
					errMessage = message;
					handled = true;
				} else if ("COM-1017".equals(code)) {
					// COM-1017 returns a localized invalid-country-code message instead of the
					// server text.
					String msg = localization.getLanguage("accountsettings_invalid_country_code"); 
					errMessage = msg;
					handled = true;
				} else if("PRO-1142".equals(code) || "PRO-1134".equals(code)){
					//Show the generic message update error
					String msg = localization.getLanguage("error_updating_profile_uneditable_field"); 
					errMessage = msg;
					
					//Request to update customisation since one field is not editable from the profile
					ServerCapsHandler sch = new ServerCapsHandler(controller);
					sch.startServerCapsCheck(false, false);
					
					handled = true;
				}
			} else {
				// The first parameter, if any, carries a customized error message
				String[] params = getParameters(error);
				String msg = null;
				if (params.length > 0) {
					msg = params[0];
					Log.error(TAG_LOG, "Customized log error: " + msg);
				}
				if (StringUtil.isNullOrEmpty(msg)) {
					msg = localization.getLanguage("accountsettings_invalid_phone_number");
				}
				errMessage = msg;
				handled = true;
			}
		}

		// Codes outside the mapping throw, so callers report a generic error instead of a message.
		if (!handled) {
			//	Throw an exception to return a generic unforeseen error
			Log.error(TAG_LOG, "Unhandled error code: " + code);
			throw new Exception("Unhandled error code: " + code);
		} else {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "got error code: " + code + " returning error message " + errMessage);
			}
		}
		return errMessage;
	}

	/**
	 * This method takes a generic server error response and returns the associated
	 * text parameters
	 * @param error
	 * @return
	 */
	private String[] getParameters(JSONObject error) {
		// A missing or non-array parameters key gives an empty array; an element without a param
		// string becomes null, so [{"param":"x"},{}] gives ["x", null].
		JSONArray errorParameters = null;
		try {
			errorParameters = error.getJSONArray(JSON_OBJECT_ERROR_FIELD_PARAMETERS);
		} catch (JSONException e) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Cannot find parameters inside the json object");
			}

			return new String[0];
		}

		if (errorParameters == null) {
			return new String[0];
		}

		String[] result = new String[errorParameters.length()];
		for (int i=0; i<errorParameters.length(); i++) {
			try {
				String param = errorParameters.getJSONObject(i).getString(JSON_OBJECT_ERROR_FIELD_PARAM);
				result[i] = param;
			} catch (JSONException e) {
				result[i] = null;
			}
		}

		return result;
	}
	
	private static final int minDigitsInPhoneNumber = 9;
	private static final int maxDigitsInPhoneNumber = 20;

	/**
	 * Key names of the SAPI error object: error.code, error.message, error.cause and
	 * error.parameters[i].param.
	 */
	private static final String JSON_OBJECT_ERROR = "error";
	private static final String JSON_OBJECT_ERROR_FIELD_PARAMETERS = "parameters";
	private static final String JSON_OBJECT_ERROR_FIELD_CODE = "code";
	private static final String JSON_OBJECT_ERROR_FIELD_PARAM = "param";
	
	private static final String JSON_OBJECT_ERROR_FIELD_MESSAGE = "message";
	private static final String JSON_OBJECT_ERROR_FIELD_CAUSE = "cause";
	//--------------------------------------------------------------------------
	public boolean isValidEmail(String email) {
		return StringUtil.isValidEmail(email);
	}
	public boolean isValidPhoneNumber(String number) {
		boolean isValid = true;
		if(number == null) {
			isValid = false;
		} else {
			// The whole string must match: an optional +, three digits optionally in parentheses,
			// three digits, an optional hyphen, then 4 to 10 digits, 10 to 16 digits in all.
			// "+(555)123-4567" and "5551234567" pass; "555-123-4567" and "555 123 4567" fail.
			String PHONE_PATTERN = "\\+?\\(?\\d{3}\\)?\\d{3}-?\\d{4,10}$";
			Pattern pattern = Pattern.compile(PHONE_PATTERN);
			Matcher matcher = pattern.matcher(number);
			if(!matcher.matches())
				isValid = false;
		}

		return isValid;
	}
	//--------------------------------------------------------------------------
	public boolean isCoutryCodeValid(String number) {
		boolean value = false;
		// True only when the number starts with + or 00: "+123" and "00123" pass, "123" fails; a
		// null number throws NullPointerException.
		if(number.indexOf("+")==0) {
			value = true;
		}else if(number.indexOf("00")==0) {
			value = true;
		}
		return value;
	}
	//--------------------------------------------------------------------------
	public String updateFailed(SapiException ex) {
		// Logs the failure and returns the localized text that LocalizationUtils derives from the
		// exception.
		Log.error(TAG_LOG, "Email update failed", ex);
		return LocalizationUtils.getMessageFromException(ex, localization);
	}
}
