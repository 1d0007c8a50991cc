/*
 * Implements AccountSettingsScreen for the AccountSettingsScreenController. onCreate finds the
 * views, wires the three buttons, puts one TextWatcher on the four profile fields and adds the
 * picture fragment once. It then creates the controller and has it fill the personal and quota
 * parts, which the controller does through the setters here. The quota is read on its own thread,
 * while trash counts arrive per kind and are added up into one line. Back and up both go through
 * checkForChanges, so unsaved profile edits bring up a confirmation prompt instead of closing the
 * screen.
 */
package com.gallavio.android.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

/**
 * The account settings screen (screen 17), driven by AccountSettingsScreenController: account
 * name, profile picture (ChooseProfilePictureFragment), storage quota and trash, the profile
 * fields with their save button, and logout. The controller calls back from its own threads, so
 * every view change is posted to the UI thread.
 */
public class AndroidAccountSettingsScreen extends BasicActivity implements AccountSettingsScreen {

    private static final String TAG_LOG = AndroidAccountSettingsScreen.class.getSimpleName();
    /**
     * The same tag is used to avoid adding a second fragment after the activity is recreated and
     * to find the fragment again when the picture has to be refreshed.
     */
    private static final String PICTURE_FRAGMENT_TAG = "account_picture";

    private AccountSettingsScreenController accountSettingsScreenController;
    private Configuration configuration;
    private Localization localization;

    private TextView accountNameView;
    private View quotaGroup;
    private TextView quotaText;
    private ProgressBar quotaBar;
    private TextView trashText;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private Button saveButton;

