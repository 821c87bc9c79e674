package com.fenlalix.security.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;

import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.type.AbstractAsn1Type;
import org.apache.kerby.asn1.type.Asn1Integer;

/**
 * DER decoding, handed on to Kerby's codec; its errors become Asn1Exception.
 */
public class Asn1Decoder {
    //read [tag] { SEQUENCE { elements } } and return the elements
    public static Asn1 readSequence(byte[] encoded, int tagClass, int tag) throws Asn1Exception {
        Asn1ParseResult seq = new Asn1(Collections.singletonList(parse(encoded))).inner(tagClass, tag);
        if (seq.tag().tagByte() != 0x30) {
            throw new Asn1Exception("not a SEQUENCE: " + seq.tag());
        }
        return new Asn1(((Asn1Container) seq).getChildren());
    }

    public static BigInteger readBigInteger(byte[] encoded) throws Asn1Exception {
        return (BigInteger) decode(new Asn1Integer(), parse(encoded));
    }

    static Asn1ParseResult parse(byte[] encoded) throws Asn1Exception {
        try {
            return org.apache.kerby.asn1.Asn1.parse(encoded);
        } catch (IOException e) {
            throw new Asn1Exception(e.toString());
        }
    }

    //decode a parsed value into the given type and return its value
    static Object decode(AbstractAsn1Type type, Asn1ParseResult value) throws Asn1Exception {
        try {
            type.decode(value);
        } catch (IOException e) {
            throw new Asn1Exception(e.toString());
        }
        return type.getValue();
    }
}
