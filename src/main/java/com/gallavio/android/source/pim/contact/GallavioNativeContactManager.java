/*
 * Manages the device contacts store for sync. It picks which device account new raw contacts are
 * written under, then lists, counts, adds and bulk-deletes the raw contacts of that account, and
 * reports the account types it sees to the monitor. The chosen account name and type live in
 * accountDetails. They are first filled from configuration at construction and, if still missing,
 * by loadNativeContactsAccount, which add also calls on demand. Lookup tries device accounts
 * first, then accounts found on existing raw contacts, keeping the first whose type is in the
 * customization's supported list.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for CRUD native address book operations.
 *
 */
public class GallavioNativeContactManager extends ContactManager {
    
    private static final String TAG_LOG = "GallavioNativeContactManager";

    /**
     * Display name given to the temporary raw contact that loadNativeContactsAccount inserts and
     * then deletes by matching this exact name.
     */
    private static final String PLACEHOLDER_USER = "abc123$FunUser$321cba";

    private Context appContext = null;
    /**
     * Always a two-slot array, index 0 the account name and index 1 the account type; lookups
     * replace the whole array, and either slot may be null when no account was found.
     */
    private String[] accountDetails = {null, null}; //0 account name, 1 account type
    private Controller controller;
    /**
     * Every account type met during lookups, gathered across calls and never cleared here;
     * reportAccountsToAnalytics sends one event per entry.
     */
    private Set<String> analyticsAccountSet; 

    public GallavioNativeContactManager(Context appContext) {
        super(appContext);
        this.appContext = appContext;
        customization = AppInitializer.i(appContext).getCustomization();
        controller = AppInitializer.i(appContext).getController();
        analyticsAccountSet = new HashSet<String>();
        // Must run after the fields above are set; it only fills accountDetails when configuration
        // says a native address book is available, otherwise both slots stay null.
        loadNativeInfo();
    }

    /**
     * Same setup as the other constructor, except that the flag is passed on to ContactManager.
     */
    public GallavioNativeContactManager(Context appContext, boolean isCallerSyncAdapter) {
        super(appContext, isCallerSyncAdapter);
        this.appContext = appContext;
        customization = AppInitializer.i(appContext).getCustomization();
        controller = AppInitializer.i(appContext).getController();
        analyticsAccountSet = new HashSet<String>();
        loadNativeInfo();
    }
    
    /**
     * This method loads the account information used to identify if there is a native address book
     * already configured on the platform, and in that case used it for the sync operations again
     * it.
     */
    private void loadNativeInfo() {
        // When configuration reports no native address book, accountDetails keeps its null slots,
        // which later makes loadNativeContactsAccount do a full lookup.
        if (AppInitializer.i(context).getConfiguration().isNativeAddressBookAvailable()) {
            accountDetails[0] = AppInitializer.i(context).getConfiguration().getNativeAddressBookName();
            accountDetails[1] = AppInitializer.i(context).getConfiguration().getNativeAddressBookType();
        }
    }
    
    public void loadNativeContactsAccount() {
    	
        // if account details were already loaded from the configuration, there is nothing to look up
    	if (accountDetails[0] == null || accountDetails[1] == null) {
    	    try {
    	        // Overwrites both slots at once, so a partly set pair from configuration is
    	        // discarded.
    	        accountDetails = getAccountDetailsFromMostProbableAccount();
    	        
    	        //monitor
    	        if (controller != null && customization != null) {
    	            // Analytics are reported only after this first lookup, not after the retry
    	            // below, so types first seen by the retry are not sent on this call.
    	            reportAccountsToAnalytics();
    	        }
    	        
    	        if (Log.isLoggable(Log.TRACE)) {
    	            if (accountDetails[0] != null && accountDetails[1] != null) {
        	            Log.trace(TAG_LOG, "c " + accountDetails[1]);
        	        }
    	        }
    	     
        		if (accountDetails[0] == null || accountDetails[1] == null) {
        			// Second attempt: a raw contact with a null account is inserted and the lookup
        			// is run again, now over the raw contacts that exist after the insert.
        			insertContactWithoutAccountType(PLACEHOLDER_USER);
        			accountDetails = getAccountDetailsFromMostProbableAccount();

                    if (Log.isLoggable(Log.TRACE)) {
                        if (accountDetails[0] != null && accountDetails[1] != null) {
                            Log.trace(TAG_LOG, "Using Account type: " + accountDetails[1]);
                        }
                    }
        		}
    	    } finally {
    	        // Runs on every exit from the try, including when no placeholder was inserted or
    	        // the lookup threw, so the placeholder never outlives this method.
    	        deleteContactWithoutAccountType(PLACEHOLDER_USER);     
    	    }
    	}
    }
    
