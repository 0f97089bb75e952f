/*
 * Holds a 7-byte BCD clock image (seconds, minutes, hours, a byte that setDate writes as 0, day,
 * month and two-digit year) and converts it to and from java.util.Date in GMT. An image comes
 * either from the current time or from a copy out of a device buffer, and copyBuffer puts it back
 * into one.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RTCClock {
	public final static long EPOCH = 978307200000L; // 1st Jan 2001

	private byte[] buffer = new byte[7]; 
	
	public RTCClock() {
		setDate(new Date());
	}
	
	public RTCClock(byte[] source, int offset) {
		System.arraycopy(source, offset, buffer, 0, 7);
	}

	
	public Date getDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Non-lenient, so out-of-range fields such as month 13 or hour 25 throw when the time is
		// computed, and the catch returns EPOCH instead.
		cal.setLenient(false);
		cal.set(2000+getYear(), getMonth()-1, getDayOfMonth(), getHours(), getMinutes(), getSeconds());
		try {
			return new Date(cal.getTimeInMillis());
		} catch (Exception e) {
			// invalid clock values fall back to the epoch
			return new Date(EPOCH);
		}			
	}
	
	public void setDate(Date d) {
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    cal.setTime(d);
	    // zero is Jan
		buffer[0] = makeBCD(cal.get(Calendar.SECOND));	
		buffer[1] = makeBCD(cal.get(Calendar.MINUTE));	
		buffer[2] = makeBCD(cal.get(Calendar.HOUR_OF_DAY));	
		buffer[3] = makeBCD(0);
		buffer[4] = makeBCD(cal.get(Calendar.DATE));
		buffer[5] = makeBCD(cal.get(Calendar.MONTH) + 1);
		// The year is stored as an offset from 2000, so only 2000 to 2099 fit in two BCD digits.
		buffer[6] = makeBCD(cal.get(Calendar.YEAR) - 2000); 
	}
	
	public void copyBuffer(byte[] b, int offset) {
		System.arraycopy(buffer, 0, b, offset, 7);
	}
	
	private int getSeconds() {
		return getBCD(0);
	}
	private int getMinutes() {
		return getBCD(1);
	}
	private int getHours() {
		// topmask limits the tens digit: hours keep two tens bits (0-3) and month keeps one (0-1),
		// so 0x23 reads as hour 23.
		return getBCD(2, 3);
	}
	private int getDayOfMonth() {
		return getBCD(4);
	}
	private int getMonth() {
		return getBCD(5, 0x1);
	}
	private int getYear() {
		return getBCD(6);
	}
	private int getBCD(int offset, int topmask) {
		// Example: 0x59 gives 5*10 + 9 = 59.
		return ((buffer[offset] >> 4) & topmask)*10 + (buffer[offset] & 0xF);
	}
	private int getBCD(int offset) {
		return getBCD(offset, 0xF);
	}
	// to convert to BCD the units go in the low nibble
	// and the tens are shifted into the high nibble
	private byte makeBCD(int val) {
		byte b;
		// Example: 47 puts 7 in the low nibble and 4 in the high nibble, giving 0x47. Values from
		// 0 to 99 are expected; a larger tens digit spills past the high nibble.
		b = (byte) (val % 10);
		val /= 10;
		b |= (byte) (val << 4);
		return b;
	}
	
	/**
	 * Prints the epoch seconds computed in local time, decodes a fixed sample image and
	 * round-trips the current time.
	 */
	public static void main(String[] args) {
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		cal.set(2001, 0, 1, 0, 0, 0);
		Resources.log(String.valueOf(cal.getTimeInMillis()/1000));

		
		byte[] d = new byte[7];
		d[0] = 0x59; d[1] = 0x15; d[2] = 0x14; d[3] = 0; d[4] = 0x12; d[5] = 0x12; d[6] = 0x05;
		RTCClock rtc = new RTCClock(d, 0);
		Resources.log(rtc.getDate().toString());

		RTCClock rtc2 = new RTCClock();
		rtc2.setDate(new Date());
		Resources.log(rtc2.getDate().toString());
		
	}
}
