/*
 * Holds a family's client-side data: its metadata (id and name), a vector of members and a vector
 * of invites. The constructor stores these and the getters return them unchanged. Members and
 * invites both implement FamilyItem, so getAllFamilyItems can merge them into one list whose
 * elements report their kind through a type code. A member builds its display name by falling back
 * across name, phone, email and user id. An invite turns its status and expiry into localized text
 * through the Controller's localization.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.DateUtil;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Value class for Family entity
 */
public class FamilyModel {
	
    /**
     * Shared placeholder model with metadata id -1, an empty name and no members or invites, so
     * isEmpty returns true for it.
     */
    public static final FamilyModel EMPTY_MODEL = new FamilyModel(new FamilyModelMetadata(-1, ""), new Vector<Member>(), new Vector<Invite>());
    
    FamilyModelMetadata metadata;
    Vector<Member> members;
    Vector<Invite> invites;
    
    /**
     * Stores the given vectors directly, and the getters return these same instances, so changes
     * made through a getter's result are seen by the model.
     */
    public FamilyModel(FamilyModelMetadata metadata, Vector<Member> members, Vector<Invite> invites) {
        super();
        this.metadata = metadata;
        this.members = members;
        this.invites = invites;
    }
    
    public FamilyModelMetadata getFamilyModelMetadata(){
        return metadata;
    }
    
    /**
     * @return true if there are no members in this family model; false otherwise
     */
    public boolean isEmpty(){
        // Only members count here, so a model with invites but no members is reported empty.
        return getMembers().size() == 0;
    }
    
    public Vector<Member> getMembers(){
        return members;
    }
    
    public Vector<Invite> getInvites() {
        return invites;
    }
    
    public Vector<FamilyItem> getAllFamilyItems(){
        // Builds a new vector with all members first, in their order, followed by all invites.
        // Adding to or removing from the result leaves the model's own vectors unchanged, though
        // the elements are the same objects.
        Vector<FamilyItem> result = new Vector<FamilyItem>();
        Vector<Member> members = getMembers();
        Vector<Invite> invites = getInvites();
        
        Iterator<Member> iterator = members.iterator();
        while (iterator.hasNext()){
            Member member = iterator.next();
            result.add(member);
        }
        
        Iterator<Invite> inviteIterator = invites.iterator();
        while(inviteIterator.hasNext()) {
            Invite ticket = inviteIterator.next();
            result.add(ticket);
        }
        
        return result;
    }

    /**
     * Value class for family member entity
     *
     */
    public static class Member implements FamilyItem {
        public long familyId;
        public String userId;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public String emailAddress;
        public boolean isOwner;

        public Member() {}

        public Member(long familyId, String userId, String firstName, String lastName, String phoneNumber, String emailAddress, boolean isOwner) {
            this.familyId = familyId;
            this.userId = userId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.phoneNumber = phoneNumber;
            this.emailAddress = emailAddress;
            this.isOwner = isOwner;
        }
        
        /**
         * @return a name between first, last name, phone number, email address or user id in this order,
         * depending on which field is set first 
         */
        public String getVisibleName(){
            // Each later fallback runs only while the buffer is still empty. For example,
            // firstName "Ann" and lastName "Lee" give "Ann Lee". With no names, phone "555" and an
            // email set give "555". With nothing set, the result is an empty string.
            StringBuffer displayName = new StringBuffer();
            if(StringUtil.isNotNullNorEmpty(firstName)){
                displayName.append(firstName);
            }
            if(StringUtil.isNotNullNorEmpty(lastName)){
                // The space is added only when a first name is already in the buffer, so a last
                // name on its own has no leading space.
                if(displayName.length() > 0){
                    displayName.append(" ");
                }
                displayName.append(lastName);
            }
            if(displayName.length() == 0 && StringUtil.isNotNullNorEmpty(phoneNumber)){
                displayName.append(phoneNumber);
            }
            if(displayName.length() == 0 && StringUtil.isNotNullNorEmpty(emailAddress)){
                displayName.append(emailAddress);
            }
            if(displayName.length() == 0 && StringUtil.isNotNullNorEmpty(userId)){
                displayName.append(userId);
            }
            return displayName.toString();
        }

