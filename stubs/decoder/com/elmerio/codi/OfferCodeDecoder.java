package com.elmerio.codi;

/**
 * STAND-IN for the proprietary acoustic decoder that finds an offer's code in microphone samples.
 * That scheme is not available here, so this reads the plainest form a test can produce: a
 * MARKER sample followed by the code's high and low 16-bit halves.
 */
public class OfferCodeDecoder {
	/** What the decoder answers for a buffer that carries no code. */
	public static final int NO_CODE = -31;
	public static final short MARKER = 0x5A5A;

	public static int decode(short[] samples, int length) {
		for (int i = 0; i + 2 < length; i++) {
			if (samples[i] == MARKER) {
				return ((samples[i + 1] & 0xffff) << 16) | (samples[i + 2] & 0xffff);
			}
		}
		return NO_CODE;
	}
}
