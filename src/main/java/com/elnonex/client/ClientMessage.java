/*
 * Carries no state; its only member is a no-argument constructor.
 */
package com.elnonex.client;

public class ClientMessage {
    public ClientMessage() {
    }
}
