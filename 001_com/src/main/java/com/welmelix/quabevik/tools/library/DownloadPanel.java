/*
 * Wizard panel that hands the built library file, download.dat in the library directory, to
 * DownloadBuilder for an attached device, using the native Quabevik API loaded when the panel is
 * built. The START button drives doDownload. For a Quabevik2 device, the first click fills a combo
 * with library slots and the second click downloads to the chosen slot; any other device goes
 * straight to slot 0. The transfer runs on a background thread in startDownload, which may first
 * ask the user, through checkForExistingLibrary and showOption, whether to overwrite a library
 * already on the device. Progress comes back through this panel's DownloadListener callbacks, and
 * the slot and progress panels are shown or hidden as the flow moves on.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own button listener and as the DownloadListener passed to DownloadBuilder, so
 * progress and status updates land in the fields below.
 */
public class DownloadPanel extends AbstractWizardPanel implements ActionListener, DownloadListener { 
    JProgressBar progressBar;
    JLabel statusLabel;
    JButton downloadButton;
    /**
     * Holds LibrarySlot entries and is rebuilt from the device on every first click.
     */
    JComboBox libslotcombo;
    /**
     * Starts hidden; whether it is visible tells doDownload if the slot list has already been
     * offered, meaning the current click is the second one.
     */
    JPanel libslotpanel;
    JPanel progresspanel;
    
