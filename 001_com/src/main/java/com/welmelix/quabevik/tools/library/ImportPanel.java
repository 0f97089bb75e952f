/*
 * Wizard panel with one text field, RecordingsDirectory, laid out in a grid bag above an empty
 * filler panel. postProcess copies every field's current text into the shared properties under its
 * key, so later wizard steps can read the value. The panel always reports itself as disabled.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ImportPanel extends AbstractWizardPanel implements ActionListener { 
    
    public ImportPanel(Properties props, LibraryListener listener, boolean launchedFromGUI) {
        super(props, listener, launchedFromGUI);
        init();
    } 
    
    public void postProcess() throws Exception {    
        Resources.log("ImportPanel processing data"); 
        // Walks every entry of the inherited textFields map, so any field added to the layout is
        // saved the same way without further code.
        Iterator i = textFields.keySet().iterator();
        while(i.hasNext()) {
            String key = (String)i.next();
            String val = ((JTextField)textFields.get(key)).getText();
            props.setProperty(key, val);
        }
    }
    
    public void preProcess() throws Exception {        
    }

    public boolean isEnabled() {
        return false;
    }
    
    protected void init() {
        setLayout(new BorderLayout());
        add(initContentPanel(), BorderLayout.CENTER);
    }    
    
    protected JPanel initContentPanel() {
        JPanel p = new JPanel();        
        p.setBackground(LibraryWizard.WHITE);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);
        p.setBorder(new EmptyBorder(20, 10, 10, 10));
        // Library source directory
        add("RecordingsDirectory", 1, 0, p, layout, constraints);
        
        // The clear panel gets full weight and BOTH fill below the field, so it takes the spare
        // space and keeps the field at the top.
        add(p,
                  getClearPanel(),
                  0,
                  2,
                  3,
                  1,
                  1.0,
                  1.0,
                  GridBagConstraints.WEST,
                  GridBagConstraints.BOTH,                  
                  layout,
                  constraints);
        
        return p;
    }   
}
