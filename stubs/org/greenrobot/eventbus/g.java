// Stand-in for the shrunk EventBus build's NoSubscriberEvent (org.greenrobot.eventbus.g).
package org.greenrobot.eventbus;

public class g {
    // The event nobody handled.
    public final Object b;

    public g(Object unhandledEvent) {
        b = unhandledEvent;
    }
}