    /**
     * This method finds an account already associated to the native address book that
     * we can use to open a new contact. It is done in the following order:
     * 
     * 1. an account registered on the device whose type is in the supported accounts list.
     * 2. an account found in the raw contacts, not registered on the device, whose type is
     * in the supported accounts list.
     * If none is found, the returned name and type are null.
     */
    public String[] getAccountDetailsFromMostProbableAccount() {
        // Stays {null, null} when no supported account is found, which callers read as no native
        // account.
        String[] accountDetails = {null, null};
        
        List<String> supportedAccounts = new ArrayList<String>();
        for (String supportedAccount : customization.getSupportedNativeAccounts()) {
            supportedAccounts.add(supportedAccount);
        }
        HashMap<Account, Integer> accountsFromContacts = new HashMap<Account, Integer>();
        // Accounts registered with AccountManager; their types are recorded for analytics even
        // when unsupported.
        List<Account> syncedAccountList = getAccountList();
        
        //Getting synced account list and verifying if any is in the supported accounts list
        if (!syncedAccountList.isEmpty()) {
            for (Account syncedAccount : syncedAccountList) {
                analyticsAccountSet.add(syncedAccount.type);
                accountDetails = getSupportedAccountStatus(supportedAccounts, syncedAccount);
                if (accountDetails[0] != null && accountDetails[1] != null) { 
                    // The first registered account whose type is supported wins, in the order
                    // AccountManager returned them.
                    return accountDetails;
                }
                // Unsupported registered accounts are seeded with count 0 so the raw-contact query
                // below adds to the same map.
                accountsFromContacts.put(syncedAccount, 0);
            }
        }
        
        HashMap<Account, Integer> unSyncedAccountMap = getAccountsFromContactsQuery(accountsFromContacts);
        // Registered accounts were already rejected above, so only accounts that appear solely on
        // raw contacts are checked next. Their counts are not consulted, and the HashMap gives no
        // fixed order among them.
        HashMap<Account, Integer> unSyncedAccountFiltered = removeSetOfAccounts(unSyncedAccountMap, syncedAccountList);
        
        for (Map.Entry<Account, Integer> unsyncedAccount : unSyncedAccountFiltered.entrySet()) {
            accountDetails = getSupportedAccountStatus(supportedAccounts, unsyncedAccount.getKey());
            if (accountDetails[0] != null && accountDetails[1] != null) {
                break;
            }
        }
        return accountDetails;
    }
    
    private void reportAccountsToAnalytics() {
        // The event tag and the parameter key are both looked up through the controller's
        // localization, so the controller must be non-null here.
        String tag = controller.getLocalization().getLanguage("monitor_tag_addressbook_type");
        if (analyticsAccountSet != null && !analyticsAccountSet.isEmpty()) {
            for (String type : analyticsAccountSet) {
                Bundle params = new Bundle();
                params.putString(controller.getLocalization()
                        .getLanguage("monitor_tag_name"), type);

                // One event per distinct account type, each with the type under the localized key;
                // nothing is sent when the set is empty.
                reportToMonitor(tag, params);
            }
        }
    }
    
    
    public boolean isNativeContactsAvaliable() {
        boolean result = false;
        
        // True only when both name and type are set; either one null makes this false.
        if (getAccountName() != null && getAccountType() != null) {
            result = true;
        }
        
        return result;
    }
	
    /*
     *  This method inserts a contact without account type, so that the native contacts
     *  account can be looked up afterwards. After that we should delete the contact.
     */
    private void insertContactWithoutAccountType(String pUserName) {

        // Inserting contact with null account
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        // Op 0 creates the raw contact with null account name and type.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        
        // The back reference to index 0 fills in the raw contact id produced by op 0 when the
        // batch is applied.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, pUserName)
                .build());
        
