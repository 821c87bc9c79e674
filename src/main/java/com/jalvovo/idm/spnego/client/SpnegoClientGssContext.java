package com.jalvovo.idm.spnego.client;

import com.fenlalix.security.util.asn1.Asn1;
import com.fenlalix.security.util.asn1.Asn1Decoder;
import com.fenlalix.security.util.asn1.Asn1Exception;
import com.fenlalix.security.util.asn1.BitString;
import com.fenlalix.security.util.asn1.Explicit;
import com.fenlalix.security.util.asn1.OctetString;
import com.fenlalix.security.util.asn1.Sequence;
import com.jalvovo.idm.spnego.Constants;
import com.jalvovo.idm.spnego.server.SpnegoException;
import com.jalvovo.idm.spnego.server.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A simple client implementation of SPNEGO that uses pre-negotiated mechanisms.
 * The context is initialized from a GSSContext just as would be done if Spnego
 * were not being used. 
 *  
 * Any GSS mech may be used, just as it would be without SPNEGO.
 */
class SpnegoClientGssContext implements GSSContext {

    private final GSSContext ctx;//the gss  context
    private String preferredMech = Constants.KRB5;
    private final String[] mechList; //our list of supported mechs as strings
    /**
     * -1 until the server sends a negResult.
     */
    private int responseStatus = -1; //the response status
    private byte[] mechListEncoding;//the mechlist encoding we send the server.
    private byte[] receivedMIC;//the received MIC
    private byte[] mic;//our version of the MIC

    /**
     * Create the SPNEGO wrapper over the original GSSContext.
     * If mechList is null then the list will be constructed from the single
     * preferred mech.
     */
    public SpnegoClientGssContext(GSSManager manager,
            GSSName peer, Oid mech, GSSCredential myCred, int lifetime,
            Oid[] mechOidList)
            throws GSSException {
        // The inner context uses the given mech directly. This class adds the SPNEGO framing
        // around its tokens.
        ctx = manager.createContext(peer, mech, myCred, lifetime);
        // With no list, the preferred mech alone is offered when the first token is built.
        if (mechOidList == null) {
            mechList = null;

        } else {
            String[] mechStringList = new String[mechOidList.length];
            for (int i = 0; i < mechOidList.length; i++) {
                // Dotted string form, later rebuilt into ASN.1 OIDs by createSpnegoWrapper.
                mechStringList[i] = mechOidList[i].toString();
            }
            mechList = mechStringList;
        }
    }

    /**
     * Delegate to the negotiated context.
     *
     * @param reqDeleg boolean
     * @throws GSSException 
     */
    public void requestCredDeleg(boolean reqDeleg) throws org.ietf.jgss.GSSException {
        ctx.requestCredDeleg(reqDeleg);
    }

    //delegate to negociated context
    public void requestMutualAuth(boolean mutualAuth) throws org.ietf.jgss.GSSException {
        ctx.requestMutualAuth(mutualAuth);
    }

    //delegate to negociated context
    public void requestReplayDet(boolean rplyDet) throws org.ietf.jgss.GSSException {
        ctx.requestReplayDet(rplyDet);
    }

    //delegate to negociated context
    public void requestSequenceDet(boolean seqDet) throws org.ietf.jgss.GSSException {
        ctx.requestSequenceDet(seqDet);
    }

    //delegate to negociated context
    public void requestAnonymity(boolean anon) throws org.ietf.jgss.GSSException {
        ctx.requestAnonymity(anon);
    }

    //delegate to negociated context
    public void requestConf(boolean b) throws org.ietf.jgss.GSSException {
        ctx.requestConf(b);
    }

    //delegate to negociated context
    public void requestInteg(boolean b) throws org.ietf.jgss.GSSException {
        ctx.requestInteg(b);
    }

