package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * Represents a single location request result
 */
public class SingleLocationResult {
    /** Unique identifier for the location request */
    public int requestId;
    /** The Location object containing location data */
    public Location location;

    private static Object[] cipherTables;

    /**
     * Creates a new SingleLocationResult instance
     * @param requestId Unique identifier for the request
     * @param location Location object containing the location data
     */
    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

     // Decodes an obfuscated string: the start state is derived from the calling frame's
     // class and method name, and every 8 chars are XORed with the next AES-encrypted state.
     static final String finish(String text) {
         if (cipherTables == null) initCipherTables();
         StackTraceElement[] caller = Thread.currentThread().getStackTrace();
         // The frame index is found once, during the first call, and reused for every later call.
         int frame = (Integer) cipherTables[7];
         // The key hashes the calling frame's class and method name, so moving a call into another
         // method or class changes the result for the same input.
         int key = (caller[frame].getClassName() + caller[frame].getMethodName()).hashCode();

         int v0 = key ^ ((int[])cipherTables[6])[0];
         int v1 = key ^ ((int[])cipherTables[6])[1];
         int v2 = key ^ ((int[])cipherTables[6])[2];
         int v3 = key ^ ((int[])cipherTables[6])[3];


         int[] round_keys = (int[])cipherTables[5];
         int[] t0 = (int[])cipherTables[1];
         int[] t1 = (int[])cipherTables[2];
         int[] t2 = (int[])cipherTables[3];
         int[] t3 = (int[])cipherTables[4];

         char[] chars = text.toCharArray();
         // toCharArray returns a fresh array, so the argument String is left untouched.
         char[] cipher = chars;
         for (int ctr = 0; ctr == 0; ctr = 1) {
             try {
                 int round;
                 for (int i = 0; i < cipher.length; i ++) {
                     // Each new block encrypts the previous output block, so chars 8 to 15 use the
                     // state after two encryptions.
                     if (i % 8 == 0) {   // new 128-bit keystream block every 8 chars
                         int a0 = v0;
                         int a1 = v1;
                         int a2 = v2;
                         int a3 = v3;

                         //First xor
                         //Encrypt
                         a0 ^= round_keys[0];
                         a1 ^= round_keys[1];
                         a2 ^= round_keys[2];
                         a3 ^= round_keys[3];
                         round = 4;
                         // Each pass does two rounds. Round keys 4 to 35 cover eight rounds, then
                         // 36 to 39 and 40 to 43 make ten, filling all 44 words.
                         while (round < 36) {
                             int b0 = t0[a0 & 255] ^ t1[(a1 >> 8) & 255] ^ t2[(a2 >> 16) & 255] ^ t3[(a3 >>> 24)] ^ round_keys[round];
                             int b1 = t0[a1 & 255] ^ t1[(a2 >> 8) & 255] ^ t2[(a3 >> 16) & 255] ^ t3[(a0 >>> 24)] ^ round_keys[round + 1];
                             int b2 = t0[a2 & 255] ^ t1[(a3 >> 8) & 255] ^ t2[(a0 >> 16) & 255] ^ t3[(a1 >>> 24)] ^ round_keys[round + 2];
                             int b3 = t0[a3 & 255] ^ t1[(a0 >> 8) & 255] ^ t2[(a1 >> 16) & 255] ^ t3[(a2 >>> 24)] ^ round_keys[round + 3];
                             round += 4;
                             a0 = t0[b0 & 255] ^ t1[(b1 >> 8) & 255] ^ t2[(b2 >> 16) & 255] ^ t3[(b3 >>> 24)] ^ round_keys[round];
                             a1 = t0[b1 & 255] ^ t1[(b2 >> 8) & 255] ^ t2[(b3 >> 16) & 255] ^ t3[(b0 >>> 24)] ^ round_keys[round + 1];
                             a2 = t0[b2 & 255] ^ t1[(b3 >> 8) & 255] ^ t2[(b0 >> 16) & 255] ^ t3[(b1 >>> 24)] ^ round_keys[round + 2];
                             a3 = t0[b3 & 255] ^ t1[(b0 >> 8) & 255] ^ t2[(b1 >> 16) & 255] ^ t3[(b2 >>> 24)] ^ round_keys[round + 3];
                             round += 4;
                         }

                         // Last full round
                         int b0 = t0[a0 & 255] ^ t1[(a1 >> 8) & 255] ^ t2[(a2 >> 16) & 255] ^ t3[(a3 >>> 24)] ^ round_keys[round];
                         int b1 = t0[a1 & 255] ^ t1[(a2 >> 8) & 255] ^ t2[(a3 >> 16) & 255] ^ t3[(a0 >>> 24)] ^ round_keys[round + 1];
                         int b2 = t0[a2 & 255] ^ t1[(a3 >> 8) & 255] ^ t2[(a0 >> 16) & 255] ^ t3[(a1 >>> 24)] ^ round_keys[round + 2];
                         int b3 = t0[a3 & 255] ^ t1[(a0 >> 8) & 255] ^ t2[(a1 >> 16) & 255] ^ t3[(a2 >>> 24)] ^ round_keys[round + 3];
                         round += 4;

                         // Final round uses the S-box only
                         byte sbox[] = (byte[])cipherTables[0];
                         int o0 = (sbox[b0 & 255] & 0xFF) ^ ((sbox[(b1 >> 8) & 255] & 0xFF) << 8) ^ ((sbox[(b2 >> 16) & 255] & 0xFF) << 16) ^ (sbox[(b3 >>> 24)] << 24);
                         v0 = o0 ^ round_keys[round++];

                         int o1 = (sbox[b1 & 255] & 0xFF) ^ ((sbox[(b2 >> 8) & 255] & 0xFF) << 8) ^ ((sbox[(b3 >> 16) & 255] & 0xFF) << 16) ^ (sbox[(b0 >>> 24)] << 24);
                         v1 = o1 ^ round_keys[round++];

                         int o2 = (sbox[b2 & 255] & 0xFF) ^ ((sbox[(b3 >> 8) & 255] & 0xFF) << 8) ^ ((sbox[(b0 >> 16) & 255] & 0xFF) << 16) ^ (sbox[(b1 >>> 24)] << 24);
                         v2 = o2 ^ round_keys[round++];

                         int o3 = (sbox[b3 & 255] & 0xFF) ^ ((sbox[(b0 >> 8) & 255] & 0xFF) << 8) ^ ((sbox[(b1 >> 16) & 255] & 0xFF) << 16) ^ (sbox[(b2 >>> 24)] << 24);
                         v3 = o3 ^ round_keys[round++];
                     }

                     for (int g = 0; g == 0; g++) {
                         try {
                             switch (i % 8) {
                                 // Each 32-bit word gives two chars, high half first. Applying
                                 // this again from the same caller restores the input, since it is
                                 // a plain XOR.
                                 case 0: cipher[i] ^= ((v0 >> 16) & 0xFFFF); break;
                                 case 1: cipher[i] ^= (v0 & 0xFFFF); break;
                                 case 2: cipher[i] ^= ((v1 >> 16) & 0xFFFF); break;
                                 case 3: cipher[i] ^= (v1 & 0xFFFF); break;
                                 case 4: cipher[i] ^= ((v2 >> 16) & 0xFFFF); break;
                                 case 5: cipher[i] ^= (v2 & 0xFFFF); break;
                                 case 6: cipher[i] ^= ((v3 >> 16) & 0xFFFF); break;
                                 case 7: cipher[i] ^= (v3 & 0xFFFF); break;
                             }
                         } catch (Exception e) {
                         }
                     }
                 }
                 return new String(cipher);
             } catch (Exception y) {
                 // This ends the loop, so an exception returns the chars as far as they were
                 // processed.
                 ctr += 1;
             }
         }
         return new String(cipher);
     }

