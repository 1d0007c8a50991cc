/*
 * Shows a "create your family" notification, but only when FamilyHelper reports that no family
 * exists yet.
 */
package com.gallavio.client.controller;

public class CreateFamilyNotifier extends NotificationProvider{
    public CreateFamilyNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public void trigger() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();

        if(!familyHelper.familyExists()){
            showNotification();
        }
    }

    @Override
    protected void onShowNotification() {
        // A fresh NotificationController is created on each display instead of reusing one.
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationCreateYourFamily();
    }
}
