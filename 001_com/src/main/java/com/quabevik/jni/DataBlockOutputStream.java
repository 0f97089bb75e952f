/*
 * Splits written bytes into a list of DataBlocks of one type, each holding up to BYTES payload
 * bytes; only the first is marked as start block.
 */
package com.quabevik.jni;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This is used to send data to the box
 */
public class DataBlockOutputStream extends OutputStream
{
	public static final int BYTES = 2016;

	private List blocks = new ArrayList();
	private DataBlock block;
	private long type;
	private int i=0;

	public DataBlockOutputStream(long type)
	{
		this.type = type;
		newBlock(true);
	}

	public void write(int b)
	{
		// A block is opened only when another byte arrives, so a full last block gets no empty
		// successor.
		if (i >= BYTES)
			newBlock(false);
		block.setAudioByte(i,(byte)b);
		block.setLength(i+1);
		i++;
	}

	protected void newBlock(boolean first)
	{
		block = new DataBlock(type);
		if (first)
			block.setStartBlock();
		blocks.add(block);
		i=0;
	}

	public DataBlock[] getDataBlocks()
	{
		DataBlock[] dbs = new DataBlock[blocks.size()];
		blocks.toArray(dbs);
		return dbs;
	}
}