     // Builds the AES tables and the expanded key, then finds the stack depth used by finish.
     private static final void initCipherTables() {
         int inv[] = new int[256];
         int t = 1;
         for (int i = 0; i < 256; i ++) {
             inv[i] = t;
             // This multiplies t by 3 in GF(2^8), so inv[i] is 3^i: 1, 3, 5, 15. Reducing by 0x11B
             // keeps t within 8 bits.
             t ^= (t << 1) ^ ((t >>> 7) * 0x11B);
         }

         byte sbox[] = new byte[256];
         // Zero has no inverse, so its entry is set directly.
         sbox[0] = 0x63;
         for (int i=0; i<255; i ++) {
             // 3 has order 255, so inv[255 - i] is the inverse of inv[i]. The doubled copy makes
             // the shifts act as 8-bit rotations.
             int x = inv[255 - i];
             x |= x << 8;
             x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
             sbox[inv[i]] = (byte)((x ^ 0x63) & 0xFF);
         }

         int[] t0 = new int[256];
         int[] t1 = new int[256];
         int[] t2 = new int[256];
         int[] t3 = new int[256];

         for (int i = 0; i < 256; i ++) {
             int s = sbox[i] & 255;
             int x1 = s << 1;
             int x = x1 ^ ((s >>> 7) * 0x11B);
             int z = (x ^ s);
             // This packs the column word (2s, s, s, 3s), low byte first. t1 to t3 are byte
             // rotations of it, giving one lookup per byte.
             int y = (s << 8) ^ (s << 16) ^ (z << 24) ^ x;

             y &= 0xFFFFFFFF;

             t0[i] = y;
             t1[i] = (y << 8) | (y >>> (32 - 8));
             t2[i] = (y << 16) | (y >>> (32 - 16));
             t3[i] = (y >>> (32 - 24)) | (y << 24);
         }

         int rcon[] = new int[30];
         int rc = 1;
         for (int i = 0; i < rcon.length; i ++) {
             rcon[i] = rc;
             // This doubles in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B. Only the first ten entries are
             // read.
             rc = (rc << 1) ^ ((rc >>> 7) * 0x11B);
         }

         byte[] K = new byte[16];
         K[0] = 0x1C;
         K[1] = (byte) 0xCE;
         K[2] = (byte) 0xF7;
         K[3] = 0x72;
         K[4] = 0x62;
         K[5] = 0x5C;
         K[6] = (byte) 0x9F;
         K[7] = (byte) 0xFE;
         K[8] = (byte) 0xF8;
         K[9] = (byte) 0x80;
         K[10] = 0x23;
         K[11] = (byte) 0xD8;
         K[12] = 0x48;
         K[13] = (byte) 0xEE;
         K[14] = (byte) 0xA1;
         K[15] = (byte) 0xB9;

         // 44 words are 11 round keys of 4 words each.
         int w[] = new int[11 * 4];
         int k = 0, i = 0;
         while (i < 4 * 4) {
             // Bytes are packed low first. The top byte needs no mask, because the shift by 24
             // drops its sign bits.
             w[i++] = (K[k] & 0xFF) | ((K[k + 1] & 0xFF) << 8) | ((K[k + 2] & 0xFF) << 16) | (K[k + 3] << 24);
             k += 4;
         }

         int rounds = 3 + 7;
         int offset = 4;
         for (i = offset; i < 4 * (rounds + 1); i++) {
             int temp = w[(i - 1) / 4 * 4 + (i - 1) % 4];
             if (i % 4 == 0) {
                 // With low-first packing, rotating right by 8 moves the first byte to the end.
                 temp = subWord(sbox, rotateRight(temp, 8));
                 temp ^= rcon[i / 4 - 1];
             }
             w[i / 4 * 4 + i % 4] = w[(i - 4) / 4 * 4 + (i - 4) % 4] ^ temp;
         }

         int[] F = new int[4];
         F[0] = -1505251835;
         F[1] = 1565204565;
         F[2] = 100019055;
         F[3] = 1071131324;

         // Slots: 0 S-box, 1 to 4 round tables, 5 round keys, 6 start words, 7 frame index set by
         // findCallerIndex.
         cipherTables = new Object[]{sbox, t0, t1, t2, t3, w, F, null};

         findCallerIndex();
     }