    /**
     * The UI is built before the native API is loaded from the resources' bin directory.
     */
    public DownloadPanel(Properties props, LibraryListener listener, boolean launchedFromGUI) {
        super(props, listener, launchedFromGUI);
        init();
        
        File binDir = Resources.getInstance().getBinDir();
        Resources.log("Loading QuabeVik DLL using " + binDir);
        // Initialize the QuabeVik API.
        Quabevik.load(binDir);
    } 
    
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Only the START command from downloadButton is handled here; every other command goes to
        // the wizard superclass.
        if(cmd.equals("START")) {
            doDownload();
        }
        else {
            super.actionPerformed(e);
        }
    }  
    
    /**
     * A null result from getQuabevik means no device is attached, so an error is shown and nothing
     * starts.
     */
    protected void doDownload() {
        // Test if there's a Quabevik attached. If not, we can't download.
        BaseQuabevik rb = BaseQuabevik.getQuabevik();
        if(rb != null) {
            if(rb instanceof Quabevik2) {
                // A visible slot panel means the list was filled on an earlier click, so this
                // click commits the selection.
                if(libslotpanel.isVisible()) {
                    LibrarySlot slot = (LibrarySlot)libslotcombo.getSelectedItem();
                    // The selection is null when the combo is empty, for example when every slot
                    // was skipped below.
                    if(slot == null) {
                        showError(this, "NoLibSlot");
                    }
                    else {
                        // Swaps the slot chooser for the progress bar before the background
                        // download begins.
                        libslotpanel.setVisible(false);
                        progresspanel.setVisible(true);
                        startDownload(rb, slot.intValue);
                    }                   
                }
                else {
                    // Enumerate available libraries on the Quabevik.
                    // If there is a .dat file for a particular library, we allow
                    // the user to overwrite the .dat file, as long as it isn't a 
                    // QuabeVik library.
                    libslotcombo.removeAllItems();
                    
                    Object[] args = new Object[2];
                    
                    LibrarySlot defaultitem = null;
                    // Walks every library slot the device reports, adding one combo entry per free
                    // slot or per existing library, which may cover several slots.
                    for(int libnum = 0; libnum < rb.getMaxLibraries(); libnum++) {
                        args[0] = Integer.toString(libnum + 1);
                        
                        // The slot's file is used only to measure how large an existing library
                        // is.
                        File libfile = ((Quabevik2)rb).getLibFile(libnum);
                        Library lib;
                        try { 
                            lib = new Library(rb, libnum);
                            // If it's a QuabeVik library, don't even allow them to overwrite it.
                            if(lib.getType().equalsIgnoreCase("QuabeVik")) {
                                // Slots holding a QuabeVik library never appear in the list, so
                                // they can't be chosen for overwriting.
                                continue;
                            }                            
                        }
                        catch(LibraryOldStyleException e) {
                            // Probably empty or an old-style library.
                            lib = null;
                        }
                        catch(LibraryNotFoundException e) {
                            // No library found in this slot.
                            lib = null;
                        }
                        catch(Exception e) {
                            // A slot whose library fails to read for any other reason is logged
                            // and left out of the list.
                            Resources.log("Exception reading library: " + e.getMessage());
                            continue;
                        }
                        
                        int slots = 1;
                        
                        if(lib != null) {
                            // We need to find out how many slots the existing dat files consume.
                            long len = libfile.length();
                            
                            // Each slot holds up to 100 MB of a dat file.
                            final long MAX_DAT_FILE_SIZE = 104857600L; // 100 MB
                            
                            // Ceiling division by 100 MB with a floor of 1. A 250 MB file gives
                            // (262144000 + 104857599) / 104857600 = 3 slots, while an empty file
                            // still counts as 1.
                            slots = Math.max(1, (int)((len + MAX_DAT_FILE_SIZE - 1) / MAX_DAT_FILE_SIZE));
                        }
                        
                        // Slots beyond the first that the existing library occupies.
                        int extraslots = slots - 1;
                        if(slots > 1) {
                            // With three slots starting at index 1, the label reads "2-4", since
                            // labels are 1-based.
                            args[0] = args[0] + "-" + Integer.toString(libnum + 1 + extraslots);
                        }
                        
                        // If there's no library in the slot, show it as empty.
                        args[1] = ((lib == null) ? Resources.getInstance().getString("Wizard.BuildPanel.Empty") : 
                                lib.getTitle());
                        
                        // Notify the user that this slot may already be in use.
                        String msg = MessageFormat.format(Resources.getInstance().getString("Wizard.BuildPanel.Currently"), args);
                        
                        LibrarySlot libslot = new LibrarySlot(libnum, msg);
                        libslotcombo.addItem(libslot);
                        
                        // The "best" slot is the one that's either new or the same id as the
                        // current library.
                        if(defaultitem == null && (lib == null || lib.getTitle().equals(getLibraryId()))) {
                            defaultitem = libslot;
                        }
                        
                        // Skip over the slots that are used up by multi-megabyte dat files.
                        libnum += extraslots;
                    }
                    
                    // If no slot qualifies as a default, the combo keeps its own initial
                    // selection.
                    if(defaultitem != null) {
                        libslotcombo.setSelectedItem(defaultitem);
                    }
                    libslotpanel.setVisible(true);
                }
            }
            else {
                // Devices other than Quabevik2 get no slot choice and always download to slot 0.
                progresspanel.setVisible(true);
                startDownload(rb, 0);
            }
        }
        else {
            showError(this, "NoQuabevik");
        }
    }
        
    protected void showError(String msg) {
        showError(this, msg);
    } 
    
    /**
     * Runs the whole format-and-download sequence off the calling thread and returns as soon as
     * that thread starts.
     */
    protected void startDownload(final BaseQuabevik bird, 
            final int libnum) {
        // Captures the panel so the anonymous Runnable can pass it to DownloadBuilder as the
        // progress listener.
        final DownloadListener listener = this;
        
        // Figure out where the file goes.
        final File dat = new File(getLibraryDir(), "download.dat");
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The button stays disabled and the library is marked busy until the finally block
                // undoes both.
                downloadButton.setEnabled(false);
                fireLibraryBusy(true);                
                try {
                    if(bird instanceof Quabevik) {
                        // If the user declines to overwrite, nothing is formatted or downloaded,
                        // but the finally block still closes the device.
                        if(checkForExistingLibrary(bird) == true) {
                            // Either a full or a "lite" format, depending on the settings.
                            if(Resources.getInstance().isSet("Download.UseFullFormat")) {
                                DownloadBuilder.format((Quabevik)bird, listener, 0.0, 10.0);
                            }
                            else {
                                // The lite format gets the current size of download.dat.
                                DownloadBuilder.formatLite((Quabevik)bird, dat.length(), listener, 0.0, 10.0);
                            }
                            DownloadBuilder.download((Quabevik)bird, dat, listener, 10.0, 90.0);
                            // The downloaded file is also installed into the local library model
                            // only when the wizard was started from the GUI.
                            if (launchedFromGUI) {
                                installLocally();
                            }
                        }
                    }
                    else {
                        DownloadBuilder.download((Quabevik2)bird, dat, listener, libnum, 0.0, 100.0);
                        if (launchedFromGUI) {
                            installLocally();
                        }
                    }
                }
                catch(Exception e) {                
                    // Any failure while formatting or downloading is logged, and the user sees the
                    // generic DownloadError message.
                    Resources.logStackTrace(e);
                    // Couldn't build the download. Alert the user.
                    showError("DownloadError");
                }
                finally {
                    // This runs on success, on failure and on a declined overwrite alike, so the
                    // device is closed and the busy state cleared each time.
                    if(bird != null) {
                        bird.close();
                    }
                    fireLibraryBusy(false);                
                    downloadButton.setEnabled(true);
                }
            }
        });
        t.start();        
    }
    
	/**
	 * Reads download.dat back as a Library and adds it to the controller's library model; failures
	 * are only logged, so the download itself still counts as done.
	 */
	public void installLocally() {
		try {
			File dat = new File(getLibraryDir(), "download.dat");
			Library library = new Library(dat);
			QuabevikUI.getController().getLibraryModel().installLibrary(library);
		} catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}    

    /**
     * Returns true when the download may go ahead. It inspects slot 0 and compares the type found
     * there with the LibraryType UI property.
     */
    public boolean checkForExistingLibrary(BaseQuabevik bird) throws Exception {

    	// With no LibraryType set, a Custom library is assumed, so an existing QuabeVik library
    	// blocks the download.
    	String typeToBuild = Resources.getInstance().getUIProperty("LibraryType", "Custom");

        // Check if this Quabevik already has a library on it.
        try {
        	Library library = new Library(bird, 0);
    		boolean isLibraryQuabevik =  library.getType().equalsIgnoreCase("QuabeVik");
    		// Overwriting a QuabeVik library is offered only when another QuabeVik library is
    		// being built; otherwise the user gets an error and the download is refused.
    		if (isLibraryQuabevik) {
            	if (typeToBuild.equalsIgnoreCase("QuabeVik")) {
            		return showOption(this, "DownloadPanel.QuabevikVersion", library);
	       		} else {
            		showError("DownloadPanel.PurchasedVersion");   
            		return false;
	       		}    			
    		} else {
    			// Any non-QuabeVik library can be overwritten once the user confirms.
    			return showOption(this, "DownloadPanel.HomemadeVersion", library);    			
    		}
        } catch (LibraryOldStyleException e) {
        	// An old-style library follows the same rule as a QuabeVik one, but the prompt shows
        	// the title "QuabeVik" and version "Unknown" because no Library object exists.
        	if (typeToBuild.equalsIgnoreCase("QuabeVik")) {
        		return showOption(this, "DownloadPanel.QuabevikVersion", null);        		
       		} else {
        		showError("DownloadPanel.PurchasedVersion");
        		return false;
       		}
        } catch (Exception e) {
            // Any other failure to read slot 0 is logged and treated as permission to proceed.
            Resources.logStackTrace(e);
            return true;            
        }       
        
    }
        
    /**
     * Show an option to the user with Option1 being the default option.
     * Returns true if the first option was chosen.
     */
    public boolean showOption(JComponent parent, String key, Library library) {
        // Four resource strings are read under Wizard.<key>: Message, Title, Option1 and Option2.
        String text = Resources.getInstance().getString("Wizard." + key + ".Message");
        
        // 0 - Library title
        // 1 - Library version        
        Object[] args = new String[2];
        // Message placeholder {0} gets the title and {1} the version, with fixed fallbacks when
        // there is no library.
        args[0] = (library == null) ? "QuabeVik" : library.getTitle();    			
        args[1] = (library == null) ? "Unknown" : String.valueOf(library.getVersion());
        
        String msg = MessageFormat.format(text, args);
    
        String title = Resources.getInstance().getString("Wizard." + key + ".Title");
        String[] options = new String[2];
        options[0] = Resources.getInstance().getString("Wizard." + key + ".Option1");
        options[1] = Resources.getInstance().getString("Wizard." + key + ".Option2");
    
        int option = 
            JOptionPane.showOptionDialog(parent,
                msg,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                QuabevikUI.getOptionIcon(),
                options,
                options[0]);
            
        // YES_OPTION is 0, the index of the first option in the array; the second option, or
        // closing the dialog (CLOSED_OPTION), yields false.
        if(option == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }  
    
    public void downloadStarted() {
        progressBar.setValue(0);
        statusLabel.setText(Resources.getInstance().getString("Wizard.DownloadPanel.DownloadStarted"));
    }
    
    public void downloadProgress(int percent) {
        progressBar.setValue(percent);
    }
    
    /**
     * Re-enables the button on completion, although the download thread's finally block also does
     * this.
     */
    public void downloadComplete() {
        progressBar.setValue(100);
        statusLabel.setText(Resources.getInstance().getString("Wizard.DownloadPanel.DownloadComplete"));
        downloadButton.setEnabled(true);
    }
    
    public void formatStarted() {
        statusLabel.setText(Resources.getInstance().getString("Wizard.DownloadPanel.FormatStarted"));
        // Disables the button while the device is being formatted.
        downloadButton.setEnabled(false);
    }
    
    public void formatComplete() {
        statusLabel.setText(Resources.getInstance().getString("Wizard.DownloadPanel.FormatComplete"));
    }
    
    
    /**
     * Re-enables the button when the wizard leaves this panel, undoing any disabling by an
     * interrupted format.
     */
    public void postProcess() throws Exception {
        downloadButton.setEnabled(true);
    }
    
    public void preProcess() throws Exception {
        statusLabel.setText("");
    }

    /**
     * The panel is available only when both inherited checks pass, i.e. data files are ready and
     * the dat file is built and up to date.
     */
    public boolean isEnabled() {
        return dataFilesInitialized() && datFileBuiltAndCurrent();
    }
    
    public boolean isNextEnabled() {
        return false;
    }
    
    protected void init() {
        setLayout(new BorderLayout());
        add(initContentPanel(), BorderLayout.CENTER);
    }
    
    protected JPanel initContentPanel() {
        JPanel p = new JPanel();
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        p.setBackground(LibraryWizard.WHITE);
        p.setLayout(new BorderLayout());
        
        p.add(initMainPanel(), BorderLayout.NORTH);
        p.add(getClearPanel(), BorderLayout.CENTER);
        
        return p;
    }
    
    /**
     * The button sits on the west, the slot chooser on the east and the progress panel in the
     * centre; the latter two start hidden and are toggled by doDownload.
     */
    protected JPanel initMainPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        
        p.add(getButtonPanel(), BorderLayout.WEST);
        libslotpanel = initLibSlotPanel();
        p.add(libslotpanel, BorderLayout.EAST);
        libslotpanel.setVisible(false);
        
        progresspanel = initProgressPanel();
        p.add(progresspanel, BorderLayout.CENTER);
        progresspanel.setVisible(false);
        
        return p;   
    }
    
    protected JPanel initProgressPanel() {
        // The 0–100 range matches the percentages passed to downloadProgress.
        progressBar = new JProgressBar(0, 100);   
        progressBar.setBackground(LibraryWizard.PURPLE_HAZE);
        progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.add(progressBar, BorderLayout.CENTER);
        p.setBorder(new EmptyBorder(0, 200, 0, 20));
        p.add(getLabel(Resources.getInstance().getString("Wizard.BuildPanel.Progress") + ": "), BorderLayout.WEST);
        statusLabel = getLabel("");
        statusLabel.setForeground(Colors.BLUE_GREY);
        p.add(AwtUtil.wrap(statusLabel, BorderLayout.EAST), BorderLayout.SOUTH);
        return AwtUtil.wrap(p, BorderLayout.SOUTH);        
    }
    
    protected JPanel getButtonPanel() {        
        JPanel p = new GradientPanel(LibraryWizard.WHITE, LibraryWizard.PURPLE_HAZE, 1);
        p.setLayout(new BorderLayout());
        downloadButton = getButton();
        p.add(downloadButton, BorderLayout.CENTER);        
        return p;
    }
    
    protected JButton getButton() {
        String tooltip = Resources.getInstance().getString("Wizard.StartDownload.Tooltip");
        String text = Resources.getInstance().getString("Wizard.StartDownload.Text");
        JButton button = new JButton();
        // This command string is what actionPerformed matches to start doDownload.
        button.setActionCommand("START");
        button.setToolTipText(tooltip);   
        button.setText(text);
        button.addActionListener(this);
        button.setIcon(new ImageIcon(LibraryWizard.getResource("images/tools-startdownload.gif"), tooltip));
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(5, 5, 5, 5));
        button.setContentAreaFilled(false);
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setFocusPainted(false);
        return button;
    } 
    
    protected JPanel initLibSlotPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        libslotcombo = new JComboBox();
        libslotcombo.setFont(AbstractWizardPanel.FONT);
        p.add(libslotcombo, BorderLayout.CENTER);
        p.add(getLabel(Resources.getInstance().getString("Wizard.BuildPanel.LibraryNumber") + ": "), BorderLayout.WEST);
        p.setBorder(new EmptyBorder(0, 200, 0, 20));
        return AwtUtil.wrap(p, BorderLayout.NORTH);        
    }
    
    /**
     * A combo entry that carries either a slot index or a string key, with text shown through
     * toString.
     */
    protected class LibrarySlot {
        public int intValue;
        public String stringValue;
        public String text;
        
        public LibrarySlot(int intValue, String text) {
            this.intValue = intValue;
            this.text = text;
        }
        
        public LibrarySlot(String stringValue, String text) {
            this.stringValue = stringValue;
            this.text = text;
        }
        
        public String toString() {
            return text;
        }
        
        /**
         * Used when the combo selects the default item: two entries match on stringValue when this
         * one has it, otherwise on intValue.
         */
        public boolean equals(Object o) {
            LibrarySlot s = (LibrarySlot)o;
            if(stringValue == null) {
               return s.intValue == intValue; 
            }
            else {
                return stringValue.equals(s.stringValue);
            }            
        }
    }
}
