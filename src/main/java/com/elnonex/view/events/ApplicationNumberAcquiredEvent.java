package com.elnonex.view.events;

/**
 * Event: App. num acquired.
 */
public class ApplicationNumberAcquiredEvent {
    /**
     * Carries no data; receivers react to the event type alone.
     */
    public ApplicationNumberAcquiredEvent() {
    }
}
