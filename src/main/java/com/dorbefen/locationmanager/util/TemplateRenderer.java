/*
 * Holds two independent mechanisms. render copies a template character by character, replacing
 * each <%=name%> tag with the matching map value and using readTagName to collect the tag body.
 * decipher XORs each character of a string with 16-bit pieces of an AES-style keystream. Its
 * tables are built lazily on the first call by initCipherTables, which then calls findCallerIndex
 * to pick the stack depth whose frame's class and method names seed every later keystream. That
 * state lives in the static cipherTables array, which is filled without synchronization, and
 * decipher's output depends on which method sits at that depth when it is called.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class TemplateRenderer {

    private String template;

    public TemplateRenderer(String template) {
        this.template = template;
    }

    /**
     * Example: template "a<%=x%>b" with x mapped to "1" gives "a1b". A "<%" followed by anything
     * but '=' is copied literally, and a tag naming a key absent from param throws
     * IllegalArgumentException with the name appended to a decoded prefix.
     */
    public String render(HashMap<String, String> param) throws IOException {
        StringReader reader = new StringReader(this.template);
        StringWriter writer = new StringWriter();

        int current;
        while ((current = reader.read()) != -1) {
            switch (current) {
                case '<':
                    int next = reader.read();
                    if (next != -1) {
                        switch (next) {
                            case '%':
                                int third = reader.read();
                                // The template ended right after "<%", so the two characters
                                // already read are emitted and rendering stops.
                                if (third == -1) {
                                    writer.write(current);
                                    writer.write(next);
                                    return writer.toString();
                                } else {
                                    String varName;
                                    switch (third) {
                                        case '=':
                                            varName = readTagName(reader);
                                            if (param.containsKey(varName)) {
                                                writer.append(param.get(varName));
                                            } else {
                                                throw new IllegalArgumentException(Sensors.decode(decipher("")) + varName);
                                            }
                                            break;
                                        default:
                                            writer.write(current);
                                            writer.write(next);
                                            // The third character is written without being
                                            // re-examined, so "<%<%=x%>" copies "<%<" and then the
                                            // rest as plain text, leaving the tag unexpanded.
                                            writer.write(third);
                                            break;
                                    }
                                }
                                break;
                            default:
                                // Likewise the second character is not rechecked: in "<<%=x%>" the
                                // second '<' is written here, so the tag that follows is copied
                                // unexpanded.
                                writer.write(current);
                                writer.write(next);
                        }
                    } else {
                        // A lone '<' at the very end of the template is kept as is.
                        writer.write(current);
                        return writer.toString();
                    }
                    break;
                default:
                    writer.write(current);
            }
        }

        return writer.toString();
    }

    private static String decodeLiteral(String str) {
        return Sensors.decode(decipher(""));
    }

    /**
     * Collects characters up to the first "%>" and returns them with every occurrence of a decoded
     * string removed. A '%' not followed by '>' is kept together with its follower, so "a%b%>"
     * gives "a%b". Because the pair is consumed together, "a%%>" does not close the tag there.
     * Input ending before "%>" throws IllegalStateException.
     */
    private static String readTagName(Reader reader) throws IOException {
        StringBuilder nameBuilder = new StringBuilder();

        int current;
        while ((current = reader.read()) != -1) {
            switch (current) {
                case '%':
                    int following = reader.read();
                    if (following != -1) {
                        if (following == '>') {
                            String varName = nameBuilder.toString();
                            return varName.replace(Sensors.decode(decipher("")), "");
                        }

                        nameBuilder.append((char) current).append((char) following);
                        break;
                    } else {
                        throw new IllegalStateException(Sensors.decode(decipher("")));
                    }
                default:
                    nameBuilder.append((char) current);
            }
        }

        throw new IllegalStateException(Sensors.decode(decipher("")));
    }

    /**
     * Null until the first decipher call. Slot 0 is the S-box, 1-4 are the round tables, 5 is the
     * expanded key, 6 is the four-word initial block, and 7 is the Integer stack depth written by
     * findCallerIndex.
     */
    private static Object[] cipherTables;

    /**
     * Substitutes each of w's four bytes through sbox, keeping each byte in its position.
     */
    private static final int substituteWord(byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[w & 255] & 255 | (sbox[w >> 8 & 255] & 255) << 8 | (sbox[w >> 16 & 255] & 255) << 16 | sbox[w >> 24 & 255] << 24;
        } catch (Exception e) {
            try {
                return sbox[w & 127] >> 8;
            } catch (Exception inner) {
                return fallback;
            }
        }
    }

    /**
     * Rotates n right by i bits. Java uses only the low five bits of a shift count, so n << -i is
     * n << (32 - i); for example, rotating 0x11223344 by 8 gives 0x44112233.
     */
    private static final int rotateRight(int n, int i) {
        int mixed = n + i >> 24;
        if (0 == 0) {
            return n >>> i | n << -i;
        }
        return n + mixed;
    }

    // Builds the AES S-box, round tables and the expanded key used by decipher
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int h = 1;

        // h ^ xtime(h) is multiplication by 3 in GF(2^8) reduced by 283 (0x11B), so powers[k]
        // holds 3^k.
        for (int b1 = 0; b1 < 256; ++b1) {
            powers[b1] = h;
            h ^= h << 1 ^ (h >>> 7) * 283;
        }

        // Zero has no multiplicative inverse, so its S-box entry is set directly rather than by
        // the loop below.
        sbox[0] = 99;

        try {
            // The inverse of powers[b1] is powers[255 - b1]. Shifting the doubled 16-bit copy
            // right by 4-7 bits produces the byte rotations of the AES affine step, then 99 (0x63)
            // is XORed in, and the byte cast drops the high bits.
            for (int b1 = 0; b1 < 255; ++b1) {
                int a = powers[255 - b1];
                int doubled = a | a << 8;
                sbox[powers[b1]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 99);
            }

            for (int b1 = 0; b1 < 256; ++b1) {
                int b = sbox[b1] & 255;
                // xtime: the XOR with 283 clears bit 8, so twice stays within 0..255.
                int twice = b << 1 ^ (b >>> 7) * 283;
                // Packs 3·b, b, b and 2·b from high byte to low. t1-t3 are that word rotated left
                // by 8, 16 and 24 bits, because a shift count of -8 acts as 24.
                int m = ((b ^ twice) << 24 ^ b << 16 ^ b << 8 ^ twice) & ~0;
                t0[b1] = m;
                t1[b1] = m << 8 | m >>> -8;
                t2[b1] = m << 16 | m >>> -16;
                t3[b1] = m << 24 | m >>> -24;
            }

            h = 1;

            // Successive doublings in GF(2^8): 1, 2, 4, …, 0x80, then 0x1B, 0x36, and so on; the
            // expansion below reads the first ten.
            for (int b1 = 0; b1 < 30; ++b1) {
                rcon[b1] = h;
                h = h << 1 ^ (h >>> 7) * 283;
            }
        } catch (Exception e) {
            // the tables keep whatever was filled in so far
        }

        // placeholder key
        byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Four key words give 10 rounds and a schedule of (10 + 1) × 4 = 44 words.
        int keySize = 4;
        int rounds = keySize + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];

        try {
            for (int word = 0, offset = 0; offset < 16; offset += 4, ++word) {
                keySchedule[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 255 | (keyBytes[offset + 1] & 255) << 8 | (keyBytes[offset + 2] & 255) << 16 | keyBytes[offset + 3] << 24;
            }

            // Every fourth word is rotated, substituted and XORed with a round constant. The
            // keySize > 6 branch applies only to longer keys, so it is never taken with four
            // words. The index form (b1 >> 2) * 4 + (b1 & 3) equals b1.
            for (int b1 = keySize; b1 < (rounds + 1 << 2); ++b1) {
                int a = keySchedule[(b1 - 1 >> 2) * 4 + (b1 - 1 & 3)];
                if (b1 % keySize == 0) {
                    a = rotateRight(a, 8);
                    a = substituteWord(sbox, a) ^ rcon[b1 / keySize - 1];
                } else if (keySize > 6 && b1 % keySize == 4) {
                    a = substituteWord(sbox, a);
                }

                keySchedule[(b1 >> 2) * 4 + (b1 & 3)] = keySchedule[(b1 - keySize >> 2) * 4 + (b1 - keySize & 3)] ^ a;
            }
        } catch (Exception e) {
            // the key schedule keeps whatever was expanded so far
        }

        // placeholder initial block
        int[] magic = new int[]{0, 0, 0, 0};
        // decipher casts each slot by position, so this order must match its reads.
        // findCallerIndex must run after this assignment because it writes slot 7.
        cipherTables = new Object[]{sbox, t0, t1, t2, t3, keySchedule, magic, null};
        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] arr = Thread.currentThread().getStackTrace();
            int len = arr.length;
            int KEY_HASH_CODE = 284692663;

            // Frame 0 is skipped, and the first frame whose class-plus-method-name hash equals
            // KEY_HASH_CODE wins. The finally block runs even after the inner catch, so a frame
            // whose names failed to read is still hash-checked on whatever was appended.
            for (int k = 1; k < len; ++k) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(arr[k].getClassName()).append(arr[k].getMethodName());
                } catch (Exception e) {
                    // On a failed name read, a fixed fallback depth is recorded, but scanning
                    // continues and a later match overwrites it.
                    cipherTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == KEY_HASH_CODE) {
                        cipherTables[7] = k;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure of the scan as a whole leaves this fixed fallback depth.
            cipherTables[7] = 3;
        }
    }

    // XORs each character with an AES keystream seeded from the calling frame's class and method name
    final static String decipher(String text) {
        // Lazy build without locking; two threads arriving first at once can each build the
        // tables.
        if (cipherTables == null) {
            initCipherTables();
        }

        // The frame at the stored depth is read fresh on every call, so the same text passed from
        // a different caller yields a different result.
        StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
        int objHash = (stackTraceArray[(Integer) cipherTables[7]].getClassName() + stackTraceArray[(Integer) cipherTables[7]].getMethodName()).hashCode();
        // The initial block is the caller's hash XORed into each of the four stored words.
        int x0 = objHash ^ ((int[]) cipherTables[6])[0];
        int x1 = objHash ^ ((int[]) cipherTables[6])[1];
        int x2 = objHash ^ ((int[]) cipherTables[6])[2];
        int x3 = objHash ^ ((int[]) cipherTables[6])[3];
        int[] key = (int[]) cipherTables[5];
        int[] t0 = (int[]) cipherTables[1];
        int[] t1 = (int[]) cipherTables[2];
        int[] t2 = (int[]) cipherTables[3];
        int[] t3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        // An empty text skips the loop and returns an empty string.
        char[] cipherText = text.toCharArray();

        try {
            int i = 0;
            int j = cipherText.length;

            while (i < j) {
                // One 128-bit block covers eight characters, two 16-bit halves from each of four
                // words. Each new block encrypts the previous block's output held in x0-x3, so the
                // keystream chains from block to block.
                if (i % 8 == 0) {
                    int s0 = x0 ^ key[0];
                    int s1 = x1 ^ key[1];
                    int s2 = x2 ^ key[2];
                    int s3 = x3 ^ key[3];
                    int t0p;
                    int t1p;
                    int t2p;
                    int t3p;

                    int keyIndex;
                    // Runs for keyIndex 4, 12, 20 and 28, two full rounds each, making 8 rounds.
                    // The rounds below bring the total to 10: a ninth full round with key words
                    // 36-39, then a final S-box-only round with words 40-43.
                    for (keyIndex = 4; keyIndex < 36; keyIndex += 8) {
                        t0p = t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ key[keyIndex];
                        t1p = t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ key[keyIndex + 1];
                        t2p = t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ key[keyIndex + 2];
                        t3p = t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ key[keyIndex + 3];
                        s0 = t0[t0p & 255] ^ t1[t1p >> 8 & 255] ^ t2[t2p >> 16 & 255] ^ t3[t3p >>> 24] ^ key[keyIndex + 4];
                        s1 = t0[t1p & 255] ^ t1[t2p >> 8 & 255] ^ t2[t3p >> 16 & 255] ^ t3[t0p >>> 24] ^ key[keyIndex + 5];
                        s2 = t0[t2p & 255] ^ t1[t3p >> 8 & 255] ^ t2[t0p >> 16 & 255] ^ t3[t1p >>> 24] ^ key[keyIndex + 6];
                        s3 = t0[t3p & 255] ^ t1[t0p >> 8 & 255] ^ t2[t1p >> 16 & 255] ^ t3[t2p >>> 24] ^ key[keyIndex + 7];
                    }

                    t0p = t0[s0 & 255] ^ t1[s1 >> 8 & 255] ^ t2[s2 >> 16 & 255] ^ t3[s3 >>> 24] ^ key[keyIndex];
                    t1p = t0[s1 & 255] ^ t1[s2 >> 8 & 255] ^ t2[s3 >> 16 & 255] ^ t3[s0 >>> 24] ^ key[keyIndex + 1];
                    t2p = t0[s2 & 255] ^ t1[s3 >> 8 & 255] ^ t2[s0 >> 16 & 255] ^ t3[s1 >>> 24] ^ key[keyIndex + 2];
                    t3p = t0[s3 & 255] ^ t1[s0 >> 8 & 255] ^ t2[s1 >> 16 & 255] ^ t3[s2 >>> 24] ^ key[keyIndex + 3];
                    int lastIndex = keyIndex + 4;
                    x0 = sbox[t0p & 255] & 255 ^ (sbox[t1p >> 8 & 255] & 255) << 8 ^ (sbox[t2p >> 16 & 255] & 255) << 16 ^ sbox[t3p >>> 24] << 24 ^ key[lastIndex];
                    x1 = sbox[t1p & 255] & 255 ^ (sbox[t2p >> 8 & 255] & 255) << 8 ^ (sbox[t3p >> 16 & 255] & 255) << 16 ^ sbox[t0p >>> 24] << 24 ^ key[lastIndex + 1];
                    x2 = sbox[t2p & 255] & 255 ^ (sbox[t3p >> 8 & 255] & 255) << 8 ^ (sbox[t0p >> 16 & 255] & 255) << 16 ^ sbox[t1p >>> 24] << 24 ^ key[lastIndex + 2];
                    x3 = sbox[t3p & 255] & 255 ^ (sbox[t0p >> 8 & 255] & 255) << 8 ^ (sbox[t1p >> 16 & 255] & 255) << 16 ^ sbox[t2p >>> 24] << 24 ^ key[lastIndex + 3];
                }

                // Even positions take a word's high 16 bits and odd positions its low 16; the char
                // cast keeps only 16 bits. For example, 'A' (0x41) at i = 0 with x0 = 0x12345678
                // becomes 0x41 ^ 0x1234 = 0x1275. Because this is XOR, running the result through
                // again from the same caller restores the input.
                switch (i % 8) {
                    case 0:
                        cipherText[i] = (char) (cipherText[i] ^ x0 >> 16);
                        break;
                    case 1:
                        cipherText[i] = (char) (cipherText[i] ^ x0);
                        break;
                    case 2:
                        cipherText[i] = (char) (cipherText[i] ^ x1 >> 16);
                        break;
                    case 3:
                        cipherText[i] = (char) (cipherText[i] ^ x1);
                        break;
                    case 4:
                        cipherText[i] = (char) (cipherText[i] ^ x2 >> 16);
                        break;
                    case 5:
                        cipherText[i] = (char) (cipherText[i] ^ x2);
                        break;
                    case 6:
                        cipherText[i] = (char) (cipherText[i] ^ x3 >> 16);
                        break;
                    case 7:
                        cipherText[i] = (char) (cipherText[i] ^ x3);
                }

                ++i;
            }
        } catch (Exception e) {
            // return the characters processed so far
        }

        // If an exception escapes mid-loop, the array is returned with only the characters already
        // processed changed.
        return new String(cipherText);
    }
}
