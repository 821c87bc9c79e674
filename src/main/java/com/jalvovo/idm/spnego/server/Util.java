package com.jalvovo.idm.spnego.server;

import java.io.IOException;
import java.io.InputStream;

public class Util {
    public static boolean debug;

    public static String toString(byte[] b) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static byte[] consumeStream(InputStream in) throws IOException {
        throw new UnsupportedOperationException("issue 4");
    }
}
