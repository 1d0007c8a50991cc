/*
 * Runs family-account operations in the background as Android AsyncTasks. Each subclass calls one
 * FamilyHelper operation in doInBackground and turns any failure into a localized user message
 * instead of letting it propagate. The base class holds that message and, once the background work
 * finishes, reports either success or the message to an optional callback on the UI thread. The
 * operation name each subclass returns selects which message text FamilyHelper builds. Invite can
 * also be built with only a context, in which case it reports the outcome on the global Bus.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.bus.Bus;

import java.util.Arrays;
import java.util.Vector;

public class AndroidFamilyAsyncTasks {

    /**
     * T is the parameter type passed to execute; progress and result are Void. errorMessage stays
     * null on success, and a non-null value is what marks the run as failed.
     */
    public static abstract class FamilyAsyncTask<T> extends AsyncTask<T, Void, Void> {
        Context context;

        /**
         * May be null, in which case the outcome is not reported; Invite's one-argument
         * constructor assigns it after the super call.
         */
        FamilyOperationCallback callback;
        private String errorMessage = null;

        public FamilyAsyncTask(Context context, @Nullable FamilyOperationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public FamilyAsyncTask(Context context) {
            this(context, null);
        }

        /**
         * Runs on the UI thread after doInBackground returns, so the callback sees the error
         * message recorded there.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(callback != null) {
                if(errorMessage != null) {
                    callback.onFamilyOperationFailure(errorMessage);
                } else {
                    callback.onFamilyOperationSuccess();
                }
            }
        }

        /**
         * A SapiException yields a message specific to the server error and this operation, while
         * the no-argument form below gives this operation's generic message. Both only record the
         * message; reporting happens in onPostExecute.
         */
        protected void retrieveErrorMessage(SapiException e) {
            errorMessage = FamilyHelper.getInstance().getFamilyUserMessageErrorFromException(e, getFamilyOpName());
        }

        protected void retrieveErrorMessage() {
            errorMessage = FamilyHelper.getInstance().getFamilyUserMessageGenericError(getFamilyOpName());
        }

        /**
         * @return The name of this task, used to build the user error messages.
         */
        protected abstract String getFamilyOpName();

    }

    public static class UpdateFamilyMembers extends FamilyAsyncTask<String> {

        private static final String TAG_LOG = RemoveFamilyUser.class.getSimpleName();

        public UpdateFamilyMembers(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "updatingfamily";
        }

        @Override
        protected Void doInBackground(String... params) {
            // The assertion checks only the parameter count and runs only when assertions are
            // enabled. SapiException is caught before Exception so that it gets the specific
            // message, and any other exception gets the generic one.
            assert params.length == 1;
            FamilyHelper helper = FamilyHelper.getInstance();

            try {
                helper.updateFamilyMembersAndEnabledStatus();
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }
            return null;
        }
    }

    public static class RemoveFamilyUser extends FamilyAsyncTask<String> {

        private static final String TAG_LOG = RemoveFamilyUser.class.getSimpleName();

        public RemoveFamilyUser(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "removeuser";
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] names the user to remove; the helper does the removal and the family
            // update in a single call.
            assert params.length == 1;
            FamilyHelper helper = FamilyHelper.getInstance();

            try {
                helper.removeUserAndUpdate(params[0]);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    public static class RemoveInvites extends FamilyAsyncTask<String> {

        private static final String TAG_LOG = RemoveInvites.class.getSimpleName();

        public RemoveInvites(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "removeinvite";
        }

        @Override
        protected Void doInBackground(String... params) {
            FamilyHelper helper = FamilyHelper.getInstance();
            // Every parameter is an email whose invite is withdrawn. The returned invites are
            // stored only if the removal succeeds, because a throw skips storeFamilyInvites.
            Vector<String> emails = new Vector<String>(Arrays.asList(params));
            try {
                Vector<FamilyModel.Invite> invitesModel = helper.removeInvites(emails);
                helper.storeFamilyInvites(invitesModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    public static class Save extends FamilyAsyncTask<Void> {

        public static final String TAG_LOG = Save.class.getSimpleName();

        public Save(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "savefamily";
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The model is stored only after saveFamily returns, so a failure there leaves the
                // stored model untouched.
                FamilyModel newModel = FamilyHelper.getInstance().saveFamily();
                FamilyHelper.getInstance().storeFamilyModel(newModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    public static class Delete extends FamilyAsyncTask<Void> {

        public static final String TAG_LOG = Delete.class.getSimpleName();

        public Delete(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "deletefamily";
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Takes no parameters, so calling execute() with no arguments is enough.
                FamilyHelper.getInstance().deleteFamilyAndUpdate();
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    public static class Exit extends FamilyAsyncTask<Void> {

        public static final String TAG_LOG = Exit.class.getSimpleName();

        public Exit(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "exitfamily";
        }

        @Override
        protected Void doInBackground(Void... params) {
            FamilyHelper helper = FamilyHelper.getInstance();
            try {
                helper.exitFamilyAndUpdate();
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    public static class Invite extends FamilyAsyncTask<String> {

        private static final String TAG_LOG = Invite.class.getSimpleName();
        /**
         * Starts as an empty array so the failure message always has an array to carry. It is
         * assigned on the background thread and read by the default callback after the task
         * finishes.
         */
        private String[] addresses = new String[0];

        /**
         * With only a context, the null callback is replaced by one that posts a
         * FamilyInvitesMessage on the Bus. Success posts a plain message; failure posts one
         * carrying the error text and the requested addresses.
         */
        public Invite(Context containerActivity) {
            super(containerActivity);
            this.callback = new FamilyOperationCallback() {
                @Override
                public void onFamilyOperationSuccess() {
                    FamilyInvitesMessage message = new FamilyInvitesMessage(0);

                    Bus.getInstance().sendMessage(message);
                }

                @Override
                public void onFamilyOperationFailure(String errorMesssage) {
                    FamilyInvitesMessage failureMessage = new FamilyInvitesMessage(1, errorMesssage);
                    failureMessage.setAddresses(addresses);
                    Bus.getInstance().sendMessage(failureMessage);
                }
            };
        }

        public Invite(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getFamilyOpName() {
            return "invitefamily";
        }

        @Override
        protected Void doInBackground(String... params) {
            FamilyHelper helper = FamilyHelper.getInstance();
            // Set before the network call, so the addresses reach the failure callback however the
            // call ends.
            addresses = params;
            Vector<String> emails = new Vector<String>(Arrays.asList(params));

            try {
                Vector<FamilyModel.Invite> invitesModel = helper.inviteMembers(emails);
                helper.storeFamilyInvites(invitesModel);
            } catch (SapiException e) {
                retrieveErrorMessage(e);
            } catch (Exception e) {
                retrieveErrorMessage();
            }

            return null;
        }
    }

    /**
     * Invoked at most once per task, on the UI thread from onPostExecute, and only when the task
     * was given a callback.
     */
    public interface FamilyOperationCallback {
        void onFamilyOperationSuccess();

        void onFamilyOperationFailure(String errorMesssage);
    }
}
