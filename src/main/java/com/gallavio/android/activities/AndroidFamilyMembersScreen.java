/*
 * Shows the user's family as one list: the members first, then the pending invites, with only the
 * buttons that fit the user's role. updateView rebuilds all of it from FamilyHelper's stored
 * model. Each action runs as an asynchronous task whose ResultCallback redraws the screen. Any
 * FamilyModelChangeBusMessage also redraws it on the UI thread, so the view follows the model
 * whoever changes it. The bus handler is registered in onCreate and unregistered in onDestroy. The
 * server refresh starts only on a fresh start, not when the activity is recreated from saved
 * state.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The family members screen (screen 34): the members and pending invites of the user's family,
 * read through FamilyHelper and refreshed from the server when the screen opens. Creating the
 * family, inviting (screen 35), removing a member or an invite (owner), leaving (member) and
 * deleting the family (owner) run as AndroidFamilyAsyncTasks.
 */
public class AndroidFamilyMembersScreen extends BasicActivity implements Screen, BusMessageHandler {

    private Controller controller;
    private Localization localization;
    private DisplayManager displayManager;
    private FamilyHelper familyHelper;

    private TextView status;
    private ListView list;
    private Button createButton;
    private Button inviteButton;
    private Button leaveButton;

    /** The rows of the list: a Member or an Invite each. */
    private final List<Object> rows = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_family_members);
        controller = AppInitializer.i(this).getController();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        familyHelper = FamilyHelper.getInstance();
        setTitle(localization.getLanguage("family_members_title"));

        status = (TextView) findViewById(R.id.family_members_status);
        list = (ListView) findViewById(R.id.family_members_list);
        createButton = (Button) findViewById(R.id.family_members_create);
        inviteButton = (Button) findViewById(R.id.family_members_invite);
        leaveButton = (Button) findViewById(R.id.family_members_leave);
        createButton.setText(localization.getLanguage("family_members_create"));
        inviteButton.setText(localization.getLanguage("family_members_invite"));

        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createFamily();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayManager.showScreenFromParent(Controller.INVITE_FAMILY_MEMBERS_SCREEN_ID,
                        AndroidFamilyMembersScreen.this);
            }
        });
        leaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                leaveOrDeleteFamily();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rows directly, because updateView adds each row to rows in the
                // same order as its text to the adapter's list. Changing the order of one without
                // the other would act on the wrong member or invite.
                rowSelected(rows.get(position));
            }
        });

        // Registered before the first updateView and the refresh task, so any family model change
        // posted while the screen is open reaches receiveMessage.
        Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);
        updateView();
        // After recreation from saved state, for example after rotation, the stored model is shown
        // without asking the server again.
        if (savedInstanceState == null) {
            new AndroidFamilyAsyncTasks.UpdateFamilyMembers(this, null).execute("");
        }
    }

    @Override
    protected void onDestroy() {
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        super.onDestroy();
    }

    /**
     * Shows the stored family: the members and invites, and the actions the user may take.
     */
    private void updateView() {
        FamilyModel model = familyHelper.getFamilyModel();
        // A family counts as existing only when it has at least one member. With no members, only
        // the create button is shown, although any stored invites are still listed.
        boolean exists = !model.getMembers().isEmpty();
        // exists is checked first, so isUserFamilyOwner is not asked when there is no family.
        // owner only decides whether the leave button reads as delete or leave.
        boolean owner = exists && familyHelper.isUserFamilyOwner();

        // rows and texts are filled in step, members first and then invites, so the same position
        // in both lists names the same row.
        rows.clear();
        List<String> texts = new ArrayList<String>();
        for (FamilyModel.Member m : model.getMembers()) {
            rows.add(m);
            String text = m.getVisibleName();
            if (m.isOwner) {
                // The owner and me tags are appended after the visible name. A user who owns the
                // family gets both tags, in that order.
                text += " " + localization.getLanguage("family_members_owner");
            }
            if (FamilyHelper.isMe(m)) {
                text += " " + localization.getLanguage("family_members_me");
            }
            texts.add(text);
        }
        for (FamilyModel.Invite invite : model.getInvites()) {
            rows.add(invite);
            // The localized invite text carries a ${EMAIL} placeholder, which is replaced by the
            // invited address.
            texts.add(StringUtil.replaceAll(localization.getLanguage("family_members_invited"),
                    "${EMAIL}", invite.getEmail()));
        }
        // A new adapter replaces the whole list on each redraw; no row is updated in place.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));

        // The member count is passed to getLanguageWithNumber, so the status line can state how
        // many members the family has.
        status.setText(exists
                ? localization.getLanguageWithNumber("family_members_count", model.getMembers().size())
                : localization.getLanguage("family_members_no_family"));
        createButton.setVisibility(exists ? View.GONE : View.VISIBLE);
        inviteButton.setVisibility(exists ? View.VISIBLE : View.GONE);
        leaveButton.setVisibility(exists ? View.VISIBLE : View.GONE);
        leaveButton.setText(localization.getLanguage(owner ? "family_members_delete" : "family_members_leave"));
    }

    private void createFamily() {
        if (!displayManager.isConnectionAvailableOrDisplayMessage(this,
                localization.getLanguage("no_connection_toast"))) {
            return;
        }
        new AndroidFamilyAsyncTasks.Save(this, new ResultCallback()).execute();
    }

    private void leaveOrDeleteFamily() {
        // The role is read when the button is pressed and captured as final. The confirmed action
        // therefore matches the question shown, even if the model changes while the dialog is
        // open.
        final boolean owner = familyHelper.isUserFamilyOwner();
        String question = localization.getLanguage(owner ? "family_members_delete_question"
                : "family_members_leave_question");
        displayManager.askYesNoQuestion(this, question, new Runnable() {
            public void run() {
                if (owner) {
                    new AndroidFamilyAsyncTasks.Delete(AndroidFamilyMembersScreen.this, new ResultCallback())
                            .execute();
                } else {
                    new AndroidFamilyAsyncTasks.Exit(AndroidFamilyMembersScreen.this, new ResultCallback())
                            .execute();
                }
            }
        }, null, 0);
    }

    /**
     * The owner removes a member (not himself) or withdraws a pending invite.
     */
    private void rowSelected(Object row) {
        // Members who are not the owner can tap rows, but nothing happens.
        if (!familyHelper.isUserFamilyOwner()) {
            return;
        }
        if (row instanceof FamilyModel.Member) {
            final FamilyModel.Member member = (FamilyModel.Member) row;
            // The owner's own row is ignored; the owner's way out is the delete button, which
            // removes the whole family.
            if (FamilyHelper.isMe(member)) {
                return;
            }
            String question = StringUtil.replaceAll(localization.getLanguage("family_members_remove_question"),
                    "${NAME}", member.getVisibleName());
            displayManager.askYesNoQuestion(this, question, new Runnable() {
                public void run() {
                    // A member is removed by user id, while an invite below is withdrawn by its
                    // e-mail address. Both reuse the same remove question, with ${NAME} filled in
                    // by the name or the address.
                    new AndroidFamilyAsyncTasks.RemoveFamilyUser(AndroidFamilyMembersScreen.this,
                            new ResultCallback()).execute(member.userId);
                }
            }, null, 0);
        } else if (row instanceof FamilyModel.Invite) {
            final FamilyModel.Invite invite = (FamilyModel.Invite) row;
            String question = StringUtil.replaceAll(localization.getLanguage("family_members_remove_question"),
                    "${NAME}", invite.getEmail());
            displayManager.askYesNoQuestion(this, question, new Runnable() {
                public void run() {
                    new AndroidFamilyAsyncTasks.RemoveInvites(AndroidFamilyMembersScreen.this,
                            new ResultCallback()).execute(invite.getEmail());
                }
            }, null, 0);
        }
    }

    public void receiveMessage(BusMessage message) {
        // Bus messages can arrive off the UI thread, so the redraw is posted to it. The redraw is
        // skipped once the activity is finishing, because its views are about to go.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    updateView();
                }
            }
        });
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SHOW_FAMILY_MEMBERS_SCREEN_ID;
    }

    /**
     * Redraws the screen after a family operation, or tells why it failed.
     */
    private class ResultCallback implements AndroidFamilyAsyncTasks.FamilyOperationCallback {

        /**
         * Success and failure both redraw, since the stored model may have changed either way;
         * failure shows the server's message first.
         */
        public void onFamilyOperationSuccess() {
            updateView();
        }

        public void onFamilyOperationFailure(String errorMessage) {
            displayManager.showMessage(AndroidFamilyMembersScreen.this, errorMessage);
            updateView();
        }
    }
}
