package com.fenlalix.security.util.asn1;

import java.io.IOException;

import org.apache.kerby.asn1.Tag;
import org.apache.kerby.asn1.type.Asn1Constructed;
import org.apache.kerby.asn1.type.Asn1Type;

/**
 * A constructed value whose elements are encoded in the order added; DER by Kerby's codec.
 */
public class Constructed extends Asn1Constructed {
    Constructed(Tag tag) {
        super(tag);
    }

    public void add(Object element) {
        addItem((Asn1Type) element);
    }

    public byte[] getEncoded() throws Asn1Exception {
        try {
            return encode();
        } catch (IOException e) {
            throw new Asn1Exception(e.toString());
        }
    }
}
