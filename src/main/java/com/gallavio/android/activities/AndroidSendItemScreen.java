/*
 * Backs the send-items activity: onCreate binds the layout's views and wires the contact picker,
 * album-creation and send buttons. It then hands itself to the SendItemScreenController, whose
 * initScreen decides which rows appear by calling the add methods back. Those callbacks may come
 * from any thread, so each one posts its view work with runOnUiThread. Album and privacy choices
 * are kept in the albums and privacies lists, whose indexes match the spinner positions.
 * Recipients flow both ways: picked contacts go to the controller and are drawn by addChips, while
 * typed text goes back to the controller except during addChips's own setText.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateExternalServiceAlbumController;
import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The send item screen (screen 8), driven by the SendItemScreenController: shows what the items
 * are sent with, the fields the service needs (recipients picked from the contacts or typed,
 * subject, description, album, privacy), the items' thumbnails and the terms, and sends on the
 * send button. Where the service can make albums, the album selector offers a new one: the user
 * types its name and creates it on the service, and it becomes the selected album.
 */
public class AndroidSendItemScreen extends BasicActivity implements SendItemScreen {

    private static final String TAG_LOG = AndroidSendItemScreen.class.getSimpleName();

    /**
     * Request code that ties the contact picker's result in onActivityResult to the intent started
     * by the contacts button.
     */
    private static final int PICK_CONTACT_REQUEST = 1;

    private Controller controller;
    private SendItemScreenController sendController;
    private Localization localization;

    private TextView accountInfo;
    private View recipientsRow;
    private EditText toField;
    private EditText subjectField;
    private EditText descriptionField;
    private Spinner albumSpinner;
    private View newAlbumRow;
    private Spinner privacySpinner;
    private LinearLayout thumbnails;
    private TextView terms;
    /**
     * True only while addChips writes the recipients into toField, so the TextWatcher does not
     * report that text to the controller as typed input.
     */
    private boolean showingChips;

