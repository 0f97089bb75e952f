package com.quabevik.jni;

import java.util.Date;

/**
 * Audio block of an RB2, whose time stamp is converted with the RB2 epoch.
 **/
public class RB2AudioBlock extends AudioBlock {
	

	public RB2AudioBlock(byte[] buffer) {
		super(buffer);
	}

	public RB2AudioBlock(byte[] buffer, int offset, boolean breakOnClick) {
		super(buffer, offset, breakOnClick);
	}

	public RB2AudioBlock() {
		super();
	}

	public Date getDate() {
		// Byte 9 holds an unsigned 32-bit time stamp, converted to a Date using the RB2 epoch.
		return RB2Params.shiftEpoch(getUINT32(9));
	}

}
