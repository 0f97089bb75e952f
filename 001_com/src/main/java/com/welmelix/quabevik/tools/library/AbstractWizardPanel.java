package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 *  Superclass for props-driven dynamic panels in the library wizard UI. Subclasses define
 *  the behaviour of each panel. Most props-driven stuff is
 *  handled here, e.g. retrieving and setting values from the internal Properties.
 *
 */
public abstract class AbstractWizardPanel extends JPanel implements ActionListener {

  // chooser types
  public static final int NO_CHOOSER = 0;
  /**
   * add() creates a chooser button only for types above NO_CHOOSER.
   */
  public static final int DIRECTORY_CHOOSER = 1;
  public static final int LIBRARY_CHOOSER = 2;
  public static final int FILE_CHOOSER = 3;

  // cell insets
  protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

  // common fonts
  protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
  protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

  // text fields (to grab values from, set values in)
  protected Map textFields = new HashMap();

  // props
  protected Properties props;

  // error icon
  protected Icon errorIcon;

  // launch source
  protected boolean launchedFromGUI;

  // library listener
  protected LibraryListener listener;

  /**
   *  Creates a new instance of AbstractWizardPanel
   */
  public AbstractWizardPanel(Properties props, LibraryListener listener, boolean launchedFromGUI) {
    this.props = props;
    this.listener = listener;
    this.launchedFromGUI = launchedFromGUI;
    // The icon and its description are loaded once, at construction.
    this.errorIcon = new ImageIcon(LibraryWizard.getResource("images/tools-error.gif"), Resources.getInstance().getString("Wizard.Frame.ErrorIconDescription"));
  }

  // PUBLIC SUBCLASS HOOKS

  /**
   * After hitting next, this method is called to prepare the panel. Throw an
   * exception to display an error panel.
   *
   * @exception Exception Panel preparations
   */
  public abstract void preProcess() throws Exception;


  /**
   * The heart of it all, this method performs post-processing when hitting next.
   * Throw an exception to display an error panel.
   *
   * @exception Exception Lots of different ones.
   */
  public abstract void postProcess() throws Exception;


  /**
   * Enabled  On|Off
   *
   * @return    boolean
   */
  public abstract boolean isEnabled();


  /**
   * Next button enabled -- true by default.
   *
   * @return    boolean
   */
  public boolean isNextEnabled() {
    return true;
  }


  // MAIN HOOKS

  /**
   * Replaces the internal properties.
   *
   * @param props  The new props value
   */
  public void reinit(Properties props) {
    // Only props is replaced. Text fields already in textFields keep their old values.
    this.props = props;
  }


  /**
   * Never returns null. If reading fails, the result is empty or partly loaded.
   */
  public Properties getProps(File propsFile) {
    Properties p = null;

    try {
      p = new Properties();
      InputStream in = new FileInputStream(propsFile);
      p.load(in);
      in.close();

    } catch (IOException e) {
      Resources.logStackTrace(e);
    }

    return p;
  }


  /**
   * Creates the library directory as a side effect. Returns null when there is no LibraryId.
   */
  public File getLibraryDir() {
    String id = getLibraryId();
    if (id != null) {
      File dir = new File(Resources.getInstance().getLibrariesDir(), id);
      dir.mkdirs();
      return dir;
    }
    return null;
  }


  public String getLibraryId() {
    return props.getProperty("LibraryId");
  }


  /**
   * Creates the announcements directory as a side effect.
   */
  public File getAnnouncementsDir() {
    File dir = new File(Resources.getInstance().getLibrariesDir(), "announcements");
    dir.mkdirs();
    return dir;
  }


  /**
   * getLibraryDir has already tried to create dir, so this mainly depends on the library file and
   * the recordings directory.
   */
  public boolean dataFilesInitialized() {
    File dir = getLibraryDir();
    if (dir != null) {
      File libFile = getLibraryFile();
      File recordingsDir = new File(dir, "recordings");
      return dir.exists() && libFile != null && libFile.exists() && recordingsDir.exists();
    }

    return false;
  }


