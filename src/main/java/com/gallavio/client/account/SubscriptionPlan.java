/*
 * Holds one subscription plan as parsed from the server: name, display texts, price, whether it
 * can be activated, and an optional message code, currency, quota and period that may each be
 * null. Name, display name, description, message code, price and the activatable flag are fixed at
 * construction, while currency, quota, period and the default flag also have setters.
 */
package com.gallavio.client.account;

public class SubscriptionPlan {
    /**
     * Named period values; getPeriod returns whatever string was stored, and nothing here checks
     * it against these constants.
     */
    public static final String SUBSCRIPTION_PERIOD_MONTH = "month";
    public static final String SUBSCRIPTION_PERIOD_FOREVER = "forever";

    private String name;
    private String displayName;
    private String description;
    private boolean activatable;
    private double price;
    private String messageCode;
    private String currency;
    private String quota;
    private String period;
    private boolean defaultPlan;
    
    /**
     * The parameter order differs from the field order (messageCode comes before price and
     * activatable), so callers must pass values in the order listed here; nothing is validated.
     */
    public SubscriptionPlan(String name, String displayName, String description, String messageCode, 
            double price, boolean activatable, String currency,
            String quota, String period, boolean defaultPlan) {
        
        this.name        = name;
        this.displayName = displayName;
        this.description = description;
        this.activatable = activatable;
        this.price       = price;
        this.messageCode = messageCode;
        this.currency    = currency;
        this.quota       = quota;
        this.period      = period;
        this.defaultPlan = defaultPlan;
    }
    
    public String getName() { return name; }
    public String getDisplayName() { return displayName; } 
    public String getDescription() { return description; }
    public String getMessageCode() { return messageCode; }
    public double getPrice() { return price; }
    public boolean isActivatable() { return activatable; }

    /**
     * Return the currency used for the subscription plan.
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Return the quota of the subscription plan. It must return the quota code
     * specified in the plan definition, ignoring what is the correct translation
     * in the application language.
     */
    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    /**
     * Return the period of the subscription plan.
     */
    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isDefaultPlan() {
        return defaultPlan;
    }

    public void setDefaultPlan(boolean defaultPlan) {
        this.defaultPlan = defaultPlan;
    }
}
