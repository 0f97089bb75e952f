/*
 * Reads and writes big-endian unsigned integers, 4-bit fields and bit flags at byte offsets in the
 * public buffer, which must be set before any accessor runs; each accessor indexes it directly, so
 * an offset past its end throws.
 */
package com.quabevik.jni;

/**
 * Block of data exchanged with the Quabevik.
 */
public abstract class Block {

	public byte[] buffer;

    protected boolean testFlag(int offset,int mask)
    {
      byte flag = buffer[offset];

      return (flag & mask) != 0;    
    }


    protected long getUINT32(int offset)
    {
      // The most significant byte sits at offset; the top byte is shifted as a long so values at
      // or above 0x80000000 stay positive, e.g. bytes FF 00 00 01 give 4278190081.
      long result = buffer[offset+3] & 255;
      result += (buffer[offset+2] & 255) << 8;
      result += (buffer[offset+1] & 255) << 16;
      result += (buffer[offset] & 255L) << 24;

      return result;
    }


    protected int getUINT16(int offset)
    {
      int result = buffer[offset+1] & 255;
      result += (buffer[offset] & 255) << 8;

      return result;
    }


    protected short getUINT8(int offset)
    {
      short result = buffer[offset];
      result &= 255;

      return result;
    }


    protected short getUINT4LOW(int offset)
    {
      short result = buffer[offset];
      result &= 15;

      return result;
    }

    protected short getUINT4HIGH(int offset)
    {
      // The shift sign-extends the byte, so the mask removes the copied sign bits; 0xA5 gives 10.
      int result = buffer[offset] >> 4;
      result &= 15;

      return (short)result;
    }


    protected void setFlag(int offset,int mask)
    {
      buffer[offset] |= mask;
    }


    protected void resetFlag(int offset,int mask)
    {
      buffer[offset] &= ~mask;
    }


	protected void setFlag(int offset, int mask, boolean val)
	{
		if (val)
			setFlag(offset,mask);
		else
			resetFlag(offset,mask);
	}


    /**
     * Only the low 32 bits of val are kept.
     */
    protected void setUINT32(int offset,long val)
    {
      buffer[offset++] = (byte)(val >> 24);
      buffer[offset++] = (byte)(val >> 16);
      buffer[offset++] = (byte)(val >> 8);
      buffer[offset++] = (byte)(val);
    }


    protected void setUINT16(int offset,int val)
    {
      buffer[offset++] = (byte)(val >> 8);
      buffer[offset++] = (byte)(val);
    }

    protected void setUINT8(int offset,short val)
    {
      buffer[offset] = (byte)(val);
    }


    /**
     * Keeps the high nibble of the byte, e.g. 0xA5 with val 3 becomes 0xA3.
     */
    protected void setUINT4LOW(int offset,int val)
    {
      int v = (val & 15) | buffer[offset]&0xf0;
      buffer[offset] = (byte)v;
    }


    protected void setUINT4HIGH(int offset,int val)
    {
      int v =((val << 4) & 0xf0)|buffer[offset]&15;
      buffer[offset] = (byte)v;
    }

}
