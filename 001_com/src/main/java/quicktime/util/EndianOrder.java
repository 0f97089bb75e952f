package quicktime.util;

import quicktime.QTSession;

/**
 * EndianOrder converts values and data between the native byte order
 * and big or little endian byte order.
 */
public final class EndianOrder {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private EndianOrder() {
    }
    
    /**
       True if the current OS has a little endian byte order.
    */
    private static final boolean isLittleEndian = 
            QTSession.isCurrentOS(2)||
	    QTSession.isCurrentOS(4)&&
	         System.getProperty("os.arch").equals("i386");
    /**
       @return true if the native byte order is little endian.
    */
    public static boolean isNativeLittleEndian() {
        // Fixed once when the class loads. Since && binds tighter than ||, this is isCurrentOS(2)
        // || (isCurrentOS(4) && os.arch is "i386"). On OS 4, any other architecture string counts
        // as big endian.
        return isLittleEndian;
    }
    /**
       @return true if the native byte order is big endian.
    */

    public static boolean isNativeBigEndian() {
        return !isLittleEndian;
    }
    /**
       flip the given value from the current endian order
       to the Big endian (Motorola order). This routine is limited
       to data sizes of 16 bits.
       @param value the value that is going to be flipped.
       @return the endian flipped value if the current endian is
       little endian; otherwise the original value.
    */
    public static short flipNativeToBigEndian16(short value) {
	// An endian flip is its own inverse, so native-to-big and big-to-native make the same call.
	// For example, 0x1234 becomes 0x3412, and flipping again gives back 0x1234.
	return isNativeLittleEndian() 
	    ? QTUtils.endianFlip16(value)
	    : value;
    }
    
    /**
       Flip the given big endian (Motorola order) value to the current endian
       order data. This routine is limited to 16 bit data sizes.
       @param value is the value to be endian flipped.
       @return the big endian value posed as the current endianess.
    */
    public static short flipBigEndianToNative16(short value) {
	// Same test as flipNativeToBigEndian16, so a value passed through the pair comes back
	// unchanged on either byte order.
	return isNativeLittleEndian()
	    ? QTUtils.endianFlip16(value)
	    : value;
    }

    /**
       flip the given value from the current endian order
       to the Little endian (Intel Order). This routine is limited
       to data sizes of 16 bits.
       @param value the value that is going to be flipped.
       @return the endian flipped value if the current endian is
       big; otherwise the original value.
    */
    public static short flipNativeToLittleEndian16(short value) {
	// The little endian variants test the opposite flag. On a little endian host the value is
	// already in Intel order and is returned as given.
	return isNativeBigEndian() 
	    ? QTUtils.endianFlip16(value)
	    : value;
    }

    /**
       Flip the given little endian (Intel order) value to the current endian
       order data. This routine is limited to 16 bit data sizes.
       @param value is the value to be endian flipped.
       @return the little endian value posed as the current endianess.
    */
    public static short flipLittleEndianToNative16(short value) {
	return isNativeBigEndian()
	    ? QTUtils.endianFlip16(value)
	    : value;
    }
    
    /**
       flip the given value from the current endian order
       to the Big endian (Motorola Order). This routine is limited
       to data sizes of 32 bits.
       @param intValue the value that is going to be flipped.
       @return the endian flipped value if the current endian is
       little; otherwise the original value.
    */    
    public static int flipNativeToBigEndian32(int intValue) {
	// A 32 bit flip reverses all four bytes, so 0x11223344 becomes 0x44332211. On big endian hosts
	// the int is returned untouched.
	return isNativeLittleEndian() 
	    ? QTUtils.endianFlip32(intValue)
	    : intValue;
    }
    
    /**
       Flip the given big endian (Motorola order) integer to the current endian
       order data. This routine is limited to 32 bit data sizes.
       @param intValue is the value to be endian flipped.
       @return the big endian value posed as the current endianess.
    */
    public static int flipBigEndianToNative32(int intValue) {
	return isNativeLittleEndian()
	    ? QTUtils.endianFlip32(intValue)
	    : intValue;
    }

