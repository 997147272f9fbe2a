// Stand-in for the shrunk leak watcher's installed instance (com.a.a.a); holds nothing and watches nothing.
package com.a.a;

public class a {
    // The instance the app keeps a reference to.
    public static a a = new a();
}
