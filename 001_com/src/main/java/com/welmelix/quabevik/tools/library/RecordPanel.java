/*
 * A wizard page that hosts a LibraryUI for the library named by the LibraryId property and copies
 * its text fields back into the shared properties. The UI is loaded from the library directory's
 * <LibraryId>_library.xml when the page is built, and again each time preProcess runs. If that
 * file is absent, the UI is left as it was. The page counts as enabled only when
 * dataFilesInitialized reports true.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class RecordPanel extends AbstractWizardPanel implements ActionListener {

  LibraryUI ui;
  
  public RecordPanel(Properties props, LibraryListener listener, boolean launchedFromGUI) {
    super(props, listener, launchedFromGUI);
    init();    
  }

  @Override
  public void postProcess() throws Exception {
    
    Resources.log("RecordPanel processing data");
    
    // Each text field's key becomes a property name that holds the field's current text.
    Iterator i = textFields.keySet().iterator();
    while (i.hasNext()) {
      String key = (String) i.next();
      String val = ((JTextField) textFields.get(key)).getText();
      props.setProperty(key, val);
    }
  }

  @Override
  public void preProcess() throws Exception {
    reinit();
  }

  @Override
  public boolean isEnabled() {
    return dataFilesInitialized();
  }

  protected void init() {

    try {
      setBackground(LibraryWizard.WHITE);
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(10, 5, 5, 5));
      add(initContentPanel(), BorderLayout.CENTER);
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }

  protected JPanel initContentPanel() throws Exception {

    ui = new LibraryUI(launchedFromGUI);
    // ui must exist before reinit, which calls into it.
    reinit();
    return ui;
  }

  public void reinit() throws Exception {

    File dir = getLibraryDir();
    
    if (dir != null) {

      String libDir = dir.getAbsolutePath();     
      String id = props.getProperty("LibraryId");
      // For example, directory /lib and id 42 give /lib/42_library.xml.
      String libFile = libDir + File.separator + id + "_library.xml";
      String announcementsDir = getAnnouncementsDir().getAbsolutePath();
      String recordingsDir = libDir + File.separator + "recordings";
  
      File f = new File(libFile);
      if (f.exists()) {
        ui.init(libFile, recordingsDir, announcementsDir, null, null, true, true);
        ui.selectFirstUp();
      }
    }
  }

  public void indicateAllDone() {
    Resources.log("All done");
  }
}
