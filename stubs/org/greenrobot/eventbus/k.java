// Stand-in for the shrunk EventBus build's SubscriberExceptionEvent (org.greenrobot.eventbus.k).
package org.greenrobot.eventbus;

public class k {
    // What the subscriber threw.
    public final Throwable b;
    // The event it was handling.
    public final Object c;
    // The subscriber that threw.
    public final Object d;

    public k(Throwable thrown, Object causingEvent, Object subscriber) {
        b = thrown;
        c = causingEvent;
        d = subscriber;
    }
}
