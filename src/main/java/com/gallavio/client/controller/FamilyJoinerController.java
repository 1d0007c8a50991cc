/*
 * Holds the state of a family invite prompt (text, visibility, message type, progress) and redraws
 * it through four abstract hooks after every setter. handleInvite hides the prompt when no invite
 * token is pending. Otherwise it asks the user a localized question, pairing an accept task
 * supplied by the subclass with a refuse task that clears the stored token and hides the prompt.
 * Subclasses supply the view updates, the accept action and the question dialog.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

public abstract class FamilyJoinerController {

    public enum MessageType { GENERIC, SUCCESS, ERROR };

    protected boolean visible;
    protected String text;
    protected boolean progress;

    /**
     * Stays GENERIC until setMessageType is called.
     */
    protected MessageType messageType = MessageType.GENERIC;
    
    protected FamilyJoinerController() {
    }

    public void setText(String text) {
        this.text = text;
        updateView();
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        updateView();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        updateView();
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
        updateView();
    }

    /**
     * Each setter repaints all four aspects in this fixed order, so changing one field refreshes
     * the whole view.
     */
    protected void updateView() {
        updateText();
        updateVisibility();
        updateSuccess();
        updateProgress();
    }

    protected abstract void updateText();

    protected abstract void updateVisibility();

    protected abstract void updateSuccess();

    protected abstract void updateProgress();

    public void handleInvite(String pendingFamilyInviteToken) {
        // Both a null and an empty token count as no invite, and either one only hides the prompt.
        if(StringUtil.isNullOrEmpty(pendingFamilyInviteToken)) {
            this.setVisible(false);
        } else {
            Runnable acceptTask = getAcceptTask(pendingFamilyInviteToken);
            Runnable refuseTask = getRefuseTask();
            askQuestion(Controller.getInstance().getLocalization()
                    .getLanguage("family_invite_pending_join_question"),
                    Controller.getInstance().getLocalization()
                            .getLanguage("family_invite_accept_invite"),
                    Controller.getInstance().getLocalization()
                            .getLanguage("family_invite_decline_invite"),
                    acceptTask,
                    refuseTask);
        }
    }

    private Runnable getRefuseTask() {
        return new Runnable() {
            public void run() {
                // Clears the pending invite token from the global properties before hiding the
                // prompt, so declining leaves no token stored there.
                Controller.getGlobalProperties()
                        .remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                setVisible(false);
            }
        };
    }

    /**
     * Get the task to be executed on invite confirm
     * @return task
     */
    protected abstract Runnable getAcceptTask(final String pendingFamilyInviteToken);

    /**
     * Asks user a question and gives possibility to execute tasks on yes/no
     *
     * @param text question
     * @param acceptText accept button text
     * @param refuseText refuse button text
     * @param onAccept task on accept
     * @param onRefuse task on refuse
     */
    protected abstract void askQuestion(String text, String acceptText, String refuseText,
                               final Runnable onAccept, final Runnable onRefuse);
    
}