     // Stores the index of the stack frame whose class and method name hash to the marker value.
     private static final void findCallerIndex() {
         try {
             var caller = Thread.currentThread().getStackTrace();
             for (int i = 1; i < caller.length; i ++) {
                 StringBuilder name = new StringBuilder();
                 try {
                     name.append(caller[i].getClassName()).append(caller[i].getMethodName());
                 } catch (Exception s) {
                     cipherTables[7] = 4;
                 }
                 // The first frame from index 1 whose name hashes to the marker wins.
                 if (name.toString().hashCode() == 807616416) {
                     cipherTables[7] = i;
                     return;
                 }
             }
         } catch (Exception e) {
             cipherTables[7] = 3;
         }
     }

     private static final int subWord(byte[] sbox, int w) {
         int res = sbox[14] << 16;
         for (int i = 0; i == 0; i ++)
             try {
                 res = (sbox[w & 255] & 0xFF) | ((sbox[(w >> 8) & 255] & 0xFF) << 8) | ((sbox[(w >> 16) & 255] & 0xFF) << 16);
                 res |= (sbox[(w >> 24) & 255] << 24);
                 return res;
             } catch (Exception e) {
             }
         for (int i = 0; i == 0; i ++)
             try {
                 return (sbox[(w) & 127] >> 8);
             } catch (Exception e) {
             }
         return res;
     }

     private static final int rotateRight(int num, int amount) {
         int unused = amount + num >> 24;
         // (-amount) & 31 equals 32 - amount for 1 to 31. An amount of 0 returns num unchanged.
         return (num << ((-amount) & (Integer.SIZE - 1))) | (num >>> amount);
     }
}
