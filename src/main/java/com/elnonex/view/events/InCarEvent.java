/*
 * Carries one client Event object, set at construction and read back through getEvent.
 */
package com.elnonex.view.events;

import com.elnonex.client.Event;

public class InCarEvent {
    private final Event event;

    public InCarEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
