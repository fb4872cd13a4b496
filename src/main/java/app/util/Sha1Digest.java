/*
 * Expands a string into 16 bytes. digest encodes the string as UTF-8 and feeds it through update
 * into a 16-word big-endian block buffer. finish then writes a block counter and a pad bit after
 * the buffered bytes, runs SHA-1 compression, and copies the hash words out, 20 bytes per round.
 * All working state lives in the long array workWords, which compress reads and rewrites in place.
 * Each digest call builds a fresh instance, so no state carries from one call to the next.
 */
package app.util;

import java.util.Locale;

/**
 * SHA-1 based pseudo-random generator that expands a seed string into 16 bytes.
 */
public final class Sha1Digest {
	private final int digestSize;
	private final int blockWords;
	private final int padStart;
	private final int offsetStart;
	private final int stateWordCount;
	private final int savedOffset;
	private final int lengthWordIndex;
	// 0..79: message schedule, 81: byte count in current block, 82..86: hash state
	private long[] workWords;
	private long byteCount;
	/**
	 * Holds the saved hash words (0..4), a spill block for long tails (5..20) and a backup of the
	 * message buffer (21..36).
	 */
	private long[] savedState;
	/**
	 * Holds the last 20-byte hash output; outPos counts the bytes already handed out, so 20 means
	 * none are left.
	 */
	private byte[] outBytes;
	private int outPos;
	/**
	 * Incremented after each output round and written into the block tail, so each round hashes
	 * different input.
	 */
	private long blockCounter;
	private DigestState state;

	private static final long[] padMasks;
	private static final int[] wordShifts;
	private static final int[] tailShifts;
	private static final int[] tailShiftsRev;
	private static final long[] wordMasks;

	static {
		// Indexed by how many bytes (0..3) already sit in the last word, each mask gives the bit
		// right after those bytes, as in SHA-1 padding.
		padMasks = new long[] { 0x80000000L, 0x800000L, 0x8000L, 0x80L };
		wordShifts = new int[] { 0, 8, 16, 24 };
		tailShifts = new int[] { 0, 40, 48, 56 };
		tailShiftsRev = new int[] { 0, 24, 16, 8 };
		wordMasks = new long[] { 0xFFFFFFFFL, 0xFFFFFF, 0xFFFF, 0xFF };
	}

	public Sha1Digest() {
		this.digestSize = 20;
		this.blockWords = 16;
		this.padStart = 0;
		this.offsetStart = 0;
		this.stateWordCount = 5;
		this.savedOffset = this.blockWords + 5;
		this.lengthWordIndex = this.blockWords * 3;
		this.workWords = new long[87];
		this.workWords[82] = 0x67452301L;
		this.workWords[83] = 0xEFCDAB89L;
		this.workWords[84] = 0x98BADCFEL;
		this.workWords[85] = 0x10325476L;
		this.workWords[86] = 0xC3D2E1F0L;
		this.byteCount = 0L;
		this.savedState = new long[37];
		this.outBytes = new byte[20];
		this.outPos = 20;
		this.blockCounter = 0L;
		this.state = DigestState.Undefined;
	}

	private void update(final byte[] data) {
		final long[] wBuf = this.workWords;
		final int last = data.length - 1;
		// Counts the bytes already buffered in the current block; wOff is the word they end in and
		// bet is the byte within that word.
		final int blockBytes = (int) wBuf[81];
		int dOff = 0;
		int wOff = blockBytes >> 2;
		int bet = blockBytes & 0x3;
		// Stores the new in-block byte count modulo 64 before the data is consumed; for example,
		// 60 buffered plus 10 new gives 70 & 63 = 6.
		wBuf[81] = (long) blockBytes + last + 1L & 0x3FL;
		if (bet != 0) {
			// complete the partially filled word first
			for (; dOff <= last && bet < 4; ++bet, ++dOff) {
				// Big-endian placement: byte bet of a word goes to bits (3-bet)*8, so bet 1 lands
				// at shift 16.
				wBuf[wOff] |= ((long) data[dOff] & 0xFFL) << (3 - bet << 3) & 0xFFFFFFFFL;
			}
			// A completed sixteenth word fills the 64-byte block, which is compressed before
			// filling resumes at word 0.
			if (bet == 4 && ++wOff == 16) {
				Sha1Digest.compress(wBuf);
				wOff = 0;
			}
			if (dOff > last) {
				byteCount += data.length;
				return;
			}
		}
		// Counts the whole 4-byte words left; for example, 11 remaining bytes give 2 words and a
		// 3-byte rest.
		final int wordCount = last - dOff + 1 >> 2;
		for (int i = 0; i < wordCount; ++i) {
			wBuf[wOff] = ((long) data[dOff] & 0xFFL) << 24
					| ((long) data[dOff + 1] & 0xFFL) << 16
					| ((long) data[dOff + 2] & 0xFFL) << 8
					| ((long) data[dOff + 3] & 0xFFL);
			dOff += 4;
			++wOff;
			if (wOff >= 16) {
				Sha1Digest.compress(wBuf);
				wOff = 0;
			}
		}
		// The 1 to 3 leftover bytes start a new left-aligned word, so the next update can OR
		// further bytes in at position bet.
		final int rest = last - dOff + 1;
		if (rest != 0) {
			long word = ((long) data[dOff] & 0xFFL) << 24;
			if (rest != 1) {
				word |= ((long) data[dOff + 1] & 0xFFL) << 16;
				if (rest != 2) {
					dOff += 2;
					word |= ((long) data[dOff] & 0xFFL) << 8;
				}
			}
			wBuf[wOff] = word;
		}
		byteCount += data.length;
	}

