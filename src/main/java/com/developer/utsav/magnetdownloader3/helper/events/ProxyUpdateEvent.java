/*
 * Carries one website _id, fixed once the event is built.
 */
package com.developer.utsav.magnetdownloader3.helper.events;

/**
 * Tells MyApplication.updateRequireProxy that the website with this _id was read only through the
 * proxy.
 */
public final class ProxyUpdateEvent {
    public final int websiteId;

    public ProxyUpdateEvent(int websiteId) {
        this.websiteId = websiteId;
    }

    @Override
    public String toString() {
        // Prints only the number, for example "7" for websiteId 7.
        return String.valueOf(websiteId);
    }
}
