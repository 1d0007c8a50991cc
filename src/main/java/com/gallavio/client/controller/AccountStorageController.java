/*
 * Keeps the account's quota, free space and soft-deleted space, and turns them into localized
 * labels for the account settings. The constructor first loads the values saved in the
 * configuration, then setAccountQuota replaces them with fresh values and saves them. Each label
 * method checks isStorageAvailable and then isQuotaUnlimited to pick a string key. It fills that
 * key's placeholders with sizes formatted using the localized MB and GB units.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.StringUtil;

public class AccountStorageController {

    /**
     * Sentinel quota value that marks an unlimited plan; isQuotaUnlimited compares the quota
     * against it.
     */
    protected static final Long UNLIMITED_QUOTA_SIZE = new Long(Long.MAX_VALUE);
    
    private long quota;
    private long freeQuota;
    private long softDelete;
    
    private Localization localization;
    private Configuration configuration;

    public AccountStorageController(AccountQuota accountQuota, Configuration configuration, Localization localization) {
        this.quota = configuration.getOldSpaceQuota();
        this.freeQuota = configuration.getOldSpaceFree();
        this.softDelete = configuration.getOldSpaceSoftDeleted();
        this.localization = localization;
        this.configuration = configuration;
        // Runs after the saved values are loaded, so a non-null quota replaces them at once.
        setAccountQuota(accountQuota);
    }

    public void setAccountQuota(AccountQuota accountQuota) {
        // A null quota leaves the cached values and the saved configuration untouched.
        if(accountQuota != null) {
            // Only values that differ are written to the configuration, and each setter's return
            // value becomes the new field value. The configuration is saved on every non-null
            // call, even when nothing changed.
            quota = quota != accountQuota.getQuota() ? configuration.setOldSpaceQuota(accountQuota.getQuota()) : quota;
            freeQuota = freeQuota != accountQuota.getFree() ? configuration.setOldSpaceFree(accountQuota.getFree()) : freeQuota;
            softDelete = softDelete != accountQuota.getSoftdeleted() ? configuration.setOldSpaceSoftDeleted(accountQuota.getSoftdeleted()) : softDelete;
            configuration.save();
        }
    }
 
    /**
     * Return false if the quota is unavailable
     */
    public boolean isStorageAvailable() {
        // False only when all three values are -1; one known value is enough for the labels to
        // show storage figures.
        return (quota != -1 || freeQuota != -1 || softDelete != -1);
    }
    
    /**
     * Return true if the quota is unlimited
     */
    public boolean isQuotaUnlimited() {
        return (quota == UNLIMITED_QUOTA_SIZE.longValue());
    }
    
    public String getTrashLabel() {
        String lblTrash = "";
        if(isStorageAvailable()) {
            lblTrash = localization.getLanguage("placeholder_acct_settings_storage_trash");
            // Fills ${N} with the soft-deleted size; the label stays empty when no storage figures
            // are available.
            lblTrash = StringUtil.replaceAll(lblTrash, "${N}", StringUtil.getFormattedSize(softDelete, 
                    localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB")));
        }
        
        return lblTrash;
     }    
     
    public String getUsedAmountLabel() {
        String lblUsedAmount = "";
        if(isStorageAvailable()) {
            lblUsedAmount = localization.getLanguage("unlimited_storage");
            if (!isQuotaUnlimited()) {
                lblUsedAmount = localization.getLanguage("placeholder_acct_settings_storage_used_amount");
                // The percentage compares the used amount (quota minus free) with the quota; an
                // unlimited plan keeps the plain unlimited string instead.
                lblUsedAmount = StringUtil.replaceAll(lblUsedAmount,"${STORAGE_USED_PERCENTAGE}", Integer.toString(new Progress(getUsedValue(), quota).getPercentage()));
            }
        }
        
        return lblUsedAmount;
    }
    
    public long getUsedValue() {
        // For example, quota 1000 and free 250 give 750.
        return (quota-freeQuota);
    }
    
    public String getQuotaLabel() {
        // Defaults to the unavailable message; an unlimited plan fills ${USED} with the used
        // amount, and a limited one shows only the quota size.
        String lblQuota = localization.getLanguage("accountsettings_lblQuotaUnavailable");
        
        if(isStorageAvailable()) {
            if(isQuotaUnlimited()) {
                lblQuota = localization.getLanguage("accountsettings_lblUnlimited_plan");
                lblQuota = StringUtil.replaceAll(lblQuota, "${USED}", StringUtil.getFormattedSize((quota-freeQuota),
                        localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB")));    
            } else {
                lblQuota = StringUtil.getFormattedSize(quota, 
                        localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB"));
            }
        }
        
        return lblQuota;
    }

    public String getUsedLabel() {
        String lblUsed =  "";
        
        if(isStorageAvailable()) {
            if (!isQuotaUnlimited()) {
                lblUsed = localization.getLanguage("placeholder_acct_settings_storage");
                String used="";
                // With free space at zero or below, used is shown as the whole quota rather than
                // quota minus free; for example, quota 500 and free -20 show 500, not 520.
                if(getFreeQuota() > 0) {
                    used = StringUtil.getFormattedSize((getQuota() - getFreeQuota()), 
                            localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB"));
                }else {
                    used = StringUtil.getFormattedSize(getQuota(), 
                            localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB"));
                }

                String total =   StringUtil.getFormattedSize(getQuota(),
                        localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB"));
                
                lblUsed = StringUtil.replaceAll(lblUsed,"${I}", used);
                lblUsed = StringUtil.replaceAll(lblUsed,"${N}",  total);
            } else {
    
                // Unlimited plans have no total, so only ${I} is filled, with quota minus free.
                lblUsed = localization.getLanguage("placeholder_acct_settings_storage_unlimited");
                String used = StringUtil.getFormattedSize(getUsedValue(),
                        localization.getLanguage("accountsettings_unitsMB"),localization.getLanguage("accountsettings_unitsGB"));
    
                lblUsed = StringUtil.replaceAll(lblUsed,"${I}",used);
            }
        }
        
        return lblUsed;
    }   
    
    public long getQuota() {
        return quota;
    }
    
    public long getFreeQuota() {
        return freeQuota;
    }

    public long getSoftDelete() {
        return softDelete;
    }
}
