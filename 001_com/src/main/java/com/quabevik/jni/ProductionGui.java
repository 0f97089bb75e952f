/*
 * Drives a Swing harness that finds attached Quabevik2 devices and runs one operation per button
 * click on each of them: listing, firmware upgrade, reset, state dump, clock sync, format, or
 * burning a library and PDF chosen by region and language. Each click except Next Serial # probes
 * the devices again through findRBs, visits them in root order through a TreeMap, and writes the
 * results into one HTML pane through appendReport. A daemon RBWatcher, started by showGUI, polls
 * about every half second. It gives each newly seen device whose serial number is 0 the next
 * number from lastsn, so a positive serial number must first be entered with the Next Serial #
 * button.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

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

public class ProductionGui implements ActionListener  {
	public JEditorPane edit;
	public JFrame frame;
	public JButton listB, upgradeB, resetB, stateB, burn_empty;
	public JButton  burnna_en, burnna_fr;
	public JButton  burneu_en,burneu_sv,burneu_de,burneu_fr,burneu_es;
	public JButton  burnau_en,burnRoWB;
	public JButton clockB;
	public JButton formatB;
	public JButton setsnB;


	/**
	 * Root folders: burnroot holds the burn image, afgs holds the RBLIB.<region>_<lang> libraries,
	 * and docs holds one folder per language containing RBREADME.PDF.
	 */
	private File burnroot=null;
	private File afgs=null;
	private File docs=null;

	/**
	 * Next serial number to hand out. While it is 0 or less the watcher assigns no numbers, and
	 * takeNextSN advances it.
	 */
	private int lastsn=0;
	/**
	 * Files last used by Upgrade and the burn buttons. They persist between clicks, so the file
	 * choosers can preselect them.
	 */
	private File binfile=null;
	private File libfile=null;
	private File pdffile=null;

	/**
	 * HTML body text of the output pane. appendReport rebuilds the whole page from it on every
	 * call.
	 */
	private StringBuffer accumulated=new StringBuffer();

	/**
	 * Builds the window later on the event thread, so edit and frame may still be null when the
	 * constructor returns.
	 */
	public ProductionGui(String burnroot,String afgroot,String docsroot){
		this.burnroot=new File(burnroot);
		this.afgs=new File(afgroot);
		this.docs=new File(docsroot);

		// Default upgrade image, preselected the first time the Upgrade chooser opens.
		binfile=new File(burnroot,"RB2.BIN");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showGUI();
			}
		});
	}
	private  void showGUI(){
		frame=new JFrame("Quabevik Harness");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container c=frame.getContentPane();
		c.setLayout(new BorderLayout());
		JPanel panel=new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),"Output"));
		edit=new JEditorPane();
		edit.setContentType("text/html");
		edit.setEditable(false);
		panel.add(new JScrollPane(edit),BorderLayout.CENTER);
		c.add(panel,BorderLayout.CENTER);
		panel=new JPanel(new FlowLayout());
		setsnB=new JButton("Next Serial #");
		setsnB.addActionListener(this);
		panel.add(setsnB);
		burn_empty=new JButton("EMPTY");
		burn_empty.addActionListener(this);
		panel.add(burn_empty);
		burneu_en=new JButton("EU_en");
		burneu_en.addActionListener(this);
		panel.add(burneu_en);
		burneu_fr=new JButton("EU_fr");
		burneu_fr.addActionListener(this);
		panel.add(burneu_fr);
		burneu_sv=new JButton("EU_sv");
		burneu_sv.addActionListener(this);
		panel.add(burneu_sv);
		burneu_de=new JButton("EU_de");
		burneu_de.addActionListener(this);
		panel.add(burneu_de);
		burneu_es=new JButton("EU_es");
		burneu_es.addActionListener(this);
		panel.add(burneu_es);
		burnna_en=new JButton("NA_en");
		burnna_en.addActionListener(this);
		panel.add(burnna_en);
		burnna_fr=new JButton("NA_fr");
		burnna_fr.addActionListener(this);
		panel.add(burnna_fr);
		burnau_en=new JButton("AU_en");
		burnau_en.addActionListener(this);
		panel.add(burnau_en);
		burnRoWB=new JButton("Other");
		burnRoWB.addActionListener(this);
		panel.add(burnRoWB);
		listB=new JButton("List");
		listB.addActionListener(this);
		panel.add(listB);

		upgradeB=new JButton("Upgrade");
		upgradeB.addActionListener(this);
		panel.add(upgradeB);

		resetB=new JButton("Reset");
		resetB.addActionListener(this);
		panel.add(resetB);
		stateB=new JButton("State");
		stateB.addActionListener(this);
		panel.add(stateB);

		clockB=new JButton("Set RTC");
		clockB.addActionListener(this);
		panel.add(clockB);

		formatB=new JButton("Format");
		formatB.addActionListener(this);
		panel.add(formatB);
		c.add(panel,BorderLayout.SOUTH);
		frame.setSize(1000,800);
		frame.setVisible(true);
		// The watcher starts only after edit exists, because its first step calls appendReport. As
		// a daemon thread it does not keep the JVM alive.
		Thread watcher=new Thread(new RBWatcher(this),"Watcher");
		watcher.setDaemon(true);
		watcher.start();

	}
	/**
	 * Next Serial # only updates lastsn. Every other button clears the report, probes the devices
	 * again and applies the action to each one in turn. An exception on one device is reported,
	 * and the loop moves on to the next device.
	 */
	public void actionPerformed(ActionEvent e){

		Object source=e.getSource();
		if(setsnB.equals(source))lastsn=getNextSN(lastsn);
		else{

			// first makes the Upgrade and Other choosers open once per click rather than once per
			// device. The chosen files are then reused for the rest of the loop.
			boolean first=true;
			clearReport();
				try{
					Map<File,Quabevik2> rbs=new TreeMap<File,Quabevik2>();
					findRBs(rbs);
					if(rbs ==null || rbs.size()==0)appendReport("NO QUABEVIK FOUND",false,true);
					else {
						for(File root: rbs.keySet()){
							try {
								Quabevik2 rb=(Quabevik2)rbs.get(root);

					        if(listB.equals(source)){
					        	appendReport(rb.getNameAndPath());
					        }else{
					        	if(upgradeB.equals(source)){
					        		if(first)binfile=getFile(burnroot,binfile);
					        		first=false;
									// If the chooser was cancelled, binfile is null. Because first
									// is already false, every device in this click is then
									// skipped.
									if(binfile == null)continue;
					            	appendReport(upgrade(rb,binfile));
					        	}else if(resetB.equals(source)) appendReport(reset(rb));
					        	else if(stateB.equals(source))appendReport(showState(rb));
					        	else if(burn_empty.equals(source)) burn(rb,(File)null,(File)null);

					        	else if(burneu_en.equals(source))burn(rb,"eu","en");
					        	else if(burneu_fr.equals(source))burn(rb,"eu","fr");
					        	else if(burneu_de.equals(source))burn(rb,"eu","de");
					        	else if(burneu_es.equals(source))burn(rb,"eu","es");
					        	else if(burneu_sv.equals(source))burn(rb,"eu","sv");

					        	else if(burnau_en.equals(source))burn(rb,"au","en");

					        	else if(burnna_en.equals(source))burn(rb,"na","en");
					        	else if(burnna_fr.equals(source))burn(rb,"na","fr");

					        	else if(burnRoWB.equals(source)) {
					        		// A cancelled chooser leaves null here, so Other then burns
					        		// the same way EMPTY does, with no library or PDF.
					        		if(first){
					        			libfile=getFile(afgs,libfile);
					        			pdffile=getFile(docs,pdffile);

					        		}
					        		first=false;
									burn(rb,libfile,pdffile);
					        	}else if(clockB.equals(source)){
					        		appendReport(setClock(rb));
					        	}else if(formatB.equals(source))appendReport(format(rb));
					        }
							}catch(Exception e1){
								appendReport("Exception: "+e1);
								e1.printStackTrace();
								Resources.logStackTrace(e1);
							}
						}
						appendReport("END OF LIST");
					}
				}catch(Exception ex){
				  appendReport("EXCEPTION: "+ex);
			      Resources.logStackTrace(ex);
				}
			}

	}

	/**
	 * Looks up RBLIB.<afg>_<lang> in afgs and <lang>/RBREADME.PDF in docs, falling back to the
	 * English library or folder when either is missing. For example, eu/sv with no sv folder uses
	 * docs/en/RBREADME.PDF. A missing PDF returns without burning. The method also sets the
	 * libfile and pdffile fields, so a later Other click preselects them.
	 */
	private void burn(Quabevik2 rb, String afg, String lang) throws IOException {
		libfile=new File(afgs,"RBLIB."+afg+"_"+lang);
		if(!libfile.exists()) {
			System.out.println("MISSING LIBRARY - Using English Library");
			libfile=new File(afgs,"RBLIB."+afg+"_"+"en");
		}
		File langfolder=new File(docs,lang);
		if(!langfolder.exists()) {
			System.out.println("MISSING LANGUAGE FOLDER - Using English Manual");
			langfolder=new File(docs,"en");
		}
		pdffile=new File(langfolder,"RBREADME.PDF");
		if(!pdffile.exists()) {
			System.out.println("MISSING PDF");
			return;
		}

		burn( rb, libfile, pdffile);

	}

	/**
	 * Burns once using the device's current serial number. It then makes up to five attempts, each
	 * waiting for the device root to return and calling patchandverify, and stops at the first
	 * success. A root still absent after about 31 seconds uses up one attempt. Only a good burn is
	 * written to the pane; other outcomes go to the console or nowhere.
	 */
	private void burn(Quabevik2 rb, File libfile, File pdffile) throws IOException {
		Quabevik2 rbtoburn=rb;
		int serialNum=rb.getState().getSerialNum();
		long start=System.currentTimeMillis();
		appendReport("Burning "+rb.getNameAndPath());
		RB2Burner burner=new RB2Burner(rbtoburn);
		try{
			int ntries=0;
			burner.burn(serialNum,burnroot,libfile,pdffile,false,true);
			// ntries is incremented in the loop test, so inside the body it runs from 1 to 5 and
			// gives the attempt number in the report.
			while(ntries++<5){
				int ticks=0;
				// give the device a second to go, then wait up to 30 seconds for it to reappear
				try{Thread.sleep(1000);}catch(Exception e){};
				while(!rb.getRoot().exists()&&ticks++<30)try{Thread.sleep(1000);}catch(Exception e){};
				if(!rb.getRoot().exists()){
						System.out.println("DIED");
						continue;
				}
				if(burner.patchandverify(burnroot,libfile,pdffile)) {
					System.out.println("GOOD BURN ON ATTEMPT "+ntries);
					appendReport("GOOD BURN ON ATTEMPT "+ntries);
					break;
				}
			}
		} catch ( IOException e1) {
		    appendReport("EXCEPTION "+serialNum+e1);
		}
	}

	public int getLastsn() {
		return lastsn;
	}

	/**
	 * Returns the current number and then advances it. With lastsn at 100, the caller gets 100 and
	 * the next device gets 101.
	 */
	public int takeNextSN() {
		return lastsn++;
	}

	public File getBinfile() {
		return binfile;
	}

	public File getLibfile() {
		return libfile;
	}

	public File getBurnroot() {
		return burnroot;
	}

	public void appendReport(String s){
		appendReport(s,true,false);
	}

	public void appendReport(String s,boolean newline){
		appendReport(s,newline,false);

	}

	/**
	 * clear empties the text before s is added; otherwise, newline puts a <br> before s. s is
	 * inserted as HTML, so any markup in it is rendered.
	 */
	public void appendReport(String s,boolean newline,boolean clear) {

		StringBuffer sb=new StringBuffer("<html><body>");
		if(clear)accumulated.setLength(0);
		else if(newline)accumulated.append("<br>");
		accumulated.append(s);
		sb.append(accumulated.toString());
		sb.append("</body></html>");
		edit.setText(sb.toString());
	}
	/**
	 * Empties the text without refreshing the pane; the change shows on the next appendReport.
	 */
	public void clearReport() {
		accumulated.setLength(0);
	}

	/**
	 * Shows previous as the default text and parses the reply as an int.
	 */
	private int getNextSN(int previous){
		String input=JOptionPane.showInputDialog(frame,"Enter serial number",Integer.toString(previous));
		return Integer.parseInt(input);
	}

	/**
	 * Writes n into the device by reading the whole RB2State, changing the serial number and
	 * writing the state back.
	 */
	private String setSN(Quabevik2 rb,int n) throws IOException {
		StringBuffer sb=new StringBuffer(rb.getNameAndPath());
		RB2State s=rb.getState();
		sb.append(" SERIAL NUMBER SET TO ");
		sb.append(Integer.toString(n));

		s.setSerialNum(n);
		rb.setState(s);
		return sb.toString();
	}
	/**
	 * Formats the device and then resets it. The returned text tells the operator to press the
	 * record button twice.
	 */
	private String format(Quabevik2 rb) throws IOException{

		String ret=rb.getNameAndPath()+" Formatting. Press the record button twice";
		rb.format();
		rb.reset();
		return ret;
	}
	private String setClock(Quabevik2 rb) throws IOException{

		rb.setClock();
		return(rb.getNameAndPath()+" Clock synched");
	}
    private String showState(Quabevik2 rb)throws IOException {
        StringBuffer sb=new StringBuffer();
        RB2State s=rb.getState();
        sb.append("<h2>").append(rb.getNameAndPath()).append("</h2>");
        sb.append(s.getLog());
        sb.append("<br />");
        return sb.toString();
     }
	private String reset(Quabevik2 rb) throws IOException{
		String ret=rb.getNameAndPath()+" RESET";
		rb.reset();
		return ret;
	}
	/**
	 * Opens a chooser in root with prev preselected. Returns null if the dialog is cancelled or
	 * closed.
	 */
	private File getFile(File root,File prev){
		JFileChooser fc=new JFileChooser();
		fc.setCurrentDirectory(root);
		fc.setSelectedFile(prev);
		if(fc.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION)return(fc.getSelectedFile());
		return(null);
	}

	/**
	 * Resets the device after writing the image. The message is returned only if both calls
	 * succeed.
	 */
	private String upgrade(Quabevik2 rb,File binfile) throws IOException{

		String ret=rb.getNameAndPath()+" Upgrading";
		rb.upgrade(binfile);
		rb.reset();
		return ret;
	}


	/**
	 * Each new Quabevik2 receives the set of roots already found. The loop records each new root
	 * and stops at the first instance whose root is null. The map is keyed by root, so callers
	 * iterate in File order.
	 */
	private void findRBs(Map<File,Quabevik2> rbs){

		HashSet<File> roots=new HashSet<File>();
		Quabevik2 rb;


		// keep probing, excluding roots already found, until no new device turns up
		do{
			rb=new Quabevik2(roots);
			File root=rb.getRoot();
			if(root!=null){
				roots.add(root);
		        rbs.put(root,rb);
			}
		}while(rb.getRoot()!=null);

	}
	/**
	 * Loops until exitrequested is set. It remembers the device roots it has already handled, so
	 * each device is dealt with once until its root disappears.
	 */
	private  class RBWatcher implements Runnable {


		boolean exitrequested=false;
		ProductionGui master;
		/**
		 * Keyed by root path. An entry means the device has already been numbered or announced.
		 */
		HashMap<String,Quabevik2> foundrbs=new HashMap<String,Quabevik2>();
		public RBWatcher(ProductionGui master){
			this.master=master;
		}

		public void run() {
			int n=0;
			int prevsn=-1;
			boolean reported=false;
			while(!isExitrequested()) {
				int snnow=master.getLastsn();
				// While no serial number is set, the warning appears once per change of value.
				// reported is cleared here so that READY shows again once a number is entered.
				if(snnow<=0){
					if(prevsn!=snnow){
						master.appendReport("Serial number not set. Cannot burn new RBs",false,true);
						prevsn=snnow;
					}
					reported=false;
				} else {
					if(!reported){
						master.appendReport("READY. Next s/n="+master.getLastsn(),false,true);
						reported=true;
					}
					Map<File,Quabevik2> rbs=new TreeMap<File,Quabevik2>();
					findRBs(rbs);
					if(rbs ==null || rbs.size()==0){
						n++;
						// A dot on every tenth empty scan shows the watcher is alive. Scans are
						// about 500 ms apart, plus probe time.
						if((n%10)==0)master.appendReport(".",false,false);
					}

					else {
						for(File root: rbs.keySet()){
							Quabevik2 rb=(Quabevik2)rbs.get(root);
							try {

					     		if(foundrbs.get(root.getPath())==null){


					     			RB2State state=rb.getState();
					     			int sn=state.getSerialNum();
					     			// A serial number of 0 marks a device still to be numbered.
					     			// Taking the number advances lastsn even if spawnBurner then
					     			// fails.
					     			if(sn==0){
					     				int nextsn=master.takeNextSN();
					     				spawnBurner(rb,nextsn,null);
					     			}else{
					     				master.appendReport("Found RB2 S/N "+sn+ " at "+root.getPath(),true);
					     			}
				     				// Recorded even when numbering fails, so that device is not
				     				// tried again until it is unplugged.
				     				foundrbs.put(root.getPath(),rb);
				     			}
							} catch (Exception e) {
								master.appendReport("Exception: "+e.getMessage());
							}
						}
					}

					// Only one vanished root is removed per cycle; any others are removed in later
					// cycles.
					String pathtoremove=null;

					for(String path:foundrbs.keySet()){
						File f=new File(path);
						if(!f.exists()){
							pathtoremove=path;
							break;
						}
					}
					if(pathtoremove!=null){
						foundrbs.remove(pathtoremove);
		     			master.appendReport(pathtoremove+" GONE");
					}
				}
				try { Thread.sleep(500);} catch (InterruptedException e) {	}
			}
        }

        public boolean isExitrequested() {
			return exitrequested;
		}

		public void setExitrequested(boolean exirequested) {
			this.exitrequested = exirequested;
		}
		/**
		 * Writes sn into the device state, resets the device, then waits up to 50 seconds for the
		 * root to reappear. It runs on the watcher thread, so scanning pauses while it waits.
		 */
		private void spawnBurner(Quabevik2 rb,int sn,File libfile){
     		 try {
     			RB2State state=rb.getState();
     			String nameAndPath=rb.getNameAndPath();
     			state.setSerialNum(sn);
     			rb.setState(state);
     			File root=rb.getRoot();

   				rb.reset();

   				master.appendReport(nameAndPath+" setting serial number "+" to "+sn);
   				int n=0;
   				// wait up to 50 seconds for the device to come back after the reset
   				while(n++<50&&!root.exists())Thread.sleep(1000);
   				if(!root.exists())master.appendReport("GAVE UP WAITING for "+root.getPath()+" to come back",true);
   				else master.appendReport("And it's back in the room",true);

     		} catch (Exception e) {
     			master.appendReport("EXCEPTION burning "+sn+": "+e.getMessage(),true);
    		}
		}
	}
	/**
	 * Expects three arguments, in order: the burn root, the library root and the docs root.
	 */
	public static void main(String[] args) {
		try {
			new ProductionGui(args[0],args[1],args[2]);
		} catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}
}
