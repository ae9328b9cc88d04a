/*
 * Empty marker class carrying no data; subscribers react to its type alone.
 */
package com.elnonex.view.events;

public class NetworkDisconnectedEvent {
}
