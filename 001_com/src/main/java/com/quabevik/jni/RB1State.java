/*
 * Reads and writes the fields of a device state memory image held in a byte buffer. Each field
 * sits at a fixed byte offset and is decoded through the unsigned-integer and flag helpers
 * inherited from State. Preference setters change bits and values in place, and setPrefs applies a
 * full set in one call. The prerecord size is stored in clusters but exposed in seconds, converted
 * both ways through the KBPS_SONG table and the song rate kept in the low nibble of the
 * record-format byte. getLog builds an HTML report from the getters, and main prints a round-trip
 * table of the two prerecord conversions.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.IOException;
import java.util.Date;

public class RB1State extends State {

	/**
	 * Byte offsets into the state buffer; the gap to the next offset gives each field's width,
	 * e.g. BC at 4 and TC at 8 leave four bytes for the 32-bit block count.
	 */
	public static final int SW_REV_OFFSET = 0;
	public static final int EXTENDED_FLAGS_OFFSET = 2;
	public static final int FLAGS_OFFSET = 3;
	public static final int BC_OFFSET = 4;

	public static final int TC_OFFSET = 8;
	public static final int PS_OFFSET = 9;
	public static final int PP_OFFSET = 10;
	public static final int PV_OFFSET = 14;
	public static final int PR_OFFSET = 15;
	public static final int TILT_OFFSET = 16;
	public static final int IT_OFFSET = 18;

	public static final int MMCP_OFFSET = 20;
	public static final int MMCPS_OFFSET = 24;
	public static final int MMCID_OFFSET = 26;
	/**
	 * The CSD occupies 16 bytes, 42 through 57, which is why NF_OFFSET starts at 58.
	 */
	public static final int MMCSD_OFFSET = 42;

	public static final int NF_OFFSET = 58;
	public static final int FRF_OFFSET = 62;
	public static final int FRM_OFFSET = 66;
	public static final int SWC_OFFSET = 70;
	public static final int DC_OFFSET = 74;
	public static final int TIME_OFFSET = 76;

	/**
	 * This single byte packs two rate indexes, the song rate in the low nibble and the notes rate
	 * in the high nibble.
	 */
	public static final int SRF_OFFSET = 83;
	public static final int SG_OFFSET = 84;
	public static final int LG_OFFSET = 86;

	public static final int LS_OFFSET = 88;

	public static final int MMCWS_OFFSET = 95; 
	public static final int SIG_OFFSET = 97;

	/**
	 * Constructor from byte buffer
	 * 
	 * @param buffer
	 *            the byte contents of the state memory
	 */
	public RB1State(byte[] buffer) {
		super(buffer);
	}

	/**
	 * sets the user preferences in one call
	 */
	public void setPrefs( int iprerec_loop, int iprrerec_tmo, int ipower_down_tmo,
			int inotes_rate, int isong_rate, 
			int idual_record_rec, int iinput_monitor_mode,
			int iwind_filter_mode, int idual_mode, int itwo_btn_mode )  throws IOException {
		setPrerecDuration(iprerec_loop, isong_rate);
		setPrerecTimeout(iprrerec_tmo);
		setInactivityTimeout(ipower_down_tmo);
		setNotesCompressionRate(inotes_rate);
		setSongCompressionRate(isong_rate);
		setRecordingControl(idual_record_rec);
		setInputMonitorMode(iinput_monitor_mode);
		setWindNoiseFilterEnabled(iwind_filter_mode);
		setSongButtonControlMode(idual_mode);
		setTwoButtonPressMode(itwo_btn_mode);
	}

	public int getSignature() {
		return getUINT16(SIG_OFFSET);
	}

	public int getSoftwareRev() {
		return getUINT16(SW_REV_OFFSET);
	}

	/**
	 * @return true if code runs from flash memory
	 */
	public boolean isInFlash() {
		return testFlag(FLAGS_OFFSET, 0x01);
	}

	/**
	 * @return true if running code A
	 */
	public boolean isInA() {
		return testFlag(FLAGS_OFFSET, 0x02);
	}

	/**
	 * @return true if the clock is synched
	 */
	public boolean isTimeSynched() {
		return testFlag(FLAGS_OFFSET, 0x04);
	}

	/**
	 * @return true if the RB has a MMC card
	 */
	public boolean hasMMC() {
		return testFlag(FLAGS_OFFSET, 0x08);
	}

	/**
	 * 1 if monitorring the signal in 0 if not
	 */
	public int getInputMonitorMode() {
		return testFlag(FLAGS_OFFSET, 0x10) ? 1 : 0;
	}

	/**
	 * 1 if monitorring the signal in 0 if not
	 */
	public void setInputMonitorMode(int value) {
		// Any value other than 1, including 2 or a negative number, clears the bit; the other
		// int-valued flag setters follow the same rule.
		if( value == 1 )
			setFlag(FLAGS_OFFSET, 0x10);
		else 
			resetFlag(FLAGS_OFFSET, 0x10);
	}

	public int getRecordingControl() {
		return testFlag(FLAGS_OFFSET, 0x20) ? 1 : 0;
	}

	public void setRecordingControl(int value) {
		if( value == 1 )
			setFlag(FLAGS_OFFSET, 0x20);
		else 
			resetFlag(FLAGS_OFFSET, 0x20);
	}

	public int getSongButtonControlMode() {
		return testFlag(FLAGS_OFFSET, 0x40) ? 1 : 0;
	}

	public void setSongButtonControlMode(int value) {
		if( value == 1 )
			setFlag(FLAGS_OFFSET, 0x40);
		else 
			resetFlag(FLAGS_OFFSET, 0x40);
	}
	public int getTwoButtonPressMode() {
		return testFlag(FLAGS_OFFSET, 0x80) ? 1 : 0;
	}

	public void setTwoButtonPressMode(int value) {
		if( value == 1 )
			setFlag(FLAGS_OFFSET, 0x80);
		else 
			resetFlag(FLAGS_OFFSET, 0x80);
	}

	// ================  extended  FLAGS ============
	/**
	 * 1 if the wind filter is enabled
	 */
	public int getWindNoiseFilterEnabled() {
		return testFlag(EXTENDED_FLAGS_OFFSET, 0x01) ? 1 : 0;
	}

	/**
	 * 1 if the wind filter is enabled 0 if not
	 */
	public void setWindNoiseFilterEnabled(int value) {
		if( value == 1 )
			setFlag(EXTENDED_FLAGS_OFFSET, 0x01);
		else 
			resetFlag(EXTENDED_FLAGS_OFFSET, 0x01);
	}

	public long getBlockCount() {
		return getUINT32(BC_OFFSET);
	}

	public short getTestCycle() {
		return getUINT8(TC_OFFSET);
	}

	public short getPlayState() {
		return getUINT8(PS_OFFSET);
	}

	public String getPlayStateString() {
		switch (getPlayState()) {
		case 0:
			// The quotes are HTML entities, since this text is placed in the HTML built by getLog.
			return "&quot;First Recording&quot;";
		case 1:
			return "&quot;Last Recording&quot;";
		case 2:
			return "Downloaded";
		case 3:
			return "Recorded";
		}
		// Reached for every play state outside 0 to 3.
		return "Invalid Play State";
	}

	public long getPlayPoint() {
		return getUINT32(PP_OFFSET);
	}

	public short getPlayVol() {
		return getUINT8(PV_OFFSET);
	}

	public short getPrerecSize() {
		return getUINT8(PR_OFFSET);
	}

	@Override
	public int getPrerecDuration() {
		// Uses the stored song rate, e.g. 3 clusters at rate index 5 (64 kbps) gives 2 * floor((2
		// * 128 / 64) / 2) = 4 seconds.
		int clusters = getPrerecSize();
		int rateIndex = getSongCompressionRate();
		return calcPrerecDuration(clusters, rateIndex);
	}

	public int getPrerecTimeout() {
		return getUINT16(TILT_OFFSET);
	}

	@Override
	public int getInactivityTimeout() {
		return getUINT16(IT_OFFSET);
	}

	/**
	 * sets the prerecord size in clusters, calculated from the duration
	 * in seconds at the given song rate index
	 */
	public void setPrerecDuration(int secs, int rateIndex) {
		short clusters = (short) calcPrerecClusters(secs, rateIndex);
		setUINT8(PR_OFFSET, clusters);
	}

	/**
	 * sets the new value for the prerecord timeout
	 */
	public void setPrerecTimeout(int prt) {
		setUINT16(TILT_OFFSET, prt);
	}

	/**
	 * sets the inactivity timeout
	 */
	public void setInactivityTimeout(int timeout) {
		setUINT16(IT_OFFSET, timeout);
	}

	public long getMMCPages() {
		return getUINT32(MMCP_OFFSET);
	}

	public int getMMCPageSize() {
		return getUINT16(MMCPS_OFFSET);
	}

	public long getNextFree() {
		return getUINT32(NF_OFFSET);
	}

	public long getFirstRecFlash() {
		return getUINT32(FRF_OFFSET);
	}

	public long getFirstRecMMC() {
		return getUINT32(FRM_OFFSET);
	}

	public long getStateWriteCount() {
		return getUINT32(SWC_OFFSET);
	}

	public int getDiagCount() {
		return getUINT16(DC_OFFSET);
	}

	public Date getRTC() {
		// A new RTCClock is built over the shared buffer at the clock offset each time, so the
		// date reflects the buffer's current contents.
		return new RTCClock(buffer, TIME_OFFSET).getDate();
	}

	public Date getLastSync() {
		return new RTCClock(buffer, LS_OFFSET).getDate();
	}

	public short getSongRecordFormat() {
		return getUINT8(SRF_OFFSET);
	}
	public short getSongCompressionRate() {
		// Only the low four bits are read, so the index is always between 0 and 15.
		return getUINT4LOW(SRF_OFFSET);
	}

	public void setSongCompressionRate(int rateIndex) {
		setUINT4LOW(SRF_OFFSET, rateIndex);
	}

	public short getNotesCompressionRate() {
		return getUINT4HIGH(SRF_OFFSET);
	}

	public void setNotesCompressionRate(int rateIndex) {
		setUINT4HIGH(SRF_OFFSET, rateIndex);
	}

	/**
	 * @return a copy of the 16 MMC CSD bytes
	 */
	public byte[] getMMCCSD() {
		// A fresh array is returned, so changes made to it by callers do not reach the state
		// buffer.
		byte[] val = new byte[16];
		System.arraycopy(buffer, MMCSD_OFFSET, val, 0, 16);
		return val;
	}

	// block addresses are converted to clusters of 32 blocks
	public int getFirstUploadCluster() {
		// The MMC flag picks which first-record block address applies; integer division truncates,
		// e.g. block 100 falls in cluster 3.
		if (hasMMC()) {
			return (int) (getFirstRecMMC() / 32L);
		}
		return (int) (getFirstRecFlash() / 32L);
	}

	public int getLastUploadCluster() {
		// The next free block minus one is the last written block, e.g. 64 gives 63 / 32 = cluster
		// 1; a next-free value of 0 gives -1 / 32, which Java truncates to 0.
		return (int) ((getNextFree() - 1) / 32L);
	}

	public int getUploadableBlocks() {
		Resources.log("uploadable:" + getLastUploadCluster() + " "
				+ getFirstUploadCluster());
		// The inclusive cluster span is scaled by 8, e.g. clusters 2 through 5 give 4 * 8 = 32.
		return (getLastUploadCluster() - getFirstUploadCluster() + 1) * 8;
	}

	/**
	 * Indexed by the 4-bit song rate; entries 0 and 15 hold -1.0 rather than a rate.
	 */
	public static final double[] KBPS_SONG = { -1.0, 32.0, 40.0, 48.0, 56.0,
		64.0, 80.0, 96.0, 112.0, 128.0, 160.0, 192.0, 224.0, 256.0, 320.0,
		-1.0 };

	/**
	 * calculates the number of clusters needed to store the given seconds
	 * of song audio at the given rate index, plus one extra cluster
	 * 
	 * @param duration
	 * @param rateIndex
	 * @return
	 */
	public static int calcPrerecClusters(int duration, int rateIndex) {
		// Indexes outside 1 to 15 fall back to 64 kbps.
		double kbps = (rateIndex > 0 && rateIndex < 16) ? KBPS_SONG[rateIndex]
		                                                            : 64.0;
		// Seconds are scaled by kbps / 128 and rounded up, then one cluster is added, e.g. 6
		// seconds at 96 kbps: 6 * 0.75 = 4.5, ceil 5, plus 1 gives 6; a zero duration gives 0 with
		// no extra cluster.
		int clusters = (duration == 0) ? 0 : (int) Math.ceil((double) ((duration)
				* (kbps / 128.0))) + 1;
		return clusters;
	}

	public static int calcPrerecDuration(int clusters, int rateIndex) {
		double kbps = (rateIndex > 0 && rateIndex < 16) ? KBPS_SONG[rateIndex]
		                                                            : 64.0;
		// Removes the extra cluster, converts back to seconds and rounds down to an even count,
		// e.g. 6 clusters at 96 kbps: 5 * 128 / 96 = 6.67, halved 3.33, floor 3, doubled 6,
		// matching the forward example.
		int duration = (clusters == 0) ? 0 : (2 * (int) Math
				.floor((double) (((clusters - 1) * 128.0) / kbps / 2d)));
		return duration;
	}

	/**
	 * html code of state
	 */
	public String getLog() {
		StringBuffer sb = new StringBuffer();

		sb.append("<h3>Revisions</h3>");
		sb.append("Software: 0x" + Integer.toHexString(getSoftwareRev())
				+ "<br>");
		sb.append("Signature: 0x" + Integer.toHexString(getSignature()));

		sb.append("<h3>RTC</h3>");
		sb.append(getRTC().toString());

		sb.append("<h3>Flags</h3>");
		showFlag(sb, "CodeInFlash ", isInFlash());
		showFlag(sb, "CodeInA ", isInA());
		showFlag(sb, "TimeSync ", isTimeSynched());
		showFlag(sb, "HasMMC ", hasMMC());

		// The two modes are appended after the flags with no labels, input monitoring first and
		// then recording control.
		sb.append(" ").append(getInputMonitorMode() == 0 ? "Disabled" : "Enabled");
		sb.append(" ").append(getRecordingControl() == 0 ?  "Hold to Record" : "Press to Start, Press to Stop");

		sb.append("<h3>Counters</h3>");
		// The test cycle line appears only for values below 3.
		if( getTestCycle() < 3 )
			sb.append("Test Cycle: " + getTestCycle() + "<br>");
		sb.append("Block Count: " + getBlockCount() + "<br>");
		sb.append("State Write Count: " + getStateWriteCount() + "<br>");
		sb.append("Diag Count: " + getDiagCount());

		sb.append("<h3>Play State</h3>");
		sb.append("Play State: " + getPlayStateString() + "<br>");
		sb.append("Play Point: 0x" + Long.toHexString(getPlayPoint()) + "<br>");
		sb.append("Play Volume: " + getPlayVol());

		sb.append("<h3>Record State</h3>");
		sb.append("Next Free Block: 0x" + Long.toHexString(getNextFree())
				+ " (cluster " + getNextFree() / 32f + ")<br>");
		sb.append("First Rec Flash: 0x" + Long.toHexString(getFirstRecFlash())
				+ "<br>");
		sb.append("First Rec MMC: 0x" + Long.toHexString(getFirstRecMMC())
				+ "<br>");
		sb.append("Song Record Format: " + getSongRecordFormat() + "<br>");

		sb.append("Notes Compression Rate: " + getNotesCompressionRate() + "<br>");
		sb.append("Song Compression Rage: " + getSongCompressionRate() + "<br>");

		sb.append("<h3>User variables</h3>");
		sb.append("Prerec size: " + getPrerecSize() + "<br>");
		sb.append("Prerec timeout: " + getPrerecTimeout() + "<br>");
		sb.append("Inact timeout: " + getInactivityTimeout() + "<br>");

		sb.append("<h3>MMC Data</h3>");
		sb.append("Page Size: " + getMMCPageSize() + "<br>");
		// Total size is the page count times the page size, computed as a long.
		sb.append("Total Size: " + (getMMCPages() * getMMCPageSize()) + "<br>");

		// The CSD is parsed from the copied 16 bytes, and its text ends the report.
		MMCCSD csd = new MMCCSD(getMMCCSD());
		sb.append(csd.toString());
		return sb.toString();
	}

	public static final void main(String arg[]) {
		// Rate indexes 1 to 14 are run against durations 0, 2, 4, 6 and 8 seconds, logging each
		// cluster count and the duration recovered from it.
		for (int rate = 1; rate < 15; rate++) {
			Resources.log(KBPS_SONG[rate] + "kbps");
			for (int duration = 0; duration <= 8; duration += 2) {
				int clusters = RB1State.calcPrerecClusters(duration, rate);
				int durationBack = RB1State.calcPrerecDuration(clusters,
						rate);
				Resources.log(duration + " secs:  clusters="
						+ clusters + " recalculated duration="
						+ durationBack);
			}
		}
	}
}
