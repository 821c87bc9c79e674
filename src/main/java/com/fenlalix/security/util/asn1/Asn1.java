package com.fenlalix.security.util.asn1;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;
import org.apache.kerby.asn1.type.Asn1OctetString;

/**
 * The elements of a decoded SEQUENCE, each in an explicit context-specific tag [n], read in
 * order; parsed by Kerby's codec.
 */
public class Asn1 {
    private final List elements;
    private int next;

    Asn1(List elements) {
        this.elements = elements;
    }

    //true when the next unread element is the constructed tag [tag] of this class
    public boolean nextTag(int tagClass, int tag) {
        if (next >= elements.size()) {
            return false;
        }
        Asn1ParseResult e = (Asn1ParseResult) elements.get(next);
        return (e.tagFlags() & 0xE0) == (tagClass | 0x20) && e.tagNo() == tag;
    }

    //read the next element and return the single value inside its explicit tag
    Asn1ParseResult inner(int tagClass, int tag) throws Asn1Exception {
        if (!nextTag(tagClass, tag)) {
            throw new Asn1Exception("expected tag [" + tag + "]");
        }
        List values = ((Asn1Container) elements.get(next++)).getChildren();
        if (values.size() != 1) {
            throw new Asn1Exception("tag [" + tag + "] holds " + values.size() + " values");
        }
        return (Asn1ParseResult) values.get(0);
    }

    public byte[] getDEREncoding(int tag) throws Asn1Exception {
        Asn1ParseResult value = inner(0x80, tag);
        byte[] der = new byte[value.getEncodingLength()];
        ByteBuffer buf = value.getBuffer().duplicate();
        buf.position(value.getOffset());
        buf.get(der);
        return der;
    }

    public String getOid(int tag) throws Asn1Exception {
        return (String) Asn1Decoder.decode(new Asn1ObjectIdentifier(), inner(0x80, tag));
    }

    public byte[] getOctetString(int tag) throws Asn1Exception {
        return (byte[]) Asn1Decoder.decode(new Asn1OctetString(), inner(0x80, tag));
    }
}
