/*
 * Carries an optional ScoreRec: the no-argument constructor leaves scoreRec null, so subscribers
 * must check it.
 */
package com.elnonex.view.events;

import com.elnonex.view.tripcom.ScoreRec;

public class ScoreAvailableEvent {
    public final ScoreRec scoreRec;
    public ScoreAvailableEvent() {
        this.scoreRec = null;
    }
    public ScoreAvailableEvent(ScoreRec scoreRec) {
        this.scoreRec = scoreRec;
    }
}
