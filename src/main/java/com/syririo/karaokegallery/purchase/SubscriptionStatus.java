/*
 * Holds a purchase time and whether the subscription counts as active; neither value can change
 * after construction.
 */
package com.syririo.karaokegallery.purchase;

public class SubscriptionStatus {
    private static final String DATE = "date";
    private static final String IS_SUBSCRIBED = "isSubscribed";
    
    /**
     * Purchase time as passed in by GooglePlayPurchase.
     */
    private long date;
    private boolean isSubscribed = false;
    
    public SubscriptionStatus(long subscribeDateCode, boolean isSubscribed) {
         date = subscribeDateCode;
         this.isSubscribed = isSubscribed; 
    }
    
    public boolean isSubscribed() {
        return isSubscribed;     
    }

    public long getSubscribeTime() {
        return date;   
    }
}
