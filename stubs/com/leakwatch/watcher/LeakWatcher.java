// Stand-in for the leak watcher library (com.leakwatch.watcher.LeakWatcher).
package com.leakwatch.watcher;

public class LeakWatcher {
    // Does nothing: the stand-in does not track objects, and a real leak report has no place here.
    public static void watch() {
    }
}