    private String username;
    private String accountName;
    /** Items in the trash per kind, -1 while unknown: pictures, videos, tracks, files. */
    private final int[] trash = {-1, -1, -1, -1};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_settings);
        AppInitializer appInitializer = AppInitializer.i(this);
        configuration = appInitializer.getConfiguration();
        localization = appInitializer.getLocalization();
        setTitle(localization.getLanguage("account_settings_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        accountNameView = (TextView) findViewById(R.id.account_settings_name);
        quotaGroup = findViewById(R.id.account_settings_quota_group);
        quotaText = (TextView) findViewById(R.id.account_settings_quota_text);
        quotaBar = (ProgressBar) findViewById(R.id.account_settings_quota_bar);
        trashText = (TextView) findViewById(R.id.account_settings_trash_text);
        firstNameField = (EditText) findViewById(R.id.account_settings_firstname);
        lastNameField = (EditText) findViewById(R.id.account_settings_lastname);
        emailField = (EditText) findViewById(R.id.account_settings_email);
        phoneField = (EditText) findViewById(R.id.account_settings_phone);
        firstNameField.setHint(localization.getLanguage("account_lbl_firstname"));
        lastNameField.setHint(localization.getLanguage("account_lbl_lastname"));
        emailField.setHint(localization.getLanguage("account_lbl_email"));
        phoneField.setHint(localization.getLanguage("account_lbl_phone"));

        Button emptyTrash = (Button) findViewById(R.id.account_settings_empty_trash);
        emptyTrash.setText(localization.getLanguage("account_settings_empty_trash"));
        emptyTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the counts known at the moment of the click; a kind that has not been
                // reported yet is passed as -1.
                accountSettingsScreenController.emptyTrash(trash[0], trash[1], trash[2], trash[3]);
            }
        });
        saveButton = (Button) findViewById(R.id.account_settings_save);
        saveButton.setText(localization.getLanguage("account_settings_save"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountSettingsScreenController.updateUserProfile();
            }
        });
        Button logout = (Button) findViewById(R.id.account_settings_logout);
        logout.setText(localization.getLanguage("account_settings_logout"));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountSettingsScreenController.promptLogout();
            }
        });

        // One watcher serves all four fields, so any edit to any field re-evaluates whether the
        // save button is enabled.
        TextWatcher changes = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateUserProfileChanges();
            }
        };
        firstNameField.addTextChangedListener(changes);
        lastNameField.addTextChangedListener(changes);
        emailField.addTextChangedListener(changes);
        phoneField.addTextChangedListener(changes);

        // After a configuration change the fragment manager restores the fragment under its tag.
        // It is therefore added only when missing, since adding it every time would stack a second
        // picture fragment.
        if (getSupportFragmentManager().findFragmentByTag(PICTURE_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.account_settings_picture_container, new ChooseProfilePictureFragment(),
                            PICTURE_FRAGMENT_TAG)
                    .commit();
        }

        // The controller is created only after the views and listeners exist, because its init
        // calls come back through the setters, which write to those views.
        accountSettingsScreenController = new AccountSettingsScreenController(appInitializer.getController(),
                this, Build.MODEL);
        accountSettingsScreenController.initPersonalAccountSettingsTab();
        accountSettingsScreenController.initQuotaSettingsTab();
        // Sets the save button's first state once the fields hold the loaded profile.
        updateUserProfileChanges();
        // When initQuotaSettingsTab calls disableQuota on the UI thread, the hide has already run
        // by this point, so a hidden quota group is never read from the server.
        if (quotaGroup.getVisibility() == View.VISIBLE) {
            loadQuota();
        }
    }

    /**
     * Reads the quota from the server on a background thread; when that fails the last stored
     * quota is shown.
     */
    private void loadQuota() {
        startLoadingQuota();
        new Thread(new Runnable() {
            public void run() {
                AccountQuota quota = null;
                try {
                    // Any exception, network errors included, leaves quota null. endLoadingQuota
                    // is called in both cases, so the bar always leaves its indeterminate state.
                    quota = new AccountQuotaHandler(configuration).getAccountQuota();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the quota, showing the stored one", e);
                }
                endLoadingQuota(quota);
            }
        }, "AccountQuota").start();
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits bring up the controller's exit prompt instead of closing the screen; the
        // up button shares this path through onBackPressed.
        if (accountSettingsScreenController.checkForChanges()) {
            accountSettingsScreenController.promptConfirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------ quota and trash

    public void startLoadingQuota() {
        runOnUiThread(new Runnable() {
            public void run() {
                quotaBar.setIndeterminate(true);
            }
        });
    }

    public void endLoadingQuota(AccountQuota loadedQuota) {
        // The storage controller is built on the calling thread, which is the quota thread; only
        // the view changes are posted to the UI thread.
        final AccountStorageController storage = new AccountStorageController(loadedQuota, configuration,
                localization);
        runOnUiThread(new Runnable() {
            public void run() {
                quotaBar.setIndeterminate(false);
                if (!storage.isStorageAvailable()) {
                    quotaText.setText(localization.getLanguage("account_settings_quota_unavailable"));
                    quotaBar.setVisibility(View.GONE);
                    return;
                }
                boolean unlimited = storage.isQuotaUnlimited();
                quotaBar.setVisibility(unlimited ? View.GONE : View.VISIBLE);
                // The percentage is only computed for a limited quota above zero, which avoids
                // dividing by zero. For example, 250 used of 1000 gives a progress of 25.
                if (!unlimited && storage.getQuota() > 0) {
                    quotaBar.setProgress((int) (100 * storage.getUsedValue() / storage.getQuota()));
                }
                setQuota(storage.getQuotaLabel(), storage.getUsedLabel(),
                        StringUtil.getFileSizeAsHuman(storage.getFreeQuota(), localization),
                        storage.getUsedAmountLabel(), unlimited);
            }
        });
    }

    public void setQuota(final String total, final String used, final String free, final String percentageUsed,
                         final boolean unlimited) {
        runOnUiThread(new Runnable() {
            public void run() {
                // With used "2 GB" and percentageUsed "40%" the text becomes "2 GB\n40%". When
                // used is null or empty, the text is just "40%" with no leading line break. When
                // the quota is unlimited, the percentage is left out.
                StringBuilder text = new StringBuilder(used != null ? used : "");
                if (!unlimited && StringUtil.isNotNullNorEmpty(percentageUsed)) {
                    text.append(text.length() > 0 ? "\n" : "").append(percentageUsed);
                }
                quotaText.setText(text.toString());
            }
        });
    }

    public void disableQuota() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A hidden group also keeps onCreate from starting the quota read.
                quotaGroup.setVisibility(View.GONE);
            }
        });
    }

    public void endTrashPictureThread(int deletedItems) {
        setTrash(0, deletedItems);
    }

    public void endTrashVideoThread(int deletedItems) {
        setTrash(1, deletedItems);
    }

    public void endTrashTracksThread(int deletedItems) {
        setTrash(2, deletedItems);
    }

    public void endTrashFileThread(int deletedItems) {
        setTrash(3, deletedItems);
    }

    private void setTrash(final int kind, final int count) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The array is only written here on the UI thread, which is also where the
                // empty-trash click reads it. Unknown counts of -1 count as 0 in the total:
                // pictures 3, videos unknown, tracks 2 and files 0 give "5".
                trash[kind] = count;
                int total = 0;
                for (int n : trash) {
                    total += Math.max(n, 0);
                }
                trashText.setText(StringUtil.replaceAll(
                        localization.getLanguage("placeholder_acct_settings_storage_trash"), "${N}",
                        String.valueOf(total)));
            }
        });
    }

    // ------------------------------------------------------------------ profile

    public void setUsername(String username) {
        // The username is only kept for getUserName; no view shows it.
        this.username = username;
    }

    public String getUserName() {
        return username;
    }

    public void setAccountName(final String name) {
        // The name is stored at once on the calling thread, so getAccountName returns it even
        // before the posted view update has run.
        accountName = name;
        runOnUiThread(new Runnable() {
            public void run() {
                accountNameView.setText(name);
            }
        });
    }

    public String getAccountName() {
        return accountName;
    }

    public void changeUsernameWithAccountOwner(String username) {
        setAccountName(username);
    }

    public void setFirstName(String firstName) {
        setField(firstNameField, firstName);
    }

    public void setLastName(String lastName) {
        setField(lastNameField, lastName);
    }

    public void setPhoneNumber(String phoneNumber) {
        setField(phoneField, phoneNumber);
    }

    public void setEmailAddress(String value) {
        setField(emailField, value);
    }

    private void setField(final EditText field, final String value) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null value shows as an empty field. Setting the text fires the shared watcher,
                // so each value loaded here also updates the save button.
                field.setText(value != null ? value : "");
            }
        });
    }

    public String getFirstName() {
        return firstNameField.getText().toString();
    }

    public String getLastName() {
        return lastNameField.getText().toString();
    }

    public String getPhoneNumber() {
        return phoneField.getText().toString();
    }

    public String getEmailAddress() {
        return emailField.getText().toString();
    }

    /**
     * The save button is enabled while the fields differ from the stored profile.
     */
    public void updateUserProfileChanges() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The watcher can fire before the controller exists; in that case the button stays
                // as it is.
                if (accountSettingsScreenController != null) {
                    saveButton.setEnabled(accountSettingsScreenController.checkForChanges());
                }
            }
        });
    }

    public void endUpdateUserProfile() {
        updateUserProfileChanges();
    }

    /**
     * The controller has stored the saved values in the configuration: the fields are shown again
     * from there.
     */
    public void profileUpdated(String firstName, String lastName, String phoneNumber, String email) {
        // Refilling the fields from the configuration fires the watcher, and the save button is
        // then recomputed against the stored profile.
        accountSettingsScreenController.initPersonalAccountSettingsTab();
        endUpdateUserProfile();
    }

    public void profileFailedToUpdate() {
        endUpdateUserProfile();
    }

    // ------------------------------------------------------------------ picture

    public void setPictureProfile(String username) {
        loadCachedPictureProfile();
    }

    /**
     * Rebuilds the picture fragment's view, which shows the picture stored in the configuration.
     */
    public void loadCachedPictureProfile() {
        runOnUiThread(new Runnable() {
            public void run() {
                Fragment picture = getSupportFragmentManager().findFragmentByTag(PICTURE_FRAGMENT_TAG);
                // The refresh is skipped when the fragment is not added or the activity is
                // finishing. Detaching and attaching the fragment rebuilds its view, so it reads
                // the picture again. commitAllowingStateLoss lets the refresh run after
                // onSaveInstanceState, where commit would throw.
                if (picture != null && picture.isAdded() && !isFinishing()) {
                    getSupportFragmentManager().beginTransaction().detach(picture).attach(picture)
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    public void endPictureProfileThread(byte[] imageData) {
        // Only data longer than one byte is stored; null, empty or one-byte data keeps the
        // previous picture, but the view is refreshed either way.
        if (imageData != null && imageData.length > 1) {
            configuration.setUserPicture(imageData);
            // The picture is saved before the refresh, so the rebuilt fragment reads the new one.
            configuration.save();
        }
        loadCachedPictureProfile();
    }

    // ------------------------------------------------------------------ exit

    public void performExit() {
        finish();
    }

    public void notifyAccountChange() {
        finish();
    }

    public void disconnectCast() {
        // Only sends the disconnect message on the bus; the disconnect itself is done by whatever
        // receives that message.
        Bus.getInstance().sendMessage(new Cast.DisconnectCastMessage());
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.ACCOUNT_SETTINGS_SCREEN_ID;
    }
}
