/*
 * Stand-in for WebSphere itself: does WebSphere's part at start-up and no more. It reads the
 * settings from a properties file (host.properties beside this file by default), creates the
 * trust association interceptor and the custom user registry, initialises each and prints what
 * each returned or threw.
 */
package com.cydara.vsj.websphere.host;

import com.cydara.vsj.websphere.registry.VsjUserRegistry;
import com.cydara.vsj.websphere.tai.VsjNtai;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class HostExample {
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/com/cydara/vsj/websphere/host/host.properties";
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }

        VsjNtai tai = new VsjNtai();
        System.out.println("VsjNtai.init returned " + tai.init(props));

        VsjUserRegistry registry = new VsjUserRegistry();
        try {
            registry.initialize(props);
            System.out.println("VsjUserRegistry.initialize completed");
        } catch (Exception e) {
            System.out.println("VsjUserRegistry.initialize threw " + e);
        }
    }
}