        try {
            resolver.applyBatch(
                    ContactsContract.AUTHORITY,
                    ops);
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller goes on to the second lookup either
            // way.
            Log.error(TAG_LOG, "Error inserting contact without accounttype ", e);
        }
    }

    private void deleteContactWithoutAccountType(String pUserName) {
        Cursor contactCursor = null;
        try {
            StringBuffer whereClause = new StringBuffer();
            // Matches contacts whose display name equals the given name, with no wildcards present
            // in the placeholder.
            whereClause.append(ContactsContract.Contacts.DISPLAY_NAME).append(" LIKE '").append(pUserName).append("'");

            contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null, whereClause.toString(), null, null);

            // Deletes every matching aggregate contact through its lookup URI, so duplicate
            // placeholders left by earlier runs are removed too.
            while (contactCursor.moveToNext()) {
                String lookupKey = contactCursor.getString(contactCursor
                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                resolver.delete(uri, null, null);
            }
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
    }

    @Override
    public String getAccountType() {
        return accountDetails[1];
    }

    @Override
    public String getAccountName() {
        return accountDetails[0];
    }

    private List<Account> getAccountList() {
        List<Account> accountList = new ArrayList<Account>();
        AccountManager accountManager = AccountManager.get(appContext);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            accountList.add(account);
        }
        return accountList;
    }
    
    /**
     * Returns a fresh {name, type} when the account's type is in the list and {null, null}
     * otherwise, so callers test both slots to tell a hit from a miss.
     */
    protected String[] getSupportedAccountStatus(List<String> supportedAccounts, Account account) {
        String[] accountDetails = {null, null};
        if (supportedAccounts.contains(account.type)) {
            accountDetails = new String[] {"" ,""};
            accountDetails[0] = account.name;
            accountDetails[1] = account.type;
        }
        
        return accountDetails;
    }
    
    /**
     * Counts raw contacts per account into the given map, changing and returning that same map.
     * For example {A:0} plus rows A, A, B gives {A:2, B:1}.
     */
    public HashMap<Account, Integer> getAccountsFromContactsQuery(HashMap<Account, Integer> accountCountMap) {
        
        Cursor cursor = null;
        
        try {
            String[] projection = new String[] {
                    RawContacts.ACCOUNT_TYPE,
                    RawContacts.ACCOUNT_NAME
            };
            cursor = appContext.getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    projection, // Which columns to return
                    null, // Which rows to return (all rows)
                    null, // Selection arguments (none)
                    null);

            if (cursor != null && cursor.moveToFirst()){
                do {
                    String accName = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
                    String accType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                    
                    // Rows missing either name or type, such as local contacts with a null
                    // account, are skipped.
                    if (accName != null && accType != null) {
                        Account account = new Account(accName, accType);
                        
                        if (!accountCountMap.containsKey(account)) {
                            accountCountMap.put(account, 0);
                        }
                        int accountCount = accountCountMap.get(account) + 1;
                        accountCountMap.put(account, accountCount);
                    }
                } while (cursor.moveToNext());
            }
        }  finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Every key is recorded for analytics, including the seeded registered accounts.
        for (Account account : accountCountMap.keySet()) {
            analyticsAccountSet.add(account.type);
        }
        return accountCountMap;
    }
    
    /**
     * This method will query Contacts to check whether there are some contacts
     * related to the OMH Account.
     * @return true if at least one raw contact has the app account type
     */
    public boolean hasContactsOnAppAccount() {
        boolean hasContact = false;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    RawContacts.ACCOUNT_TYPE
            };
            
            StringBuffer whereClause = new StringBuffer();
            whereClause.append(RawContacts.ACCOUNT_TYPE)
                       .append("=\'")
                       .append(appContext.getString(R.string.account_type))
                       .append("\'");
            
            cursor = appContext.getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    projection, // Which columns to return
                    whereClause.toString(), // Which rows to return (app account only)
                    null, // Selection arguments (none)
                    null);

            // Any row at all counts; the cursor is only sized, never read.
            if (cursor != null && cursor.getCount() > 0) {
                hasContact = true;
            }
        } catch(Exception e) {
            // Any failure is logged and reported as false.
            Log.error(TAG_LOG, "Error checking number of omh contacts  ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return hasContact;
    }
    
    // remove accounts that are in the synced accounts list
    private HashMap<Account, Integer> removeSetOfAccounts(HashMap<Account, Integer> accountMap, List<Account> accountsToRemove) {
        // Changes accountMap in place and returns it; entries not present are left alone.
        if (!accountsToRemove.isEmpty()) {
            for (Account accountToRemove : accountsToRemove) {
                if (accountMap.containsKey(accountToRemove)) {
                    accountMap.remove(accountToRemove);
                }
            }
        }
        return accountMap;
    }
    
	/*
	 * This method will return the raw contact Cursor that will be used by the
	 * syncAdapter to iterate on the client items
	 */
	@Override
	protected Cursor getContactsCursor() {

		Cursor peopleCur = null;

		String res[] = { ContactsContract.RawContacts._ID };

		StringBuffer whereClause = new StringBuffer();

		// With no account name there is nothing to select, so an empty cursor with the single _ID
		// column lets callers iterate zero rows without a null check.
		if (getAccountName() == null) {
			peopleCur = new MatrixCursor(res);
		} 
		else {
		    if (getAccountName() == null && getAccountType() == null ) {
		        //Check that accounts are correctly synced
		        loadNativeContactsAccount();
		    }
		    whereClause.append(ContactsContract.RawContacts.ACCOUNT_NAME)
			.append("=?");
    		whereClause.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE)
    			.append("=?");
    		// Rows flagged as deleted but not yet purged are left out.
    		whereClause.append(" AND ").append(ContactsContract.RawContacts.DELETED).append("<>1");    			
    		
    		
    		peopleCur = resolver.query(RawContacts.CONTENT_URI, res,
    				whereClause.toString(),
    				new String[] { getAccountName(), String.valueOf(getAccountType()) },
    				null);
		}

		return peopleCur;
	}
	
    public void reportToMonitor(String tag, Bundle params) {
        // Nothing is sent unless the controller exists and the monitor framework is enabled and
        // allowed by the user.
        if (controller != null
                && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: "
                        + params.toString());
            }

            // A new helper is built on each call to fetch the monitor.
            MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
            Monitor monitor = monitorHelper.getMonitor();
            monitor.sendEvent(context, tag, params);
        }
    }
	

	@Override
	public String add(Contact item) throws IOException {
		
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Saving contact");
		}	
 		// When 419 or more operations are already queued, the pending batch is committed first,
 		// before this contact's operations are appended.
 		if(ops.size() >= 419){
			//Commit the pending operations before the batch grows further
			commitSingleBatch();
		}
            
		Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

		//Loading the item information for creation
		if (accountDetails[0] == null && accountDetails[1] == null) {
	        loadNativeContactsAccount();
	    }
		
		if (Log.isLoggable(Log.TRACE)) {
	        Log.trace(TAG_LOG, "Using Account: " + accountDetails[0] + ":" + accountDetails[1]);
        }

	    //Creating the save operation
		ContentProviderOperation insertOp = ContentProviderOperation
				.newInsert(uri)
                .withValue(RawContacts.ACCOUNT_NAME, accountDetails[0])
                .withValue(RawContacts.ACCOUNT_TYPE, accountDetails[1])
				.build();
		// The raw contact insert goes into the shared batch, where it is not yet applied.
		ops.add(insertOp);

		// Index of the insert within ops, recorded so that later field operations for this contact
		// can point back to its raw contact id.
		lastAddBackReferenceId = ops.size()-1;
		rawContactIdx.add(new Integer(lastAddBackReferenceId));

		// Preparing all the fields to be updated
		prepareAllFields(item, null, ops);
		// Always returns null because the contact has no row id until the batch is applied.
		return null;
	}
	
	@Override
	public int getAllCount()  throws IOException {
	    int count;
 	    // Integer.MIN_VALUE means no cached count, in which case the count comes from the same
 	    // cursor used for iteration.
 	    if(Integer.MIN_VALUE != allItemsCount){
	        count = allItemsCount;
	    } else {
	        Cursor peopleCur = getContactsCursor();
	         try {
	         	count = peopleCur.getCount();
	         } catch (Exception e) {
	             Log.error(TAG_LOG, "Cannot get all items keys: ", e);
	             throw new IOException("Cannot get all items keys");
	         } finally {
	             // Closed on both the success and the failure path; getContactsCursor never
	             // returns null when no account name is set.
	             peopleCur.close();
	         }
	    }
	    return count;
	}
	
    @Override
    public void deleteAll() throws IOException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Deleting all contacts");
        }
        Uri contactUri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

        int count = 0;
		// Deletes every raw contact of the account type, whatever its account name. With no type
		// set, nothing is deleted and count stays 0.
		if(getAccountType() != null ){
			count = resolver.delete(contactUri, RawContacts.ACCOUNT_TYPE + "=?",
					new String[] { getAccountType() });
        }
        if(Log.isLoggable(Log.DEBUG)){
        	Log.debug(TAG_LOG, "Deleted contacts count: " + count);	
        }
		// A negative result from the resolver is turned into an IOException.
		if (count < 0) {
			Log.error(TAG_LOG, "Cannot delete all contacts");
			throw new IOException("Cannot delete contacts");
		}
    }
}
