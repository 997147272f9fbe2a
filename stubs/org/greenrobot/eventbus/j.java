// Stand-in for the shrunk EventBus build's @Subscribe (org.greenrobot.eventbus.j): marks a subscriber method.
package org.greenrobot.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface j {
    // The thread the method runs on.
    ThreadMode a() default ThreadMode.POSTING;
}