	private static void compress(final long[] x) {
		int i = 0;
		long t = 0L;
		long a = x[82];
		long b = x[83];
		long c = x[84];
		long d = x[85];
		long e = x[86];
		int t2 = 16;
		// Expands the 16 buffer words into the 80-word schedule, rotating each XOR left by one bit
		// within 32 bits.
		while (t2 < 80) {
			t = (x[t2 - 3] ^ x[t2 - 8] ^ x[t2 - 14] ^ x[t2 - 16]);
			x[t2] = (t << 1 | t >> 31) & 0xFFFFFFFFL;
			++t2;
		}
		// Runs four groups of 20 steps, each with its own boolean function and constant; every sum
		// is masked to 32 bits because the values are held in longs.
		while (i < 20) {
			final long temp = 0xFFFFFFFFL
					& e + ((a << 5 | a >> 27) + (b & c | ~b & d)) + x[i] + 1518500249L;
			// Rotates b left by 30 bits within 32 bits.
			final long rotated = b << 30 & 0xFFFFFFFFL | b >> 2;
			++i;
			b = a;
			a = temp;
			e = d;
			d = c;
			c = rotated;
		}
		while (i < 40) {
			final long temp = 0xFFFFFFFFL & e + x[i] + 1859775393L + ((a << 5 | a >> 27) + (b ^ c ^ d));
			final long rotated = b << 30 & 0xFFFFFFFFL | b >> 2;
			++i;
			b = a;
			a = temp;
			e = d;
			d = c;
			c = rotated;
		}
		while (i < 60) {
			final long temp = 0xFFFFFFFFL & e + x[i] + -1894007588L + ((a << 5 | a >> 27) + (b & c | b & d | c & d));
			final long rotated = b << 30 & 0xFFFFFFFFL | b >> 2;
			++i;
			b = a;
			a = temp;
			e = d;
			d = c;
			c = rotated;
		}
		while (i < 80) {
			final long temp = 0xFFFFFFFFL & e + x[i] + -899497514L + ((a << 5 | a >> 27) + (b ^ c ^ d));
			final long rotated = b << 30 & 0xFFFFFFFFL | b >> 2;
			++i;
			b = a;
			a = temp;
			e = d;
			d = c;
			c = rotated;
		}
		// Adds this block's result into the stored hash words, modulo 2^32.
		x[82] = (a + x[82] & 0xFFFFFFFFL);
		x[83] = (b + x[83] & 0xFFFFFFFFL);
		x[84] = (c + x[84] & 0xFFFFFFFFL);
		x[85] = (d + x[85] & 0xFFFFFFFFL);
		x[86] = (e + x[86] & 0xFFFFFFFFL);
	}

	public static byte[] digest(final String src) {
		try {
			// getBytes with a charset name declares UnsupportedEncodingException; the outer catch
			// rethrows it unchecked through sneakyThrow.
			final byte[] input = src.getBytes("utf-8");
			final byte[] output = new byte[16];
			final Sha1Digest ideePers = new Sha1Digest();
			try {
				if (input == null) {
					throw new Exception("seed");
				}
				if (ideePers.state == DigestState.NextBytes) {
					System.arraycopy(ideePers.savedState, 0, ideePers.workWords, 82, 5);
				}
				// finish throws while the state is Undefined, so it must be SetSeed before finish
				// is called.
				ideePers.state = DigestState.SetSeed;
				// An empty string goes straight to finish with no buffered bytes.
				if (input.length != 0) {
					ideePers.update(input);
				}
				ideePers.finish(output);
			} catch (Exception e) {
				// Any failure is printed and the array is returned as it stands, possibly still
				// all zeros.
				e.printStackTrace();
			}
			return output;
		} catch (Throwable localThrowable1) {
			throw sneakyThrow(localThrowable1);
		}
	}

