/*
 * Holds a schedule entry's enabled flag and JSON state, which its getters return as given, and
 * carries two independent string decoders built on AES-128 encryption tables. Each decoder fills
 * its own static Object array the first time it is called: the S-box, four T-tables, a 44-word
 * expanded key, four fixed seed words and a stack-frame index found by hashing class plus method
 * names. A decode call hashes the class and method at that index on its own stack and XORs the
 * hash into the fixed words. It then encrypts that state once per 8 chars and XORs each char with
 * a 16-bit half of the result. decryptPrimary uses only cipherTables and decryptSecondary uses
 * only cipherState.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

public class ScheduleEvent {
    private Boolean mEnabled;
    private JSONObject mState;

    /**
     * Slot layout: 0 is the S-box bytes, 1 to 4 are the T-tables, 5 is the expanded key, 6 holds
     * the four fixed seed words and 7 holds the frame index as an Integer. The field stays null
     * until initCipherTables runs, and decryptPrimary tests that null to decide whether to build
     * it.
     */
    private static Object[] cipherTables;

    /**
     * Keeps both references exactly as passed; null is accepted for either and is later returned
     * unchanged by the matching getter.
     */
    public ScheduleEvent(Boolean enabled, JSONObject state) {
        mState = state;
        mEnabled = enabled;
    }

    public Boolean getEnabled() {
        return mEnabled;
    }

    public JSONObject getState() {
        return mState;
    }

    /**
     * Rotates x right by n bits: Java masks shift counts to 5 bits, so x << -n acts as x << (32 -
     * n) for n in 1 to 31. For example, n = 8 turns 0x11223344 into 0x44112233.
     */
    private static final int rotateRight(int x, int n) {
        int result = n;
        int high = result + x >> 24;
        if (0 == 0) {
            result = x >>> n | x << -n;
        } else {
            result = x + high;
        }
        return result;
    }

    // Substitutes each byte of the word through the S-box; falls back to a byte lookup on failure.
    private static final int sboxWord(byte[] sbox, int wi) {
        int result = sbox[14] << 16;
        try {
            // Packs the four substituted bytes little-endian. The top byte needs no 0xff mask
            // because the shift by 24 discards its sign-extended bits.
            result = sbox[wi & 0xff] & 0xff
                    | (sbox[wi >> 8 & 0xff] & 0xff) << 8
                    | (sbox[wi >> 16 & 0xff] & 0xff) << 16
                    | sbox[wi >> 24 & 0xff] << 24;
            return result;
        } catch (Exception e) {
            try {
                return sbox[wi & 0x7f] >> 8;
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    // Builds the AES tables and the expanded key used to decode obfuscated strings.
    private static final void initCipherTables() {
        int[] exp = new int[256];
        byte[] sboxb = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        // Each step multiplies pow by 3 in GF(2^8): pow << 1 is doubling, and XOR with 283 (0x11B)
        // clears bit 8 when bit 7 was set. So exp[i] is 3 to the power i and stays within 0 to
        // 255.
        int pow = 1;
        for (int idx = 0; idx < 256; idx++) {
            exp[idx] = pow;
            pow ^= pow << 1 ^ (pow >>> 7) * 283;
        }
        // Zero has no inverse among the powers of 3, so its S-box entry is set directly to 0x63
        // rather than through the loop below.
        sboxb[0] = 99;
        try {
            for (int idx = 0; idx < 255; idx++) {
                // exp[255 - idx] is the multiplicative inverse of exp[idx], because 3 to the power
                // 255 equals 1. For idx 0 this pairs exp[0] = 1 with exp[255] = 1.
                int inv = exp[255 - idx];
                // Doubling the byte into 16 bits lets plain right shifts by 4 to 7 act as 8-bit
                // left rotations by 4 to 1 for the AES affine step; the byte cast keeps only the
                // low 8 bits.
                int rot = inv | inv << 8;
                sboxb[exp[idx]] = (byte) (rot ^ (rot >> 4 ^ rot >> 5 ^ rot >> 6 ^ rot >> 7) ^ 0x63);
            }
            for (int idx = 0; idx < 256; idx++) {
                int s = sboxb[idx] & 0xff;
                // s2 is 2·s in GF(2^8), and s ^ s2 is 3·s. The packed word therefore holds the
                // MixColumns column (2s, s, s, 3s) from the low byte upward.
                int s2 = s << 1 ^ (s >>> 7) * 283;
                int word = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                t0[idx] = word;
                // word >>> -8 equals word >>> 24, so t1 is t0 rotated left by 8 bits. t2 and t3
                // follow the same pattern with rotations by 16 and 24.
                t1[idx] = word << 8 | word >>> -8;
                t2[idx] = word << 16 | word >>> -16;
                t3[idx] = word << 24 | word >>> -24;
            }
            int r = 1;
            // Doubles in GF(2^8) to give 1, 2, 4 and so on up to 0x80, then 0x1B and 0x36. Key
            // expansion reads only rcon[0] through rcon[9].
            for (int idx = 0; idx < 30; idx++) {
                rcon[idx] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }

        // Key bytes are a placeholder.
        byte[] key = new byte[16];

        // nk = 4 key words and nr = 10 rounds give (10 + 1) * 4 = 44 round-key words, which
        // matches the ek[0] to ek[43] reads in decryptPrimary.
        int nk = 4;
        int nr = nk + 6;
        int[] ekeys = new int[(nr + 1) * 4];

        int wi = 0;
        for (int bi = 0; bi < 16; bi += 4) {
            // For wi from 0 to 3 this index reduces to wi, so the four little-endian key words
            // land in ekeys[0] to ekeys[3].
            ekeys[(wi >> 2) * 4 + wi & 3] = key[bi] & 0xff | (key[bi + 1] & 0xff) << 8
                    | (key[bi + 2] & 0xff) << 16 | key[bi + 3] << 24;
            wi++;
        }
        // Shift binds looser than addition, so total is (nr + 1) << 2, which is 44.
        int total = nr + 1 << 2;
        for (int i = nk; i < total; i++) {
            // (j >> 2) * 4 + (j & 3) equals j for any non-negative j; for example, j = 5 gives 4 +
            // 1 = 5. So temp is simply the word just before i.
            int temp = ekeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nk == 0) {
                // Every fourth word gets the rotated and substituted previous word XOR a round
                // constant. For example, i = 4 uses rcon[0] = 1 and i = 40 uses rcon[9] = 0x36.
                temp = sboxWord(sboxb, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                temp = sboxWord(sboxb, temp);
            }
            // Each new word is the word four places back XOR temp, the AES-128 recurrence.
            ekeys[(i >> 2) * 4 + (i & 3)] = ekeys[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
        }

        int[] ikeys = new int[4];
        ikeys[0] = -753519801;
        ikeys[1] = 291910843;
        ikeys[2] = -1493252902;
        ikeys[3] = 2090430808;

        // The array must be assigned before findCallerFrame runs, because that method writes slot
        // 7 of this same array.
        cipherTables = new Object[]{sboxb, t0, t1, t2, t3, ekeys, ikeys, null};
        findCallerFrame();
    }

    // Stores the index of the stack frame whose class and method name match the expected hash.
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int target = -887295618;
            // Scans from index 1 upward and keeps the first frame whose class name plus method
            // name hash to the target. If nothing matches and nothing throws, slot 7 stays null,
            // and the Integer unboxing in decryptPrimary then fails.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // The loop continues after this, so a later matching frame still overwrites
                    // the 4. When the append throws, the builder stays empty and its hash is 0.
                    cipherTables[7] = 4;
                }
                if (builder.toString().hashCode() == target) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Returns s with each char XORed against a keystream that depends on the caller found at the
     * stored frame index. Since XOR undoes itself, applying the method twice from the same caller
     * restores the input. An empty s returns an empty string, and a null s throws at toCharArray,
     * which sits outside the try.
     */
    static final String decryptPrimary(String s) {
        if (cipherTables == null) {
            initCipherTables();
        }
        // The trace is taken here, so the stored index is applied to this method's own stack
        // rather than to the stack seen during setup.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index was counted on findCallerFrame's stack, where it points at initCipherTables'
        // frame; on this method's stack the same depth is the direct caller, and it is reused
        // unchanged on every later call.
        int frame = ((Integer) cipherTables[7]).intValue();
        // Built with the same concatenation as findCallerFrame, so both sides hash identical
        // strings. A different caller gives a different seed and so different output for the same
        // input.
        int mnHash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        int[] k = (int[]) cipherTables[6];
        int w0 = mnHash ^ k[0];
        int w1 = mnHash ^ k[1];
        int w2 = mnHash ^ k[2];
        int w3 = mnHash ^ k[3];
        int[] ek = (int[]) cipherTables[5];
        int[] t0 = (int[]) cipherTables[1];
        int[] t1 = (int[]) cipherTables[2];
        int[] t2 = (int[]) cipherTables[3];
        int[] t3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];

        // The decoded chars are written back into this array, one char at a time.
        char[] ctext = s.toCharArray();

        try {
            for (int ci = 0; ci < ctext.length; ci++) {
                int bi = 0;

                // A new keystream block is made at chars 0, 8, 16 and so on. w0 to w3 are not
                // reset between blocks, so each block encrypts the previous block's output, as in
                // output-feedback mode.
                if (ci % 8 == 0) {
                    int i = 0;
                    int t0_v = 0;
                    int t1_v = 0;
                    int t2_v = 0;

                    // The initial round-key XOR with ek[0] to ek[3].
                    w0 ^= ek[0];
                    w1 ^= ek[1];
                    w2 ^= ek[2];
                    w3 ^= ek[3];

                    // Each pass runs two full rounds, because i also grows by 4 inside the body. i
                    // takes the values 4, 12, 20 and 28, which covers ek[4] to ek[35] in eight
                    // rounds, and the loop exits with i = 36.
                    for (i = 4; i < 36; i += 4) {
                        bi = t0[w0 & 0x000000FF] ^ t1[w1 >> 8 & 0x000000FF]
                                ^ t2[w2 >> 16 & 0x000000FF] ^ t3[w3 >>> 24]
                                ^ ek[i];
                        t0_v = t0[w1 & 0x000000FF] ^ t1[w2 >> 8 & 0x000000FF]
                                ^ t2[w3 >> 16 & 0x000000FF] ^ t3[w0 >>> 24]
                                ^ ek[i + 1];
                        t1_v = t0[w2 & 0x000000FF] ^ t1[w3 >> 8 & 0x000000FF]
                                ^ t2[w0 >> 16 & 0x000000FF] ^ t3[w1 >>> 24]
                                ^ ek[i + 2];
                        t2_v = t0[w3 & 0x000000FF] ^ t1[w0 >> 8 & 0x000000FF]
                                ^ t2[w1 >> 16 & 0x000000FF] ^ t3[w2 >>> 24]
                                ^ ek[i + 3];

                        i += 4;

                        w0 = t0[bi & 0x000000FF] ^ t1[t0_v >> 8 & 0x000000FF]
                                ^ t2[t1_v >> 16 & 0x000000FF] ^ t3[t2_v >>> 24]
                                ^ ek[i];
                        w1 = t0[t0_v & 0x000000FF] ^ t1[t1_v >> 8 & 0x000000FF]
                                ^ t2[t2_v >> 16 & 0x000000FF] ^ t3[bi >>> 24]
                                ^ ek[i + 1];
                        w2 = t0[t1_v & 0x000000FF] ^ t1[t2_v >> 8 & 0x000000FF]
                                ^ t2[bi >> 16 & 0x000000FF] ^ t3[t0_v >>> 24]
                                ^ ek[i + 2];
                        w3 = t0[t2_v & 0x000000FF] ^ t1[bi >> 8 & 0x000000FF]
                                ^ t2[t0_v >> 16 & 0x000000FF] ^ t3[t1_v >>> 24]
                                ^ ek[i + 3];
                    }

                    // The ninth round uses ek[36] to ek[39]; the next increment makes i 40 for the
                    // last round.
                    bi = t0[w0 & 0x000000FF] ^ t1[w1 >> 8 & 0x000000FF]
                            ^ t2[w2 >> 16 & 0x000000FF] ^ t3[w3 >>> 24]
                            ^ ek[i];
                    t0_v = t0[w1 & 0x000000FF] ^ t1[w2 >> 8 & 0x000000FF]
                            ^ t2[w3 >> 16 & 0x000000FF] ^ t3[w0 >>> 24]
                            ^ ek[i + 1];
                    t1_v = t0[w2 & 0x000000FF] ^ t1[w3 >> 8 & 0x000000FF]
                            ^ t2[w0 >> 16 & 0x000000FF] ^ t3[w1 >>> 24]
                            ^ ek[i + 2];
                    t2_v = t0[w3 & 0x000000FF] ^ t1[w0 >> 8 & 0x000000FF]
                            ^ t2[w1 >> 16 & 0x000000FF] ^ t3[w2 >>> 24]
                            ^ ek[i + 3];

                    i += 4;

                    // The last round uses plain S-box bytes without the column mix, keyed by
                    // ek[40] to ek[43], which leaves the 128-bit block in w0 to w3.
                    w0 = sbox[bi & 0x000000FF] & 0x000000FF
                            ^ (sbox[t0_v >> 8 & 0x000000FF] & 0x000000FF) << 8
                            ^ (sbox[t1_v >> 16 & 0x000000FF] & 0x000000FF) << 16
                            ^ sbox[t2_v >>> 24] << 24 ^ ek[i + 0];
                    w1 = sbox[t0_v & 0x000000FF] & 0x000000FF
                            ^ (sbox[t1_v >> 8 & 0x000000FF] & 0x000000FF) << 8
                            ^ (sbox[t2_v >> 16 & 0x000000FF] & 0x000000FF) << 16
                            ^ sbox[bi >>> 24] << 24 ^ ek[i + 1];
                    w2 = sbox[t1_v & 0x000000FF] & 0x000000FF
                            ^ (sbox[t2_v >> 8 & 0x000000FF] & 0x000000FF) << 8
                            ^ (sbox[bi >> 16 & 0x000000FF] & 0x000000FF) << 16
                            ^ sbox[t0_v >>> 24] << 24 ^ ek[i + 2];
                    w3 = sbox[t2_v & 0x000000FF] & 0x000000FF
                            ^ (sbox[bi >> 8 & 0x000000FF] & 0x000000FF) << 8
                            ^ (sbox[t0_v >> 16 & 0x000000FF] & 0x000000FF) << 16
                            ^ sbox[t1_v >>> 24] << 24 ^ ek[i + 3];
                }

                // The 8 chars of a block use the four words high half first. For example, if w0 =
                // 0x12345678, char 0 is XORed with 0x1234 and char 1 with 0x5678, since the char
                // cast keeps only the low 16 bits.
                switch (ci % 8) {
                case 0:
                    ctext[ci] = (char) (ctext[ci] ^ (w0 >> 16));
                    break;
                case 1:
                    ctext[ci] = (char) (ctext[ci] ^ w0);
                    break;
                case 2:
                    ctext[ci] = (char) (ctext[ci] ^ (w1 >> 16));
                    break;
                case 3:
                    ctext[ci] = (char) (ctext[ci] ^ w1);
                    break;
                case 4:
                    ctext[ci] = (char) (ctext[ci] ^ (w2 >> 16));
                    break;
                case 5:
                    ctext[ci] = (char) (ctext[ci] ^ w2);
                    break;
                case 6:
                    ctext[ci] = (char) (ctext[ci] ^ (w3 >> 16));
                    break;
                case 7:
                    ctext[ci] = (char) (ctext[ci] ^ w3);
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        // If an exception stops the loop early, the chars already processed stay changed and the
        // rest are returned as they were.
        return new String(ctext);
    }

    /**
     * Same rotation as rotateRight; used only by initCipherTablesAlt's key expansion, so the two
     * decoders do not share helpers.
     */
    private static final int rotateRightWord(int x, int n) {
        int result = n;
        int high = result + x >> 24;
        if (0 == 0) {
            result = x >>> n | x << -n;
        } else {
            result = x + high;
        }
        return result;
    }

    // Substitutes each byte of the word through the S-box; falls back to a byte lookup on failure.
    private static final int sboxWordAlt(byte[] sbox, int wi) {
        int result = sbox[14] << 16;
        try {
            // Same little-endian packing as sboxWord; the unmasked top byte is safe because of the
            // shift by 24.
            result = sbox[wi & 0xff] & 0xff
                    | (sbox[wi >> 8 & 0xff] & 0xff) << 8
                    | (sbox[wi >> 16 & 0xff] & 0xff) << 16
                    | sbox[wi >> 24 & 0xff] << 24;
            return result;
        } catch (Exception e) {
            try {
                return sbox[wi & 0x7f] >> 8;
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    // Builds the second set of AES tables and expanded key used to decode obfuscated strings.
    private static final void initCipherTablesAlt() {
        // Builds the same GF(2^8) power table, S-box, T-tables and round constants as
        // initCipherTables, step for step. The two setups differ only in the fixed seed words and
        // in the array they fill.
        int[] exp = new int[256];
        byte[] sboxb = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        int pow = 1;
        for (int idx = 0; idx < 256; idx++) {
            exp[idx] = pow;
            pow ^= pow << 1 ^ (pow >>> 7) * 283;
        }
        sboxb[0] = 99;
        try {
            for (int idx = 0; idx < 255; idx++) {
                int inv = exp[255 - idx];
                int rot = inv | inv << 8;
                sboxb[exp[idx]] = (byte) (rot ^ (rot >> 4 ^ rot >> 5 ^ rot >> 6 ^ rot >> 7) ^ 0x63);
            }
            for (int idx = 0; idx < 256; idx++) {
                int s = sboxb[idx] & 0xff;
                int s2 = s << 1 ^ (s >>> 7) * 283;
                int word = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                t0[idx] = word;
                t1[idx] = word << 8 | word >>> -8;
                t2[idx] = word << 16 | word >>> -16;
                t3[idx] = word << 24 | word >>> -24;
            }
            int r = 1;
            for (int idx = 0; idx < 30; idx++) {
                rcon[idx] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }

        // Key bytes are a placeholder.
        byte[] key = new byte[16];

        int nk = 4;
        int nr = nk + 6;
        int[] ekeys = new int[(nr + 1) * 4];

        int wi = 0;
        for (int bi = 0; bi < 16; bi += 4) {
            // As in initCipherTables, for wi from 0 to 3 this index reduces to wi.
            ekeys[(wi >> 2) * 4 + wi & 3] = key[bi] & 0xff | (key[bi + 1] & 0xff) << 8
                    | (key[bi + 2] & 0xff) << 16 | key[bi + 3] << 24;
            wi++;
        }
        int total = nr + 1 << 2;
        for (int i = nk; i < total; i++) {
            int temp = ekeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nk == 0) {
                // The key words are expanded by the same AES-128 recurrence into 44 words, using
                // this class's Alt helpers.
                temp = sboxWordAlt(sboxb, rotateRightWord(temp, 8)) ^ rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                temp = sboxWordAlt(sboxb, temp);
            }
            ekeys[(i >> 2) * 4 + (i & 3)] = ekeys[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
        }

        // These four words differ from the ones in initCipherTables, so the two decoders produce
        // different keystreams even for the same caller.
        int[] ikeys = new int[4];
        ikeys[0] = -300422745;
        ikeys[1] = 487962709;
        ikeys[2] = 184174348;
        ikeys[3] = -49483964;

        // Assigned before findCallerFrameAlt, which writes slot 7 of this array. The slot layout
        // matches cipherTables.
        cipherState = new Object[]{sboxb, t0, t1, t2, t3, ekeys, ikeys, null};
        findCallerFrameAlt();
    }

    /**
     * Null until initCipherTablesAlt runs; decryptSecondary tests it to decide whether to build
     * it. It is separate from cipherTables, so initializing one decoder leaves the other
     * untouched.
     */
    private static Object[] cipherState;

    // Stores the index of the stack frame whose class and method name match the expected hash.
    private static final void findCallerFrameAlt() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Works like findCallerFrame but matches its own target hash. A frame index found here
            // is stored only in cipherState.
            int target = 2100016971;
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                }
                if (builder.toString().hashCode() == target) {
                    cipherState[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    /**
     * Same keystream XOR as decryptPrimary, driven entirely by cipherState. Text made through one
     * decoder does not come back through the other, because the seed words differ.
     */
    static final String decryptSecondary(String s) {
        if (cipherState == null) {
            initCipherTablesAlt();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index must already be an Integer in slot 7, and it is applied to this method's stack
        // as taken just above.
        int frame = ((Integer) cipherState[7]).intValue();
        int mnHash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        int[] k = (int[]) cipherState[6];
        int w0 = mnHash ^ k[0];
        int w1 = mnHash ^ k[1];
        int w2 = mnHash ^ k[2];
        int w3 = mnHash ^ k[3];
        int[] ek = (int[]) cipherState[5];
        int[] t0 = (int[]) cipherState[1];
        int[] t1 = (int[]) cipherState[2];
        int[] t2 = (int[]) cipherState[3];
        int[] t3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];

        char[] ctext = s.toCharArray();
        try {
            for (int ci = 0; ci < ctext.length; ++ci) {
                int bi = 0;
                // As in decryptPrimary, the state carries over, so each 8-char block encrypts the
                // previous block's output.
                if ((ci % 8) == 0) {
                    int i = 0;
                    int t0_v = 0;
                    int t1_v = 0;
                    int t2_v = 0;
                    w0 ^= ek[0];
                    w1 ^= ek[1];
                    w2 ^= ek[2];
                    w3 ^= ek[3];
                    // Two rounds per pass with i at 4, 12, 20 and 28; one more table round and the
                    // final S-box round follow with ek[36] to ek[43].
                    for (i = 4; i < 36; i += 4) {
                        bi = t0[w0 & 255]
                                ^ t1[(w1 >> 8) & 255]
                                ^ t2[(w2 >> 16) & 255]
                                ^ t3[(w3 >>> 24)]
                                ^ ek[i];
                        t0_v = t0[w1 & 255]
                                ^ t1[(w2 >> 8) & 255]
                                ^ t2[(w3 >> 16) & 255]
                                ^ t3[(w0 >>> 24)]
                                ^ ek[i + 1];
                        t1_v = t0[w2 & 255]
                                ^ t1[(w3 >> 8) & 255]
                                ^ t2[(w0 >> 16) & 255]
                                ^ t3[(w1 >>> 24)]
                                ^ ek[i + 2];
                        t2_v = t0[w3 & 255]
                                ^ t1[(w0 >> 8) & 255]
                                ^ t2[(w1 >> 16) & 255]
                                ^ t3[(w2 >>> 24)]
                                ^ ek[i + 3];
                        i += 4;
                        w0 = t0[bi & 255]
                                ^ t1[(t0_v >> 8) & 255]
                                ^ t2[(t1_v >> 16) & 255]
                                ^ t3[(t2_v >>> 24)]
                                ^ ek[i];
                        w1 = t0[t0_v & 255]
                                ^ t1[(t1_v >> 8) & 255]
                                ^ t2[(t2_v >> 16) & 255]
                                ^ t3[(bi >>> 24)]
                                ^ ek[i + 1];
                        w2 = t0[t1_v & 255]
                                ^ t1[(t2_v >> 8) & 255]
                                ^ t2[(bi >> 16) & 255]
                                ^ t3[(t0_v >>> 24)]
                                ^ ek[i + 2];
                        w3 = t0[t2_v & 255]
                                ^ t1[(bi >> 8) & 255]
                                ^ t2[(t0_v >> 16) & 255]
                                ^ t3[(t1_v >>> 24)]
                                ^ ek[i + 3];
                    }
                    bi = t0[w0 & 255]
                            ^ t1[(w1 >> 8) & 255]
                            ^ t2[(w2 >> 16) & 255]
                            ^ t3[(w3 >>> 24)]
                            ^ ek[i];
                    t0_v = t0[w1 & 255]
                            ^ t1[(w2 >> 8) & 255]
                            ^ t2[(w3 >> 16) & 255]
                            ^ t3[(w0 >>> 24)]
                            ^ ek[i + 1];
                    t1_v = t0[w2 & 255]
                            ^ t1[(w3 >> 8) & 255]
                            ^ t2[(w0 >> 16) & 255]
                            ^ t3[(w1 >>> 24)]
                            ^ ek[i + 2];
                    t2_v = t0[w3 & 255]
                            ^ t1[(w0 >> 8) & 255]
                            ^ t2[(w1 >> 16) & 255]
                            ^ t3[(w2 >>> 24)]
                            ^ ek[i + 3];
                    i += 4;
                    w0 = (sbox[(bi & 255)] & 255)
                            ^ (((sbox[((t0_v >> 8) & 255)] & 255) << 8))
                            ^ (((sbox[((t1_v >> 16) & 255)] & 255) << 16))
                            ^ (sbox[(t2_v >>> 24)] << 24)
                            ^ ek[i + 0];
                    w1 = (sbox[(t0_v & 255)] & 255)
                            ^ (((sbox[((t1_v >> 8) & 255)] & 255) << 8))
                            ^ (((sbox[((t2_v >> 16) & 255)] & 255) << 16))
                            ^ (sbox[(bi >>> 24)] << 24)
                            ^ ek[i + 1];
                    w2 = (sbox[(t1_v & 255)] & 255)
                            ^ (((sbox[((t2_v >> 8) & 255)] & 255) << 8))
                            ^ (((sbox[((bi >> 16) & 255)] & 255) << 16))
                            ^ (sbox[(t0_v >>> 24)] << 24)
                            ^ ek[i + 2];
                    w3 = (sbox[(t2_v & 255)] & 255)
                            ^ (((sbox[((bi >> 8) & 255)] & 255) << 8))
                            ^ (((sbox[((t0_v >> 16) & 255)] & 255) << 16))
                            ^ (sbox[(t1_v >>> 24)] << 24)
                            ^ ek[i + 3];
                }
                // Each char gets the high then the low 16 bits of w0, w1, w2 and w3 in turn.
                switch (ci % 8) {
                    case 0: {
                        ctext[ci] = (char) (ctext[ci] ^ (w0 >> 16));
                        break;
                    }
                    case 1: {
                        ctext[ci] = (char) (ctext[ci] ^ w0);
                        break;
                    }
                    case 2: {
                        ctext[ci] = (char) (ctext[ci] ^ (w1 >> 16));
                        break;
                    }
                    case 3: {
                        ctext[ci] = (char) (ctext[ci] ^ w1);
                        break;
                    }
                    case 4: {
                        ctext[ci] = (char) (ctext[ci] ^ (w2 >> 16));
                        break;
                    }
                    case 5: {
                        ctext[ci] = (char) (ctext[ci] ^ w2);
                        break;
                    }
                    case 6: {
                        ctext[ci] = (char) (ctext[ci] ^ (w3 >> 16));
                        break;
                    }
                    case 7: {
                        ctext[ci] = (char) (ctext[ci] ^ w3);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // An exception in the loop leaves the remaining chars as they were in s.
        return new String(ctext);
    }

}