    /**
     * Albums in spinner order; albumAdapter holds only their names, so index i in both refers to
     * the same album.
     */
    private final List<Album> albums = new ArrayList<Album>();
    private ArrayAdapter<String> albumAdapter;
    /**
     * Privacy values as shown in privacySpinner, converted to strings; getSelectedPrivacy returns
     * the entry at the spinner's position.
     */
    private final List<String> privacies = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_item);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        accountInfo = (TextView) findViewById(R.id.senditem_lblaccountinfo);
        recipientsRow = findViewById(R.id.senditem_recipients);
        toField = (EditText) findViewById(R.id.senditem_txtto);
        subjectField = (EditText) findViewById(R.id.senditem_txtsubject);
        descriptionField = (EditText) findViewById(R.id.senditem_txtdescription);
        albumSpinner = (Spinner) findViewById(R.id.senditem_spnalbum);
        newAlbumRow = findViewById(R.id.senditem_newalbum);
        privacySpinner = (Spinner) findViewById(R.id.senditem_spnprivacy);
        thumbnails = (LinearLayout) findViewById(R.id.senditem_thumbnails);
        terms = (TextView) findViewById(R.id.senditem_lblterms);

        toField.setHint(localization.getLanguage("send_item_to_hint"));
        subjectField.setHint(localization.getLanguage("send_item_subject_hint"));
        descriptionField.setHint(localization.getLanguage("send_item_description_hint"));
        // Starts empty; showAlbums refills it from albums whenever updateAlbums or
        // addAlbumAndMarkAsDefault changes the list.
        albumAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(albumAdapter);

        Button contacts = (Button) findViewById(R.id.senditem_btncontacts);
        contacts.setText(localization.getLanguage("send_item_pick_contact"));
        contacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_PICK on the contacts table returns a contact URI, whose last path segment
                // readEmails uses as the contact id.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        PICK_CONTACT_REQUEST);
            }
        });
        // Final so the create button's listener can read the typed name at click time.
        final EditText newAlbumName = (EditText) findViewById(R.id.senditem_txtnewalbum);
        newAlbumName.setHint(localization.getLanguage("label_picker_new_label_hint"));
        Button createAlbum = (Button) findViewById(R.id.senditem_btncreatealbum);
        createAlbum.setText(localization.getLanguage("label_picker_create"));
        createAlbum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAlbum(newAlbumName.getText().toString().trim());
            }
        });
        Button send = (Button) findViewById(R.id.senditem_btnsend);
        send.setText(localization.getLanguage("send_item_send"));
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // sendController is assigned further down in onCreate, and click listeners only
                // run after onCreate returns, so it is set by the time this runs.
                sendController.sendItems();
            }
        });

        sendController = controller.getSendItemScreenController();
        sendController.setScreen(this);
        // Passes true only on a fresh start, not when the activity is recreated from saved state;
        // the controller then calls the add methods to show the rows the service needs.
        sendController.initScreen(savedInstanceState == null);

        // Typed after initScreen, so the recipients the controller put in the field are not
        // reported back to it as typed text
        toField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!showingChips) {
                    sendController.updateRecipientText(s.toString());
                }
            }
        });
    }

    /**
     * Creates the album of the given name (the service's "title" attribute) on the service, with
     * the privacy chosen on the screen; once made it is added to the selector and selected. A
     * required name left empty is refused with a message.
     */
    private void createAlbum(String name) {
        // A new album controller is made on each click, bound to the service the send controller
        // uses at that moment.
        CreateExternalServiceAlbumController albumController =
                new CreateExternalServiceAlbumController(controller, sendController.getService(), this);
        // The click listener already trimmed the name, so a name of only spaces counts as empty;
        // an empty name is still sent when the service does not require a title.
        if (name.length() == 0 && albumController.isFieldRequired("title")) {
            controller.getDisplayManager().showMessage(this, localization.getLanguage("send_item_album_name_required"));
            return;
        }
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("title", name);
        // The privacy may be null when the privacy selector was never filled or has no entries.
        albumController.startCreationAlbum(getSelectedPrivacy(), attributes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A contact was picked: its one address becomes a recipient; with several the user chooses
     * which, with none the user is told.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, cancelled picks and results without a contact URI are
        // ignored.
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Vector<ContactShareViaService> emails = readEmails(data.getData());
        if (emails.isEmpty()) {
            sendController.showNoMailForSelectedContact();
        } else if (emails.size() == 1) {
            // A single address needs no choice: it is set directly and the field is redrawn at
            // once with addChips, while with several the choice is left to the controller.
            sendController.setRecipient(emails.get(0));
            addChips();
        } else {
            sendController.setRecipientFromEmailsOfSelectedContact(emails);
        }
    }

    private Vector<ContactShareViaService> readEmails(Uri contactUri) {
        Vector<ContactShareViaService> emails = new Vector<ContactShareViaService>();
        // The picked URI ends with the contact id; for example, a URI ending in /contacts/42 gives
        // "42", which filters the Email data rows.
        String contactId = contactUri.getLastPathSegment();
        // One row comes back per email address of the contact, with the display name in column 0
        // and the address in column 1, matching the getString indexes below.
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {contactId}, null);
        // With no cursor there are no addresses, which onActivityResult reports as a contact
        // without mail.
        if (c == null) {
            return emails;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(1);
                String name = c.getString(0);
                // Rows without an address are skipped; a missing name falls back to the address as
                // the shown name.
                if (!StringUtil.isNullOrEmpty(address)) {
                    emails.add(new ContactShareViaService(StringUtil.isNullOrEmpty(name) ? address : name, address));
                }
            }
        } catch (Exception e) {
            // On a read failure the addresses read so far are still returned, and the finally
            // block closes the cursor either way.
            Log.error(TAG_LOG, "Cannot read the contact's addresses", e);
        } finally {
            c.close();
        }
        return emails;
    }

    //------------------------------------------------------------------ SendItemScreen

    public String getToRecipients() {
        // Trimmed, so a field holding only spaces reads as empty.
        return toField.getText().toString().trim();
    }

    public String getSubject() {
        return subjectField.getText().toString();
    }

    public String getDescription() {
        return descriptionField.getText().toString();
    }

    public String getSelectedPrivacy() {
        int selected = privacySpinner.getSelectedItemPosition();
        // Returns null when nothing is selected (position -1) or the position lies outside the
        // list, for example before addPrivacySelector has run.
        return selected >= 0 && selected < privacies.size() ? privacies.get(selected) : null;
    }

    public Album getSelectedAlbum() {
        int selected = albumSpinner.getSelectedItemPosition();
        // Returns null when nothing is selected or the position lies outside albums, for example
        // before any albums were loaded.
        return selected >= 0 && selected < albums.size() ? albums.get(selected) : null;
    }

    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Goes through super so the call reaches the activity's title setter; an
                // unqualified setTitle(title) would resolve to this String overload and call
                // itself.
                AndroidSendItemScreen.super.setTitle(title);
            }
        });
    }

    /**
     * @param accountName the text telling what is sent and with which account
     * @param emailAddress the name of the service
     */
    public void setAccountInfo(final String accountName, String emailAddress) {
        runOnUiThread(new Runnable() {
            public void run() {
                accountInfo.setText(accountName);
            }
        });
    }

    public void addItemsThumbnails(final Vector<Tuple> items, int height) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Rebuilt from scratch on each call, so repeated calls replace the thumbnails
                // rather than adding more.
                thumbnails.removeAllViews();
                for (Tuple item : items) {
                    ThumbnailView view = sendController.createThumbnailView(item);
                    // Only thumbnail views that are Android views can be added to the layout; a
                    // null or non-View result is skipped.
                    if (view instanceof View) {
                        thumbnails.addView((View) view);
                    }
                }
            }
        });
    }

    public void addToRecipient(String serviceName) {
        runOnUiThread(new Runnable() {
            public void run() {
                recipientsRow.setVisibility(View.VISIBLE);
            }
        });
    }

    public void addSubject(final SourcePlugin sourcePlugin, final int count) {
        runOnUiThread(new Runnable() {
            public void run() {
                subjectField.setVisibility(View.VISIBLE);
                // An existing subject, whether typed or restored, is kept; the default is filled
                // in only when the field is empty.
                if (subjectField.getText().length() == 0) {
                    String subject = localization.getLanguageWithNumber("share_via_email_description",
                            sourcePlugin.getTag(), count);
                    // Any ${SOURCE} left in the localized text is replaced by the source plugin's
                    // tag.
                    subjectField.setText(StringUtil.replaceAll(subject, "${SOURCE}", sourcePlugin.getTag()));
                }
            }
        });
    }

    public void addDescription() {
        runOnUiThread(new Runnable() {
            public void run() {
                descriptionField.setVisibility(View.VISIBLE);
            }
        });
    }

    public void addPrivacySelector(final Vector privacyList, final String defaultPrivacy) {
        runOnUiThread(new Runnable() {
            public void run() {
                privacies.clear();
                if (privacyList != null) {
                    for (Object p : privacyList) {
                        // String.valueOf turns each entry, of any type, into its shown text; a
                        // null entry becomes "null".
                        privacies.add(String.valueOf(p));
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AndroidSendItemScreen.this,
                        android.R.layout.simple_spinner_item, privacies);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                privacySpinner.setAdapter(adapter);
                // indexOf compares with equals, so the default must match a listed value exactly;
                // otherwise the spinner keeps its first entry.
                int selected = privacies.indexOf(defaultPrivacy);
                if (selected >= 0) {
                    privacySpinner.setSelection(selected);
                }
                privacySpinner.setVisibility(View.VISIBLE);
            }
        });
    }

    public void addAlbumSelector() {
        runOnUiThread(new Runnable() {
            public void run() {
                albumSpinner.setVisibility(View.VISIBLE);
                // The new-album row appears only where the controller says the service can create
                // albums.
                if (sendController.isAlbumCreationPossible()) {
                    newAlbumRow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void updateAlbums(final Vector newAlbums, final Album selectedAlbum) {
        runOnUiThread(new Runnable() {
            public void run() {
                albums.clear();
                if (newAlbums != null) {
                    for (Object a : newAlbums) {
                        // The Vector is raw, so each entry is cast to Album as it is copied.
                        albums.add((Album) a);
                    }
                }
                showAlbums(selectedAlbum);
            }
        });
    }

    public void addAlbumAndMarkAsDefault(final Album album) {
        runOnUiThread(new Runnable() {
            public void run() {
                albums.add(album);
                // The controller's default is updated before showAlbums selects the album, so the
                // spinner and the controller agree on the new album.
                sendController.updateDefaultAlbum(album);
                showAlbums(album);
            }
        });
    }

    private void showAlbums(Album selectedAlbum) {
        // Called only from runOnUiThread blocks; the adapter is refilled from albums so that
        // spinner positions keep matching list indexes.
        albumAdapter.clear();
        for (Album a : albums) {
            albumAdapter.add(a.getName());
        }
        // indexOf compares with Album.equals; if the album is not found, the spinner keeps its
        // current position.
        int selected = albums.indexOf(selectedAlbum);
        if (selected >= 0) {
            albumSpinner.setSelection(selected);
        }
    }

    /**
     * Shows the recipients the controller holds, by name, in the recipients field.
     */
    public void addChips() {
        runOnUiThread(new Runnable() {
            public void run() {
                List<String> names = new ArrayList<String>();
                for (ContactShareViaService recipient : sendController.getRecipients()) {
                    names.add(recipient.getName());
                }
                // setText fires afterTextChanged synchronously, so the flag is raised around it,
                // and the finally block lowers it even if setText throws.
                showingChips = true;
                try {
                    // Names are joined by single spaces; for example, recipients named Ann and Bob
                    // show as "Ann Bob".
                    toField.setText(TextUtils.join(" ", names));
                } finally {
                    showingChips = false;
                }
                // Moves the cursor to the end so further typing follows the names.
                toField.setSelection(toField.getText().length());
            }
        });
    }

    public void setTermsInfo(final String labelText, final String linkText, final String linkUrl) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The label is HTML-escaped so it shows literally; the link text is escaped the
                // same way so it can be found in it, so "Read the terms" with link text "terms"
                // becomes "Read the <a href=...>terms</a>".
                String html = TextUtils.htmlEncode(labelText);
                // A link is made only when both the link text and the URL are present; otherwise
                // the plain label is shown.
                if (!StringUtil.isNullOrEmpty(linkUrl) && !StringUtil.isNullOrEmpty(linkText)) {
                    // replaceAll turns every occurrence of the link text in the label into the
                    // link.
                    html = StringUtil.replaceAll(html, TextUtils.htmlEncode(linkText),
                            "<a href=\"" + TextUtils.htmlEncode(linkUrl) + "\">" + TextUtils.htmlEncode(linkText) + "</a>");
                }
                terms.setText(Html.fromHtml(html));
                // Without LinkMovementMethod the anchor would show but not respond to taps.
                terms.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    //------------------------------------------------------------------ Screen

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SEND_ITEM_SCREEN_ID;
    }
}
