package com.jalvovo.idm.spnego.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    // Set the system property idm.spnego.debug to "true", in any case, for debug output.
    public static boolean debug = "true".equalsIgnoreCase(System.getProperty("idm.spnego.debug"));

    //hex dump, 16 bytes a line
    public static String toString(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
            sb.append(i % 16 == 15 ? "\r\n" : " ");
        }
        return sb.toString();
    }

    //read the stream to its end
    public static byte[] consumeStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