        /**
         * @inheritDoc
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Member member = (Member) o;
            // familyId is not compared, so members that differ only in family compare equal. The
            // optional fields treat two nulls as equal, while userId is compared directly with
            // equals.
            return isOwner == member.isOwner &&
                    userId.equals(member.userId) &&
                    ((firstName != null) ? firstName.equals(member.firstName) : member.firstName == null) &&
                    ((lastName != null) ? lastName.equals(member.lastName) : member.lastName == null) &&
                    ((phoneNumber != null) ? phoneNumber.equals(member.phoneNumber) : member.phoneNumber == null) &&
                    ((emailAddress != null) ? emailAddress.equals(member.emailAddress) : member.emailAddress == null);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals and treats nulls the same way, so equal members
            // produce equal hash codes; familyId is left out to match.
            int result = userId.hashCode();
            result = 31 * result + ((firstName != null) ? firstName.hashCode() : 0);
            result = 31 * result + ((lastName != null) ? lastName.hashCode() : 0);
            result = 31 * result + ((phoneNumber != null) ? phoneNumber.hashCode() : 0);
            result = 31 * result + ((emailAddress != null) ? emailAddress.hashCode() : 0);
            result = 31 * result + (isOwner ? 1 : 0);
            return result;
        }

        @Override
        public int getFamilyItemType() {
            // Lets code that walks the mixed list from getAllFamilyItems tell members from invites
            // without instanceof.
            return FamilyItem.FAMILY_ITEM_USER;
        }
        
        
    }
    
    public static class FamilyModelMetadata{
        long id;
        String name;
        
        public FamilyModelMetadata (long id, String name){
            this.id = id;
            this.name = name;
        }
        
        public long getId(){
            return id;
        }
        
        public String getName(){
            return name;
        }
    }

    /**
     * Value class for invitation entity
     *
     */
    public static class Invite implements FamilyItem{
        
        /**
         * Status code for pending invites, and the only key in the description map.
         */
        public static final String INVITE_STATUS_PENDING = "P";
        
        /**
         * Filled once at class initialization; maps a status code to the localization key that
         * getStatusDescription looks up.
         */
        private static HashMap<String, String> statusDescrptions = generateStatusDescriptions();
        
        String email;
        String status;
        long expireDate;
        private long familyId;
        
        /**
         * Creates one pending invite per email, each with expireDate 0 and the given familyId;
         * passing no emails gives an empty vector.
         */
        public static Vector<Invite> fromEmails(long familyId,String ... emails) {
            Vector<Invite> result = new Vector<Invite>();
            for(int i=0; i<emails.length; ++i) {
                result.add(new Invite(emails[i], familyId));
            }
            return result;
        }
        
        public Invite(String email, long familyId) {
            this(email, INVITE_STATUS_PENDING, 0, familyId);
        }
        
        public Invite(String email, String status, long expireDate, long familyId) {
            super();
            this.email = email;
            this.status = status;
            this.expireDate = expireDate;
            this.familyId = familyId;
        }
        
        public String getEmail() {
            return email;
        }
        
        public String getStatus() {
            return status;
        }
        
        public long getExpireDate() {
            return expireDate;
        }
        
        public long getFamilyid() {
            return familyId;
        }

        @Override
        public boolean equals(Object o) {
            // Only email and status decide equality; expireDate and familyId are ignored, and
            // hashCode uses the same two fields.
            boolean isEqual = false;
            if (this == o) isEqual = true;
            else if(o != null && getClass() == o.getClass()){ 
                Invite ticket = (Invite) o;
                isEqual = email.equals(ticket.email) && status.equals(ticket.status);                
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            int result = email.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }

        @Override
        public int getFamilyItemType() {
            return FamilyItem.FAMILY_ITEM_INVITE;
        }
        
        public String getStatusDescription(){
            // Days from now until expireDate, cast to int. A negative count, such as for an expiry
            // that has passed, is raised to 0.
            int normalizedDayCount = Math.max((int)DateUtil.getDaysBetweenTimeStamps(System.currentTimeMillis(), expireDate), 0);
            // The status's key and the day count go to the Controller's localization. For any
            // status other than pending, the map lookup returns null.
            String dayCountDescription = Controller.getInstance().getLocalization().getLanguageWithNumber(statusDescrptions.get(status) , normalizedDayCount);
            return dayCountDescription;
        }
        
        private static HashMap<String, String> generateStatusDescriptions(){
            HashMap<String, String> result = new HashMap<String, String>();
            result.put(INVITE_STATUS_PENDING, "family_invite_pending");
            return result;
        }

    }
    
    /**
     * Type codes returned by getFamilyItemType: 0 for members, 1 for invites.
     */
    public interface FamilyItem {
        public static final int FAMILY_ITEM_USER = 0;
        public static final int FAMILY_ITEM_INVITE = 1;
        public int getFamilyItemType();
    }
}
