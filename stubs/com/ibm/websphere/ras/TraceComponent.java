/*
 * Stand-in for WebSphere's trace component (see Tr): a registration handle with nothing in it.
 */
package com.ibm.websphere.ras;

public class TraceComponent {
}
