/*
 * Event with only a no-argument constructor and no fields; its type is the signal.
 */
package com.elnonex.view.events;

public class PlaybackEvent {
    public PlaybackEvent() {
    }
}
