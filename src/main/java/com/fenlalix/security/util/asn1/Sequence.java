/*
 * An empty universal SEQUENCE; Constructed encodes the elements added to it as DER, in the order
 * they were added.
 */
package com.fenlalix.security.util.asn1;

import org.apache.kerby.asn1.Tag;
import org.apache.kerby.asn1.UniversalTag;

public class Sequence extends Constructed {
    public Sequence() {
        super(new Tag(UniversalTag.SEQUENCE));
    }
}
