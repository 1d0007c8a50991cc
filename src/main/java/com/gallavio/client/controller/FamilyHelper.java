/*
 * Wraps the client's family feature in three parts: server calls through a SAPI handler to get,
 * save, delete, leave and join a family and to invite or remove members; local storage of the
 * resulting family model through the family plugin; and member profile pictures cached as files in
 * a private directory. Server JSON is parsed into FamilyModel values (metadata, members, invites),
 * which the store methods write through the plugin, each posting a FamilyModelChangeBusMessage
 * with the model before and after. Server failures are mapped to SapiException subtypes for
 * unsupported calls, lost connections and unknown errors. updateFamilyMembersAndEnabledStatus ties
 * these together, and a single lazily created instance is reached through getInstance.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.FamilyException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Helper class containing frequently used family-related methods.
 */
public class FamilyHelper {

    private static final String TAG_LOG = FamilyHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance; the protected constructor does not set it, so a subclass
     * built directly does not replace it.
     */
    private static FamilyHelper instance = null;

    /**
     * Operation names passed as the familyOp context to the localization lookups below, e.g.
     * getJoinigFamilyUserMessageFromException passes OP_NAME_JOINIGFAMILY.
     */
    public static final String OP_NAME_INVITEFAMILY = "invitefamily";
    public static final String OP_NAME_SAVEFAMILY = "savefamily";
    public static final String OP_NAME_DELETEFAMILY = "deletefamily";
    public static final String OP_NAME_JOINIGFAMILY = "joiningfamily";
    public static final String OP_NAME_EXITFAMILY = "exitfamily";
    public static final String OP_NAME_UPDATE = "updatingfamily";
    public static final String OP_NAME_REMOVE_USER = "removeuser";
    public static final String OP_NAME_REMOVE_INVITE_FAMILY = "removeinvite";

    public static final String FAMILY_INVITE_TOKEN_EXTRA = "family_invite_token";

    /**
     * Supplies configuration, localization, the network executor and the refresh trigger; most
     * storage calls reach the plugin through Controller.getInstance() instead, via
     * getFamilyPlugin.
     */
    Controller controller;

    /**
     * Built on first use from the controller's configuration and credentials provider, then reused
     * by every server call in this class, all of which go through getSapiHandler.
     */
    SapiHandler sapiHandler;

    /**
     * The handler is created eagerly here, so the controller's configuration must already be
     * available when the helper is built.
     */
    protected FamilyHelper(Controller controller) {
        this.controller = controller;
        sapiHandler = getSapiHandler();
    }

    /**
     * Protected so a subclass can supply its own handler; the null check keeps a handler that is
     * already set.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(controller.getConfiguration(),
                    controller.getConfiguration().getCredentialsProvider());
        }
        return sapiHandler;
    }

    /**
     * Returns true if a family is defined, i.e. if the client has
     * a family model with at least one family member stored.
     */
    public boolean familyExists() {
        boolean familyExists = false;
        // Uses the held controller rather than getFamilyPlugin; a missing plugin yields false
        // instead of an error.
        FamilyPlugin familyPlugin = controller.getSourcePluginManager().getFamilyPlugin();
        if (familyPlugin != null) {
            FamilyMembers familyMembers = familyPlugin.getFamilyMembers();
            // A count of zero means no family, whatever metadata or invites are stored.
            int familyMembersCount = familyMembers.getAllMembersCount();
            familyExists = familyMembersCount != 0;
        }
        return familyExists;
    }

    /**
     * Returns the physical filename of family picture for the member with the specified ID
     */
    public static String getFamilyMemberProfilePicturePath(String familyMemberId) {

        String path = null;
        FileAdapter dir = new FileAdapter(getFamilyProfilePicturesDirectory());

        try {
            // Creates the directory so a later write to the returned path has a parent; this
            // happens even when the id is then rejected.
            if(!dir.exists()) {
                dir.mkdir();
            }
            // Rejects ids that would name the directory itself or leave it, such as "", "." , ".."
            // or "a/b", so the path always points to a single entry inside the pictures directory.
            if (!isPlainFileName(familyMemberId)) {
                Log.error(TAG_LOG, "invalid family member id for profile picture path, returning null");
                return null;
            }
            // For id "42" this gives the private data directory, a separator,
            // ".familyProfilePictures", a separator and "42".
            path = getFamilyProfilePicturesDirectory() + FileAdapter.getFileSeparator() +
                    familyMemberId;
        } catch (IOException e) {
            // Only a failure from exists or mkdir gets here; the caller sees null, the same as for
            // an invalid id.
            Log.error(TAG_LOG, "unable to get family profile picture path, returning null", e);
        }
        return path;
    }