    /**
     * Initialize the SPNEGO wrapped GSSContext.
     *
     * @param spnegoInToken empty for the first call from the client and an
     * Asn1 encoded NegTokenTarg from the server thereafter.
     * @param offset
     * @param length
     * @return the next SPNEGO token to be sent to the server.
     * @throws GSSException
     */
    public byte[] initSecContext(byte[] spnegoInToken, int offset, int length)
            throws GSSException {
        if (Util.debug) {
            System.err.println("\r\nspnegoInToken: \r\n" + Util.toString(spnegoInToken));
        }
        byte[] spnegoOutTok = null;
        try {
            //no input token on the first client-side call
            byte[] gssInToken;
            // First client call: the inner context gets an empty token and no SPNEGO reply is
            // parsed.
            if (length < 1) {
                gssInToken = new byte[0];
            } else if (offset == 0) {
                gssInToken = acceptNegTokenTarg(spnegoInToken);
            } else {
                byte[] b = new byte[length];
                System.arraycopy(spnegoInToken, offset, b, 0, length);
                gssInToken = acceptNegTokenTarg(b);
            }
            byte[] outToken = ctx.initSecContext(gssInToken, 0, gssInToken.length);
            // Updated after every step, so the server's chosen mech is compared with the mech the
            // inner context actually uses.
            preferredMech = ctx.getMech().toString();
            // A null inner token means nothing to send, and null is returned.
            if (outToken != null) {
                //When we have the preferred mech, get the flags to construct the
                //next wrapper around the preferred gss token
                boolean[] spnegoFlags = {
                    ctx.getCredDelegState(),
                    ctx.getMutualAuthState(),
                    ctx.getReplayDetState(),
                    ctx.getSequenceDetState(),
                    ctx.getAnonymityState(),
                    ctx.getConfState(),
                    ctx.getIntegState()
                };
                // When no flag is set the reqFlags field is left out entirely.
                boolean anySet = false;
                for (int i = 0; i < spnegoFlags.length; i++) {
                    anySet |= spnegoFlags[i];
                }
                if (!anySet) {
                    spnegoFlags = null;
                }
                // A local copy, so the single-mech fallback never replaces the configured list.
                String[] mechList = this.mechList;

                if (mechList == null || mechList.length == 0) {
                    mechList = new String[]{preferredMech};
                }
                // Every outgoing handshake token is a NegTokenInit, including later rounds, and
                // each one resets mechListEncoding.
                spnegoOutTok = createSpnegoWrapper(mechList, spnegoFlags, outToken, mic, true);
                if (Util.debug) {
                    System.err.println("\r\nspnegoTokOut: \r\n" + Util.toString(spnegoOutTok));
                }
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // ASN.1 and SPNEGO errors become GSSException FAILURE with the cause text.
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }

        //Check the response status of the handshake. If rejected or request
        //incomplete, then throw an exception.
        if (ctx.isEstablished() && receivedMIC != null) {
            //received the MIC from the server. Verify it over the mech list we sent
            if (Util.debug) {
                System.err.println("\r\nServer-side MIC:\r\n");
                System.err.println(Util.toString(receivedMIC));
                System.err.println("\r\n" + Util.toString(mechListEncoding));

            }
            // Setting this system property to "true", in any case, skips MIC verification. The
            // status check below still runs.
            String dontCheckMIC = System.getProperty("idm.spnego.noMICcheck");
            if(dontCheckMIC == null || !dontCheckMIC.equalsIgnoreCase("true")){
                verifyMIC(mechListEncoding, receivedMIC, ctx);
            }
            // 0 is the only accepted negResult. It stays -1 if the server never sent one.
            if (responseStatus != 0/* !accept_completed*/) {
                throw new GSSException(GSSException.BAD_MECH, -1, "not accepted");
            }
        }

        return spnegoOutTok;
    }

    //create a spnego wrapper for a gss token: a NegTokenInit if negTokenInit
    //is true, otherwise a NegTokenTarg
    private byte[] createSpnegoWrapper(String[] mech, boolean[] flgs, byte[] gssToken,
            byte[] MIC, boolean negTokenInit)
            throws Asn1Exception {
        Explicit exp = null;
        Sequence ict = new Sequence();//inner content
        //Add the mechListEncoding - {mechset}: the mechlist to offer to the target used 
        //only in the first handshake between the client and target. NegTokenTarg do not contain this.
        if (mech != null && mech.length > 0) {
            Sequence mechSeq = new Sequence();
            for (int i = 0; i < mech.length; i++) {
                mechSeq.add(new com.fenlalix.security.util.asn1.Oid(mech[i]));
            }
            // Context-specific tags (class 0x80): [0] mechTypes, [1] reqFlags, [2] mechToken, [3]
            // mechListMIC.
            exp = new Explicit(0x80, 0);
            exp.add(mechSeq);
            ict.add(exp);
            // Stored only when a mech list is written. Per-message wrappers pass null and leave
            // the stored encoding unchanged.
            mechListEncoding = mechSeq.getEncoded();
        }

        if (flgs != null) {
            //add the set flags
            exp = new Explicit(0x80, 1);
            exp.add(createBitString(flgs));
            ict.add(exp);

        }

        //Add the mech token
        exp = new Explicit(0x80, 2);
        exp.add(new OctetString(gssToken));
        ict.add(exp);
        //add the MIC
        if (MIC != null) {
            exp = new Explicit(0x80, 3);
            exp.add(new OctetString(MIC));
            ict.add(exp);
        }

        //create the outer wrapper
        if (negTokenInit) {
            // NegTokenInit is application tag 0 holding the SPNEGO OID followed by [0] with the
            // inner sequence. NegTokenTarg is just [1] around it.
            exp = new Explicit(0x40, 0);
            exp.add(new com.fenlalix.security.util.asn1.Oid("1.3.6.1.5.5.2"));
            Explicit outer = new Explicit(0x80, 0);
            outer.add(ict);
            exp.add(outer);
            return exp.getEncoded();
        } else {
            exp = new Explicit(0x80, 1);
            exp.add(ict);
            return exp.getEncoded();
        }

    }

    //parse a negtokentarg spnego wrapper
    private byte[] acceptNegTokenTarg(byte[] encoded) throws Asn1Exception,
            SpnegoException {
        // Every field is optional and read in tag order: [0] negResult, [1] supportedMech, [2]
        // responseToken, [3] mechListMIC.
        Asn1 seq = Asn1Decoder.readSequence(encoded, 0x80, 1);
        if (seq.nextTag(0x80, 0)) {
            //response status
            responseStatus = parseEnum(seq.getDEREncoding(0));
        }
        if (seq.nextTag(0x80, 1)) {
            //mech oid
            String chosenMech = seq.getOid(1);
            // The server must pick the mech the inner context is using, or the token is rejected.
            if (!chosenMech.equals(preferredMech)) {
                throw new SpnegoException(
                        "got oid " + chosenMech
                        + " but expected oid " + preferredMech);
            }
        }
        byte[] retVal = null;
        if (seq.nextTag(0x80, 2)) {
            retVal = seq.getOctetString(2);
        } else if (requireMutualAuth()) {
            throw new SpnegoException(
                    "Requested mutual authentication, but got no response token");
        }
        if (seq.nextTag(0x80, 3)) {
            // Kept across calls until a later token carries a new MIC.
            receivedMIC = seq.getOctetString(3);
        }
        return retVal;
    }

    private boolean requireMutualAuth() {
        return ctx.getMutualAuthState();
    }

    /**
     * Same as initSecContext(byte[]).
     */
    public int initSecContext(InputStream inStream, OutputStream outStream)
            throws GSSException {
        try {
            // The whole stream is read before parsing. 0 is returned when there is no token to
            // send.
            byte[] inToken = Util.consumeStream(inStream);
            byte[] outToken = initSecContext(inToken, 0, inToken.length);
            if (outToken == null) {
                return 0;
            }
            outStream.write(outToken);
            return outToken.length;
        } catch (IOException ioe) {
            // The IOException's message is not carried over.
            throw new GSSException(GSSException.FAILURE);
        }
    }

    //return the negotiated context
    public GSSContext getNegotiatedContext() {
        return ctx;
    }

    public byte[] acceptSecContext(byte[] inTok, int offset, int len)
            throws GSSException {
        // Client side only, so accepting always fails with UNAVAILABLE.
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream)
            throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    //Accept an SPNEGO wrapped MIC. The MIC must be for the SPNEGO mech list used
    //in the original handshake.
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg,
            int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException {
        try {
            byte[] tok = new byte[tokLen];
            System.arraycopy(inTok, tokOffset, tok, 0, tokLen);
            // The same parser handles per-message tokens, so a negResult or MIC field in them
            // overwrites responseStatus and receivedMIC.
            byte[] gssToken = acceptNegTokenTarg(tok);
            ctx.verifyMIC(gssToken, 0, gssToken.length, inMsg, msgOffset, msgLen, msgProp);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //Accept an SPNEGO wrapped MIC. The MIC must be for the SPNEGO mech list used
    //in the original handshake.
    public void verifyMIC(InputStream tokStream, InputStream msgStream,
            MessageProp msgProp) throws GSSException {
        try {
            byte[] tok = Util.consumeStream(tokStream);
            byte[] msg = Util.consumeStream(msgStream);
            byte[] gssToken = acceptNegTokenTarg(tok);
            ctx.verifyMIC(gssToken, 0, gssToken.length, msg, 0, msg.length, msgProp);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //get an SPNEGO wrapped MIC
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException {
        try {
            //create the MIC
            byte[] inner = ctx.getMIC(inMsg, offset, len, msgProp);
            // Per-message tokens are wrapped as NegTokenTarg carrying only the mechToken field.
            byte[] ret = createSpnegoWrapper(null, null, inner, null, false);
            return ret;
        } catch (GSSException e) {
            throw e;
        } catch (Asn1Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //get an SPNEGO wrapped MIC
    public void getMIC(InputStream inStream, OutputStream outStream,
            MessageProp msgProp)
            throws GSSException {
        try {
            // The inner output is buffered fully in memory; 512 is only the starting capacity.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            ctx.getMIC(inStream, baos, msgProp);
            byte[] inner = baos.toByteArray();
            byte[] spnegoOut = createSpnegoWrapper(null, null, inner, null, false);
            outStream.write(spnegoOut);

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //wrap in SPNEGO: just delegate to preferred mech and encapsulate
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        try {
            byte[] inner = ctx.wrap(inBuf, offset, len, msgProp);
            byte[] ret = createSpnegoWrapper(null, null, inner, null, false);
            return ret;
        } catch (GSSException e) {
            throw e;
        } catch (Asn1Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //wrap in SPNEGO: just delegate to preferred mech and encapsulate
    public void wrap(InputStream inStream, OutputStream outStream,
            MessageProp msgProp)
            throws GSSException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            ctx.wrap(inStream, baos, msgProp);
            byte[] inner = baos.toByteArray();
            byte[] spnegoOut = createSpnegoWrapper(null, null, inner, null, false);
            outStream.write(spnegoOut);

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //authenticate and decrypt the incoming data
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        try {
            byte[] tok = new byte[len];
            System.arraycopy(inBuf, offset, tok, 0, len);
            byte[] gssToken = acceptNegTokenTarg(tok);
            byte[] ret = ctx.unwrap(gssToken, 0, gssToken.length, msgProp);
            return ret;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    //authenticate and decrypt the incoming data
    public void unwrap(InputStream inStream, OutputStream outStream,
            MessageProp msgProp)
            throws GSSException {
        try {
            byte[] tok = Util.consumeStream(inStream);
            byte[] gssToken = acceptNegTokenTarg(tok);
            byte[] msg = ctx.unwrap(gssToken, 0, gssToken.length, msgProp);
            outStream.write(msg);

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, -1, e.toString());
        }
    }

    /**
     * Delegate to the negotiated context.
     *
     * @boolean
     */
    public boolean isEstablished() {
        return ctx.isEstablished();
    }

    //dispose the context
    public void dispose() throws GSSException {
        ctx.dispose();
    }

    //just implement this method by delegating to ctx
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
            throws GSSException {
        return ctx.getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    //just implement this method by delegating to ctx
    public byte[] export() throws GSSException {
        return ctx.export();
    }

    //delegate to negociated context
    public void requestLifetime(int lifetime) throws GSSException {
        ctx.requestLifetime(lifetime);
    }

    //delegate to negociated context
    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        ctx.setChannelBinding(cb);
    }

    //delegate to negociated context
    public boolean getCredDelegState() {
        return ctx.getCredDelegState();
    }

    //delegate to negociated context
    public boolean getMutualAuthState() {
        return ctx.getMutualAuthState();
    }

    //delegate to negociated context
    public boolean getReplayDetState() {
        return ctx.getReplayDetState();
    }

    //delegate to negociated context
    public boolean getSequenceDetState() {
        return ctx.getSequenceDetState();
    }

    //delegate to negociated context
    public boolean getAnonymityState() {
        return ctx.getAnonymityState();
    }

    //delegate to negociated context
    public boolean isTransferable() throws GSSException {
        return ctx.isTransferable();
    }

    //delegate to negociated context
    public boolean isProtReady() {
        return ctx.isProtReady();
    }

    //delegate to negociated context
    public boolean getConfState() {
        return ctx.getConfState();
    }

    //delegate to negociated context
    public boolean getIntegState() {
        return ctx.getIntegState();
    }

    //delegate to negociated context
    public int getLifetime() {
        return ctx.getLifetime();
    }

    //delegate to negociated context
    public GSSName getSrcName() throws GSSException {
        return ctx.getSrcName();
    }

    //delegate to negociated context
    public GSSName getTargName() throws GSSException {
        return ctx.getTargName();
    }

    //delegate to negociated context
    public Oid getMech() throws GSSException {
        return ctx.getMech();
    }

    //delegate to negociated context
    public GSSCredential getDelegCred() throws GSSException {
        return ctx.getDelegCred();
    }

    //delegate to negociated context
    public boolean isInitiator() throws GSSException {
        return ctx.isInitiator();
    }

    static void verifyMIC(byte[] mechListSent, byte[] micReceived, GSSContext ctx)
            throws GSSException {
        // QOP 0 with no privacy.
        MessageProp props =
                new MessageProp(0, false);
        // The MIC is checked over the DER encoding of the mech sequence last sent, stored in
        // mechListEncoding by createSpnegoWrapper.
        ctx.verifyMIC(micReceived, 0, micReceived.length, mechListSent, 0, mechListSent.length, props);
    }

    //create a bit string from a boolean[]
    static BitString createBitString(boolean[] bits) {
        //create a bitstring - remove unused bits from last octet in {Asn1}
        int nbytes = (bits.length + 7) >> 3;
        // Example: 7 flags give nbytes = 1 and unusedBits = 1. Bits are packed first-flag-highest,
        // so delegation alone gives 0x40, then shifted to 0x80.
        int unusedBits = (nbytes << 3) - bits.length;
        byte[] buff = new byte[nbytes];//empty array

        int byteIndex = 0;
        int tmp = 0;
        int nbits = 0;

        for (int i = 0; i < bits.length; i++) {
            tmp <<= 1;
            if (bits[i]) {
                tmp |= 0x01;
            }
            // Each full byte is stored as soon as 8 bits are collected.
            if (++nbits == 8) {
                buff[byteIndex++] = (byte) tmp;
                tmp = 0;
                nbits = 0;
            }
        }
        //do we have any remaining bits for the last byte?
        if (nbits > 0) {
            // A partial last byte is left-aligned, with the unused low bits zero.
            buff[byteIndex] = (byte) (tmp << unusedBits);
        }
        return new BitString(buff, unusedBits);
    }

    //parse an enumeration from an encoded integer
    private static int parseEnum(byte[] encoded) throws Asn1Exception {
        byte[] copy = new byte[encoded.length];
        System.arraycopy(encoded, 0, copy, 0, encoded.length);
        // The ENUMERATED tag is replaced by the INTEGER tag 0x02 so the integer reader accepts it.
        // A copy is used so the caller's bytes stay as they were.
        copy[0] = 0x02;
        return Asn1Decoder.readBigInteger(copy).intValue();
    }
    
}
