// Stand-in for the shrunk EventBus build's EventBus (org.greenrobot.eventbus.c); hands on to the real
// EventBus 3.2.0, finding subscriber methods by the @j annotation instead of @Subscribe.
package org.greenrobot.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class c {
    private static volatile c defaultBus;

    private final EventBus bus;

    c(d flags) {
        bus = EventBus.builder()
                .logSubscriberExceptions(flags.a)
                .logNoSubscriberMessages(flags.b)
                .sendSubscriberExceptionEvent(flags.c_3)
                .sendNoSubscriberEvent(flags.d)
                .throwSubscriberException(flags.e)
                .addIndex(AnnotationIndex.INSTANCE)
                .build();
        bus.register(new Bridge(this));
    }

    // A new builder.
    public static d b() {
        return new d();
    }

    // The default bus; one with default flags if none was installed.
    public static c a() {
        c bus = defaultBus;
        if (bus == null) {
            synchronized (c.class) {
                if (defaultBus == null) {
                    defaultBus = new c(new d());
                }
                bus = defaultBus;
            }
        }
        return bus;
    }

    static synchronized void install(c bus) {
        defaultBus = bus;
    }

    // Posts an event to its subscribers, each on the thread its @j asks for.
    public void d(Object event) {
        bus.post(event);
    }

    // Subscribes every public one-argument @j method of subscriber; throws EventBusException if it
    // has none or is registered already.
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    // Re-posts the real bus's own events under the app's types. An unhandled or failing k or g is
    // not re-posted, since that would loop.
    public static final class Bridge {
        private final c owner;

        Bridge(c owner) {
            this.owner = owner;
        }

        // Public because EventBus invokes subscriber methods by reflection.
        @j
        public void onSubscriberException(SubscriberExceptionEvent event) {
            if (!(event.causingEvent instanceof k) && !(event.causingEvent instanceof g)) {
                owner.d(new k(event.throwable, event.causingEvent, event.causingSubscriber));
            }
        }

        @j
        public void onNoSubscriber(NoSubscriberEvent event) {
            if (!(event.originalEvent instanceof k) && !(event.originalEvent instanceof g)) {
                owner.d(new g(event.originalEvent));
            }
        }
    }

    // Tells EventBus which methods of a class are subscribers: the public, non-static, one-argument
    // methods it declares with @j. EventBus asks once per class up the hierarchy and caches it.
    private static final class AnnotationIndex implements SubscriberInfoIndex {
        static final AnnotationIndex INSTANCE = new AnnotationIndex();

        @Override
        public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
            List<SubscriberMethodInfo> found = new ArrayList<>();
            for (Method method : subscriberClass.getDeclaredMethods()) {
                j mark = method.getAnnotation(j.class);
                int modifiers = method.getModifiers();
                if (mark != null && Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)
                        && !Modifier.isAbstract(modifiers) && !method.isBridge() && !method.isSynthetic()
                        && method.getParameterCount() == 1) {
                    found.add(new SubscriberMethodInfo(method.getName(), method.getParameterTypes()[0], mark.a()));
                }
            }
            // Returned even when empty, so EventBus does not fall back to scanning for @Subscribe.
            return new SimpleSubscriberInfo(subscriberClass, true, found.toArray(new SubscriberMethodInfo[0]));
        }
    }
}
