/*
 * Stand-in for WebSphere's trace service, which lives in the server runtime and is not served.
 * The served WebSphere API's exceptions and Result register with it when their classes load;
 * this registration only hands back a TraceComponent and traces nothing.
 */
package com.ibm.websphere.ras;

public class Tr {
    public static TraceComponent register(String name, Class c, String group, String bundle) {
        return new TraceComponent();
    }
}
