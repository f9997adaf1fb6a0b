/*
 * Stand-in for the voice SDK's presence event (com.twilio.client): another device's identity
 * coming (available) or going.
 */
package com.twilio.client;

public class PresenceEvent {
    private final String name;
    private final boolean available;

    PresenceEvent(String name, boolean available) {
        this.name = name;
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