    /**
       Flip the given value from the current endian order
       to the Little endian (Intel Order). This routine is limited
       to data sizes of 32 bits.
       @param intValue the value that is going to be flipped.
       @return the endian flipped value if the current endian is
       big; otherwise the original value.
    */    
    public static int flipNativeToLittleEndian32(int intValue) {
	return isNativeBigEndian() 
	    ? QTUtils.endianFlip32(intValue)
	    : intValue;
    }
    
    /**
       Flip the given little endian (Intel Order) value to the current endian
       order data. This routine is limited to 32 bit data sizes.
       @param intValue is the value to be endian flipped.
       @return the little endian value posed as the current endianess.
    */
    public static int flipLittleEndianToNative32(int intValue) {
	return isNativeBigEndian()
	    ? QTUtils.endianFlip32(intValue)
	    : intValue;
    }
    
    /**
       flip the given value from the current endian order
       to the Big endian (Motorola order). This routine is limited
       to data sizes of 64 bits.
       @param longValue the value that is going to be flipped.
       @return the endian flipped value if the current endian
       is little; otherwise the original value is returned.
    */    
    public static long flipNativeToBigEndian64(long longValue) {
	// All eight bytes are reversed, so 0x0102030405060708L becomes 0x0807060504030201L.
	return isNativeLittleEndian() 
	    ? QTUtils.endianFlip64(longValue)
	    : longValue;
    }
    
    /**
       Flip the given Big endian (Motorola order) long to the current endian
       order data. This routine is limited to 64 bit data sizes.
       @param longValue is the value to be endian flipped.
       @return the big endian value posed as the current endianess.
    */
    public static long flipBigEndianToNative64(long longValue) {
	return isNativeLittleEndian()
	    ? QTUtils.endianFlip64(longValue)
	    : longValue;
    }

    /**
       flip the given value from the current endian order
       to the Little endian (Intel order). This routine is limited
       to data sizes of 64 bits.
       @param longValue the value that is going to be flipped.
       @return the endian flipped value if the current endian
       is Big; otherwise the original value is returned.
    */    
    public static long flipNativeToLittleEndian64(long longValue) {
	return isNativeBigEndian() 
	    ? QTUtils.endianFlip64(longValue)
	    : longValue;
    }
    
    /**
       Flip the given little endian (Intel order) long to the current endian
       order data. This routine is limited to 64 bit data sizes.
       @param longValue is the value to be endian flipped.
       @return the little endian value posed as the current endianess.
    */
    public static long flipLittleEndianToNative64(long longValue) {
	return isNativeBigEndian()
	    ? QTUtils.endianFlip64(longValue)
	    : longValue;
    }
    
    
    /**
       flip the given data (specified as an integer index into the given data source)
       from the current endian order
       to the big endian data order. 
       @param aSource is the data source.
       @param anOffset is the offset into the data source.
       @param eDesc describes the layout of the data to flip.
    */    
     public static void flipNativeToBigEndian(Object aSource,
						 int anOffset,
						 EndianDescriptor eDesc)
 	throws UtilException
     {
 	// Rewrites aSource in place. When no flip is needed, QTUtils is never called. In that case
 	// anOffset and eDesc are never examined, and this call cannot raise a UtilException on that
 	// byte order.
 	if (isNativeLittleEndian())
 	    QTUtils.endianFlip(aSource,
				 anOffset,
				 eDesc);
    }
    
   /**
       Flip the given data (specified as an integer index into the given data source)
       from the big endian data order
       to the current endian data order. 
       @param aSource is the data source.
       @param anOffset is the offset into the data source.
       @param eDesc describes the layout of the data to flip.
    */    
    public static void flipBigEndianToNative(Object aSource,
				      int anOffset,
				      EndianDescriptor eDesc)
	throws UtilException
    {
	if (isNativeLittleEndian())
	    QTUtils.endianFlip(aSource,
			       anOffset,
			       eDesc);
    }
   
