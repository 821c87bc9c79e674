package com.jalvovo.ldap.sasl;

class Util {
    /**
     * Number of bytes to encode an int value.
     */
    private static final int INT_SIZE = 4;

    /**
     * Given an integer and an array of bytes "b",
     * fill "b" with the network byte order (big-endian) of the low "count"
     * bytes of "val".
     *
     * @param val The value to be converted to bytes.
     * @param b   The byte array to hold the converted bytes.
     * @param offset  "b" might be encoding more than the representation of "val".
     *                Start at "offset" to place the byte representation.
     * @param count   The number of bytes of "val" to fill in. b must
     *                be at least "offset"+"count" bytes long.
     */
    static void intToNetworkByteOrder(int val, byte[] b, int offset, int count) {
        if (count > INT_SIZE)
            throw new IllegalArgumentException("Cannot handle more than " + INT_SIZE + " bytes");

        // Fills from the last byte backwards, so higher bytes of val beyond count are dropped: 258
        // with count 1 writes only 0x02. A count of zero or less writes nothing.
        for (int i = count - 1; i >= 0; i--) {
            b[offset + i] = (byte)(val & 0xff);
            val >>>= 8;
        }
    }

    /**
     * Given an array of bytes "b" encoded in network byte order (big-endian),
     * return the corresponding integer value. Take only the first "count" bytes
     * of "b" starting as "offset".
     *
     * @param b  The network byte order of the int.
     * @param offset Start at this offset.
     * @param count  The number of bytes to use. b must be at least
     *               "offset"+"count" bytes long.
     */
    static int networkByteOrderToInt(byte[] b, int offset, int count) {
        if (count > INT_SIZE)
            throw new IllegalArgumentException("Cannot handle more than " + INT_SIZE + " bytes");

        int answer = 0;

        // With count 4 a leading byte of 0x80 or higher yields a negative int.
        for (int i = 0; i < count; i++) {
            answer <<= 8;
            // Masking with 0xff stops a negative byte from sign-extending over bits already set;
            // for example, bytes 0x01 0x02 give 258.
            answer |= (b[offset + i] & 0xff);
        }
        return answer;
    }
}
