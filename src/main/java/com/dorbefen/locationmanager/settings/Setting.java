package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Holds one setting as a name, an id and a default, with a current value that starts equal to the
 * default. The static part holds two keystream routines, each with its own lazily built tables.
 */
class Setting {
    public static final int BOOLEAN = 0;
    public static final int INTEGER = 1;
    public static final int FLOAT = 2;
    public static final int DOUBLE = 3;
    public static final int STRING = 4;
    public static final int OBJECT = 5;
    public static final int ARRAY = 6;
    public String name;
    public int id;
    public Object defaultValue;
    public Object defaultValue2;
    public Object current;

    public String description = null;
    public Boolean enabled = false;
    public Boolean readOnly = false;

    public Setting(String name, int id, Object defaultValue) {
        this.init(name, id, defaultValue);
    }
    /**
     * Nullable arguments only replace the field defaults when non-null, so enabled and readOnly
     * stay false and defaultValue2 stays null unless given. A null description just keeps its null
     * default.
     */
    public Setting(String name, int id, Object defaultValue, @Nullable Object defaultValue2, @Nullable String description, @Nullable Boolean enabled, @Nullable Boolean readOnly) {
        this.init(name, id, defaultValue);
        this.description = description;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (readOnly != null) {
            this.readOnly = readOnly;
        }
        if (defaultValue2 != null) {
            this.defaultValue2 = defaultValue2;
        }
    }

    private void init(String name, int id, Object defaultValue) {
        this.name = name;
        this.id = id;
        this.defaultValue = defaultValue;
        // current starts out as the same reference as defaultValue, so a setting that was never
        // set reports its default.
        this.current = this.defaultValue;
    }

    public void setCurrent(Object currentValue) {
        this.current = currentValue;
    }

    public Object getCurrent() {
        return this.current;
    }

    private static Object[] debug;
    private static final int rotateRight(int a, int n)
    {
        return (a >>>n) | (a << (32-n));
    }

