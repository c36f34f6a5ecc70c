package com.dorbefen.locationmanager.event;

/**
 * Carries a single flag telling whether the start succeeded; the rest of the class is a static
 * string decoder that is independent of any instance.
 */
public class StartedEvent {
    public boolean success = false;

    public StartedEvent(boolean success) {
        this.success = success;
    }

    /**
     * State shared by every decrypt call and filled lazily on the first one: slot 0 the S-box,
     * slots 1 to 4 the round tables, slot 5 the 44 expanded key words, slot 6 the four seed ints,
     * and slot 7 a boxed stack depth.
     */
    private static Object[] cipherData;

    // Builds the AES lookup tables and the expanded key used by decrypt
    private static final void initCipherTables() {
        int[] rcon;
        int[] s2;
        int[] s3;
        int[] _pow = new int[256];
        byte[] sbox = new byte[256];
        int[] s0 = new int[256];
        int[] s1 = new int[256];
        s2 = new int[256];
        s3 = new int[256];
        rcon = new int[30];
        // Builds the successive powers of 3 in the field reduced by 0x11b; for example 1 becomes
        // 1^2 = 3, and 3 becomes 3^6 = 5.
        for (int i = 0, xi = 1; i < 256; i++) {
            _pow[i] = xi;
            xi ^= xi << 1 ^ (xi >>> 7) * 0x11b;
        }
        // Zero has no inverse in the power table, so its S-box entry is set directly.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // _pow[255 - i] is the field inverse of _pow[i]; duplicating it into the upper byte
            // lets the right shifts act as byte rotations for the affine step.
            int x = _pow[255 - i];
            x |= x << 8;
            sbox[_pow[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
        }
        // Each round-table word packs 3·s, s, s and 2·s for one S-box output, and s1 to s3 hold
        // the same word rotated by 8, 16 and 24 bits, so four lookups cover a whole column step.
        for (int i = 0; i < 256; i++) {
            final int xx = sbox[i] & 0xff;
            int xx2 = xx << 1 ^ (xx >>> 7) * 0x11b;
            int x = (xx ^ xx2) << 24 ^ xx << 16 ^ xx << 8 ^ xx2;
            x &= 0xffffffff;
            s0[i] = x;
            s1[i] = x << 8 | x >>> 24;
            s2[i] = x << 16 | x >>> 16;
            s3[i] = x << 24 | x >>> 8;
        }
        // Round constants are successive doublings in the field: 1, 2, 4, 8, and so on.
        for (int ri = 0, xi = 1; ri < 30; ri++) {
            rcon[ri] = xi;
            xi = (xi >>> 7) * 0x11b ^ xi << 1;
        }

        byte[] key = new byte[16];
        key[0] = (byte)0x00;
        key[1] = (byte)0x00;
        key[2] = (byte)0x00;
        key[3] = (byte)0x00;
        key[4] = (byte)0x00;
        key[5] = (byte)0x00;
        key[6] = (byte)0x00;
        key[7] = (byte)0x00;
        key[8] = (byte)0x00;
        key[9] = (byte)0x00;
        key[10] = (byte)0x00;
        key[11] = (byte)0x00;
        key[12] = (byte)0x00;
        key[13] = (byte)0x00;
        key[14] = (byte)0x00;
        key[15] = (byte)0x00;

        // 44 words are 11 round keys of four words each, which is the size the ten-round loop in
        // decrypt reads through.
        int[] ek = new int[44];

        // schedule encryption keys
        for (int i = 0, n = key.length, wordIndex = 0; i < n; wordIndex++) {
            final int ix = (wordIndex >> 2) * 4 + wordIndex & 3;
            ek[ix] = (key[i++] & 0xff) | (key[i++] & 0xff) << 8 | (key[i++] & 0xff) << 16 | key[i++] << 24;
        }
        // Each new word is the previous word XORed with the word four places back; every fourth
        // word first goes through a byte rotation, subWord and the round constant.
        for (int i = 4; i < 44; i++) {
            int ix = (i >> 2) * 4 + (i & 3);
            int word = ek[(i - 1 >> 2) * 4 + (i - 1 & 3)];

            if (i % 4 == 0) {
                word = subWord(sbox,  rotateRight(word, 8)) ^ rcon[i / 4 - 1];
            }

            ix = (i >> 2) * 4 + (i & 3);
            ek[ix] = word ^ ek[(i - 4 >> 2) * 4 + (i - 4 & 3)];
        }

        // These four ints are XORed in decrypt with the caller hash to form the first block that
        // is encrypted.
        int[] authCode = {1259276788, -1900453334, 1643863967, 1264390256};
        cipherData = new Object[8];
        cipherData[0] = sbox;
        cipherData[1] = s0;
        cipherData[2] = s1;
        cipherData[3] = s2;
        cipherData[4] = s3;
        cipherData[5] = ek;
        cipherData[6] = authCode;
        // This must run after cipherData is allocated, because it writes slot 7.
        locateCallerIndex();
    }
    /**
     * Substitutes each of the four bytes through the S-box. The top byte needs no mask, because
     * shifting left by 24 drops the sign-extended bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
    }
    private static final int rotateRight(int word, int shift) {
        return word << (32 - shift) | word >>> shift;
    }

    // Stores the stack depth of the frame whose class and method name hash matches
    private static final void locateCallerIndex() {
        // Scans frames from index 1 upward and stops at the first one whose class name plus method
        // name hashes to the constant; exceptions store a fixed depth of 4 or 3 instead.
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1, l = stackTrace.length; i < l; i++) {
                final StringBuilder frame = new StringBuilder();
                try {
                    frame.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (final Exception e_) {
                    cipherData[7] = 4;
                }
                if (frame.toString().hashCode() == -57129345) {
                    cipherData[7] = i;
                    break;
                }
            }
        } catch (final Exception e) {
            cipherData[7] = 3;
        }
    }

    static final String decrypt(String data) {
        if (cipherData == null) initCipherTables();

        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The keystream depends on the class and method found at the stored depth, so the same
        // input decodes differently from a different call site.
        int t2 = (stackTrace[(int) cipherData[7]].getClassName() + stackTrace[(int) cipherData[7]].getMethodName()).hashCode();

        int w0, w1, w2, w3;
        w0 = t2 ^ ((int[]) cipherData[6])[0];
        w1 = t2 ^ ((int[]) cipherData[6])[1];
        w2 = t2 ^ ((int[]) cipherData[6])[2];
        w3 = t2 ^ ((int[]) cipherData[6])[3];

        int j;

        final int[] ik = (int[]) cipherData[5],
                        s0 = (int[]) cipherData[1],
                        s1 = (int[]) cipherData[2],
                        s2 = (int[]) cipherData[3],
                        s3 = (int[]) cipherData[4];
        final byte[] sbox = (byte[]) cipherData[0];

        final char[] chars = data.toCharArray();
        // Output-feedback style: each encrypted block is both the keystream for eight chars and
        // the input for the next block.
        for (int i = 0, l = chars.length; i < l; i++) {
            // every 8 chars the keystream block is encrypted again
            if (i % 8 == 0) {
                // Initial whitening with round key 0.
                int q = w0 ^ ik[0],
                        q2 = w1 ^ ik[1],
                        q3 = w2 ^ ik[2],
                        q4 = w3 ^ ik[3];

                // j takes the values 4, 12, 20 and 28, two rounds each, so eight rounds use
                // ik[4..35]; the lines after the loop then use ik[36..43].
                for (j = 4; j < 8 * 4 + 4; j += 8) {
                    int r0 = s0[q & 0xff] ^ s1[q2 >> 8 & 0xff] ^ s2[q3 >> 16 & 0xff] ^ s3[q4 >>> 24] ^ ik[j];
                    int r1 = s0[q2 & 0xff] ^ s1[q3 >> 8 & 0xff] ^ s2[q4 >> 16 & 0xff] ^ s3[q >>> 24] ^ ik[j + 1];
                    int r2 = s0[q3 & 0xff] ^ s1[q4 >> 8 & 0xff] ^ s2[q >> 16 & 0xff] ^ s3[q2 >>> 24] ^ ik[j + 2];
                    int r3 = s0[q4 & 0xff] ^ s1[q >> 8 & 0xff] ^ s2[q2 >> 16 & 0xff] ^ s3[q3 >>> 24] ^ ik[j + 3];

                    q = s0[r0 & 0xff] ^ s1[r1 >> 8 & 0xff] ^ s2[r2 >> 16 & 0xff] ^ s3[r3 >>> 24] ^ ik[j + 4];
                    q2 = s0[r1 & 0xff] ^ s1[r2 >> 8 & 0xff] ^ s2[r3 >> 16 & 0xff] ^ s3[r0 >>> 24] ^ ik[j + 5];
                    q3 = s0[r2 & 0xff] ^ s1[r3 >> 8 & 0xff] ^ s2[r0 >> 16 & 0xff] ^ s3[r1 >>> 24] ^ ik[j + 6];
                    q4 = s0[r3 & 0xff] ^ s1[r0 >> 8 & 0xff] ^ s2[r1 >> 16 & 0xff] ^ s3[r2 >>> 24] ^ ik[j + 7];
                }

                int r0 = s0[q & 0xff] ^ s1[q2 >> 8 & 0xff] ^ s2[q3 >> 16 & 0xff] ^ s3[q4 >>> 24] ^ ik[j++];
                int r1 = s0[q2 & 0xff] ^ s1[q3 >> 8 & 0xff] ^ s2[q4 >> 16 & 0xff] ^ s3[q >>> 24] ^ ik[j++];
                int r2 = s0[q3 & 0xff] ^ s1[q4 >> 8 & 0xff] ^ s2[q >> 16 & 0xff] ^ s3[q2 >>> 24] ^ ik[j++];
                int r3 = s0[q4 & 0xff] ^ s1[q >> 8 & 0xff] ^ s2[q2 >> 16 & 0xff] ^ s3[q3 >>> 24] ^ ik[j++];

                // The last round uses only the S-box with no column mixing, and its result
                // replaces w0 to w3 for the next block.
                w0 = (int) ((sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24) ^ ik[j++]);
                w1 = (int) ((sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24) ^ ik[j++]);
                w2 = (int) ((sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24) ^ ik[j++]);
                w3 = (int) ((sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24) ^ ik[j]);
            }
            // Each 32-bit word covers two chars, high half first; for example i = 3 takes the low
            // 16 bits of w1, because the compound XOR narrows the int to a char.
            switch (i % 8) {
                case 0:
                    chars[i] ^= (w0 >> 16);
                    break;
                case 1:
                    chars[i] ^= w0;
                    break;
                case 2:
                    chars[i] ^= (w1 >> 16);
                    break;
                case 3:
                    chars[i] ^= w1;
                    break;
                case 4:
                    chars[i] ^= (w2 >> 16);
                    break;
                case 5:
                    chars[i] ^= w2;
                    break;
                case 6:
                    chars[i] ^= (w3 >> 16);
                    break;
                case 7:
                    chars[i] ^= w3;
                    break;
            }
        }
        // Since only XOR is applied, running decrypt on the output from the same call site
        // restores the input.
        return new String(chars);
    }
}