  /**
   * Goes through getLibraryDir, so this also creates the library directory.
   */
  public File getLibraryFile() {
    String id = getLibraryId();
    return (id != null) ? new File(getLibraryDir(), id + "_library.xml") : null;
  }


  /**
   * download.dat counts as current when it is no older than the library XML. Equal timestamps
   * count as current.
   */
  public boolean datFileBuiltAndCurrent() {
    File dir = getLibraryDir();

    if (dir != null) {
      String id = getLibraryId();
      File libFile = (id != null) ? new File(dir, id + "_library.xml") : null;
      File datFile = new File(dir, "download.dat");
      return libFile != null && libFile.exists() && datFile.exists() && (datFile.lastModified() >= libFile.lastModified());
    }

    return false;
  }


  // ACTION HOOKS

  /**
   * Default is to invoke a file chooser of the button's chooser type.
   *
   * @param e
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // The source must be a ChooserButton. Buttons from getFileDialogButton always are.
    int type = ((ChooserButton)e.getSource()).getType();
    showFileChooser(cmd, type);
  }


  /**
   * Default shows the file dialog. DIRECTORY and FILE put the selected path into the JTextField,
   * LIBRARY loads the selected library properties and fires a library change.
   *
   * @param cmd
   * @param type
   */
  protected void showFileChooser(String cmd, int type) {
    Resources.log(cmd + " - " + type);
    // Starts at the filesystem root. The library chooser then moves to the libraries directory.
    File root = new File("/");
    JFileChooser chooser = new JFileChooser(root);
    chooser.setDialogTitle(Resources.getInstance().getString("Wizard.FileChooser.Title"));
    chooser.setApproveButtonText(Resources.getInstance().getString("Wizard.FileChooser.OK.Text"));
    chooser.setApproveButtonToolTipText(Resources.getInstance().getString("Wizard.FileChooser.OK.TooltipText"));

    if (type == DIRECTORY_CHOOSER) {
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    } else if (type == LIBRARY_CHOOSER) {
      initLibraryChooser(chooser);
    }

    int ret = chooser.showOpenDialog(this);

    if (ret == JFileChooser.APPROVE_OPTION) {
      File f = chooser.getSelectedFile();

      // put the file in the proper text field
      JTextField tf = (JTextField)textFields.get(cmd);

      if ((type == DIRECTORY_CHOOSER) || (type == FILE_CHOOSER)) {
        tf.setText(f.getAbsolutePath());

      } else if (type == LIBRARY_CHOOSER) {
        // Fires even when the file could not be read, passing empty or partial properties.
        fireLibraryChanged(getProps(f));
      }
    }
  }


  /**
   * Navigation actions are disabled so the user stays in the libraries directory. This is only
   * possible when the UI is a BasicFileChooserUI.
   */
  protected void initLibraryChooser(JFileChooser chooser) {
    File libDir = Resources.getInstance().getLibrariesDir();
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setCurrentDirectory(libDir);
    chooser.setFileView(new LibraryFileView(libDir));
    chooser.setFileFilter(new LibraryFileFilter());
    if (chooser.getUI() instanceof BasicFileChooserUI) {
      BasicFileChooserUI ui = (BasicFileChooserUI)chooser.getUI();
      ui.getNewFolderAction().setEnabled(false);
      ui.getGoHomeAction().setEnabled(false);
      ui.getChangeToParentDirectoryAction().setEnabled(false);
      ui.getUpdateAction().setEnabled(false);
    }
  }