	private void finish(final byte[] out) {
		try {
			int length = out.length;
			if (out == null) {
				throw new Exception("bytes");
			}
			final long tailIndex;
			// Gives the word index for the tail data; for example, 5 buffered bytes give (5+7)>>2
			// = 3, and an empty block gives 0.
			if (this.workWords[81] == 0L) {
				tailIndex = 0L;
			} else {
				tailIndex = this.workWords[81] + 7L >> 2;
			}
			if (this.state == DigestState.Undefined) {
				throw new Exception();
			}
			// On the first call after seeding, saves the hash words, clears words tailIndex+3
			// through 17, and stores the bit length plus 64. The length goes in the buffer's last
			// two words when fewer than 48 bytes are buffered, and otherwise in savedState for a
			// second block.
			if (this.state == DigestState.SetSeed) {
				System.arraycopy(this.workWords, 82, this.savedState, 0, 5);
				for (int b = (int) tailIndex + 3; b < 18; ++b) {
					this.workWords[b] = 0L;
				}
				// For example, 3 seed bytes give 3*8 + 64 = 88.
				final long lengthBits = (this.byteCount << 3) + 64L;
				if (this.workWords[81] < 48L) {
					this.workWords[14] = lengthBits >> 32;
					this.workWords[15] = (lengthBits & -1L);
				} else {
					this.savedState[19] = lengthBits >> 32;
					this.savedState[20] = lengthBits & -1L;
				}
				// Setting outPos to 20 marks the output empty, so the first request forces a
				// compression round.
				this.outPos = 20;
			}
			this.state = DigestState.NextBytes;
			if (length != 0) {
				int filled = 0;
				int count;
				// Drains any unused bytes still left in outBytes first, taking at most as many as
				// out needs.
				if (20 - this.outPos < length) {
					count = 20 - this.outPos;
				} else {
					count = length;
				}
				if (count > 0) {
					System.arraycopy(this.outBytes, this.outPos, out, 0, count);
					this.outPos += count;
					filled = count;
				}
				if (filled < length) {
					formatWords(this.workWords);
					final int bet = (int) (this.workWords[81] & 0x3L);
					// Each round writes the counter, hashes and yields 20 bytes; a 16-byte out
					// needs a single round, which leaves outPos at 16.
					do {
						// With bet 0 the counter takes two whole words and the pad bit a third;
						// otherwise the shift tables split the counter across word boundaries and
						// the pad bit follows it.
						if (bet == 0) {
							this.workWords[(int) tailIndex] = this.blockCounter >> 32;
							this.workWords[(int) tailIndex + 1] = (this.blockCounter & -1L);
							this.workWords[(int) tailIndex + 2] = Sha1Digest.padMasks[0];
						} else {
							this.workWords[(int) tailIndex] |= (this.blockCounter >> Sha1Digest.tailShifts[bet] & Sha1Digest.wordMasks[bet]);
							this.workWords[(int) tailIndex + 1] = (this.blockCounter >> Sha1Digest.wordShifts[bet] & -1L);
							this.workWords[(int) tailIndex + 2] = ((this.blockCounter << Sha1Digest.tailShiftsRev[bet] & 0xFFFFFFFFL) | Sha1Digest.padMasks[bet]);
						}
						// More than 48 buffered bytes do not fit one block. Words 16 and 17 are
						// saved, the buffer is backed up to savedState[21..36] after the first
						// compression, the spill block savedState[5..20] is compressed, and then
						// the buffer is restored.
						if (this.workWords[81] > 48L) {
							this.savedState[5] = this.workWords[16];
							this.savedState[6] = this.workWords[17];
						}
						Sha1Digest.compress(this.workWords);
						if (this.workWords[81] > 48L) {
							System.arraycopy(this.workWords, 0, this.savedState, 21, 16);
							System.arraycopy(this.savedState, 5, this.workWords, 0, 16);
							Sha1Digest.compress(this.workWords);
							System.arraycopy(this.savedState, 21, this.workWords, 0, 16);
						}
						++this.blockCounter;
						int a = 0;
						// Serialises the five hash words big-endian into outBytes, four bytes
						// each.
						for (int c = 0; c < 5; ++c) {
							final long word = this.workWords[c + 82];
							this.outBytes[a] = (byte) (word >> 24);
							this.outBytes[a + 1] = (byte) (word >> 16);
							this.outBytes[a + 2] = (byte) (word >> 8);
							this.outBytes[a + 3] = (byte) word;
							a += 4;
						}
						this.outPos = 0;
						if (20 < length - filled) {
							count = 20;
						} else {
							count = length - filled;
						}
						if (count > 0) {
							System.arraycopy(this.outBytes, 0, out, filled, count);
							filled += count;
							this.outPos += count;
						}
					} while (filled < length);
					formatWords(this.workWords);
				}
			}
		} catch (Throwable localThrowable1) {
			throw sneakyThrow(localThrowable1);
		}
	}

	// Builds a hex dump of the words; the result is not used.
	private static void formatWords(final long[] words) {
		final StringBuilder ret = new StringBuilder();
		for (int i = 0; i != words.length; ++i) {
			if (i != 0) {
				ret.append("-");
			}
			ret.append(String.format(Locale.US, "%08X", words[i]));
		}
	}

	/**
	 * Rethrows any Throwable without declaring it, because the cast to the type variable T is
	 * unchecked and erased at runtime.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable localThrowable) throws T {
		throw (T) localThrowable;
	}
}
