package com.elnonex.view.events;

/**
 * 24h quota expired.
 */
public class DailyRequestQuotaExpired {
    /**
     * No payload; HistoryFragment shows a long toast when this arrives.
     */
    public DailyRequestQuotaExpired() {
    }
}
