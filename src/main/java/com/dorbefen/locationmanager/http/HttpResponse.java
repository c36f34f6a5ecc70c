/*
 * Holds an HTTP status code and response body, and reports whether the status counts as success.
 * The class also carries two string transforms that work the same way, each with its own lazily
 * built static table array. On first use, a transform builds AES-128 lookup tables and a key
 * schedule, then records a stack frame index found by matching a name hash. Each call then XORs
 * every char of the input with a keystream. The keystream comes from repeatedly encrypting a state
 * seeded from the class and method name at that frame, so the output depends on the call site.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    public int status;
    /**
     * The constructor keeps this default when given null, so a constructed response reads as an
     * empty string rather than null.
     */
    public String responseText = "";

    public HttpResponse(int statusCode, String text) {
        status = statusCode;
        if (text != null) {
            responseText = text;
        }
    }

    /**
     * Only 200, 201 and 204 count; other 2xx codes such as 202 or 206 return false, as do
     * redirects.
     */
    public Boolean isSuccess() {
        return (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT);
    }

    // Lookup tables for the two string decoders: S-box, four T-tables, key schedule, counter seed, stack frame index.
    private static Object[] cipherTables, altCipherTables;

    // Rotates a 32-bit word right.
    private static final int rotateRight(int i, int distance) { return i >>> distance | i << -distance; }
    /**
     * Same as rotateRight, used by the alt key expansion. A negative shift count works because
     * Java uses only its low five bits, so -8 shifts left by 24; 0x11223344 rotated by 8 gives
     * 0x44112233.
     */
    private static final int rotateRightAlt(int i, int distance) { return i >>> distance | i << -distance; }

    // Applies the S-box to each byte of a word.
    private static final int substituteWord(byte sSubBytes[], int t) {
        int i = sSubBytes[14] << 16;
        try {
            // Each byte of t is masked to 0..255 before indexing the 256-entry table, and each
            // result is masked again so sign extension of bytes above 127 cannot spill into the
            // higher lanes.
            i = sSubBytes[t & 0xff] & 0xff | (sSubBytes[t >> 8 & 0xff] & 0xff) << 8 | (sSubBytes[t >> 16 & 0xff]&0xff) << 16 | (sSubBytes[t >> 24 & 0xff]&0xff) << 24;
        } catch (Exception ignored) {
            try {
                i = sSubBytes[t & 0x7f] >> 8;
            } catch (Exception ignoredAgain) { }
        }
        return i;
    }

    /**
     * Copy of substituteWord used only by the alt key expansion.
     */
    private static final int substituteWordAlt(byte sSubBytes[], int t) {
        int i = sSubBytes[14] << 16;
        try {
            i = sSubBytes[t & 0xff] & 0xff | (sSubBytes[t >> 8 & 0xff] & 0xff) << 8 | (sSubBytes[t >> 16 & 0xff]&0xff) << 16 | (sSubBytes[t >> 24 & 0xff]&0xff) << 24;
        } catch (Exception ignored) {
            try {
                i = sSubBytes[t & 0x7f] >> 8;
            } catch (Exception ignoredAgain) { }
        }
        return i;
    }

    /**
     * Builds the S-box, four T-tables and the 44-word AES-128 key schedule, then publishes them in
     * cipherTables along with four start-state words.
     */
    private static final void initCipherTables() {
        int[] fTable = new int[256];
        int i, r;
        // fTable[i] holds 3 to the power i in GF(2^8) with reduction polynomial 0x11B: r<<1 ^
        // (r>>>7)*0x11B doubles r, and XOR with r makes it times 3 (1, 3, 5, 15, ...). Since 3
        // reaches all 255 nonzero elements, fTable[255 - i] is the inverse of fTable[i].
        for (i = 0, r = 1; i < 256; i++) {
            fTable[i] = r;
            r ^= r << 1 ^ (r >>> 7) * 0x011B;
        }
        byte sSubBytes[] = new byte[256];
        int t[] = new int[256], t1[] = new int[256], t2[] = new int[256], t3[] = new int[256], rcon[]  = new int[30];
        // Zero has no inverse, so its entry 0x63 is set directly; the loop below fills the other
        // 255 entries.
        sSubBytes[0] = (byte) 99;
        r = 0;
        int j;
        try {
            for (i = 0; i < 255; i++) {
                int f = fTable[255 - i];
                // Doubling the byte into 16 bits lets plain right shifts act as 8-bit rotations;
                // XOR of the byte, its four rotations and 0x63, masked to a byte, is the AES
                // affine step applied to the inverse.
                r = f | f << 8;
                sSubBytes[fTable[i]] = (byte) (((r ^ (r >> 4) ^ (r >> 5) ^ (r >> 6) ^ (r >> 7)) ^ 0x63) & 0xff);
            }

            for (i = 0; i < 256; i++) {
                int s = 0xff & sSubBytes[i];
                // r is 2·s in GF(2^8) and s ^ r is 3·s, so the word packs 2s, s, s, 3s from the
                // low byte up. t1 to t3 are that word rotated left by 8, 16 and 24 bits, so a
                // round looks up one byte per table instead of rotating.
                r = s << 1 ^ ((s >>> 7) * 0x011B);
                int r2 = ((s ^ r) << 24 ^ s << 16 ^ s << 8 ^ r) & 0xFFFFFFFF;
                t[i] = r2;
                t1[i] = r2 << 8 | r2 >>> 24;
                t2[i] = r2 << 16 | r2 >>> 16;
                t3[i] = r2 << 24 | r2 >>> 8;
            }
            // rcon holds successive powers of 2 (1, 2, 4, ..., 0x80, 0x1B, 0x36, ...); a 4-word
            // key reads only the first ten.
            for (i = 0, j = 1; i < 30; i++) {
                rcon[i] = j;
                j = j << 1 ^ (j >>> 7) * 0x011B;
            }
        } catch (Exception ignored) { }


        byte key[] = new byte[16];

        key[0] = 0x00;  key[1] = 0x00;  key[2] = 0x00;  key[3] = 0x00;  key[4] = 0x00;  key[5] = 0x00;  key[6] = 0x00;  key[7] = 0x00;
        key[8] = 0x00;  key[9] = 0x00;  key[10] = 0x00; key[11] = 0x00; key[12] = 0x00; key[13] = 0x00; key[14] = 0x00; key[15] = 0x00;

        // With t4 = 4 words, k gets (4 + 6 + 1) * 4 = 44 words, eleven round keys of four words
        // each.
        int t4 = key.length / 4;

        int k[] = new int[(t4 + 6 + 1) * 4], t6;

        for (i = 0, j = 0; i < 16; i += 4, j++) {
            // Packs bytes little-endian; key[i + 3] needs no mask because the shift by 24 drops
            // its sign-extension bits.
            k[j] = key[i] & 0xFF | (key[i + 1] & 0xFF) << 8 | (key[i + 2] & 0xFF) << 16 | key[i + 3] << 24;
        }

        // The index ((i - 1) >> 2) * 4 + ((i - 1) & 3) equals i - 1, so each new word is the
        // previous word XOR the word four back. Every fourth word first goes through rotate, S-box
        // and rcon: i = 4 uses rcon[0] = 1 and i = 40 uses rcon[9] = 0x36. The t4 > 6 branch
        // applies only to keys longer than six words.
        for (i = t4, t6 = ((t4 + 6) + 1) << 2; i < t6; i++) {
            r = k[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % t4 == 0)
                r = substituteWord(sSubBytes, rotateRight(r, 8)) ^ rcon[i / t4 - 1];
            else if((t4 > 6) && (i % t4 == 4))
                r = substituteWord(sSubBytes, r);

            k[((i >> 2) * 4) + (i & 3)] = k[((i - t4 >> 2) * 4) + ((i - t4 & 3))] ^ r;
        }

        int[] h = new int[4];
        h[0] = 0x00000000; h[1] = 0x00000000; h[2] = 0x00000000; h[3] = 0x00000000;

        // Slot 7 starts null and verifyCipherCaller writes into this array, so the assignment must
        // come before that call.
        cipherTables = new Object[]{sSubBytes, t, t1, t2, t3, k, h, null};
        verifyCipherCaller();
    }

    // Finds the stack frame index whose class and method name hash to the expected value.
    private static final void verifyCipherCaller() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // When a name fails to append, slot 7 is set to 4 but the loop goes on, and the
            // finally block still hashes the partial name, so a later match overwrites the 4.
            for(int i=1,l=stackTraceElements.length;i<l;i++) {
                StringBuilder sbHash = new StringBuilder();
                try {
                    sbHash.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (sbHash.toString().hashCode() == -761179011) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }

    }

    /**
     * The seed is the hash of the class and method name found at the stored index in this method's
     * own stack, and AES-128 is run on a four-word state that is replaced by its output (output
     * feedback). Because the result is an XOR with that keystream, applying it twice from the same
     * frame gives back the input. An empty string returns empty without encrypting; a null s
     * throws at toCharArray, which is outside the try.
     */
    static final String isRedirect(String s) {
        int keySchedule[], sA;
        if(cipherTables == null)    initCipherTables();
        StackTraceElement uO[] = Thread.currentThread().getStackTrace();
        // All four state words start as the same hash XOR the matching word of slot 6.
        int xIntH = (uO[((Integer)cipherTables[7]).intValue()].getClassName() + uO[((Integer)cipherTables[7]).intValue()].getMethodName()).hashCode(),c0 = xIntH ^ ((int[])cipherTables[6])[0],c1 = xIntH ^ ((int[])cipherTables[6])[1],c2 = xIntH ^ ((int[])cipherTables[6])[2],c3 = xIntH ^ ((int[])cipherTables[6])[3];
        keySchedule = (int[])cipherTables[5];
        int t[] = (int[])cipherTables[1], t1[] = (int[])cipherTables[2], t2[] = (int[])cipherTables[3], t3[] = (int[])cipherTables[4];
        // sA is 36: the loop below does rounds 1 to 8 with keys 4 to 35, then round 9 uses 36 to
        // 39 and the final round 40 to 43.
        sA = keySchedule.length - 8;
        byte sSubBytes[] = (byte[])cipherTables[0];
        char fI[] = s.toCharArray();
        int x1, x2, x3, x4;
        try {
            for (int i = 0, l = fI.length, f1, f2, f3, f4; i < l; i++) {
                // One 128-bit block yields eight 16-bit masks, so a new block is encrypted at i =
                // 0, 8, 16 and so on.
                if (i % 8 == 0) {
                    x1 = c0 ^ keySchedule[0];
                    x2 = c1 ^ keySchedule[1];
                    x3 = c2 ^ keySchedule[2];
                    x4 = c3 ^ keySchedule[3];
                    // Each pass runs two rounds, since tempKS is bumped again inside, so passes
                    // start at 4, 12, 20 and 28.
                    for (int tempKS = 4; tempKS < 0x24; tempKS += 4) {
                        // Taking byte j of each column from the word j places over is the row
                        // shift, folded into the table index choice.
                        f1 = t[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[(x4 >>> 24)] ^ keySchedule[tempKS];
                        f2 = t[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x4 >> 16) & 0xFF] ^ t3[(x1 >>> 24)] ^ keySchedule[tempKS + 1];
                        f3 = t[x3 & 0xFF] ^ t1[(x4 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[(x2 >>> 24)] ^ keySchedule[tempKS + 2];
                        f4 = t[x4 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[(x3 >>> 24)] ^ keySchedule[tempKS + 3];

                        tempKS += 4;
                        x1 = t[f1 & 0xFF] ^ t1[(f2 >> 8) & 0xFF] ^ t2[(f3 >> 16) & 0xFF] ^ t3[(f4 >>> 24)] ^ keySchedule[tempKS];
                        x2 = t[f2 & 0xFF] ^ t1[(f3 >> 8) & 0xFF] ^ t2[(f4 >> 16) & 0xFF] ^ t3[(f1 >>> 24)] ^ keySchedule[tempKS + 1];
                        x3 = t[f3 & 0xFF] ^ t1[(f4 >> 8) & 0xFF] ^ t2[(f1 >> 16) & 0xFF] ^ t3[(f2 >>> 24)] ^ keySchedule[tempKS + 2];
                        x4 = t[f4 & 0xFF] ^ t1[(f1 >> 8) & 0xFF] ^ t2[(f2 >> 16) & 0xFF] ^ t3[(f3 >>> 24)] ^ keySchedule[tempKS + 3];
                    }

                    f1 = t[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[(x4 >>> 24)] ^ keySchedule[sA];
                    f2 = t[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x4 >> 16) & 0xFF] ^ t3[(x1 >>> 24)] ^ keySchedule[sA + 1];
                    f3 = t[x3 & 0xFF] ^ t1[(x4 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[(x2 >>> 24)] ^ keySchedule[sA + 2];
                    f4 = t[x4 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[(x3 >>> 24)] ^ keySchedule[sA + 3];
                    // final round
                    x1 = (sSubBytes[f1 & 0xFF]&0xFF) ^ ((sSubBytes[(f2 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f3 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f4 >>> 24)] << 24) ^ keySchedule[sA + 4];
                    // The top byte is not masked, here and on the line above, because the shift by
                    // 24 discards the sign extension.
                    x2 = (sSubBytes[f2 & 0xFF]&0xFF) ^ ((sSubBytes[(f3 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f4 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f1 >>> 24)] << 24) ^ keySchedule[sA + 5];
                    x3 = (sSubBytes[f3 & 0xFF]&0xFF) ^ ((sSubBytes[(f4 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f1 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f2 >>> 24)] << 24) ^ keySchedule[sA + 6];
                    x4 = (sSubBytes[f4 & 0xFF]&0xFF) ^ ((sSubBytes[(f1 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f2 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f3 >>> 24)] << 24) ^ keySchedule[sA + 7];
                    // Each block's ciphertext becomes the next state, so every mask depends on all
                    // earlier blocks, not on i directly.
                    c0=x1;
                    c1=x2;
                    c2=x3;
                    c3=x4;
                }
                // The masks for chars 2k and 2k+1 are the high and low halves of word k; for
                // example i = 5 takes the low half of c2. Sign extension from >> 16 has no effect
                // because the char cast keeps only the low 16 bits.
                switch(i%8) {
                    case 0: fI[i] = (char)((fI[i]) ^ (c0 >> 16)); break;
                    case 1: fI[i] = (char)((fI[i]) ^ (c0)); break;
                    case 2: fI[i] = (char)((fI[i]) ^ (c1 >> 16)); break;
                    case 3: fI[i] = (char)((fI[i]) ^ (c1)); break;
                    case 4: fI[i] = (char)((fI[i]) ^ (c2 >> 16)); break;
                    case 5: fI[i] = (char)((fI[i]) ^ (c2)); break;
                    case 6: fI[i] = (char)((fI[i]) ^ (c3 >> 16)); break;
                    case 7: fI[i] = (char)((fI[i]) ^ (c3));
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        return new String(fI);
    }

    /**
     * Separate copy filling altCipherTables; the two decoders share no tables, so each one builds
     * its own on its first call.
     */
    private static final void initAltCipherTables() {
        int[] fTable = new int[256];
        int i, r;
        for (i = 0, r = 1; i < 256; i++) {
            fTable[i] = r;
            r ^= r << 1 ^ (r >>> 7) * 0x011B;
        }
        byte sSubBytes[] = new byte[256];
        int t[] = new int[256], t1[] = new int[256], t2[] = new int[256], t3[] = new int[256], rcon[]  = new int[30];
        sSubBytes[0] = (byte) 99;
        r = 0;
        int j;
        try {
            for (i = 0; i < 255; i++) {
                int f = fTable[255 - i];
                r = f | f << 8;
                sSubBytes[fTable[i]] = (byte) (((r ^ (r >> 4) ^ (r >> 5) ^ (r >> 6) ^ (r >> 7)) ^ 0x63) & 0xff);
            }

            for (i = 0; i < 256; i++) {
                int s = 0xff & sSubBytes[i];
                r = s << 1 ^ ((s >>> 7) * 0x011B);
                int r2 = ((s ^ r) << 24 ^ s << 16 ^ s << 8 ^ r) & 0xFFFFFFFF;
                t[i] = r2;
                t1[i] = r2 << 8 | r2 >>> 24;
                t2[i] = r2 << 16 | r2 >>> 16;
                t3[i] = r2 << 24 | r2 >>> 8;
            }
            for (i = 0, j = 1; i < 30; i++) {
                rcon[i] = j;
                j = j << 1 ^ (j >>> 7) * 0x011B;
            }
        } catch (Exception ignored) { }


        byte key[] = new byte[16];

        key[0] = 0x00;  key[1] = 0x00;  key[2] = 0x00;  key[3] = 0x00;  key[4] = 0x00;  key[5] = 0x00;  key[6] = 0x00;  key[7] = 0x00;
        key[8] = 0x00;  key[9] = 0x00;  key[10] = 0x00; key[11] = 0x00; key[12] = 0x00; key[13] = 0x00; key[14] = 0x00; key[15] = 0x00;

        int t4 = key.length / 4;

        int k[] = new int[(t4 + 6 + 1) * 4], t6;

        for (i = 0, j = 0; i < 16; i += 4, j++) {
            k[j] = key[i] & 0xFF | (key[i + 1] & 0xFF) << 8 | (key[i + 2] & 0xFF) << 16 | key[i + 3] << 24;
        }

        for (i = t4, t6 = ((t4 + 6) + 1) << 2; i < t6; i++) {
            r = k[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % t4 == 0)
                r = substituteWordAlt(sSubBytes, rotateRightAlt(r, 8)) ^ rcon[i / t4 - 1];
            else if((t4 > 6) && (i % t4 == 4))
                r = substituteWordAlt(sSubBytes, r);

            k[((i >> 2) * 4) + (i & 3)] = k[((i - t4 >> 2) * 4) + ((i - t4 & 3))] ^ r;
        }

        int[] h = new int[4];
        h[0] = 0x00000000; h[1] = 0x00000000; h[2] = 0x00000000; h[3] = 0x00000000;

        altCipherTables = new Object[]{sSubBytes, t, t1, t2, t3, k, h, null};
        // Slot 7 of altCipherTables is filled here, so it must already hold the new array.
        verifyAltCipherCaller();
    }

    // Finds the stack frame index whose class and method name hash to the expected value.
    private static final void verifyAltCipherCaller() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for(int i=1,l=stackTraceElements.length;i<l;i++) {
                StringBuilder sbHash = new StringBuilder();
                try {
                    sbHash.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    altCipherTables[7] = 4;
                } finally {
                    // This constant differs from the one in verifyCipherCaller, so the matched
                    // frame, and with it the seed, can differ.
                    if (sbHash.toString().hashCode() == -1737035444) {
                        altCipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            altCipherTables[7] = 3;
        }

    }

    /**
     * Same algorithm as isRedirect, but it uses altCipherTables and its own frame index, so the
     * same input can decode differently.
     */
    static final String decryptAlt(String s) {
        int keySchedule[], sA;
        if(altCipherTables == null)    initAltCipherTables();
        StackTraceElement uO[] = Thread.currentThread().getStackTrace();
        int xIntH = (uO[((Integer)altCipherTables[7]).intValue()].getClassName() + uO[((Integer)altCipherTables[7]).intValue()].getMethodName()).hashCode(),c0 = xIntH ^ ((int[])altCipherTables[6])[0],c1 = xIntH ^ ((int[])altCipherTables[6])[1],c2 = xIntH ^ ((int[])altCipherTables[6])[2],c3 = xIntH ^ ((int[])altCipherTables[6])[3];
        keySchedule = (int[])altCipherTables[5];
        int t[] = (int[])altCipherTables[1], t1[] = (int[])altCipherTables[2], t2[] = (int[])altCipherTables[3], t3[] = (int[])altCipherTables[4];
        sA = keySchedule.length - 8;
        byte sSubBytes[] = (byte[])altCipherTables[0];
        char fI[] = s.toCharArray();
        int x1, x2, x3, x4;
        try {
            for (int i = 0, l = fI.length, f1, f2, f3, f4; i < l; i++) {
                if (i % 8 == 0) {
                    x1 = c0 ^ keySchedule[0];
                    x2 = c1 ^ keySchedule[1];
                    x3 = c2 ^ keySchedule[2];
                    x4 = c3 ^ keySchedule[3];
                    for (int tempKS = 4; tempKS < 0x24; tempKS += 4) {
                        f1 = t[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[(x4 >>> 24)] ^ keySchedule[tempKS];
                        f2 = t[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x4 >> 16) & 0xFF] ^ t3[(x1 >>> 24)] ^ keySchedule[tempKS + 1];
                        f3 = t[x3 & 0xFF] ^ t1[(x4 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[(x2 >>> 24)] ^ keySchedule[tempKS + 2];
                        f4 = t[x4 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[(x3 >>> 24)] ^ keySchedule[tempKS + 3];

                        tempKS += 4;
                        x1 = t[f1 & 0xFF] ^ t1[(f2 >> 8) & 0xFF] ^ t2[(f3 >> 16) & 0xFF] ^ t3[(f4 >>> 24)] ^ keySchedule[tempKS];
                        x2 = t[f2 & 0xFF] ^ t1[(f3 >> 8) & 0xFF] ^ t2[(f4 >> 16) & 0xFF] ^ t3[(f1 >>> 24)] ^ keySchedule[tempKS + 1];
                        x3 = t[f3 & 0xFF] ^ t1[(f4 >> 8) & 0xFF] ^ t2[(f1 >> 16) & 0xFF] ^ t3[(f2 >>> 24)] ^ keySchedule[tempKS + 2];
                        x4 = t[f4 & 0xFF] ^ t1[(f1 >> 8) & 0xFF] ^ t2[(f2 >> 16) & 0xFF] ^ t3[(f3 >>> 24)] ^ keySchedule[tempKS + 3];
                    }

                    f1 = t[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[(x4 >>> 24)] ^ keySchedule[sA];
                    f2 = t[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x4 >> 16) & 0xFF] ^ t3[(x1 >>> 24)] ^ keySchedule[sA + 1];
                    f3 = t[x3 & 0xFF] ^ t1[(x4 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[(x2 >>> 24)] ^ keySchedule[sA + 2];
                    f4 = t[x4 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[(x3 >>> 24)] ^ keySchedule[sA + 3];
                    // final round
                    x1 = (sSubBytes[f1 & 0xFF]&0xFF) ^ ((sSubBytes[(f2 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f3 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f4 >>> 24)] << 24) ^ keySchedule[sA + 4];
                    x2 = (sSubBytes[f2 & 0xFF]&0xFF) ^ ((sSubBytes[(f3 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f4 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f1 >>> 24)] << 24) ^ keySchedule[sA + 5];
                    x3 = (sSubBytes[f3 & 0xFF]&0xFF) ^ ((sSubBytes[(f4 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f1 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f2 >>> 24)] << 24) ^ keySchedule[sA + 6];
                    x4 = (sSubBytes[f4 & 0xFF]&0xFF) ^ ((sSubBytes[(f1 >> 8) & 0xFF]&0xFF) << 8) ^ ((sSubBytes[(f2 >> 16) & 0xFF]&0xFF) << 16) ^ (sSubBytes[(f3 >>> 24)] << 24) ^ keySchedule[sA + 7];
                    c0=x1;
                    c1=x2;
                    c2=x3;
                    c3=x4;
                }
                switch(i%8) {
                    case 0: fI[i] = (char)((fI[i]) ^ (c0 >> 16)); break;
                    case 1: fI[i] = (char)((fI[i]) ^ (c0)); break;
                    case 2: fI[i] = (char)((fI[i]) ^ (c1 >> 16)); break;
                    case 3: fI[i] = (char)((fI[i]) ^ (c1)); break;
                    case 4: fI[i] = (char)((fI[i]) ^ (c2 >> 16)); break;
                    case 5: fI[i] = (char)((fI[i]) ^ (c2)); break;
                    case 6: fI[i] = (char)((fI[i]) ^ (c3 >> 16)); break;
                    case 7: fI[i] = (char)((fI[i]) ^ (c3));
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        return new String(fI);
    }
}
