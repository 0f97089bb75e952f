/*
 * Wizard page that edits a library's name, its recordings directory and the path of the LAME
 * executable. preProcess fills the LAME field from the stored UI property, and reinit refills the
 * name and directory fields from props. postProcess copies each non-empty field into props,
 * derives the library id from the name, and writes props to "<id>.bird" in the libraries
 * directory. It fires a library change when the id differs, then checks and stores the LAME path
 * if it changed. Fields are looked up by property key in the inherited textFields map.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.lame.LameEncoderFactory;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.IOUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SettingsPanel extends AbstractWizardPanel implements ActionListener {
	/**
	 * Java evaluates this once, after the superclass constructor returns and before init() runs.
	 */
	protected String libraryId = getLibraryId();

	/**
	 * Creates a new SettingsPanel object.
	 *
	 * @param props
	 * @param listener
	 * @param launchedFromGUI
	 */
	public SettingsPanel(Properties props, LibraryListener listener, boolean launchedFromGUI) {
		super( props, listener, launchedFromGUI);
		// Builds the widgets only after super has stored props and the listener.
		init();
	}

	public void postProcess() throws Exception {
		Resources.log( "SettingsPanel processing data");

		for ( Iterator i = textFields.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			String val = ((JTextField) textFields.get( key)).getText();
			Resources.log( "Settings Panel key=" + key + " val=" + val);

			// A blank field is skipped, so the existing value is kept rather than erased.
			if ( !(val.equals( ""))) {
				props.setProperty( key, val);
			}
		}

		// Library props are saved first, so a rejected LAME path (WizardException) still leaves
		// the library saved.
		saveLibraryProps();
		saveLamePath();
	}

	protected void saveLibraryProps() throws IOException {
		String oldId = props.getProperty( "LibraryId");
		String newId = oldId;
		String name = props.getProperty( "LibraryName");

		// A new id is derived only from a non-empty name; otherwise the previous LibraryId is
		// reused.
		if ((name != null) && !name.equals( "")) {
			newId = BirdUtil.makeId( name, "");
			props.setProperty( "LibraryId", newId);
			mkdirs( getLibraryDir());
		}

		// With no name and no earlier id there is nothing to save and no event.
		if (newId != null) {
			save( newId);

			// A first save (oldId null) counts as a change, because equals(null) is false.
			if (!newId.equals( oldId)) {
				fireLibraryChanged();
			}

			Resources.getInstance().setUIProperty( "LibraryId", newId);
		}
	}

	protected void saveLamePath() throws IOException, WizardException {
		String oldLameEx = Resources.getInstance().getUIProperty( "LameExecutable");
		JTextField tf = (JTextField) textFields.get( "LameExecutable");
		String lameEx = (tf == null) ? null : tf.getText();

		// Acts only when the field exists and its text differs from the stored value. For example,
		// stored "/usr/bin/lame" and a blank field pass the test and clear the path.
		if ((lameEx != null) && ((oldLameEx == null) || !lameEx.equals( oldLameEx))) {
			testLamePath( lameEx);
			Resources.getInstance().setUIProperty( "LameExecutable", lameEx);
			LameEncoderFactory.setPath( lameEx);
		}
	}

	/**
	 * Accepts an empty path or an executable whose version output starts with "LAME".
	 *
	 * @param path
	 *
	 * @throws WizardException
	 */
	protected void testLamePath( String path) throws WizardException {
		try {
			// An empty path is accepted, which clears the encoder path.
			if (path.equals( "")) {
				return;
			}

			// Runs the program with "--version" and accepts it only if the output begins with
			// "LAME".
			if (IOUtil.execute( path, "--version").getOutput().startsWith( "LAME")) {
				return;
			}
		} catch (IOException e) {
		}

		// An IOException from running the program also ends here. The key is resolved to text by
		// WizardException.getMessage.
		throw new WizardException( "Wizard.GeneralSettings.LamePathError");
	}

	public void preProcess() throws Exception {
		String lameEx = Resources.getInstance().getUIProperty( "LameExecutable");
		JTextField tf = (JTextField) textFields.get( "LameExecutable");

		if (tf != null) {
			tf.setText( (lameEx == null) ? "" : lameEx);
		}
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * The LAME field is not touched here; preProcess refreshes it from the UI property instead.
	 */
	public void reinit(Properties p) {
		super.reinit( p);
		reinitTextField( "LibraryName");
		reinitTextField( "RecordingsDirectory");
	}

	protected void reinitTextField(String key) {
		String val = props.getProperty( key);
		JTextField tf = (JTextField) textFields.get( key);

		if (tf != null) {
			tf.setText( (val == null) ? "" : val);
		}
	}


	protected void save(String libId) throws IOException {
		Resources.log( "Saving " + libId);

		// Overwrites any earlier file for the same id.
		File propsFile = new File(Resources.getInstance().getLibrariesDir(), libId + ".bird");
		OutputStream out = new FileOutputStream( propsFile);
		props.store( out, "Wizard Properties");
		out.flush();
		out.close();
	}

	protected void mkdirs(File root) {
		// Creates the library directory, any missing parents, and its "recordings" subdirectory.
		root.mkdirs();
		new File( root, "recordings").mkdirs();
	}

	protected void getLame() {
		// Runs on its own thread so the caller is not held up; an IOException is only logged.
		Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							IOUtil.cache("http://www.mp3-tech.org/software/encoders/", "lamewin32.exe", "/tmp");
						} catch (IOException e) {
							Resources.logStackTrace( e);
						}
					}
				});
		t.start();
	}

	
	
	protected void init() {
		setLayout( new BorderLayout());
		add( initContentPanel(), BorderLayout.CENTER);
	}

	protected JPanel initContentPanel() {
		JPanel p = new JPanel();
		p.setBackground( LibraryWizard.WHITE);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		p.setLayout( layout);
		p.setBorder( new EmptyBorder( 20, 10, 10, 10));

		// These keys must match those read in postProcess, saveLamePath, preProcess and reinit; a
		// key without a field is skipped by their null checks.
		add( "LibraryName", 2, 0, p, layout, constraints);
		add( "RecordingsDirectory", 1, 1, p, layout, constraints);
		add( "LameExecutable", 3, 2, p, layout, constraints);

		add( p, getClearPanel(), 0, 8, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);

		return p;
	}

	/**
	 * A click reaches this panel, as the ActionListener, with command "LAME".
	 */
	protected JButton getLameButton() {
		JButton b = new JButton();
		b.setActionCommand( "LAME");
		b.setHorizontalTextPosition( SwingConstants.LEFT);

		String tt = Resources.getInstance().getString( "Wizard.LameButton.Tooltip");
		b.setToolTipText( tt);
		b.addActionListener( this);
		b.setIcon( new ImageIcon(LibraryWizard.getResource( "images/tools-lame.gif"), tt));
		b.setFont( new Font( "SansSerif", Font.PLAIN, 10));
		b.setMargin( new Insets( 1, 1, 1, 1));
		b.setContentAreaFilled( true);
		b.setBackground( LibraryWizard.WHITE);

		return b;
	}
}
