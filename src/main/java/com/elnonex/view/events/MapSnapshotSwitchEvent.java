/*
 * Carries one boolean, enabled, fixed at construction and readable directly.
 */
package com.elnonex.view.events;

public class MapSnapshotSwitchEvent {
    public final boolean enabled;
    public MapSnapshotSwitchEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
