package com.quabevik.jni;

import java.io.UnsupportedEncodingException;

/**
 * Data block is an audio block with upper and lower link both set to the
 * block type, marking it as carrying data instead of audio.
 */
public class DataBlock extends AudioBlock
{
	public static final long DUMMY_DATA = 1;
	public static final long XML_DATA = 2;

	public static final int DATA_OFFSET = 32;


	public DataBlock(long type)
	{
		// The type is written to both links; that pairing is what marks a data block.
		setType(type);
		setLength(0);
		setDownloaded();
		setDelay((short)0);
	}


	public DataBlock(byte[] buffer)
	{
	    super(buffer);
	}


	public DataBlock(byte[] buffer,int offset)
	{
	    super(buffer,offset,false);
	}


	public long getType()
	{
		return getUpLink();
	}


	public void setType(long type)
	{
		setUpLink(type);
		setDownLink(type);
	}


	public String getTypeString()
	{
		// Every type other than DUMMY_DATA is reported as XML.
		return getType()==DUMMY_DATA?"DUMMY BLOCK":"XML DATA BLOCK";
	}


	protected void appendPayloadString(StringBuffer x)
	{
		if (getType() == XML_DATA)
		{
			try
			{
				// Java always supports UTF-8, so the catch is never reached; other types add no
				// payload line.
				x
					.append(DATA_OFFSET)
					.append(": ")
					.append(new String(buffer,getStart(),getLength(),"UTF-8"))
					.append("\n");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
	}

}
