package com.dorbefen.locationmanager;

public class Constants {

	// Obfuscated string storage.
	public static class Text {
		public static final String first = decodeStringFallback(decodeString(""));
		public static final String second = decodeStringFallback(decodeString(""));
		public static final String textThree = decodeStringFallback(decodeString(""));
		public static final String fourth = decodeStringFallback(decodeString(""));
	}

	private static Object[] fallbackTables;
	final private static void initFallbackTables() {
		/* Create sbox */
		int[] pow = new int[256];
		byte[] sbox = new byte[256];
		pow[0] = 1;
		for (int i = 1; i < 256; i++) {
			/* multiply by y = x + 1 */
			pow[i] = pow[i-1] ^ (pow[i-1] << 1) ^ (((pow[i-1] >>> 7) & 1) * 0x11B);
		}

		sbox[0] = 0x63;
		for (int i = 0; i < 255; i++) {
			int x = pow[255-i];
			x |= x << 8;
			x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
			x ^= 0x63;
			x &= 0xFF;
			sbox[pow[i]] = (byte)x;
		}

		/* Create lookup tables */
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];

		for (int i = 0; i < 256; i++) {
			int s = 0;
			int xtime = 0;

			s = sbox[i] & 255;
			xtime = s << 1;
			xtime ^= ((xtime >>> 8) * 0x11B);
			te0[i] = ((s ^ xtime) << 24 | (s << 16) | (s << 8) | xtime) & 0xFFFFFFFF;
			te1[i] = ((te0[i] << 8) | (te0[i] >>> 24)) & 0xFFFFFFFF;
			te2[i] = ((te0[i] << 16) | (te0[i] >>> 16)) & 0xFFFFFFFF;
			te3[i] = ((te0[i] << 24) | (te0[i] >>> 8)) & 0xFFFFFFFF;
		}

		/* Key expansion values */
		int[] rcon = new int[30];
		rcon[0] = 1;
		int r = 1;
		for (int t = 1; t < 30; t++) {
			r = r << 1 ^ (r >>> 7) * 0x11B;
			rcon[t] = r;
		}

		/* Generate expanded key */
		byte[] key = new byte[16];
		try {
			key[0] = (byte)0x00;
			key[1] = (byte)0x00;
			key[2] = (byte)0x00;
			key[3] = (byte)0x00;
			key[4] = (byte)0x00;
			key[5] = (byte)0x00;
			key[6] = (byte)0x00;
			key[7] = (byte)0x00;
		} finally {
			key[8] = (byte)0x00;
			key[9] = (byte)0x00;
			key[10] = (byte)0x00;
			key[11] = (byte)0x00;
			key[12] = (byte)0x00;
			key[13] = (byte)0x00;
			key[14] = (byte)0x00;
			key[15] = (byte)0x00;
		}

		// Assume 128 bits key
		int nWords = key.length >> 2; // /4
		int nRounds = nWords + 6;
		int nKeySchedule = 4 * (nRounds + 1);
		int[] keySchedule = new int[nKeySchedule];

		/* Generate words */
		for (int i = 0; i < 16; i += 4) {
			keySchedule[i >> 2] =
					(key[i] & 0xFF) |
					((key[i + 1] & 0xFF) << 8) |
					((key[i + 2] & 0xFF) << 16) |
					(key[i + 3] << 24);
		}

		for (int i = 4; i < nKeySchedule; i++) {
			int t = keySchedule[(((i-1) >> 2) * 4) + ((i-1) & 3)];
			if (i % nWords == 0) {
				t = rotateRight(t, 8);
				t = subWord(sbox, t) ^ rcon[(i / nWords) - 1];
			} else if (nWords > 6 && i % nWords == 4) {
				t = subWord(sbox, t);
			}

			keySchedule[((i >> 2) * 4) + (i & 3)] = keySchedule[(((i - nWords) >> 2) * 4) + ((i - nWords) & 3)] ^ t;
		}

		int[] sequence = new int[4];
		sequence[0] = -79508781;
		sequence[1] = 539400339;
		sequence[2] = -953697448;
		sequence[3] = -31254113;

