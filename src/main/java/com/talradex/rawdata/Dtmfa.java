package com.talradex.rawdata;

//dial key *
public class Dtmfa {
	/**
	 * Builds a new 2240-byte block on every call: 1120 16-bit little-endian samples at 8 kHz,
	 * 100 ms of 941 Hz + 1209 Hz at the level of the other keys, then silence.
	 */
	protected byte[] getByte() {
		// The same envelope, length and level as key 6.
		return Dtmf6.tone(941, 1209);
	}
}