    /**
       flip the given data (specified as an integer index into the given data source)
       from the current endian order
       to the little endian data order. 
       @param aSource is the data source.
       @param anOffset is the offset into the data source.
       @param eDesc describes the layout of the data to flip.
    */    
     public static void flipNativeToLittleEndian(Object aSource,
						 int anOffset,
						 EndianDescriptor eDesc)
 	throws UtilException
     {
	 // Mirror of the big endian case: only big endian hosts touch the data.
	 if (isNativeBigEndian())
	     QTUtils.endianFlip(aSource,
				anOffset,
				eDesc);
     }
    
   /**
       Flip the given data (specified as an integer index into the given data source)
       from the little endian data order
       to the current endian data order. 
       @param aSource is the data source.
       @param anOffset is the offset into the data source.
       @param eDesc describes the layout of the data to flip.
    */    
     public static void flipLittleEndianToNative(Object aSource,
						 int anOffset,
						 EndianDescriptor eDesc)
	 throws UtilException
     {
	 if (isNativeBigEndian())
	     QTUtils.endianFlip(aSource,
				anOffset,
				eDesc);
     }
    
    
   /**
    Flip the given data from the current endian order
    to the big endian data order, writing it into the destination.
    @param src is the data source.
    @param srcOffset is the offset into the data source.
    @param dst is the destination.
    @param dstOffset is the offset into the destination.
    @param eDesc describes the layout of the data to flip.
    */    
    public static void flipNativeToBigEndian(Object src,
					     int srcOffset,
					     Object dst, 
					     int dstOffset,
					     EndianDescriptor eDesc)
	throws UtilException
    {
	// When no flip is needed, nothing is written, so dst keeps its old contents instead of
	// receiving a copy of src. Callers that need dst filled on both byte orders must copy it
	// themselves.
	if (isNativeLittleEndian())
	    QTUtils.endianFlip(src,
			       srcOffset,
			       dst,
			       dstOffset,
			       eDesc);
    }
    
    /**
     Flip the given data from the big endian data order
     to the current endian data order, writing it into the destination.
     @param src is the data source.
     @param srcOffset is the offset into the data source.
     @param dst is the destination.
     @param dstOffset is the offset into the destination.
     @param eDesc describes the layout of the data to flip.
     */    
    public static void flipBigEndianToNative(Object src,
					     int srcOffset,
					     Object dst, 
					     int dstOffset,
					     EndianDescriptor eDesc)
	throws UtilException
    {
	// Same rule as flipNativeToBigEndian: dst is written only on little endian hosts.
	if (isNativeLittleEndian())
	    QTUtils.endianFlip(src,
			       srcOffset,
			       dst,
			       dstOffset,
			       eDesc);
    }
    
    /**
     Flip the given data from the current endian order
     to the little endian data order, writing it into the destination.
     @param src is the data source.
     @param srcOffset is the offset into the data source.
     @param dst is the destination.
     @param dstOffset is the offset into the destination.
     @param eDesc describes the layout of the data to flip.
     */    
    public static void flipNativeToLittleEndian(Object src,
						int srcOffset,
						Object dst,
						int dstOffset,
						EndianDescriptor eDesc)
	throws UtilException
    {
	// dst is written only on big endian hosts; otherwise it is left as it was.
	if (isNativeBigEndian())
	    QTUtils.endianFlip(src,
			       srcOffset,
			       dst,
			       dstOffset,
			       eDesc);
    }
    
   /**
      Flip the given data from the little endian data order
      to the current endian data order, writing it into the destination.
      @param src is the data source.
      @param srcOffset is the offset into the data source.
      @param dst is the destination.
      @param dstOffset is the offset into the destination.
      @param eDesc describes the layout of the data to flip.
      */    
    public static void flipLittleEndianToNative(Object src,
						int srcOffset,
						Object dst,
						int dstOffset,
						EndianDescriptor eDesc)
	throws UtilException
    {
	if (isNativeBigEndian())
	    QTUtils.endianFlip(src,
			       srcOffset,
			       dst,
			       dstOffset,
			       eDesc);
    }
}
