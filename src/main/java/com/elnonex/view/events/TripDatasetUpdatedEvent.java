package com.elnonex.view.events;

/**
 * Trip dataset got updated, reload.
 */
public class TripDatasetUpdatedEvent {
}
