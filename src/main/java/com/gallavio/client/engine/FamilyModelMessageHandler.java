/*
 * A bus handler that, when the family model changes, shows a "new members" notification if the new
 * model has user ids the old one lacked. receiveMessage filters for FamilyModelChangeBusMessage.
 * The handler then compares the sets of member user ids from the old and new models and, if that
 * difference is not empty, asks a NotificationController to show the notification. No comparison
 * is made when the old model is empty. runOnSeparateThread returns false.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FamilyModelMessageHandler implements BusMessageHandler {

    private Controller controller;

    public FamilyModelMessageHandler(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Messages of any other type are ignored.
        if (message instanceof FamilyModelChangeBusMessage) {
            FamilyModelChangeBusMessage familyModelMessage = (FamilyModelChangeBusMessage) message;
            handleFamilyModelChangeBusMessage(familyModelMessage);
        }
    }

    private void handleFamilyModelChangeBusMessage(FamilyModelChangeBusMessage message) {
        FamilyModel newModel = message.getNewModel();
        FamilyModel oldModel = message.getOldModel();
 
        // When the old model reports isEmpty(), no comparison or notification happens, even if the
        // new model has members.
        if (!oldModel.isEmpty()) {
            Set<String> newUserIds = newIdsInModel(oldModel, newModel);
            if (!newUserIds.isEmpty()) {
                notifyNewUsersInFamily(newModel, newUserIds);
            }
        }
    }
    /**
     * Returns the set difference of new ids minus old ids. For example, old {a, b} and new {b, c}
     * give {c}. Members that were removed are not reported, and duplicate ids count once.
     */
    protected Set<String> newIdsInModel(FamilyModel oldModel, FamilyModel newModel) {
        Set<String> oldModelIds = extractUserIds(oldModel);
        Set<String> newModelIds = extractUserIds(newModel);
        // extractUserIds builds a fresh set on each call, so removing elements here does not
        // change either model.
        newModelIds.removeAll(oldModelIds);
        return newModelIds;
    }

    private Set<String> extractUserIds(FamilyModel model) {
        Set<String> result = new HashSet<String>();
        Vector<FamilyModel.Member> members = model.getMembers();
        for (FamilyModel.Member member : members) {
            result.add(member.userId);
        }
        return result;
    }
    
    /**
     * Ignores the model and the ids and shows one plural notification, however many members
     * joined. Being protected, it can be overridden.
     */
    protected void notifyNewUsersInFamily(FamilyModel model, Set<String> userIds) {
        showNewMembersNotification();
    }

    private FamilyModel.Member findUserById(String userId, FamilyModel model) {
        Vector<FamilyModel.Member> members = model.getMembers();
        for (FamilyModel.Member member : members) {
            if (member.userId.equals(userId)) {
                return member;
            }
        }
        return null;
    }

    protected void showNewMemberNotification(String username) {
        // A new NotificationController is built for each notification from the stored controller.
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMemberInYourFamily(username);
    }
    
    protected void showNewMembersNotification() {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMembersInYourFamily();        
    }


    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

}
