// Stand-in for the shrunk EventBus build's EventBusBuilder (org.greenrobot.eventbus.d).
package org.greenrobot.eventbus;

public class d {
    // Defaults are those of the real EventBusBuilder.
    public boolean a = true;   // logSubscriberExceptions
    public boolean b = true;   // logNoSubscriberMessages
    public boolean c_3 = true; // sendSubscriberExceptionEvent (arrives as k)
    public boolean d = true;   // sendNoSubscriberEvent (arrives as g)
    public boolean e = false;  // throwSubscriberException

    // Builds a bus and makes it the default, replacing any earlier one: Robolectric creates a new
    // Application, which installs again, for every test in the same JVM. Subscribers of the
    // replaced bus are not carried over.
    public c a() {
        c bus = new c(this);
        c.install(bus);
        return bus;
    }
}