    /**
     * Returns true if the given name denotes a single entry directly inside a directory
     */
    private static boolean isPlainFileName(String name) {
        // Both slash characters are checked as well as the platform separator, so an id containing
        // either is refused on every platform.
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(FileAdapter.getFileSeparator()) < 0;
    }

    /**
     * Return the name of the dir in which the family members' profile pictures are stored
     */
    public static String getFamilyProfilePicturesDirectory() {
        // The result has no trailing separator; callers append one before the member id.
        StringBuffer path = new StringBuffer(PlatformFactory.getPrivateDataDirectory());
        path.append(FileAdapter.getFileSeparator()).append(".familyProfilePictures");
        return path.toString();
    }

    /**
     * Get from the local file system the byte[] containing the profile picture of the
     * family member with the specified ID
     * @param familyMemberId the id of the member
     * @return byte[] the family member's profile picture's data or null if not found
     */
    public byte[] getFamilyMemberProfilePicture(String familyMemberId) {

        byte[] data = null;
        FileAdapter dir = new FileAdapter(getFamilyProfilePicturesDirectory());

        try {
            // As in getFamilyMemberProfilePicturePath, the directory is created even on a read.
            if(!dir.exists()) {
                dir.mkdir();
            }
            // Invalid ids return null here without logging, unlike the path getter.
            if (!isPlainFileName(familyMemberId)) {
                return null;
            }
            FileAdapter f = new FileAdapter(getFamilyProfilePicturesDirectory() +
                    FileAdapter.getFileSeparator() + familyMemberId);

            // A member whose picture was never downloaded has no file, which is reported as null
            // rather than as an error.
            if (!f.exists()) {
                return null;
            }
            InputStream is = f.openInputStream();

            // Read the file into an array
            int imageLen = (int)f.getSize();
            // The buffer is sized from the file size cast to int; a zero-byte file gives an empty
            // array, which is turned into null below.
            byte[] bytes = new byte[imageLen];

            BufferedInputStream buf = new BufferedInputStream(is);
            buf.read(bytes, 0, bytes.length);
            buf.close();
            data = bytes;

        } catch (Exception e) {
            // Any exception while opening or reading ends in a null result, so callers never need
            // to handle an error.
            Log.error(TAG_LOG, "Error getting family member profile picture from local storage", e);
            data = null;
        }

        // An empty file counts as no picture, so callers only ever get null or non-empty data.
        if(data != null && data.length == 0) {
            data = null;
        }

        return data;
    }

