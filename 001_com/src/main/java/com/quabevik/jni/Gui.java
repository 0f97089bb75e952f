/*
 * Swing harness that drives a Quabevik connection from buttons and shows results in an HTML pane.
 * The constructor calls Quabevik.load on the directory given on the command line, then builds the
 * window on the event thread. actionPerformed routes each button to one command method, and those
 * methods run on the event thread. Each command opens a fresh Quabevik in rb, writes a Msg8070i
 * header and any data block, and reads a 13-byte reply or a data block. A finally block then
 * closes and clears rb, so no connection outlives a command.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class Gui implements ActionListener {
	
	public JFrame frame;
	public JButton downloadB;
	public JButton resetB;
	public JButton stateB;
	public JButton logB;
	public JButton clockB;
	public JButton dumpB;
	public JButton songB;
	public JButton winterB;
	public JButton clearB;
	public JButton setsnB;
	public JButton uploadB;
	public JEditorPane edit;

	/**
	 * Connection for the command now running. It is null between commands because each command
	 * creates it, and its finally block closes it and sets it back to null.
	 */
	private Quabevik rb;

	public Gui(String path) throws IOException {
		// Runs on the calling thread before any window exists; if it throws, no GUI is scheduled
		// and main logs the error.
		Quabevik.load(new File(path));
		this.rb = null;
		// Components are created on the event dispatch thread, so the constructor returns before
		// the window appears.
		SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
                	showGUI();
            	}
		});
	}
	
	private void showGUI() {
        frame = new JFrame("Quabevik Harness");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container c = frame.getContentPane();
        c.setLayout(new BorderLayout());
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Output"));
        edit = new JEditorPane();
        edit.setContentType("text/html");
        edit.setEditable(false);
        panel.add(new JScrollPane(edit), BorderLayout.CENTER);
        c.add(panel, BorderLayout.CENTER);
		panel = new JPanel(new FlowLayout());
		downloadB = new JButton("Download");
		downloadB.addActionListener(this);
		panel.add(downloadB);
		resetB = new JButton("Reset");
		resetB.addActionListener(this);
		panel.add(resetB);
		stateB = new JButton("State");
		stateB.addActionListener(this);
		panel.add(stateB);
		logB = new JButton("Log");
		logB.addActionListener(this);
		panel.add(logB);
		clockB = new JButton("Set RTC");
		clockB.addActionListener(this);
		panel.add(clockB);
		dumpB = new JButton("Dump");
		dumpB.addActionListener(this);
		panel.add(dumpB);
		songB = new JButton("Song");
		songB.addActionListener(this);
		panel.add(songB);
		winterB = new JButton("NW");
		winterB.addActionListener(this);
		panel.add(winterB);
		clearB = new JButton("Clear");
		clearB.addActionListener(this);
		panel.add(clearB);
		setsnB = new JButton("SN");
		setsnB.addActionListener(this);
		panel.add(setsnB);
		uploadB = new JButton("Upload");
		uploadB.addActionListener(this);
		panel.add(uploadB);
		c.add(panel, BorderLayout.SOUTH);
		frame.setSize(1000, 800);
    	frame.show();
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		// Compares the source with each button field, which uses Object identity for JButton. The
		// fields are set in showGUI, so events only arrive after it has run.
		Object source = e.getSource();
		if(downloadB.equals(source)) {
			download();
		} else if(resetB.equals(source)) {
			reset();
		} else if(stateB.equals(source)) {
			try { showState(); } 
			catch (IOException e1) { e1.printStackTrace(); }
		} else if(logB.equals(source)) {
			showLog();
		} else if(clockB.equals(source)) {
			setClock();
		} else if(dumpB.equals(source)) {
			dumpCluster();
		} else if(songB.equals(source)) {
			downSong();
		} else if(winterB.equals(source)) {
			nuclearWinter();
		} else if(clearB.equals(source)) {
			clearFlash();
		} else if(setsnB.equals(source)) {
			setSN();
		} else if(uploadB.equals(source)) {
			upload();
		}
	}

	private void upload() {
		String input = JOptionPane.showInputDialog(frame, "Enter cluster number", "0");
		int cluster, endcluster;
		// Accepts one cluster number or an inclusive range such as 3-7, which gives cluster 3 and
		// endcluster 7. A single number sets both ends to the same value.
		if(input.indexOf('-') == -1) {
			cluster = Integer.parseInt(input);
			endcluster = cluster;
		} else {
			cluster = Integer.parseInt(input.substring(0, input.indexOf('-')));
			endcluster = Integer.parseInt(input.substring(input.indexOf('-') + 1));
		}
		try {
			this.rb = new Quabevik();
			// The Uploader gets the open connection and a time zone id; rb is closed once upload
			// returns or throws.
			Uploader up = new Uploader(cluster, endcluster, this.rb, "Europe/London");
			up.upload();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	}

    private void setSN() {
		String input = JOptionPane.showInputDialog(frame, "Enter serial number", "0");
		IdentBlock ib = new IdentBlock();
		ib.setSN(Integer.parseInt(input));
        // Header code 186 with a 16384-byte length at address 32, which is cluster 1 under the
        // cluster-times-32 addressing used elsewhere here; the whole ident block follows it.
        Msg8070i dl = new Msg8070i(186, 1, 16384, 32);
		try {
			this.rb = new Quabevik();
			rb.write(dl.buffer);
			rb.write(ib.buffer);
			// The 13-byte reply is read and not inspected here.
			byte[] reply = new byte[13];
			rb.read(reply);
		} catch(IOException e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	    
	}

	private void clearFlash() {
        // write an erase
        Msg8070i dl = new Msg8070i(202, 1, 0, 0);
		try {
			this.rb = new Quabevik();
			rb.write(dl.buffer);
			byte[] reply = new byte[13];
			rb.read(reply);
		} catch(IOException e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	    
	}

	private void nuclearWinter() {
		byte[] memory = new byte[16384];
		int i;
		for(i=0; i<memory.length; ++i) {
            memory[i] = (byte)0xff;
        }
        // write erases
		try {
			this.rb = new Quabevik();
	        // Sends six 16384-byte blocks of 0xff with code 186 to clusters 0 through 5 (addresses
	        // 0, 32, ..., 160), pausing one second after each reply.
	        for(i=0; i<6; ++i) {
	            Msg8070i dl = new Msg8070i(186, 1, 16384, 32*i);
	    		rb.write(dl.buffer);
				rb.write(memory);
				byte[] reply = new byte[13];
				rb.read(reply);
				Thread.sleep(1000);
	        }
		} catch(Exception e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	    
	}

	private void downSong() {
		JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File("."));
        fc.setSelectedFile(new File("song.dat"));
        // Show it.
        int returnVal = fc.showOpenDialog(frame);
    
        // Process the results.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File songfile = fc.getSelectedFile();
    		// Rounds up to whole 16384-byte clusters: a 20000-byte file gives (20000 + 16383) /
    		// 16384 = 2.
    		int numclusters = (int)((songfile.length() + 16383) / 16384);
            Resources.log("song file needs " + numclusters + " clusters");
			byte[] memory = new byte[16384];
			// Song data starts at address 0x10000 and advances by 32 per cluster, the same step
			// that separates clusters in dumpCluster.
			int location = 0x10000;
            FileInputStream is;
			try {
				is = new FileInputStream(songfile);
				this.rb = new Quabevik();
				for(int i=0; i<numclusters; ++i) {
	                Msg8070i dl = new Msg8070i(42, 1, 16384, location);
					Resources.log("Downloading song to " + location);
	        		rb.write(dl.buffer);
					// memory is reused for every cluster, and each read overwrites it from the
					// start with the next bytes of the file.
					is.read(memory);
					rb.write(memory);
					byte[] reply = new byte[13];
					rb.read(reply);
					location += 32;
    			}
				is.close();
			} catch(Exception e) {
				Resources.logStackTrace(e);
			} finally {
				if(this.rb != null)
					this.rb.close();
				this.rb = null;
			}
        }
    	
	}

	private void dumpCluster() {
    	String input = JOptionPane.showInputDialog(frame, "Enter cluster number", "0");
    	int cluster = 0, endcluster = 0;
    	if(input.indexOf('-') == -1) {
    		cluster = Integer.parseInt(input);
    		endcluster = cluster;
    	} else {
    		cluster = Integer.parseInt(input.substring(0, input.indexOf('-')));
    		endcluster = Integer.parseInt(input.substring(input.indexOf('-') + 1));
    	}
    	// A reversed range such as 7-3 does nothing.
    	if(cluster > endcluster) {
    		return;
    	}
    	byte[] buffer = new byte[16384];
    	byte[] spare = new byte[16384];
    	// Each cluster gets its own connection; a failure logs and returns without drawing
    	// anything.
    	for(int i=cluster; i<=endcluster; ++i) {
	    	Msg8070i gs = new Msg8070i(40, 1, 16384, 32 * i);
			try {
				this.rb = new Quabevik();
		    	rb.write(gs.buffer);
				// Only the first cluster's data goes into buffer, which is what the display below
				// renders; later clusters are read into spare.
				rb.read((i == cluster) ? buffer : spare);
			} catch(IOException e) {
				Resources.logStackTrace(e);
				return;
			} finally {
				if(this.rb != null)
					this.rb.close();
				this.rb = null;
			}
    	}
    	String prefix = " 00";
    	StringBuffer sb = new StringBuffer();
    	sb.append("<html><body><pre>");
    	for(int i=0; i<2048; ++i) {
    		int offset = i * 8;
    		for(int j=0; j<8; ++j) {
    			int val = buffer[offset++] & 0xff;
    			String out = Integer.toHexString(val).toUpperCase();
    			// Pads each byte to a space plus two hex digits. 0xA gives out "A", and
    			// prefix.substring(0, 2) is " 0", so it prints " 0A". The 2048 rows of 8 bytes
    			// cover all 16384 bytes.
    			sb.append(prefix.substring(0, 3 - out.length()));
    			sb.append(out);
    		}
    		sb.append("\n");
    	}
    	sb.append("</pre></body></html>");
        edit.setText(sb.toString());
	}


	private void setClock() {
        // Code 234 with no data block; the message carries the RTCClock value that setRTC puts
        // into it.
        Msg8070i sc = new Msg8070i(234, 1, 0, 0);
        sc.setRTC(new RTCClock());
		try {
			this.rb = new Quabevik();
			rb.write(sc.buffer);
			byte[] buffer = new byte[13];
			rb.read(buffer);
		} catch(IOException e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	}

	private void showLog() {
		byte[] buffer = new byte[16384];
	    // Reads one 16384-byte block from address 0xa0, which is cluster 5 under the
	    // cluster-times-32 addressing.
	    Msg8070i gs = new Msg8070i(40, 1, 16384, 0xa0);
			try {
				this.rb = new Quabevik();
		    	rb.write(gs.buffer);
				rb.read(buffer);
			} catch(IOException e) {
				Resources.logStackTrace(e);
				return;
			} finally {
				if(this.rb != null)
					this.rb.close();
				this.rb = null;
			}
	    	String prefix = " 0000";
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("<html><body><pre>");
	    	for(int i=0; i<2048; ++i) {
	    		int offset = i * 8;
	    		for(int j=0; j<4; ++j) {
	    			int val = buffer[offset++] & 0xff;
	    			// Shows big-endian 16-bit words, four per row. Bytes 0x12 and 0x03 give
	    			// 0x1203, which is padded to " 1203", and 0x0A gives " 000A".
	    			val <<= 8;
	    			val += (buffer[offset++] & 0xff);
	    			String out = Integer.toHexString(val).toUpperCase();
	    			sb.append(prefix.substring(0, 5 - out.length()));
	    			sb.append(out);
	    		}
	    		sb.append("\n");
	    	}
	    	sb.append("</pre></body></html>");
	        edit.setText(sb.toString());
	}

	private void showState() throws IOException {
		RB1State s = null;
		try {
			this.rb = new Quabevik();
			s = rb.getState();
		} catch(Exception e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
		// If getState throws, the error is logged and s stays null, so nothing is shown.
		if(s == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		sb.append("<h2>Revisions</h2>");
		sb.append("Software: 0x" + Integer.toHexString(s.getSoftwareRev()) + "<br>");
		sb.append("Signature: 0x" + Integer.toHexString(s.getSignature()));
		sb.append("<h2>RTC</h2>");
		sb.append(s.getRTC().toString());
		sb.append("<h2>Flags</h2>");
		showFlag(sb, "CodeInFlash ", s.isInFlash());
		showFlag(sb, "CodeInA ", s.isInA());
		showFlag(sb, "TimeSync ", s.isTimeSynched());
		showFlag(sb, "HasMMC ", s.hasMMC());
		sb.append("<h2>Counters</h2>");
		// Test Cycle is listed only when it is below 3.
		if(s.getTestCycle() < 3) {
			sb.append("Test Cycle: " + s.getTestCycle() + "<br>");
		}
		sb.append("Block Count: " + s.getBlockCount() + "<br>");
		sb.append("State Write Count: " + s.getStateWriteCount() + "<br>");
		sb.append("Diag Count: " + s.getDiagCount());
		sb.append("<h2>Play State</h2>");
		sb.append("Play State: " + s.getPlayStateString() + "<br>");
		sb.append("Play Point: 0x" + Long.toHexString(s.getPlayPoint()) + "<br>");
		sb.append("Play Volume: " + s.getPlayVol());
		sb.append("<h2>Record State</h2>");
		// Divides the next free block by 32 as a float to show its cluster, so a partial cluster
		// shows as a fraction: 0x50 gives 2.5.
		sb.append("Next Free Block: 0x" + Long.toHexString(s.getNextFree()) + " (cluster " + (s.getNextFree() / 32f) + ")<br>");
		sb.append("First Rec Flash: 0x" + Long.toHexString(s.getFirstRecFlash()) + "<br>");
		sb.append("First Rec MMC: 0x" + Long.toHexString(s.getFirstRecMMC()) + "<br>");
		sb.append("Song Record Format: " + s.getSongRecordFormat());
		sb.append("<h2>User variables</h2>");
		sb.append("Prerec size: " + s.getPrerecSize() + "<br>");
		sb.append("Prerec timeout: " + s.getPrerecTimeout() + "<br>");
		sb.append("Inact timeout: " + s.getInactivityTimeout() + "<br>");
		sb.append("<h2>MMC Data</h2>");
		sb.append("Page Size: " + s.getMMCPageSize() + "<br>");
		// The multiplication binds before the string concatenation, so this shows the product of
		// pages and page size.
		sb.append("Total Size: " + s.getMMCPages() * s.getMMCPageSize() + "<br>");
		MMCCSD csd = new MMCCSD(s.getMMCCSD());
		sb.append(csd.toString());
		sb.append("</body></html>");
        edit.setText(sb.toString());
	}

	/**
	 * Names carry a trailing space so that consecutive flags stay apart; set flags are bolded.
	 */
	private void showFlag(StringBuffer sb, String name, boolean set) {
		if(set) sb.append("<b>");
		sb.append(name);
		if(set) sb.append("</b>");
	}

	private void reset() {
        Msg8070i dl = new Msg8070i(218, 1, 0, 0);
		try {
			this.rb = new Quabevik();
			rb.write(dl.buffer);
			byte[] reply = new byte[13];
			rb.read(reply);
		} catch(IOException e) {
			Resources.logStackTrace(e);
		} finally {
			if(this.rb != null)
				this.rb.close();
			this.rb = null;
		}
	}

	private void download() {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File("."));
        fc.setSelectedFile(new File("rbird.hex"));
        // Show it.
        int returnVal = fc.showOpenDialog(frame);
    
        // Process the results.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File hexfile = fc.getSelectedFile();
            int i;
			// The image starts as all 0xff, so addresses the hex file never writes are sent as
			// 0xff.
			byte[] memory = new byte[16384];
		    for(i=0; i<memory.length; ++i) {
		        memory[i] = (byte)0xff;
		    }
			BufferedReader r = null;
			try {
				r = new BufferedReader(new FileReader(hexfile));
				for(String line = r.readLine(); line != null; line = r.readLine()) {
					// each line is like ":llaaaattdddddddddddcc" where ll is the length
					// of data, aaaa is the address, "tt" 00 means data, 01 means end of data
					// cc is the checksum
					int length = Integer.parseInt(line.substring(1, 3), 16);
					int address = Integer.parseInt(line.substring(3, 7), 16);
		            int type = Integer.parseInt(line.substring(7, 9), 16);
		            // Type 01 ends parsing and later lines are ignored. Any other type besides 00
		            // throws an IOException before anything is sent.
		            if(type == 1) {
		            	break;
		            }
		            if(type != 0) {
		                throw new IOException("bad type");
		            }
		            int check = length + type + address + (address >> 8);
					for (i = 0; i < length; ++i) {
						int b = Integer.parseInt(line.substring(9+2*i, 11+2*i), 16);
						check += b;
						memory[address + i] = (byte)b;
					}
					check += Integer.parseInt(line.substring(9+2*length, 11+2*length), 16);
					if((check & 0xff) != 0) {
						throw new IOException("bad checksum");
					}
				}
		        
		        // The 16384-byte image goes out with code 250 at address 0 only after the whole
		        // file has parsed.
		        Msg8070i dl = new Msg8070i(250, 1, 16384, 0);
				this.rb = new Quabevik();
				rb.write(dl.buffer);
				rb.write(memory);
				byte[] reply = new byte[13];
				rb.read(reply);
			} catch(IOException e) {
				Resources.logStackTrace(e);
			} finally {
				if(this.rb != null)
					this.rb.close();
				this.rb = null;
				// The reader is closed here as well, so an IOException during parsing still
				// releases the file.
				if(r != null)
	    			try {
	    				r.close();
	    			} catch(IOException e) {
	    				Resources.logStackTrace(e);
	    			}
			}
        }
    }
    
    public static void main(String[] args) {
    	try {
    		// Needs exactly one argument, the directory passed to Quabevik.load; otherwise it only
    		// logs a message.
    		if(args.length == 1) {
    			new Gui(args[0]);
    		} else {
	   			Resources.log("Please specify directory where rbjni.dll can be found.");
    		}
		} catch(Exception e) {
    		Resources.logStackTrace(e);
		}
	}
	
}
