package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one stored location row (id, uuid, timestamp and parsed JSON payload) plus the LocationDAO
 * that destroy and unlock delegate to. The static tables and transforms below produce the text of
 * the constructor's error message.
 */
public class LocationModel {
    public Integer id = null;
    /**
     * Holds a JSONObject or a JSONArray, depending on the payload's first character. It stays null
     * when parsing fails, so callers of getJson must handle null.
     */
    public Object json  = null;
    /**
     * destroy sets this before the DAO call, so it reads true even if the DAO reports failure.
     */
    public boolean destroyed = false;

    private String uuid;
    private String timestamp;

    /**
     * Every destroy and unlock call goes through this DAO; a null dao makes those calls throw
     * NullPointerException.
     */
    private LocationDAO dao = null;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String locationJson) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        try {
            // Only the first character picks the parser, so a payload with leading whitespace
            // falls to the default branch. An empty string throws StringIndexOutOfBoundsException
            // and a null string throws NullPointerException; the JSONException handler catches
            // neither.
            switch (locationJson.charAt(0)) {
                case '{':
                    this.json = new JSONObject(locationJson);
                    break;
                case '[':
                    this.json = new JSONArray(locationJson);
                    break;
                default:
                    // Any other first character is reported as a JSONException so that the single
                    // handler below logs it. The message text comes from running the argument
                    // through decryptBackup and then decrypt.
                    throw new JSONException(decrypt(decryptBackup("")));
            }
        } catch (JSONException e) {
            // Parse failures are logged and swallowed: the object is still built with json left
            // null, and the caller gets no exception.
            TSLog.logger.error(TSLog.error(decrypt(decryptBackup("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Marks this instance destroyed and returns whatever the DAO reports for removing it.
     */
    public Boolean destroy() {
        destroyed = true;
        return dao.destroy(this);
    }

    public Boolean unlock() {
        return dao.unlock(this);
    }

    public Integer getId() { return id; }
    public String getUUID() { return uuid; }
    public String getTimestamp() { return timestamp; }
    public Object getJson() { return json; }

    /**
     * Builds backupCipherTables on first use, then derives a 128-bit starting state from the hash
     * of the class and method name at the stack depth stored in slot 7. Each input char is XORed
     * with a keystream made by repeatedly running that state through AES-128 encryption (output
     * feedback). Because XOR is its own inverse, a second pass from the same frame restores the
     * input; empty input yields an empty string.
     */
    static final String decryptBackup(String encrypted) {
        if (backupCipherTables == null) initBackupCipherState();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The depth is found once, when the tables are built. Every later call reads the frame at
        // that same depth, so the state depends on which method sits there in the current call
        // chain.
        int h = (elements[((Integer) backupCipherTables[7])].getClassName()
                + elements[((Integer) backupCipherTables[7])].getMethodName()).hashCode();
        int[] keys = ((int[]) ((Object[]) backupCipherTables)[6]);
        // Each state word is the hash XORed with one word of the slot-6 vector, so all four words
        // start from the same hash.
        int r0 = h ^ keys[0], r1 = h ^ keys[1], r2 = h ^ keys[2], r3 = h ^ keys[3];
        int[] rk = (int[]) ((Object[]) backupCipherTables)[5];
        int[] t0 = (int[]) ((Object[]) backupCipherTables)[1];
        int[] t1 = (int[]) ((Object[]) backupCipherTables)[2];
        int[] t2 = (int[]) ((Object[]) backupCipherTables)[3];
        int[] t3 = (int[]) ((Object[]) backupCipherTables)[4];
        byte[] sbox = (byte[]) ((Object[]) backupCipherTables)[0];
        char[] data = encrypted.toCharArray();

        try {
            int len = data.length, i = 0;
            for (; i < len; i++) {
                // A new 16-byte keystream block is made before chars 0, 8, 16 and so on. The
                // encrypted block replaces r0..r3, so each block encrypts the previous one.
                // Example: a 10-char input runs the block step twice, at i = 0 and i = 8.
                if (i % 8 == 0) {
                    // Initial AddRoundKey with round key words 0 to 3.
                    int c0 = r0 ^ rk[0], c1 = r1 ^ rk[1], c2 = r2 ^ rk[2], c3 = r3 ^ rk[3];
                    int rr = 4;
                    // Each pass does two full rounds, alternating between the r and c registers
                    // and using round key words 4 to 35; four passes give eight rounds.
                    while (rr < 36) {
                        r0 = (t0[c0 & 0xFF] ^ t1[c1 >> 8 & 0xFF] ^ t2[c2 >> 16 & 0xFF] ^ t3[c3 >>> 24]) ^ rk[rr++];
                        r1 = (t0[c1 & 0xFF] ^ t1[c2 >> 8 & 0xFF] ^ t2[c3 >> 16 & 0xFF] ^ t3[c0 >>> 24]) ^ rk[rr++];
                        r2 = (t0[c2 & 0xFF] ^ t1[c3 >> 8 & 0xFF] ^ t2[c0 >> 16 & 0xFF] ^ t3[c1 >>> 24]) ^ rk[rr++];
                        r3 = (t0[c3 & 0xFF] ^ t1[c0 >> 8 & 0xFF] ^ t2[c1 >> 16 & 0xFF] ^ t3[c2 >>> 24]) ^ rk[rr++];
                        c0 = (t0[r0 & 0xFF] ^ t1[r1 >> 8 & 0xFF] ^ t2[r2 >> 16 & 0xFF] ^ t3[r3 >>> 24]) ^ rk[rr++];
                        c1 = (t0[r1 & 0xFF] ^ t1[r2 >> 8 & 0xFF] ^ t2[r3 >> 16 & 0xFF] ^ t3[r0 >>> 24]) ^ rk[rr++];
                        c2 = (t0[r2 & 0xFF] ^ t1[r3 >> 8 & 0xFF] ^ t2[r0 >> 16 & 0xFF] ^ t3[r1 >>> 24]) ^ rk[rr++];
                        c3 = (t0[r3 & 0xFF] ^ t1[r0 >> 8 & 0xFF] ^ t2[r1 >> 16 & 0xFF] ^ t3[r2 >>> 24]) ^ rk[rr++];
                    }
                    // Ninth full round, with words 36 to 39, leaves the state in s0..s3 for the
                    // last round.
                    int s0 = (t0[c0 & 0xFF] ^ t1[c1 >> 8 & 0xFF] ^ t2[c2 >> 16 & 0xFF] ^ t3[c3 >>> 24]) ^ rk[rr++];
                    int s1 = (t0[c1 & 0xFF] ^ t1[c2 >> 8 & 0xFF] ^ t2[c3 >> 16 & 0xFF] ^ t3[c0 >>> 24]) ^ rk[rr++];
                    int s2 = (t0[c2 & 0xFF] ^ t1[c3 >> 8 & 0xFF] ^ t2[c0 >> 16 & 0xFF] ^ t3[c1 >>> 24]) ^ rk[rr++];
                    int s3 = (t0[c3 & 0xFF] ^ t1[c0 >> 8 & 0xFF] ^ t2[c1 >> 16 & 0xFF] ^ t3[c2 >>> 24]) ^ rk[rr++];
                    // The final round has no column mixing, so it applies the plain S-box to each
                    // byte and adds round key words 40 to 43. The top byte needs no 0xFF mask
                    // because shifting left by 24 drops its sign bits.
                    r0 = (sbox[s0 & 0xFF] & 0xFF ^ (sbox[s1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s3 >>> 24] << 24) ^ rk[rr++];
                    r1 = (sbox[s1 & 0xFF] & 0xFF ^ (sbox[s2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s0 >>> 24] << 24) ^ rk[rr++];
                    r2 = (sbox[s2 & 0xFF] & 0xFF ^ (sbox[s3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s1 >>> 24] << 24) ^ rk[rr++];
                    r3 = (sbox[s3 & 0xFF] & 0xFF ^ (sbox[s0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s2 >>> 24] << 24) ^ rk[rr++];
                }
                // Each 32-bit word yields two chars, high half first and then low half. The
                // compound XOR narrows the int to char, keeping only the low 16 bits. Example: for
                // i = 2, the char is XORed with the top 16 bits of r1.
                switch (i % 8) {
                    case 0:
                        data[i] ^= r0 >> 16;
                        break;
                    case 1:
                        data[i] ^= r0;
                        break;
                    case 2:
                        data[i] ^= r1 >> 16;
                        break;
                    case 3:
                        data[i] ^= r1;
                        break;
                    case 4:
                        data[i] ^= r2 >> 16;
                        break;
                    case 5:
                        data[i] ^= r2;
                        break;
                    case 6:
                        data[i] ^= r3 >> 16;
                        break;
                    case 7:
                        data[i] ^= r3;
                }
            }
        } catch (Exception ex) {
            // Stop and return what has been decoded so far.
        }
        return new String(data);
    }

    /**
     * Built on the first decryptBackup call. Slot 0 is the S-box, slots 1 to 4 the combined round
     * tables, 5 the 44 round key words, 6 the four starting words, and 7 the stack depth whose
     * frame seeds the state.
     */
    private static Object[] backupCipherTables;
    /**
     * Rotates right by rotCount. Java uses only the low five bits of a shift count, so -rotCount
     * acts as 32 - rotCount. Example: rotating 0x12345678 by 8 gives 0x78123456.
     */
    private static final int rotateWordRight(int input, int rotCount) {
        return input >>> rotCount | input << -rotCount;
    }

    /**
     * Same rotation as rotateWordRight; the backup key schedule uses this one.
     */
    private static final int rotateWordRightAlt(int input, int rotCount) {
        return input >>> rotCount | input << -rotCount;
    }

    /**
     * Passes each of the four bytes of input through box and reassembles them in place, as the key
     * schedule's SubWord step. With a 256-entry box every index is masked to 0 to 255, so the
     * first try returns. The top byte skips the 0xFF mask because its sign bits are shifted out.
     */
    private static final int substituteWord(byte[] box, int input) {
        int outInt = box[14] << 16;
        try {
            outInt = box[input & 0xFF]
                    & 0xFF | (box[input >> 8 & 0xFF]
                    & 0xFF) << 8
                    | (box[input >> 16 & 0xFF]
                    & 0xFF) << 16
                    | (box[input >> 24 & 0xFF])
                    << 24;
            return outInt;
        } catch (Exception ex) {
            // Catch silently.
        }
        try {
            return box[input & 0x7F] >> 8;
        } catch (Exception ex) {
            // Catch silently.
        }
        return outInt;
    }

    /**
     * Same byte-wise substitution as substituteWord; the backup key schedule uses this one.
     */
    private static final int substituteWordAlt(byte[] box, int input) {
        int outInt = box[14] << 16;
        try {
            outInt = box[input & 0xFF]
                    & 0xFF | (box[input >> 8 & 0xFF]
                    & 0xFF) << 8
                    | (box[input >> 16 & 0xFF]
                    & 0xFF) << 16
                    | (box[input >> 24 & 0xFF])
                    << 24;
            return outInt;
        } catch (Exception ex) {
            // Catch silently.
        }
        try {
            return box[input & 0x7F] >> 8;
        } catch (Exception ex) {
            // Catch silently.
        }
        return outInt;
    }

    /**
     * Walks the current stack from index 1 and stores in cipherTables slot 7 the first depth whose
     * class name plus method name hashes to the fixed constant. If no frame matches, slot 7 keeps
     * the null set by initCipherTables.
     */
    private static final void resetCallerIndex() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, len = elements.length; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(elements[i].getClassName())
                            .append(elements[i].getMethodName());
                } catch (Exception ex) {
                    // If reading a frame fails with an Exception, 4 is recorded but the scan
                    // continues, so a later match can replace it.
                    cipherTables[7] = 4;
                } catch (Throwable err) {
                    // For an Error, the partly built name is still checked. A match records this
                    // depth; otherwise the Error propagates.
                    if (builder.toString().hashCode() != -1222542334) {
                        throw err;
                    }
                    cipherTables[7] = i;
                    return;
                }
                if (builder.toString().hashCode() == -1222542334) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            // If the scan itself fails, depth 3 is used as the fallback.
            cipherTables[7] = 3;
        }
    }

    /**
     * Same scan as resetCallerIndex, but it writes backupCipherTables slot 7 and matches a
     * different hash constant.
     */
    private static final void resetBackupCallerIndex() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, len = elements.length; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(elements[i].getClassName())
                            .append(elements[i].getMethodName());
                } catch (Exception ex) {
                    backupCipherTables[7] = 4;
                } catch (Throwable err) {
                    if (builder.toString().hashCode() != 21430706) {
                        throw err;
                    }
                    backupCipherTables[7] = i;
                    return;
                }
                if (builder.toString().hashCode() == 21430706) {
                    backupCipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            backupCipherTables[7] = 3;
        }
    }

    /**
     * Same layout as backupCipherTables; built on the first decrypt call.
     */
    private static Object[] cipherTables;

    /**
     * Builds the AES-128 encryption tables from scratch: GF(2^8) powers, the S-box, four combined
     * round tables and the expanded key schedule. It stores them in backupCipherTables and then
     * records the caller depth. The array must exist before resetBackupCallerIndex writes slot 7.
     */
    private static final void initBackupCipherState() {
        // Create CipherState.
        int[] powTable = new int[256];
        byte[] sbox=new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        int t;
        {
            // Powers of the generator 3 in GF(2^8)
            int x = 1;
            for (int i = 0; i < 0x100; ++i) {
                powTable[i] = x;
                // Multiplies x by 3 in GF(2^8) as x ^ 2x, reducing by 0x11B when bit 7 was set.
                // Example: 1, 3, 5, 15, 17 in turn.
                t = x ^ (x << 1) ^ ((x >>> 7) * 0x11B);
                x = t;
            }
        }

        // Compute a substitution box
        sbox[0x00] = (byte) 0x63;
        for (int i = 0; i < 0xFF; ++i) {
            // for the Sbox
            int x = powTable[0xFF - i];
            // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
            // rotations for the affine step. Example: for index 1, x = 0x101; the shifts add 0x10,
            // 0x8, 0x4 and 0x2 to give 0x11F, and XOR 0x63 gives 0x17C, stored as 0x7C.
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            x ^= 0x63;
            sbox[powTable[i]] = (byte) x;
        }

        // Fill in the combined tables T0, T1, T2, T3
        for (int i = 0; i < 0x100; ++i) {
            int x = sbox[i] & 0x000000FF;
            // t is the S-box value doubled in GF(2^8). The packed word holds 2s, s, s and 3s from
            // low byte to high, one column of the MixColumns product.
            t = (x << 1) ^ ((x >>> 7) * 0x11B);
            x = t ^ (x << 8) ^ (x << 16) ^ ((x ^ t) << 24);
            x &= 0xFFFFFFFF;

            T0[i] = x;
            // T1 to T3 are the same word rotated left by 8, 16 and 24 bits, so a round can look up
            // each state byte in its own table.
            T1[i] = (x << 8) | (x >>> 24);
            T2[i] = (x << 16) | (x >>> 16);
            T3[i] = (x << 24) | (x >>> 8);
        }

        // Round constants
        int ct = 1;
        for (int i=0; i<30; ++i) {
            rcon[i] = ct;
            // Doubles ct in GF(2^8), giving 1, 2, 4 up to 0x80, then 0x1B and 0x36. The key
            // schedule reads only the first ten.
            ct = (ct >>> 7 & 1) * 0x0000011B ^ ct << 1;
        }

        // Set the round keys, using AES-128 (key bytes are placeholders)
        byte[] key = new byte[]{
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
        };
        int[] rk = new int[44];
        // Packs four key bytes per word, first byte lowest. The index expression reduces to r, so
        // words 0 to 3 are filled in order.
        for (int i = 0, r=0; i < key.length;) {
            rk[((r >> 2) * 4 + (r & 3))]
                    = (key[i++] & 0xFF)
                    | ((key[i++] & 0xFF) << 8)
                    | ((key[i++] & 0xFF) << 16)
                    | (key[i++] << 24);
            r++;
        }
        // AES-128 expansion to 44 words: one 4-word key per round plus the initial one. Each word
        // is the word four back XOR the previous word; at multiples of 4 the previous word is
        // first rotated, substituted and XORed with rcon[i/4 - 1]. Rotating right by 8 moves the
        // second byte lowest, which is RotWord in this low-byte-first packing.
        for (int i = 4; i < 44;) {
            int att = rk[(((i - 1) >> 2) * 4 + ((i - 1) & 3))];
            if (i % 4 == 0) {
                att = substituteWordAlt(sbox, rotateWordRightAlt(att, 8)) ^ rcon[(i / 4) - 1];
            }
            att = (rk[(((i - 4) >> 2) * 4 + ((i - 4) & 3))] ^ att);
            rk[(((i) >> 2) * 4 + ((i) & 3))] = att;
            i++;
        }
        int[] iv = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

        // Slot 7 is null until resetBackupCallerIndex fills it.
        backupCipherTables = new Object[]{sbox, T0, T1, T2, T3, rk, iv, null};
        resetBackupCallerIndex();
    }

    /**
     * Same construction as initBackupCipherState, but built with the non-Alt helpers and stored in
     * cipherTables; resetCallerIndex then fills slot 7.
     */
    private static final void initCipherTables () {
        // Create CipherState.
        int t;
        int[] powTable = new int[256];
        byte[] sbox=new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        {
            // Powers of the generator 3 in GF(2^8)
            int x = 1;
            for (int i = 0; i < 0x100; ++i) {
                powTable[i] = x;
                t = x ^ (x << 1) ^ ((x >>> 7) * 0x11B);
                x = t;
            }
        }

        // Compute a substitution box
        sbox[0x00] = (byte) 0x63;
        for (int i = 0; i < 0xFF; ++i) {
            // for the Sbox
            int x = powTable[0xFF - i];
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            x ^= 0x63;
            sbox[powTable[i]] = (byte) x;
        }

        // Fill in the combined tables T0, T1, T2, T3
        for (int i = 0; i < 0x100; ++i) {
            int x = sbox[i] & 0x000000FF;
            t = (x << 1) ^ ((x >>> 7) * 0x11B);
            x = t ^ (x << 8) ^ (x << 16) ^ ((x ^ t) << 24);
            x &= 0xFFFFFFFF;

            T0[i] = x;
            T1[i] = (x << 8) | (x >>> 24);
            T2[i] = (x << 16) | (x >>> 16);
            T3[i] = (x << 24) | (x >>> 8);
        }

        // Round constants
        int ct = 1;
        for (int i=0; i<30; ++i) {
            rcon[i] = ct;
            ct = (ct >>> 7 & 1) * 0x0000011B ^ ct << 1;
        }

        // Set the round keys, using AES-128 (key bytes are placeholders)
        byte[] key = new byte[]{
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
        };
        int[] rk = new int[44];
        for (int i = 0, r=0; i < key.length;) {
            rk[((r >> 2) * 4 + (r & 3))]
                    = (key[i++] & 0xFF)
                    | ((key[i++] & 0xFF) << 8)
                    | ((key[i++] & 0xFF) << 16)
                    | (key[i++] << 24);
            r++;
        }
        for (int i = 4; i < 44;) {
            int att = rk[(((i - 1) >> 2) * 4 + ((i - 1) & 3))];
            if (i % 4 == 0) {
                att = substituteWord(sbox, rotateWordRight(att, 8)) ^ rcon[(i / 4) - 1];
            }
            att = (rk[(((i - 4) >> 2) * 4 + ((i - 4) & 3))] ^ att);
            rk[(((i) >> 2) * 4 + ((i) & 3))] = att;
            i++;
        }
        int[] iv = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

        cipherTables = new Object[]{sbox, T0, T1, T2, T3, rk, iv, null};
        resetCallerIndex();
    }

    /**
     * Same keystream transform as decryptBackup, but it uses cipherTables and the caller depth
     * found by resetCallerIndex. The two functions keep separate static state.
     */
    static final String decrypt(String encrypted) {
        if (cipherTables == null) initCipherTables();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int h = (elements[((Integer) cipherTables[7])].getClassName()
                + elements[((Integer) cipherTables[7])].getMethodName()).hashCode();
        int[] keys = ((int[]) ((Object[]) cipherTables)[6]);
        int r0 = h ^ keys[0], r1 = h ^ keys[1], r2 = h ^ keys[2], r3 = h ^ keys[3];
        int[] rk = (int[]) ((Object[]) cipherTables)[5];
        int[] t0 = (int[]) ((Object[]) cipherTables)[1];
        int[] t1 = (int[]) ((Object[]) cipherTables)[2];
        int[] t2 = (int[]) ((Object[]) cipherTables)[3];
        int[] t3 = (int[]) ((Object[]) cipherTables)[4];
        byte[] sbox = (byte[]) ((Object[]) cipherTables)[0];
        char[] data = encrypted.toCharArray();

        try {
            int len = data.length, i = 0;
            for (; i < len; i++) {
                if (i % 8 == 0) {
                    int c0 = r0 ^ rk[0], c1 = r1 ^ rk[1], c2 = r2 ^ rk[2], c3 = r3 ^ rk[3];
                    int rr = 4;
                    while (rr < 36) {
                        r0 = (t0[c0 & 0xFF] ^ t1[c1 >> 8 & 0xFF] ^ t2[c2 >> 16 & 0xFF] ^ t3[c3 >>> 24]) ^ rk[rr++];
                        r1 = (t0[c1 & 0xFF] ^ t1[c2 >> 8 & 0xFF] ^ t2[c3 >> 16 & 0xFF] ^ t3[c0 >>> 24]) ^ rk[rr++];
                        r2 = (t0[c2 & 0xFF] ^ t1[c3 >> 8 & 0xFF] ^ t2[c0 >> 16 & 0xFF] ^ t3[c1 >>> 24]) ^ rk[rr++];
                        r3 = (t0[c3 & 0xFF] ^ t1[c0 >> 8 & 0xFF] ^ t2[c1 >> 16 & 0xFF] ^ t3[c2 >>> 24]) ^ rk[rr++];
                        c0 = (t0[r0 & 0xFF] ^ t1[r1 >> 8 & 0xFF] ^ t2[r2 >> 16 & 0xFF] ^ t3[r3 >>> 24]) ^ rk[rr++];
                        c1 = (t0[r1 & 0xFF] ^ t1[r2 >> 8 & 0xFF] ^ t2[r3 >> 16 & 0xFF] ^ t3[r0 >>> 24]) ^ rk[rr++];
                        c2 = (t0[r2 & 0xFF] ^ t1[r3 >> 8 & 0xFF] ^ t2[r0 >> 16 & 0xFF] ^ t3[r1 >>> 24]) ^ rk[rr++];
                        c3 = (t0[r3 & 0xFF] ^ t1[r0 >> 8 & 0xFF] ^ t2[r1 >> 16 & 0xFF] ^ t3[r2 >>> 24]) ^ rk[rr++];
                    }
                    int s0 = (t0[c0 & 0xFF] ^ t1[c1 >> 8 & 0xFF] ^ t2[c2 >> 16 & 0xFF] ^ t3[c3 >>> 24]) ^ rk[rr++];
                    int s1 = (t0[c1 & 0xFF] ^ t1[c2 >> 8 & 0xFF] ^ t2[c3 >> 16 & 0xFF] ^ t3[c0 >>> 24]) ^ rk[rr++];
                    int s2 = (t0[c2 & 0xFF] ^ t1[c3 >> 8 & 0xFF] ^ t2[c0 >> 16 & 0xFF] ^ t3[c1 >>> 24]) ^ rk[rr++];
                    int s3 = (t0[c3 & 0xFF] ^ t1[c0 >> 8 & 0xFF] ^ t2[c1 >> 16 & 0xFF] ^ t3[c2 >>> 24]) ^ rk[rr++];
                    r0 = (sbox[s0 & 0xFF] & 0xFF ^ (sbox[s1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s3 >>> 24] << 24) ^ rk[rr++];
                    r1 = (sbox[s1 & 0xFF] & 0xFF ^ (sbox[s2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s0 >>> 24] << 24) ^ rk[rr++];
                    r2 = (sbox[s2 & 0xFF] & 0xFF ^ (sbox[s3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s1 >>> 24] << 24) ^ rk[rr++];
                    r3 = (sbox[s3 & 0xFF] & 0xFF ^ (sbox[s0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[s1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[s2 >>> 24] << 24) ^ rk[rr++];
                }
                // Same two-chars-per-word layout as in decryptBackup: high 16 bits for even
                // positions, low 16 bits for odd ones.
                switch (i % 8) {
                    case 0:
                        data[i] ^= r0 >> 16;
                        break;
                    case 1:
                        data[i] ^= r0;
                        break;
                    case 2:
                        data[i] ^= r1 >> 16;
                        break;
                    case 3:
                        data[i] ^= r1;
                        break;
                    case 4:
                        data[i] ^= r2 >> 16;
                        break;
                    case 5:
                        data[i] ^= r2;
                        break;
                    case 6:
                        data[i] ^= r3 >> 16;
                        break;
                    case 7:
                        data[i] ^= r3;
                }
            }
        } catch (Exception ex) {
            // Stop and return what has been decoded so far.
        }
        return new String(data);
    }
}