    /**
     * Maps one row of the family members table to a Member, reading columns by the same names
     * fillMemberTuple writes. If a lookup or read throws, the fields already set are kept and the
     * partly filled member is still returned. The owner flag is stored as a long and only the
     * value 1 reads as owner.
     */
    protected static FamilyModel.Member getFamilyMember(Tuple t) {

        FamilyModel.Member m = new FamilyModel.Member();
        try {
            m.familyId = (t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("member_family_id")));
            m.userId = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("member_user_id"));
            m.emailAddress = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("member_email_sddress"));
            m.firstName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("member_firstname"));
            m.lastName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("member_lastname"));
            m.phoneNumber = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("member_phone_number"));
            m.isOwner = (t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("member_is_owner")) == 1);
        } catch (Exception e) {
            Log.error(TAG_LOG, "error creating family member from tuple", e);
        }
        return m;
    }

    /**
     * Returns the default family plugin.
     */
    protected FamilyPlugin getFamilyPlugin() {
        // Goes through the global controller rather than the held one; the store, reset and read
        // methods below all reach the plugin through here.
        return Controller.getInstance().getSourcePluginManager().getFamilyPlugin();
    }

    /**
     * Replaces the stored family wholesale. The old model is read first so the message can carry
     * it, and the reset is done without its own message, so listeners get a single old-to-new
     * message instead of an extra empty-to-empty one first.
     */
    public void storeFamilyModel(FamilyModel model){
        FamilyModel oldFamilyModel = getFamilyModel();
        resetFamilyModel(false);
        getFamilyPlugin().storeFamilyModel(model);
        // The new model sent is the argument itself, not a fresh read from storage.
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, model));
    }

    /**
     * Unlike storeFamilyModel nothing is reset first, and the new model in the message is read
     * back from storage after the write.
     */
    public void storeFamilyInvites(Vector<FamilyModel.Invite> invites) {
        FamilyModel oldFamilyModel = getFamilyModel();
        getFamilyPlugin().storeFamilyInvites(invites);
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, getFamilyModel()));
    }

    /**
     * Same pattern as storeFamilyInvites, applied to members.
     */
    public void storeFamilyMembers(Vector<FamilyModel.Member> members) {
        FamilyModel oldFamilyModel = getFamilyModel();
        getFamilyPlugin().storeFamilyMembers(members);
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, getFamilyModel()));
    }

    /**
     * Clears stored family data and notifies listeners, with the empty model as both old and new.
     */
    public void resetFamilyModel() {
        resetFamilyModel(true);
    }

    /**
     * Pass false when a fuller change message will follow, as storeFamilyModel does.
     */
    public void resetFamilyModel(boolean sendUpdateMessage) {
        getFamilyPlugin().resetFamilyModel();
        if (sendUpdateMessage) {
            Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(FamilyModel.EMPTY_MODEL, FamilyModel.EMPTY_MODEL));
        }
    }

    /**
     * Builds a new model from three separate reads of storage on every call; the store methods
     * call it before and after a write to fill their change messages.
     */
    public FamilyModel getFamilyModel() {
        return new FamilyModel(getFamilyModelMetadata(), getAllFamilyMembers(), getAllFamilyInvites());
    }

    public FamilyModel.FamilyModelMetadata getFamilyModelMetadata() {
        Vector<FamilyModel.FamilyModelMetadata> metadatas = getFamilyPlugin().getFamilyModelMetadatas().getFamilyMetadataList();
        // With no stored metadata this yields id -1 and an empty name, the same values as
        // generateEmptyFamilyModel, so getCurrentFamilyId returns -1 when no family is stored;
        // when several are stored only the first counts.
        return metadatas.isEmpty() ? new FamilyModel.FamilyModelMetadata(-1L, "") : metadatas.get(0);
    }

    public Vector<FamilyModel.Member> getAllFamilyMembers() {
        Table table = getFamilyPlugin().getFamilyMembers().getTable();
        return getAllFamilyMembers(table);
    }

    public Vector<FamilyModel.Invite> getAllFamilyInvites() {
        return getFamilyPlugin().getFamilyInvites().getInviteTickets();
    }

    /**
     * Opens the table, maps every row through getFamilyMember, and closes both table and query
     * result in the finally block. An IOException is logged and the members read so far are
     * returned, an empty vector if it came before the loop.
     */
    protected Vector<FamilyModel.Member> getAllFamilyMembers(Table familyMembersTable) {

        QueryResult q = null;
        Vector<FamilyModel.Member> members = new Vector<FamilyModel.Member>();
        try {

            familyMembersTable.open();
            q = familyMembersTable.query();
            if (q != null && q.hasMoreElements()) {
                // The vector is presized to the row count only once rows are known to exist.
                members = new Vector<FamilyModel.Member>(q.getCount());
                while (q.hasMoreElements()) {
                    Tuple t = q.nextElement();
                    members.add(getFamilyMember(t));
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            // Errors while closing are ignored so they cannot replace the result or an earlier
            // exception.
            try {
                if (familyMembersTable != null) {
                    familyMembersTable.close();
                }
            } catch (Exception e) {}
            try {
                if (q != null) {
                    q.close();
                }
            } catch (Exception e) {}
        }
        return members;
    }

    /**
     * Null in gives null out; otherwise the row is mapped to a member and its visible name is
     * returned.
     */
    public static String getMemberDisplayName(Tuple member) {
        return member == null ? null : getFamilyMember(member).getVisibleName();
    }

    /**
     * Schedules one download task per stored member on the network executor, with priority 0 and
     * the download task type; it returns without waiting, and each task later saves its picture
     * and posts a bus message on success.
     */
    public void updateAllFamilyMembersPicturesFromServer() {
        Vector<FamilyModel.Member> members = getAllFamilyMembers();
        for (FamilyModel.Member aMember: members) {
            FamilyMemberDownloadProfilePictureTask downloadProfilePictureTask =
                    new FamilyMemberDownloadProfilePictureTask(aMember.userId, this);
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(downloadProfilePictureTask,
                    0, TaskType.TYPE_DOWNLOAD);
        }
    }

    public boolean isUserFamilyOwner() {
        // Looks up the configured user id among the members of a freshly read model.
        return isUserFamilyOwner(controller.getConfiguration().getUserId(), getFamilyModel().getMembers());
    }

    /**
     * Returns the owner flag of the first member whose userId equals id, and false when none
     * matches or the list is empty; id must not be null, since equals is called on it.
     */
    public static boolean isUserFamilyOwner(String id, Vector<FamilyModel.Member> members) {
        for (FamilyModel.Member member : members) {
            if (id.equals(member.userId)) {
                return member.isOwner;
            }
        }
        return false;
    }

    /**
     * Inverse of getFamilyMember: writes each member field to the column of the same name, with
     * isOwner as 1L or 0L. A missing column throws from getColIndexOrThrow, leaving the earlier
     * fields already set.
     */
    public static void fillMemberTuple(Tuple memberTuple, FamilyModel.Member member) {
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_family_id"), member.familyId);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_user_id"), member.userId);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_firstname"), member.firstName);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_lastname"), member.lastName);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_phone_number"), member.phoneNumber);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_email_sddress"), member.emailAddress);
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_is_owner"), member.isOwner ? 1L : 0L);
    }


    /**
     * Builds {"data":{"family":{"name":"CloudFamily"}}}; the family name sent to the server is
     * fixed.
     */
    private JSONObject assembleSaveFamilyRequestBody() throws JSONException {
        JSONObject requestBody = new JSONObject();
        JSONObject jsonData = new JSONObject();
        JSONObject jsonFamily = new JSONObject();

        jsonFamily.put( "name", "CloudFamily");
        jsonData.put( "family", jsonFamily);
        requestBody.put("data", jsonData);

        return requestBody;
    }

    /**
     * Missing keys give 0 for the id, an empty name and null arrays, which the parsers turn into
     * empty vectors. Every parsed member and invite gets this family id, and only invites with
     * status "P" end up in the model.
     */
    public static FamilyModel parseJSONFamilyObject(JSONObject familyObject) throws JSONException {
        long id = familyObject.optLong("id");
        String name = familyObject.optString("name");
        JSONArray members = familyObject.optJSONArray("users");
        JSONArray invites = familyObject.optJSONArray("invites");

        Vector<FamilyModel.Member> resultMembers = parseMembers(members, id);
        Vector<FamilyModel.Invite> resultInvites = parseInvites(invites, id);

        FamilyModel.FamilyModelMetadata metadata = new FamilyModel.FamilyModelMetadata(id, name);
        return new FamilyModel(metadata, resultMembers, resultInvites);
    }


    /**
     * Id -1 and an empty name match the fallback in getFamilyModelMetadata, so an empty server
     * result and empty storage look alike.
     */
    private FamilyModel generateEmptyFamilyModel() {
        return new FamilyModel(new FamilyModel.FamilyModelMetadata(-1L, ""),
                new Vector<FamilyModel.Member>(), new Vector<FamilyModel.Invite>());
    }

    /**
     * Fetches the user's families and turns the first into a model, or into the empty model with
     * id -1 when the list is missing or empty. The result is returned, not stored. I/O failures
     * become NoConnection, JSON and runtime errors become Unknown.
     */
    public FamilyModel getFamilyFromServer() throws SapiException {

        try {
            JSONObject response = getSapiHandler().query(
                    "family",
                    "get",
                    null,
                    null,
                    null,
                    "POST");

            // A response without a data object throws JSONException, reported as Unknown.
            JSONObject data = response.getJSONObject("data");

            FamilyModel model;
            JSONArray families = data.optJSONArray("families");
            if (families == null || families.length() <= 0 ) {
                model = generateEmptyFamilyModel();
            }
            else {
                // Only the first family is used; any others in the array are ignored.
                JSONObject family = (JSONObject)families.get(0);
                model = parseJSONFamilyObject(family);
            }

            return model;

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (RuntimeException re) {
            throw new SapiException.Unknown();
        }

    }

    /**
     * Builds one Member per array entry, each with the given family id; absent string keys give
     * null and an absent owner flag gives false. A null or empty array gives an empty vector.
     */
    private static Vector<FamilyModel.Member> parseMembers(JSONArray members, long familyId) throws JSONException {

        Vector<FamilyModel.Member> result = new Vector<FamilyModel.Member>();

        if (members != null && members.length() >= 1 ) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = (JSONObject)members.get(i);
                FamilyModel.Member newMember = new FamilyModel.Member();

                newMember.familyId = familyId;
                newMember.userId = member.optString("userid",  null);
                newMember.firstName = member.optString("firstname",  null);
                newMember.lastName = member.optString("lastname",  null);
                newMember.phoneNumber = member.optString("phonenumber",  null);
                newMember.emailAddress = member.optString("emailaddress",  null);
                newMember.isOwner = member.optBoolean("owner",  false);

                result.add(newMember);
            }
        }

        return result;
    }

    /**
     * Asks the server to remove the current user from the family. An error in the raw response is
     * converted into the matching SapiException for the caller; local data is reset only when the
     * response has no error.
     */
    public void exitFamily() {

        try {
            byte[] byteResponse = getSapiHandler().query(
                    "family",
                    "exit",
                    null,
                    "POST");

            if(SapiResultError.hasError(byteResponse)) {
                SapiResultError resultError
                    = SapiResultError.extractFromSapiResponse(byteResponse);
                throw resultError.toSapiException();
            } else {
                getFamilyPlugin().reset();
            }

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        }catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Same flow as exitFamily with the delete action: the server's error becomes a SapiException,
     * otherwise the local plugin is reset.
     */
    public void deleteFamily() {

        try {
            byte[] response = getSapiHandler().query(
                    "family",
                    "delete",
                    null,
                    "POST");

            if(SapiResultError.hasError(response)) {
                SapiResultError resultError
                    = SapiResultError.extractFromSapiResponse(response);
                throw resultError.toSapiException();
            } else {
                getFamilyPlugin().reset();
            }

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
            
        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }

    }

    /**
     * The reset here is reached only when deleteFamily returns without throwing.
     */
    public void deleteFamilyAndUpdate() {
        deleteFamily();
        getFamilyPlugin().reset();
    }

    /**
     * The reset here is reached only when exitFamily returns without throwing.
     */
    public void exitFamilyAndUpdate() {
        exitFamily();
        getFamilyPlugin().reset();
    }

    /**
     * Keeps invites whose status equals "P", in input order; each invite's status must be
     * non-null, since equals is called on it.
     */
    private static Vector<FamilyModel.Invite> getPendingInvites(Vector<FamilyModel.Invite> inputInvites) {
        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
        for (FamilyModel.Invite invite : inputInvites) {
            if (invite.getStatus().equals("P")) {
                result.add(invite);
            }
        }
        return result;
    }

    /**
     * Every public caller gets invites through here, so only those with status "P" are ever
     * returned.
     */
    private static Vector<FamilyModel.Invite> parseInvites(JSONArray invites, Long familyId) throws JSONException {
        return getPendingInvites(parseAllInvites(invites, familyId));
    }

    /**
     * Missing status or email give null and a missing expiredate gives 0; each invite gets the
     * given family id. A null or empty array gives an empty vector.
     */
    private static Vector<FamilyModel.Invite> parseAllInvites(JSONArray invites, Long familyId) throws JSONException {

        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();

        if (invites != null && invites.length() >= 1) {
            for (int i = 0; i < invites.length(); i++) {
                JSONObject invite = (JSONObject)invites.get(i);
                String status =  invite.optString("status",  null);
                String email = invite.optString("email",  null);
                long expireDate = invite.optLong("expiredate", 0L);
                result.add(new FamilyModel.Invite(email, status, expireDate, familyId));
            }
        }

        return result;
    }

    /**
     * Creates a family on the server with the fixed request body and parses the returned
     * data.family object. Storing the result is left to the caller; errors map to SapiException
     * subtypes as in the other calls.
     */
    public FamilyModel saveFamily() {

        try {
            JSONObject requestBody = assembleSaveFamilyRequestBody();
            JSONObject response = getSapiHandler().query(
                    "family",
                    "save",
                    null,
                    null,
                    requestBody,
                    "POST");

            JSONObject familyObject = response.getJSONObject("data").getJSONObject("family");
            return parseJSONFamilyObject(familyObject);

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Sends one invite object per address and returns the invites from the reply, parsed with the
     * locally stored family id and filtered to status "P".
     */
    public Vector<FamilyModel.Invite> inviteMembers(Vector<String> emails) {

        try {
            JSONObject requestBody = assembleInviteRequestBody(emails);
            JSONObject response = getSapiHandler().query(
                    "family/invite",
                    "send",
                    null,
                    null,
                    requestBody,
                    "POST");

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "response inviting members to family = " + response);
            }

            JSONArray invitesArray = response.getJSONObject("data").getJSONArray("invites");
            // The id comes from local storage, not from the response, so it is -1 when no family
            // is stored.
            Long familyId = getCurrentFamilyId();
            return parseInvites(invitesArray, familyId);

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Reuses the invite body builder, so each ticket goes under the "email" key: tickets ["t1"]
     * give {"data":{"invites":[{"email":"t1"}]}}.
     */
    public Vector<FamilyModel.Invite> removeInvites(Vector<String> tickets) {

        try {
            JSONObject requestBody = assembleInviteRequestBody(tickets);
            JSONObject response = getSapiHandler().query(
                    "family/invite",
                    "remove",
                    null,
                    null,
                    requestBody,
                    "POST");

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "response inviting members to family = " + response);
            }

            JSONArray invitesArray = response.getJSONObject("data").getJSONArray("invites");
            return parseInvites(invitesArray, getCurrentFamilyId());

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Asks the server to remove a user from the current family, sending the locally stored family
     * id. An error in the response becomes a FamilyException carrying the server's code and
     * message; no local data is changed here.
     */
    public void removeUser(String userId) {

        try {
            JSONObject requestBody = assembleRemoveUserRequestBody(userId);
            JSONObject response = getSapiHandler().query(
                    "family/user",
                    "remove",
                    null,
                    null,
                    requestBody,
                    "POST");

            if(SapiResultError.hasError(response)) {
                JSONObject error = response.getJSONObject("error");
                String code = error.getString("code");
                String message = error.getString("message");
                throw new FamilyException(code, message);
            }

        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();

        } catch (JSONException e) {
            throw new SapiException.Unknown();

        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Removes the user from the family, then refreshes the family members
     * and the enabled status.
     */
    public void removeUserAndUpdate(String userId) {
        // The refresh runs only after removeUser returns without throwing.
        removeUser(userId);
        updateFamilyMembersAndEnabledStatus();
    }

    /**
     * For user "u1" and stored family 7 this builds {"data":{"userid":"u1","familyid":7}}.
     */
    private JSONObject assembleRemoveUserRequestBody(String userId) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject dataObject = new JSONObject();
        dataObject.put("userid", userId);
        dataObject.put("familyid", getCurrentFamilyId());
        result.put("data", dataObject);
        return result;
    }

    /**
     * Returns -1 when no family metadata is stored.
     */
    private long getCurrentFamilyId() {
        return getFamilyModelMetadata().getId();
    }

    private JSONObject assembleInviteRequestBody(Vector<String> emails) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonData = new JSONObject();
        JSONArray jsonInvites = assembleInvitesArray(emails);
        jsonData.put("invites", jsonInvites);
        jsonResponse.put("data", jsonData);
        return jsonResponse;
    }

    /**
     * A null entry still adds an empty object, so the array keeps one entry per input element:
     * ["a", null] gives [{"email":"a"},{}].
     */
    private JSONArray assembleInvitesArray(Vector<String> emails) throws JSONException {
        JSONArray resultArray = new JSONArray();
        for (String email : emails) {
            JSONObject inviteObject = new JSONObject();
            if (email != null) {
                inviteObject.put("email", email);
            }
            resultArray.put(inviteObject);
        }
        return resultArray;
    }

    /**
     * Get from the server (and store in the file system) of the family member's
     * profile picture and return its data or null in case of any failure.
     *
     * @param familyMemberId the id of the member
     * @return byte[] with the family member's profile picture's data or null
     */
    public byte[] getFamilyMemberProfilePictureFromServer(String familyMemberId) {

        byte[] data = null;
        Vector<String> params = new Vector<String>();

        // The member id is sent as the familymember query parameter of a GET request.
        params.addElement("familymember=" + familyMemberId);
        try {
            byte[] response = getSapiHandler().query(
                    "profile/photo",
                    "photodownload",
                    params,
                    "GET");

            // Any response whose text contains the quoted word "error" anywhere is treated as a
            // failure, and those bytes are never saved.
            if(response == null || new String(response).contains("\"error\"")) {
                Log.error(TAG_LOG, "Error getting family member picture profile");
                data = null;
            } else {
                // Data is returned and listeners are told only when the file was written; the
                // message uses the current model as both old and new, since only a picture
                // changed.
                if (saveFamilyMemberProfilePicture(familyMemberId, response)) {
                    data = response;
                    Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(getFamilyModel(), getFamilyModel()));
                }
            }
        } catch (Exception e) {
            // Any exception, from the request or the save, ends in null, so the scheduled download
            // tasks never throw.
            data = null;
            Log.error(TAG_LOG, "Unable to get family member profile picture from server", e);
        }
        return data;
    }

    /**
     * Writes all bytes, flushes and closes, so the stream is owned and closed by this method once
     * passed in; protected so a subclass can change how the bytes are written.
     */
    protected void writeImageFile(final OutputStream stream, byte[] picture) throws IOException {
        stream.write(picture);
        stream.flush();
        stream.close();
    }

    /**
     * Returns false when no path can be built for the id or a write step throws IOException, and
     * true otherwise.
     */
    private boolean saveFamilyMemberProfilePicture(String familyMemberId, byte[] picture)
            throws IOException {

        boolean saved = true;

        try {
            String filePath = getFamilyMemberProfilePicturePath(familyMemberId);
            if (filePath == null) {
                Log.error(TAG_LOG, "unable to save family member profile picture");
                return false;
            }
            FileAdapter f = new FileAdapter(filePath);
            OutputStream os = f.openOutputStream();
            writeImageFile(os, picture);
        } catch (IOException e) {
            Log.error(TAG_LOG, "unable to save family member profile picture");
            saved = false;
        }

        return saved;
    }

    /**
     * Attempts to accept an invitation to join a family, given its unique invite token.
     *
     * @throws com.gallavio.sapisync.FamilyException should the invite token not be valid
     */
    protected void acceptFamilyInvite(String token) throws FamilyException {

        Vector<String> params = new Vector<String>();

        // The token is sent only as the token query parameter; the request has no body.
        params.addElement("token=" + token);
        try {
            JSONObject response = getSapiHandler().query(
                    "family/invite",
                    "accept",
                    params,
                    null,
                    null,
                    "POST");

            // A null response is treated as success; an error response becomes a FamilyException
            // with the server's code and message.
            if (response != null && SapiResultError.hasError(response)) {
                JSONObject error = response.getJSONObject("error");
                String code = error.getString("code");
                String message = error.getString("message");
                throw new FamilyException(code, message);
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException ex) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Get the GENERIC user error message by asking the Localization class
     */
    public String getFamilyUserMessageGenericError(String familyOp) {
        // The operation name lets the localization choose a generic message for that context.
        return controller.getLocalization().getLanguageGenericErrorWithContext(familyOp);
    }

    /**
     * Get the user error message by asking the Localization class
     */
    public String getFamilyUserMessageErrorFromException(SapiException e, String familyOp) {
        // The exception's code picks the message, with familyOp as its context.
        String code = e.getCode();
        return controller.getLocalization().getLanguageWithErrorCode(code, familyOp);
    }

    public String getJoinigFamilyUserMessageFromException(SapiException e) {
        return getFamilyUserMessageErrorFromException(e, OP_NAME_JOINIGFAMILY);
    }

    /**
     * Refreshes local family state from the server. Without server support for the family wall,
     * the plugin config is disabled and saved. Otherwise the server model replaces the stored one,
     * with a plugin reset first when the family id changed; the config is then enabled and saved
     * and picture downloads are scheduled. Any exception, SapiException included, is logged and
     * swallowed, so callers never see a failure.
     */
    public void updateFamilyMembersAndEnabledStatus() {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating family members");
        }

        try {
            FamilyPlugin familyPlugin = getFamilyPlugin();

            // A missing plugin makes the whole update a no-op.
            if(familyPlugin != null) {
                RefreshablePluginConfig familyConfig = familyPlugin.getConfig();

                if (!isFamilyWallSapiSupported()) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Family wall feature not supported by the server");
                    }
                    // Disable family wall if not supported by server
                    familyConfig.setEnabled(false);
                    familyConfig.save();
                } else {
                    FamilyModel familyModel = getFamilyFromServer();
                    // Compares the stored family id with the server's; e.g. stored -1 (no family)
                    // and server 7 differ, so joining a first family also resets.
                    if (requiresFamilyReset(getFamilyModel(), familyModel)) {
                        getFamilyPlugin().reset(); // if member is moving to another family, it needs reset
                    }
                    storeFamilyModel(familyModel);
                    // The 155 status is written only when the config goes from disabled to
                    // enabled.
                    if (!familyConfig.getEnabled()) {
                        familyConfig.setLastSyncStatus(155);
                    }
                    familyConfig.setEnabled(true);
                    familyConfig.save();
                    // Runs after the new model is stored, so the downloads follow the new member
                    // list.
                    updateAllFamilyMembersPicturesFromServer();
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error updating family members pictures from server", e);
        }
    }

    /**
     * True whenever the ids differ, including -1 against a real id in either direction.
     */
    private boolean requiresFamilyReset(FamilyModel oldModel, FamilyModel newModel) {
        return oldModel.getFamilyModelMetadata().getId() != newModel.getFamilyModelMetadata().getId();
    }

    /**
     * Starts at true so that an unknown server version counts as supported; only a known version
     * lacking the feature returns false.
     */
    protected boolean isFamilyWallSapiSupported() {

        boolean supported = true;

        try {
            supported =ServerCaps.from(controller.getConfiguration()).
                isSupported(ServerCaps.Feature.FAMILY_WALL);
        } catch (UnknownSapiVersionException e) {
            // if we can't find the remote version, we assume that the feature is supported
        }

        return supported;
    }

    /**
     * The invite is accepted first, and a FamilyException from it stops the method before the
     * local update and refresh. The update swallows its own errors, so the refresh starts even
     * when that update failed.
     */
    public void joinFamilyAndTriggerRefresh(String inviteToken) throws FamilyException {
        acceptFamilyInvite(inviteToken);
        updateFamilyMembersAndEnabledStatus();

        // Trigger a refresh of the family wall source after successfully joining the family
        Vector<RefreshablePlugin> v = new Vector<RefreshablePlugin>();
        v.add(controller.getSourcePluginManager().getFamilyPlugin());
        controller.getRefreshTrigger().start("manual", v, 1);
    }

    /**
     * False for a member with no userId; otherwise the id is compared with the configured user id.
     */
    public static boolean isMe(FamilyModel.Member familyMember) {
        String userId = familyMember.userId;
        return userId != null && userId.equals(Controller.getInstance().getConfiguration().getUserId());
    }

    /**
     * Builds the instance on first call with the global controller and returns the same one
     * afterwards.
     */
    public static FamilyHelper getInstance() {
        if (instance == null) {
            instance = new FamilyHelper(Controller.getInstance());
        }
        return instance;
    }

    /**
     * Network task scheduled by updateAllFamilyMembersPicturesFromServer that downloads and caches
     * one member's picture; failures are handled inside getFamilyMemberProfilePictureFromServer,
     * which returns null instead of throwing.
     */
    private class FamilyMemberDownloadProfilePictureTask extends BasicTask {

        private String userId;
        private FamilyHelper familyHelper;

        public FamilyMemberDownloadProfilePictureTask(String userId, FamilyHelper familyHelper) {
            this.userId = userId;
            this.familyHelper = familyHelper;
        }

        public void run() {
            familyHelper.getFamilyMemberProfilePictureFromServer(userId);
        }

        /**
         * The id joins the class name with the user id, so tasks for different users get different
         * ids.
         */
        public String getId() {
            return this.getClass().getSimpleName() + "for " + userId;
        }
    }

    /**
     * Reads the pending invite token from the global properties; nothing in this class writes it.
     */
    public String getPendingFamilyInviteToken() {
        return Controller.getGlobalProperties().get(
            Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    }
}
