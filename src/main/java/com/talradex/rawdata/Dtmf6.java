package com.talradex.rawdata;

//dial number 6
public class Dtmf6 {
	/**
	 * Builds a new 2240-byte block on every call: 1120 16-bit little-endian samples at 8 kHz,
	 * 100 ms of 770 Hz + 1477 Hz at the level of the other keys, then silence.
	 */
	protected byte[] getByte() {
		return tone(770, 1477);
	}

	/** Two sines of amplitude 8192 each for 800 samples (10 ms fade-in), 320 samples of silence. */
	static byte[] tone(int lowHz, int highHz) {
		// 2240 bytes hold 1120 samples of 2 bytes; the last 320 samples are never written and stay
		// zero, giving 40 ms of silence.
		byte[] sample = new byte[2240];
		for (int i = 0; i < 800; i++) {
			// Linear fade-in over the first 80 samples (10 ms at 8 kHz); sample 40, for example,
			// gets level 4096.
			double level = 8192.0 * Math.min(1.0, i / 80.0);
			// Each sine peaks at 8192, so their sum stays within ±16384 and the cast to short
			// never overflows.
			short value = (short) Math.round(level * (Math.sin(2 * Math.PI * lowHz * i / 8000.0) + Math.sin(2 * Math.PI * highHz * i / 8000.0)));
			// Low byte first, making the block little-endian.
			sample[2 * i] = (byte) value;
			sample[2 * i + 1] = (byte) (value >> 8);
		}
		return sample;
	}
}