    private static final int subWord(byte [] s, int a)
    {
        int result = s[14] << 16;
        // s-box substitution
        try {
            // The top byte is not masked, but shifting it left by 24 drops its sign bits.
            result = (s[a & 0xFF] & 0xFF)       |
                    (s[(a >> 8) & 0xFF] & 0xFF) << 8  |
                    (s[(a >> 16) & 0xFF] & 0xFF) << 16 |
                    (s[(a >> 24) & 0xFF]) << 24;
        } catch (Exception e1) {
            try {
                result = s[a & 0x7F ] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
        return result;
    }

    /**
     * Builds the AES-128 tables and key schedule (10 rounds, 44 round-key words) and stores them
     * in debug. Slots 0-4 hold the s-box and round tables, 5 the round keys, 6 the initial vector
     * and 7 the frame index.
     */
    private static final void initDebugTables ()
    {
        int x, d, b, h, i, k;
        int[]  t;

        int[] dT = new int[256];
        byte[] dsBox = new byte[256];

        int[] e0 = new int[256];
        int[] e1 = new int[256];
        int[] e2 = new int[256];
        int[] e3 = new int[256];

        int[] rcon = new int[32 - 2];

        // powers of 3 in GF(2^8)
        x = 1;
        for (i=0; i<256; ++i)
        {
            dT[i] = x;
            // Multiplies x by 3 in GF(2^8): x ^ 2x, with 0x11b reducing any overflow past bit 7.
            // After 255 steps the sequence returns to 1.
            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        // generate s_box
        dsBox[0] = 0x63;

        for (i=0; i<255; ++i)
        {
            // The inverse of 3^i is 3^(255-i), read from the same table. Doubling d into the high
            // byte lets the shifts by 4 to 7 act as byte rotations for the affine step.
            d = dT[0xFF - i];
            d |= d << 8;
            dsBox[dT[i]] = (byte) ((d ^ (d >> 4) ^ (d >> 5) ^ (d >> 6) ^ (d >> 7)) ^ 0x63);
        }

        for (i=0; i<256; ++i)
        {
            b = dsBox[i] & 0xFF;
            // h is 2b and b ^ h is 3b, both kept below 256 by the 0x11b reduction.
            h = (b << 1) ^ (((b >>> 7) & 1) * 0x11b);
            d = (((b ^ h) << 24) | (b << 16) | (b << 8) | (h)) & 0xFFFFFFFF;
            e0[i] = d;
            // e1 to e3 are e0 rotated by 8, 16 and 24 bits, so one lookup per byte covers all four
            // MixColumns positions.
            e1[i] = (d << 8)  | (d >>> 24);
            e2[i] = (d << 16) | (d >>> 16);
            e3[i] = (d << 24) | (d >>> 8);
        }
        // generate rcon
        x = 1;
        // Only rcon[0..9] are read, since k/4 - 1 runs from 0 to 9.
        for (i=0; i<32-2; ++i)
        {
            rcon[i] = x;
            x = (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        byte[] key = new byte[16];

        // placeholder key bytes
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        int Nr    = 6 + 4;

        t = new int [((Nr + 1) << 2)];

        // Packs the key little-endian: key[0] lands in the low byte of t[0].
        for (i=k=0; i<16;)
            t[k++] =    (key[i++] & 0xFF)        |
                (key[i++] & 0xFF) << 8   |
                (key[i++] & 0xFF) << 16  |
                (key[i++] & 0xFF) << 24;

        // expand the round keys
        for (i = 4, k = 4 ; i < ((Nr + 1) << 2) ; i++, k++)
        {
            x = t[i-1];
            if (i % 4 == 0) {
                // On little-endian words, rotating right by 8 is AES RotWord.
                x = subWord(dsBox, rotateRight(x, 8)) ^  rcon[(k / 4)-1];
            }
            else if (4 > 6 && i % 4 == 4) {
                x = subWord(dsBox, x);
            }
            t[i] = t[i-4]^x;
        }

        debug = new Object[] { 

                dsBox,
                e0,
                e1,
                e2,
                e3,

                t,
                // placeholder initial vector
                new int[]{ 0, 0, 0, 0 },
                
                null
        };

        checkStack ();
    }

    // stores the stack depth of the frame whose class and method name match the hash
    private static final void checkStack() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int stackLen = stackTraceElements.length;
            for (int i = 1; i < stackLen; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    debug[7] = 4;
                } finally {
                    // The index is counted on this method's own stack, which lies below
                    // initDebugTables and decrypt. decrypt reads the same index from its own
                    // shallower stack.
                    if (sb.toString().hashCode() == 1735490865) {
                        debug[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            debug[7] = 3;
        }
    }

    /**
     * XORs each char with a keystream, so applying it twice with the same stream gives the input
     * back. The stream's seed is the hash of the class and method name of the stack frame at index
     * debug[7], so the output depends on where the call is made from. An empty string returns
     * empty, and a null string throws.
     */
    static final String decrypt(String s)
    {
        char[] c;

        int a = 0;
        int b = 0;
        int c1 = 0;
        int d = 0;

        int  a0,a1,a2,a3;

        int  t0,t1,t2,t3;

        int[]  t;

        int[] e0;
        int[] e1;
        int[] e2;
        int[] e3;

        byte[] dsBox;

        if (debug == null) { initDebugTables(); }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // checkStack stored the depth of the table builder's frame, which here is the direct caller.
        int i = (stackTraceElements[(int)debug[7]].getClassName() + stackTraceElements[(int)debug[7]].getMethodName()).hashCode();
        a0 = i ^ ((int[])debug[6])[0];
        a1 = i ^ ((int[])debug[6])[1];
        a2 = i ^ ((int[])debug[6])[2];
        a3 = i ^ ((int[])debug[6])[3];

        t = (int[]) debug[5];

        e0 = (int[]) debug[1];
        e1 = (int[]) debug[2];
        e2 = (int[]) debug[3];
        e3 = (int[]) debug[4];
        dsBox = (byte[]) debug[0];

        final int[] dsD1 = e0;
        final int[] dsD2 = e1;
        final int[] dsD3 = e2;
        final int[] dsD4 = e3;
        final byte[] dsD0 = dsBox;

        c = s.toCharArray();

        final int len = c.length;

	    for (i = 0; i < len; i++) {

            int xorN = i % 8;

            // every 8 chars the keystream block is encrypted again
            if (xorN == 0) {
                a = a0 ^ t[0];
                b = a1 ^ t[1];
                c1 = a2 ^ t[2];
                d = a3 ^ t[3];

                int ii;
                // rounds 1 to 8, two per pass
                for (ii = 4; ii < 36; ii += 4)
                {
                    t0 = dsD1[(a&0x000000FF)]      ^ dsD2[(b>>8)&0x000000FF] ^ dsD3[(c1>>16)&0x000000FF] ^ dsD4[(d>>>24)    ] ^ t[ii];
                    t1 = dsD1[(b&0x000000FF)]      ^ dsD2[(c1>>8)&0x000000FF] ^ dsD3[(d>>16)&0x000000FF] ^ dsD4[(a>>>24)    ] ^ t[ii+1];
                    t2 = dsD1[(c1&0x000000FF)]      ^ dsD2[(d>>8)&0x000000FF] ^ dsD3[(a>>16)&0x000000FF] ^ dsD4[(b>>>24)    ] ^ t[ii+2];
                    t3 = dsD1[(d&0x000000FF)]      ^ dsD2[(a>>8)&0x000000FF] ^ dsD3[(b>>16)&0x000000FF] ^ dsD4[(c1>>>24)    ] ^ t[ii+3];

                    ii += 4;

                    a = dsD1[(t0&0x000000FF)]      ^ dsD2[(t1>>8)&0x000000FF] ^ dsD3[(t2>>16)&0x000000FF] ^ dsD4[(t3>>>24)    ] ^ t[ii];
                    b = dsD1[(t1&0x000000FF)]      ^ dsD2[(t2>>8)&0x000000FF] ^ dsD3[(t3>>16)&0x000000FF] ^ dsD4[(t0>>>24)    ] ^ t[ii+1];
                    c1 = dsD1[(t2&0x000000FF)]      ^ dsD2[(t3>>8)&0x000000FF] ^ dsD3[(t0>>16)&0x000000FF] ^ dsD4[(t1>>>24)    ] ^ t[ii+2];
                    d = dsD1[(t3&0x000000FF)]      ^ dsD2[(t0>>8)&0x000000FF] ^ dsD3[(t1>>16)&0x000000FF] ^ dsD4[(t2>>>24)    ] ^ t[ii+3];
                }

                // round 9
                t0 = dsD1[(a&0x000000FF)]      ^ dsD2[(b>>8)&0x000000FF] ^ dsD3[(c1>>16)&0x000000FF] ^ dsD4[(d>>>24)    ] ^ t[ii];
                t1 = dsD1[(b&0x000000FF)]      ^ dsD2[(c1>>8)&0x000000FF] ^ dsD3[(d>>16)&0x000000FF] ^ dsD4[(a>>>24)    ] ^ t[ii+1];
                t2 = dsD1[(c1&0x000000FF)]      ^ dsD2[(d>>8)&0x000000FF] ^ dsD3[(a>>16)&0x000000FF] ^ dsD4[(b>>>24)    ] ^ t[ii+2];
                t3 = dsD1[(d&0x000000FF)]      ^ dsD2[(a>>8)&0x000000FF] ^ dsD3[(b>>16)&0x000000FF] ^ dsD4[(c1>>>24)    ] ^ t[ii+3];

                ii += 4;

                // Last Round is special: s-box only
                a0 = dsD0[t0&0x000000FF] & 0xFF       ^
                        (dsD0[(t1>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t2>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t3>>>24)          ] << 24      ^ t[ii];

                a1 = dsD0[t1&0x000000FF] & 0xFF       ^
                        (dsD0[(t2>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t3>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t0>>>24)          ] << 24      ^ t[ii+1];

                a2 = dsD0[t2&0x000000FF] & 0xFF       ^
                        (dsD0[(t3>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t0>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t1>>>24)          ] << 24      ^ t[ii+2];

                a3 = dsD0[t3&0x000000FF] & 0xFF       ^
                        (dsD0[(t0>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t1>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t2>>>24)          ] << 24      ^ t[ii+3];

            }

            // Each int yields two chars: the high half first, then the low half. The char cast
            // keeps only the low 16 bits, so the sign fill from >> does not matter. For example,
            // a0 = 0x12345678 XORs char 0 with 0x1234 and char 1 with 0x5678.
            switch (xorN)
            {
                case 0: c[i] = ((char) (c[i] ^ (a0 >> 16))); break;
                case 1: c[i] = ((char) (c[i] ^ a0)); break;
                case 2: c[i] = ((char) (c[i] ^ (a1 >> 16))); break;
                case 3: c[i] = ((char) (c[i] ^ a1)); break;
                case 4: c[i] = ((char) (c[i] ^ (a2 >> 16))); break;
                case 5: c[i] = ((char) (c[i] ^ a2)); break;
                case 6: c[i] = ((char) (c[i] ^ (a3 >> 16))); break;
                case 7: c[i] = ((char) (c[i] ^ a3)); break;
            }
        }
        
        return new String(c);
    }

    private static final int rotateRightAlt(int a, int n)
    {
        return (a >>>n) | (a << (32-n));
    }

    private static final int subWordAlt(byte [] s, int a)
    {
        int result = s[14] << 16;
        // s-box substitution
        try {
            result = (s[a & 0xFF] & 0xFF)       |
                    (s[(a >> 8) & 0xFF] & 0xFF) << 8  |
                    (s[(a >> 16) & 0xFF] & 0xFF) << 16 |
                    (s[(a >> 24) & 0xFF]) << 24;
        } catch (Exception e1) {
            try {
                result = s[a & 0x7F ] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
        return result;
    }

    /**
     * Same construction as initDebugTables, but the result is stored in url, and checkStackUrl
     * fills slot 7.
     */
    private static final void initUrlTables ()
    {
        int x, d, b, h, i, k;
        int[]  t;

        int[] dT = new int[256];
        byte[] dsBox = new byte[256];

        int[] e0 = new int[256];
        int[] e1 = new int[256];
        int[] e2 = new int[256];
        int[] e3 = new int[256];

        int[] rcon = new int[32 - 2];

        // powers of 3 in GF(2^8)
        x = 1;
        for (i=0; i<256; ++i)
        {
            dT[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        // generate s_box
        dsBox[0] = 0x63;

        for (i=0; i<255; ++i)
        {
            d = dT[0xFF - i];
            d |= d << 8;
            dsBox[dT[i]] = (byte) ((d ^ (d >> 4) ^ (d >> 5) ^ (d >> 6) ^ (d >> 7)) ^ 0x63);
        }

        for (i=0; i<256; ++i)
        {
            b = dsBox[i] & 0xFF;
            h = (b << 1) ^ (((b >>> 7) & 1) * 0x11b);
            d = (((b ^ h) << 24) | (b << 16) | (b << 8) | (h)) & 0xFFFFFFFF;
            e0[i] = d;
            e1[i] = (d << 8)  | (d >>> 24);
            e2[i] = (d << 16) | (d >>> 16);
            e3[i] = (d << 24) | (d >>> 8);
        }
        // generate rcon
        x = 1;
        for (i=0; i<32-2; ++i)
        {
            rcon[i] = x;
            x = (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        byte[] key = new byte[16];

        // placeholder key bytes
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        int Nr    = 6 + 4;

        t = new int [((Nr + 1) << 2)];

        for (i=k=0; i<16;)
            t[k++] =    (key[i++] & 0xFF)        |
                (key[i++] & 0xFF) << 8   |
                (key[i++] & 0xFF) << 16  |
                (key[i++] & 0xFF) << 24;

        // expand the round keys
        for (i = 4, k = 4 ; i < ((Nr + 1) << 2) ; i++, k++)
        {
            x = t[i-1];
            if (i % 4 == 0) {
                x = subWordAlt(dsBox, rotateRightAlt(x, 8)) ^  rcon[(k / 4)-1];
            }
            else if (4 > 6 && i % 4 == 4) {
                x = subWordAlt(dsBox, x);
            }
            t[i] = t[i-4]^x;
        }

        url = new Object[] {

                dsBox,
                e0,
                e1,
                e2,
                e3,

                t,
                // placeholder initial vector
                new int[]{ 0, 0, 0, 0 },

                null
        };

        checkStackUrl ();
    }

    private static Object[] url;

    // stores the stack depth of the frame whose class and method name match the hash
    private static final void checkStackUrl() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int stackLen = stackTraceElements.length;
            for (int i = 1; i < stackLen; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    url[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -94062195) {
                        url[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            url[7] = 3;
        }
    }

    /**
     * Same keystream as decrypt, but it uses the url tables and a frame chosen by a different
     * hash, so the two streams need not match.
     */
    static final String encrypt(String s) {
        char[] c;

        int a = 0;
        int b = 0;
        int c1 = 0;
        int d = 0;

        int  a0,a1,a2,a3;

        int  t0,t1,t2,t3;

        int[]  t;

        int[] e0;
        int[] e1;
        int[] e2;
        int[] e3;

        byte[] dsBox;

        if (url == null) { initUrlTables(); }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // checkStackUrl stored the depth of the table builder's frame, which here is the direct caller.
        int i = (stackTraceElements[(int)url[7]].getClassName() + stackTraceElements[(int)url[7]].getMethodName()).hashCode();
        a0 = i ^ ((int[])url[6])[0];
        a1 = i ^ ((int[])url[6])[1];
        a2 = i ^ ((int[])url[6])[2];
        a3 = i ^ ((int[])url[6])[3];

        t = (int[]) url[5];

        e0 = (int[]) url[1];
        e1 = (int[]) url[2];
        e2 = (int[]) url[3];
        e3 = (int[]) url[4];
        dsBox = (byte[]) url[0];

        final int[] dsD1 = e0;
        final int[] dsD2 = e1;
        final int[] dsD3 = e2;
        final int[] dsD4 = e3;
        final byte[] dsD0 = dsBox;

        c = s.toCharArray();

        final int len = c.length;

        for (i = 0; i < len; i++) {

            int xorN = i % 8;

            // every 8 chars the keystream block is encrypted again
            if (xorN == 0) {
                a = a0 ^ t[0];
                b = a1 ^ t[1];
                c1 = a2 ^ t[2];
                d = a3 ^ t[3];

                int ii;
                // rounds 1 to 8, two per pass
                for (ii = 4; ii < 36; ii += 4)
                {
                    t0 = dsD1[(a&0x000000FF)]      ^ dsD2[(b>>8)&0x000000FF] ^ dsD3[(c1>>16)&0x000000FF] ^ dsD4[(d>>>24)    ] ^ t[ii];
                    t1 = dsD1[(b&0x000000FF)]      ^ dsD2[(c1>>8)&0x000000FF] ^ dsD3[(d>>16)&0x000000FF] ^ dsD4[(a>>>24)    ] ^ t[ii+1];
                    t2 = dsD1[(c1&0x000000FF)]      ^ dsD2[(d>>8)&0x000000FF] ^ dsD3[(a>>16)&0x000000FF] ^ dsD4[(b>>>24)    ] ^ t[ii+2];
                    t3 = dsD1[(d&0x000000FF)]      ^ dsD2[(a>>8)&0x000000FF] ^ dsD3[(b>>16)&0x000000FF] ^ dsD4[(c1>>>24)    ] ^ t[ii+3];

                    ii += 4;

                    a = dsD1[(t0&0x000000FF)]      ^ dsD2[(t1>>8)&0x000000FF] ^ dsD3[(t2>>16)&0x000000FF] ^ dsD4[(t3>>>24)    ] ^ t[ii];
                    b = dsD1[(t1&0x000000FF)]      ^ dsD2[(t2>>8)&0x000000FF] ^ dsD3[(t3>>16)&0x000000FF] ^ dsD4[(t0>>>24)    ] ^ t[ii+1];
                    c1 = dsD1[(t2&0x000000FF)]      ^ dsD2[(t3>>8)&0x000000FF] ^ dsD3[(t0>>16)&0x000000FF] ^ dsD4[(t1>>>24)    ] ^ t[ii+2];
                    d = dsD1[(t3&0x000000FF)]      ^ dsD2[(t0>>8)&0x000000FF] ^ dsD3[(t1>>16)&0x000000FF] ^ dsD4[(t2>>>24)    ] ^ t[ii+3];
                }

                // round 9
                t0 = dsD1[(a&0x000000FF)]      ^ dsD2[(b>>8)&0x000000FF] ^ dsD3[(c1>>16)&0x000000FF] ^ dsD4[(d>>>24)    ] ^ t[ii];
                t1 = dsD1[(b&0x000000FF)]      ^ dsD2[(c1>>8)&0x000000FF] ^ dsD3[(d>>16)&0x000000FF] ^ dsD4[(a>>>24)    ] ^ t[ii+1];
                t2 = dsD1[(c1&0x000000FF)]      ^ dsD2[(d>>8)&0x000000FF] ^ dsD3[(a>>16)&0x000000FF] ^ dsD4[(b>>>24)    ] ^ t[ii+2];
                t3 = dsD1[(d&0x000000FF)]      ^ dsD2[(a>>8)&0x000000FF] ^ dsD3[(b>>16)&0x000000FF] ^ dsD4[(c1>>>24)    ] ^ t[ii+3];

                ii += 4;

                // Last Round is special: s-box only
                a0 = dsD0[t0&0x000000FF] & 0xFF       ^
                        (dsD0[(t1>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t2>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t3>>>24)          ] << 24      ^ t[ii];

                a1 = dsD0[t1&0x000000FF] & 0xFF       ^
                        (dsD0[(t2>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t3>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t0>>>24)          ] << 24      ^ t[ii+1];

                a2 = dsD0[t2&0x000000FF] & 0xFF       ^
                        (dsD0[(t3>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t0>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t1>>>24)          ] << 24      ^ t[ii+2];

                a3 = dsD0[t3&0x000000FF] & 0xFF       ^
                        (dsD0[(t0>> 8)&0x000000FF] & 0xFF) << 8  ^
                        (dsD0[(t1>>16)&0x000000FF] & 0xFF) << 16 ^
                        dsD0[(t2>>>24)          ] << 24      ^ t[ii+3];

            }

            switch (xorN)
            {
                case 0: c[i] = ((char) (c[i] ^ (a0 >> 16))); break;
                case 1: c[i] = ((char) (c[i] ^ a0)); break;
                case 2: c[i] = ((char) (c[i] ^ (a1 >> 16))); break;
                case 3: c[i] = ((char) (c[i] ^ a1)); break;
                case 4: c[i] = ((char) (c[i] ^ (a2 >> 16))); break;
                case 5: c[i] = ((char) (c[i] ^ a2)); break;
                case 6: c[i] = ((char) (c[i] ^ (a3 >> 16))); break;
                case 7: c[i] = ((char) (c[i] ^ a3)); break;
            }
        }

        return new String(c);
    }
}
