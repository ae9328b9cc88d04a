package com.elnonex.view.events;

/**
 * Single trip receives some changes.
 */
public class TripDataUpdatedEvent {
}
