package com.fenlalix.security.util.asn1;

import org.apache.kerby.asn1.Tag;

/**
 * An explicit tag: class 0x80 context-specific, 0x40 application; always constructed.
 */
public class Explicit extends Constructed {
    public Explicit(int tagClass, int tag) {
        super(new Tag(tagClass | 0x20, tag));
    }
}