  /**
   * Add label, text field, action button and description to this panel.
   *
   * @param key
   * @param chooserType
   * @param n
   * @param p
   * @param layout
   * @param constraints
   */
  protected void add(String key, int chooserType, int n, JPanel p, GridBagLayout layout, GridBagConstraints constraints) {
    // Each field takes two grid rows. Row 2n holds the label, text field and button, and row 2n+1
    // holds the description across three columns. Example: n = 2 uses rows 4 and 5.
    int row = 2 * n;
    String name = Resources.getInstance().getString("Wizard." + key + ".Title");
    String description = Resources.getInstance().getString("Wizard." + key + ".Description");

    add(p, getHeaderLabel(name), 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getTextField(key), 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    if (chooserType > NO_CHOOSER) {
      add(p, getFileDialogButton(key, chooserType), 2, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    }

    add(p, getDescriptionPanel(description), 0, row + 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
  }


  /**
   * Adds a component to the container with the given grid bag constraints.
   *
   * @param container
   * @param c
   * @param x
   * @param y
   * @param colspan
   * @param rowspan
   * @param wtx
   * @param wty
   * @param anchor
   * @param fill
   * @param layout
   * @param constraints
   */
  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan, double wtx, double wty, int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints) {
    // One constraints object is reused for every component. GridBagLayout.setConstraints keeps its
    // own copy, so overwriting it afterwards is harmless.
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.gridwidth = colspan;
    constraints.gridheight = rowspan;
    constraints.weightx = wtx;
    constraints.weighty = wty;
    constraints.fill = fill;
    constraints.anchor = anchor;
    constraints.ipadx = 0;
    constraints.ipady = 0;
    constraints.insets = CELL_INSETS;
    layout.setConstraints(c, constraints);
    container.add(c);
  }


  protected JPanel getDescriptionPanel(String msg) {
    JPanel p = AwtUtil.getTextPanel(msg, 120, 0, 11, LibraryWizard.BLUE_GREY);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 15, 5));
    p.setFont(FONT);

    return p;
  }


  protected JButton getFileDialogButton(String key, int chooserType) {
    String tooltip = Resources.getInstance().getString("Wizard." + key + ".Tooltip");
    JButton button = new ChooserButton(chooserType);
    button.setActionCommand(key);
    button.setHorizontalTextPosition(SwingConstants.LEFT);
    button.setToolTipText(tooltip);
    button.addActionListener(this);
    button.setIcon(new ImageIcon(LibraryWizard.getResource("images/tools-more.gif"), tooltip));
    button.setFont(new Font("SansSerif", Font.PLAIN, 10));
    button.setMargin(new Insets(1, 1, 1, 1));
    button.setContentAreaFilled(true);

    return button;
  }


  protected JPanel getClearPanel() {
    JPanel p = new JPanel();
    p.setOpaque(false);

    return p;
  }


  /**
   * Registers the field under key, replacing any earlier field for that key. A missing property
   * gives empty text.
   */
  protected JTextField getTextField(String key) {
    String val = props.getProperty(key);
    JTextField tf = new JTextField((val == null) ? "" : val);
    textFields.put(key, tf);

    return tf;
  }


  protected JLabel getHeaderLabel(String s) {
    JLabel l = new JLabel(s);
    l.setFont(HEADER_FONT);
    l.setForeground(LibraryWizard.DARK_GREY);

    return l;
  }


  protected JLabel getLabel(String s) {
    JLabel l = new JLabel(s);
    l.setFont(FONT);

    return l;
  }


  /**
   * Reads the resource strings "Wizard.<key>.Message" and "Wizard.<key>.Title".
   */
  public void showError(JComponent parent, String key) {
    String msg = Resources.getInstance().getString("Wizard." + key + ".Message");
    String title = Resources.getInstance().getString("Wizard." + key + ".Title");
    JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE, errorIcon);
  }

  protected void fireLibraryChanged() {
    fireLibraryChanged(props);
  }


  /**
   * Does nothing when no listener is set.
   */
  protected void fireLibraryChanged(Properties p) {
    if (listener != null) {
      listener.libraryChanged(p);
    }
  }


  protected void fireLibraryBuilt() {
    if (listener != null) {
      listener.libraryBuilt();
    }
  }


  protected void fireLibraryBusy(boolean busy) {
    if (listener != null) {
      listener.libraryBusy(busy);
    }
  }

  /*
   * A button with additional knowledge specifying the chooser type.
   */
  private class ChooserButton extends JButton {

    protected int type = NO_CHOOSER;

    public ChooserButton(int type) {
      this.type = type;
    }

    public int getType() {
      return type;
    }
  }
}
