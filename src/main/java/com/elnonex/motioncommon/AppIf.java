/*
 * Every constructor call replaces the static instance, so get returns the most recently built
 * AppIf, or null before any exists. MainCallbackImpl builds one at application start and does not
 * keep the reference itself.
 */
package com.elnonex.motioncommon;

import com.elnonex.client.ClientOper;

/**
 * The application's one link to the client thread. The motion library hands its events to
 * getClientOper().
 */
public class AppIf {
    private static volatile AppIf instance;
    private final ClientOper clientOper;

    public AppIf(ClientOper clientOper) {
        this.clientOper = clientOper;
        // Publishing from the constructor makes the object reachable through get before the
        // constructor has returned.
        instance = this;
    }

    public static AppIf get() {
        return instance;
    }

    public void sendEmptyMessage(int msg) {
        clientOper.sendEmptyMessage(msg);
    }

    public ClientOper getClientOper() {
        return clientOper;
    }
}