		Object[] tables = new Object[8];
		tables[0] = sbox;
		tables[1] = te0;
		tables[2] = te1;
		tables[3] = te2;
		tables[4] = te3;
		tables[5] = keySchedule;
		tables[6] = sequence;
		fallbackTables = tables;
		fillFallbackKeyIndex();
	}

	private static final int rotateRight(int x, int n) {
		return (x >>> n) | (x << (32 - n));
	}

	private static final int subWord(byte[] table, int x) {
		int fallback = table[14] << 16;
		int word = 0;
		int tmp = 0;
		try {
			tmp = table[x & 0xff] & 0xff;


			word += tmp;

			tmp = (table[(x >> 8) & 0xff] & 0xff) << 8;
			word += tmp;

			tmp = (table[(x >> 16) & 0xff] & 0xff) << 16;
			word += tmp;

			tmp = (table[(x >> 24) & 0xff]) << 24;
			word += tmp;

			return word;
		} catch (Exception e) {
		}

		try {
			return table[x & 127] >> 8;
		} catch (Exception e) {
		}

		return fallback;
	}

	// Stores the index of the stack frame whose class and method name hash to the expected value.
	private static final void fillFallbackKeyIndex() {
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			int stackLen = stackTrace.length;
			int markerHash = -197676204;

			for (int i = 1; i < stackLen; i++) {
				StringBuilder builder = new StringBuilder();
				try {
					builder = builder.append(stackTrace[i].getClassName())
							.append(stackTrace[i].getMethodName());
				} catch (Exception e) {
					fallbackTables[7] = 4;
				}

				if (builder.toString().hashCode() == markerHash) {
					fallbackTables[7] = i;
					return;
				}
			}
		} catch (Exception e) {
			fallbackTables[7] = 3;
		}
	}

	static final String decodeStringFallback(String encoded) {
		if (fallbackTables == null) {
			initFallbackTables();
		}

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String tmp = stackTrace[(Integer)fallbackTables[7]].getClassName()
				+ stackTrace[(Integer)fallbackTables[7]].getMethodName();
		int hac = tmp.hashCode();
		int[] key = (int[]) fallbackTables[6];
		int key0 = hac ^ key[0];
		int key1 = hac ^ key[1];
		int key2 = hac ^ key[2];
		int key3 = hac ^ key[3];

		int s0, s1, s2, s3, t0, t1, t2, t3;

		int[] kSched = (int[]) fallbackTables[5];
		int[] te0 = (int[]) fallbackTables[1];
		int[] te1 = (int[]) fallbackTables[2];
		int[] te2 = (int[]) fallbackTables[3];
		int[] te3 = (int[]) fallbackTables[4];
		byte[] sBox = (byte[]) fallbackTables[0];


		char[] chars = encoded.toCharArray();
		int charsLen = chars.length;

		try {
			for (int i = 0; i < charsLen; ++i) {
				// Refresh the keystream block every 8 chars
				if ((i % 8) == 0) {
					s0 = key0;
					s1 = key1;
					s2 = key2;
					s3 = key3;

					s0 ^= kSched[0];
					s1 ^= kSched[1];
					s2 ^= kSched[2];
					s3 ^= kSched[3];

					int r;
					for (r = 4; r < 36; r += 8) {
						t0 =
								te0[s0 & 0xFF] ^
										te1[(s1 >> 8) & 0xFF] ^
										te2[(s2 >> 16) & 0xFF] ^
										te3[s3 >>> 24] ^
										kSched[r];
						t1 =
								te0[s1 & 0xFF] ^
										te1[(s2 >> 8) & 0xFF] ^
										te2[(s3 >> 16) & 0xFF] ^
										te3[s0 >>> 24] ^
										kSched[r + 1];
						t2 =
								te0[s2 & 0xFF] ^
										te1[(s3 >> 8) & 0xFF] ^
										te2[(s0 >> 16) & 0xFF] ^
										te3[s1 >>> 24] ^
										kSched[r + 2];
						t3 =
								te0[s3 & 0xFF] ^
										te1[(s0 >> 8) & 0xFF] ^
										te2[(s1 >> 16) & 0xFF] ^
										te3[s2 >>> 24] ^
										kSched[r + 3];

						s0 =
								te0[t0 & 0xFF] ^
										te1[(t1 >> 8) & 0xFF] ^
										te2[(t2 >> 16) & 0xFF] ^
										te3[t3 >>> 24] ^
										kSched[r + 4];
						s1 =
								te0[t1 & 0xFF] ^
										te1[(t2 >> 8) & 0xFF] ^
										te2[(t3 >> 16) & 0xFF] ^
										te3[t0 >>> 24] ^
										kSched[r + 5];
						s2 =
								te0[t2 & 0xFF] ^
										te1[(t3 >> 8) & 0xFF] ^
										te2[(t0 >> 16) & 0xFF] ^
										te3[t1 >>> 24] ^
										kSched[r + 6];
						s3 =
								te0[t3 & 0xFF] ^
										te1[(t0 >> 8) & 0xFF] ^
										te2[(t1 >> 16) & 0xFF] ^
										te3[t2 >>> 24] ^
										kSched[r + 7];
					}

					t0 =
							te0[s0 & 0xFF] ^
									te1[(s1 >> 8) & 0xFF] ^
									te2[(s2 >> 16) & 0xFF] ^
									te3[s3 >>> 24] ^
									kSched[r];
					t1 =
							te0[s1 & 0xFF] ^
									te1[(s2 >> 8) & 0xFF] ^
									te2[(s3 >> 16) & 0xFF] ^
									te3[s0 >>> 24] ^
									kSched[r + 1];
					t2 =
							te0[s2 & 0xFF] ^
									te1[(s3 >> 8) & 0xFF] ^
									te2[(s0 >> 16) & 0xFF] ^
									te3[s1 >>> 24] ^
									kSched[r + 2];
					t3 =
							te0[s3 & 0xFF] ^
									te1[(s0 >> 8) & 0xFF] ^
									te2[(s1 >> 16) & 0xFF] ^
									te3[s2 >>> 24] ^
									kSched[r + 3];

					key0 =
							(sBox[t0 & 0xFF] & 0xFF) ^
									((sBox[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t3 >>> 24]) << 24) ^
									kSched[r + 4];
					key1 =
							(sBox[t1 & 0xFF] & 0xFF) ^
									((sBox[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t0 >>> 24]) << 24) ^
									kSched[r + 5];
					key2 =
							(sBox[t2 & 0xFF] & 0xFF) ^
									((sBox[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t1 >>> 24]) << 24) ^
									kSched[r + 6];
					key3 =
							(sBox[t3 & 0xFF] & 0xFF) ^
									((sBox[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t2 >>> 24]) << 24) ^
									kSched[r + 7];
				}

				switch (i % 8) {
					case 0:
						chars[i] ^= (char) (key0 >> 16);
						break;
					case 1:
						chars[i] ^= (char) (key0);
						break;
					case 2:
						chars[i] ^= (char) (key1 >> 16);
						break;
					case 3:
						chars[i] ^= (char) (key1);
						break;
					case 4:
						chars[i] ^=  (char) (key2 >> 16);
						break;
					case 5:
						chars[i] ^= (char) (key2);
						break;
					case 6:
						chars[i] ^= (char) (key3 >> 16);
						break;
					case 7:
						chars[i] ^= (char) (key3);
						break;
				}
			}
		} catch (Exception e) {
		}
		return new String(chars);
	}

	private static Object[] decodeTables;

	private static final int rotateRightCopy(int x, int n) {
		return (x >>> n) | (x << (32 - n));
	}

	private static final int subWordAlt(byte[] table, int x) {
		int fallback = table[14] << 16;
		int word = 0;
		int tmp = 0;
		try {
			tmp = table[x & 0xff] & 0xff;


			word += tmp;

			tmp = (table[(x >> 8) & 0xff] & 0xff) << 8;
			word += tmp;

			tmp = (table[(x >> 16) & 0xff] & 0xff) << 16;
			word += tmp;

			tmp = (table[(x >> 24) & 0xff]) << 24;
			word += tmp;

			return word;
		} catch (Exception e) {
		}

		try {
			return table[x & 127] >> 8;
		} catch (Exception e) {
		}

		return fallback;
	}

	private static final void initDecodeTables() {
		/* Create sbox */
		int[] pow = new int[256];
		byte[] sbox = new byte[256];
		pow[0] = 1;
		for (int i = 1; i < 256; i++) {
			/* multiply by y = x + 1 */
			pow[i] = pow[i-1] ^ (pow[i-1] << 1) ^ (((pow[i-1] >>> 7) & 1) * 0x11B);
		}

		sbox[0] = 0x63;
		for (int i = 0; i < 255; i++) {
			int x = pow[255-i];
			x |= x << 8;
			x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
			x ^= 0x63;
			x &= 0xFF;
			sbox[pow[i]] = (byte)x;
		}

		/* Create lookup tables */
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];

		for (int i = 0; i < 256; i++) {
			int s = 0;
			int xtime = 0;

			s = sbox[i] & 255;
			xtime = s << 1;
			xtime ^= ((xtime >>> 8) * 0x11B);
			te0[i] = ((s ^ xtime) << 24 | (s << 16) | (s << 8) | xtime) & 0xFFFFFFFF;
			te1[i] = ((te0[i] << 8) | (te0[i] >>> 24)) & 0xFFFFFFFF;
			te2[i] = ((te0[i] << 16) | (te0[i] >>> 16)) & 0xFFFFFFFF;
			te3[i] = ((te0[i] << 24) | (te0[i] >>> 8)) & 0xFFFFFFFF;
		}

		/* Key expansion values */
		int[] rcon = new int[30];
		rcon[0] = 1;
		int r = 1;
		for (int t = 1; t < 30; t++) {
			r = r << 1 ^ (r >>> 7) * 0x11B;
			rcon[t] = r;
		}

		/* Generate expanded key */
		byte[] key = new byte[16];
		try {
			key[0] = (byte)0x00;
			key[1] = (byte)0x00;
			key[2] = (byte)0x00;
			key[3] = (byte)0x00;
			key[4] = (byte)0x00;
			key[5] = (byte)0x00;
			key[6] = (byte)0x00;
			key[7] = (byte)0x00;
		} finally {
			key[8] = (byte)0x00;
			key[9] = (byte)0x00;
			key[10] = (byte)0x00;
			key[11] = (byte)0x00;
			key[12] = (byte)0x00;
			key[13] = (byte)0x00;
			key[14] = (byte)0x00;
			key[15] = (byte)0x00;
		}

		// Assume 128 bits key
		int nWords = key.length >> 2; // /4
		int nRounds = nWords + 6;
		int nKeySchedule = 4 * (nRounds + 1);
		int[] keySchedule = new int[nKeySchedule];

		/* Generate words */
		for (int i = 0; i < 16; i += 4) {
			keySchedule[i >> 2] =
					(key[i] & 0xFF) |
					((key[i + 1] & 0xFF) << 8) |
					((key[i + 2] & 0xFF) << 16) |
					(key[i + 3] << 24);
		}

		for (int i = 4; i < nKeySchedule; i++) {
			int t = keySchedule[(((i-1) >> 2) * 4) + ((i-1) & 3)];
			if (i % nWords == 0) {
				t = rotateRightCopy(t, 8);
				t = subWordAlt(sbox, t) ^ rcon[(i / nWords) - 1];
			} else if (nWords > 6 && i % nWords == 4) {
				t = subWordAlt(sbox, t);
			}

			keySchedule[((i >> 2) * 4) + (i & 3)] = keySchedule[(((i - nWords) >> 2) * 4) + ((i - nWords) & 3)] ^ t;
		}

		int[] sequence = new int[4];
		sequence[0] = 801801614;
		sequence[1] = 1951367193;
		sequence[2] = -198008995;
		sequence[3] = 607491536;

		Object[] tables = new Object[8];
		tables[0] = sbox;
		tables[1] = te0;
		tables[2] = te1;
		tables[3] = te2;
		tables[4] = te3;
		tables[5] = keySchedule;
		tables[6] = sequence;
		decodeTables = tables;
		fillDecodeKeyIndex();
	}

	// Stores the index of the stack frame whose class and method name hash to the expected value.
	private static final void fillDecodeKeyIndex() {
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			int stackLen = stackTrace.length;
			int markerHash = 985734304;

			for (int i = 1; i < stackLen; i++) {
				StringBuilder builder = new StringBuilder();
				try {
					builder = builder.append(stackTrace[i].getClassName())
							.append(stackTrace[i].getMethodName());
				} catch (Exception e) {
					decodeTables[7] = 4;
				}

				if (builder.toString().hashCode() == markerHash) {
					decodeTables[7] = i;
					return;
				}
			}
		} catch (Exception e) {
			decodeTables[7] = 3;
		}
	}

	static final String decodeString(String encoded) {
		if (decodeTables == null) {
			initDecodeTables();
		}

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String tmp = stackTrace[(Integer)decodeTables[7]].getClassName()
				+ stackTrace[(Integer)decodeTables[7]].getMethodName();
		int hac = tmp.hashCode();
		int[] key = (int[]) decodeTables[6];
		int key0 = hac ^ key[0];
		int key1 = hac ^ key[1];
		int key2 = hac ^ key[2];
		int key3 = hac ^ key[3];

		int s0, s1, s2, s3, t0, t1, t2, t3;

		int[] kSched = (int[]) decodeTables[5];
		int[] te0 = (int[]) decodeTables[1];
		int[] te1 = (int[]) decodeTables[2];
		int[] te2 = (int[]) decodeTables[3];
		int[] te3 = (int[]) decodeTables[4];
		byte[] sBox = (byte[]) decodeTables[0];


		char[] chars = encoded.toCharArray();
		int charsLen = chars.length;

		try {
			for (int i = 0; i < charsLen; ++i) {
				// Refresh the keystream block every 8 chars
				if ((i % 8) == 0) {
					s0 = key0;
					s1 = key1;
					s2 = key2;
					s3 = key3;

					s0 ^= kSched[0];
					s1 ^= kSched[1];
					s2 ^= kSched[2];
					s3 ^= kSched[3];

					int r;
					for (r = 4; r < 36; r += 8) {
						t0 =
								te0[s0 & 0xFF] ^
										te1[(s1 >> 8) & 0xFF] ^
										te2[(s2 >> 16) & 0xFF] ^
										te3[s3 >>> 24] ^
										kSched[r];
						t1 =
								te0[s1 & 0xFF] ^
										te1[(s2 >> 8) & 0xFF] ^
										te2[(s3 >> 16) & 0xFF] ^
										te3[s0 >>> 24] ^
										kSched[r + 1];
						t2 =
								te0[s2 & 0xFF] ^
										te1[(s3 >> 8) & 0xFF] ^
										te2[(s0 >> 16) & 0xFF] ^
										te3[s1 >>> 24] ^
										kSched[r + 2];
						t3 =
								te0[s3 & 0xFF] ^
										te1[(s0 >> 8) & 0xFF] ^
										te2[(s1 >> 16) & 0xFF] ^
										te3[s2 >>> 24] ^
										kSched[r + 3];

						s0 =
								te0[t0 & 0xFF] ^
										te1[(t1 >> 8) & 0xFF] ^
										te2[(t2 >> 16) & 0xFF] ^
										te3[t3 >>> 24] ^
										kSched[r + 4];
						s1 =
								te0[t1 & 0xFF] ^
										te1[(t2 >> 8) & 0xFF] ^
										te2[(t3 >> 16) & 0xFF] ^
										te3[t0 >>> 24] ^
										kSched[r + 5];
						s2 =
								te0[t2 & 0xFF] ^
										te1[(t3 >> 8) & 0xFF] ^
										te2[(t0 >> 16) & 0xFF] ^
										te3[t1 >>> 24] ^
										kSched[r + 6];
						s3 =
								te0[t3 & 0xFF] ^
										te1[(t0 >> 8) & 0xFF] ^
										te2[(t1 >> 16) & 0xFF] ^
										te3[t2 >>> 24] ^
										kSched[r + 7];
					}

					t0 =
							te0[s0 & 0xFF] ^
									te1[(s1 >> 8) & 0xFF] ^
									te2[(s2 >> 16) & 0xFF] ^
									te3[s3 >>> 24] ^
									kSched[r];
					t1 =
							te0[s1 & 0xFF] ^
									te1[(s2 >> 8) & 0xFF] ^
									te2[(s3 >> 16) & 0xFF] ^
									te3[s0 >>> 24] ^
									kSched[r + 1];
					t2 =
							te0[s2 & 0xFF] ^
									te1[(s3 >> 8) & 0xFF] ^
									te2[(s0 >> 16) & 0xFF] ^
									te3[s1 >>> 24] ^
									kSched[r + 2];
					t3 =
							te0[s3 & 0xFF] ^
									te1[(s0 >> 8) & 0xFF] ^
									te2[(s1 >> 16) & 0xFF] ^
									te3[s2 >>> 24] ^
									kSched[r + 3];

					key0 =
							(sBox[t0 & 0xFF] & 0xFF) ^
									((sBox[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t3 >>> 24]) << 24) ^
									kSched[r + 4];
					key1 =
							(sBox[t1 & 0xFF] & 0xFF) ^
									((sBox[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t0 >>> 24]) << 24) ^
									kSched[r + 5];
					key2 =
							(sBox[t2 & 0xFF] & 0xFF) ^
									((sBox[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t1 >>> 24]) << 24) ^
									kSched[r + 6];
					key3 =
							(sBox[t3 & 0xFF] & 0xFF) ^
									((sBox[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^
									((sBox[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^
									((sBox[t2 >>> 24]) << 24) ^
									kSched[r + 7];
				}

				switch (i % 8) {
					case 0:
						chars[i] ^= (char) (key0 >> 16);
						break;
					case 1:
						chars[i] ^= (char) (key0);
						break;
					case 2:
						chars[i] ^= (char) (key1 >> 16);
						break;
					case 3:
						chars[i] ^= (char) (key1);
						break;
					case 4:
						chars[i] ^=  (char) (key2 >> 16);
						break;
					case 5:
						chars[i] ^= (char) (key2);
						break;
					case 6:
						chars[i] ^= (char) (key3 >> 16);
						break;
					case 7:
						chars[i] ^= (char) (key3);
						break;
				}
			}
		} catch (Exception e) {
		}
		return new String(chars);
	}
}
