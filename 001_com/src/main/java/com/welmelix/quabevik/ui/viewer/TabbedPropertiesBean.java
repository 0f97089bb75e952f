/*
 * Base for preference panels that put a header label above a tabbed area, on a vertical light grey
 * to white gradient. Subclasses supply initLabel, initTabs, loadPrefs and reset. They use the
 * helpers here to place cells in a GridBagLayout, to build labels and description text, and to map
 * combo box entries of type Selection to stored int or string values.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public abstract class TabbedPropertiesBean extends GradientPanel {
    protected static final Insets CELL_INSETS = new Insets(3,3,3,3);
    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);


    public TabbedPropertiesBean() {
        super(Colors.LIGHT_GREY, Colors.WHITE, SwingConstants.VERTICAL);
        // init runs inside this constructor, so the subclass's initLabel, initTabs and loadPrefs
        // execute before the subclass's own field initializers and constructor body.
        init();
    }

    public abstract void reset();
    public abstract void loadPrefs();

    protected void setEnabled(JComboBox box, boolean enabled) {
        box.setEnabled(enabled);
    }

    protected void setSelection(JComboBox cb, String val) {
        // Falls back to the first entry when no item matches, so an unknown stored value shows
        // index 0.
        int selection = 0;
        for (int i = 0; i < cb.getItemCount(); i++) {
            Selection s = (Selection) cb.getItemAt(i);
            if (s.stringValue.equals(val)) {
                selection = i;
                break;
            }
        }
        cb.setSelectedIndex(selection);
    }

    protected void setSelection(JComboBox cb, int val) {
        int selection = 0;
        for (int i = 0; i < cb.getItemCount(); i++) {
            Selection s = (Selection) cb.getItemAt(i);
            if (s.intValue == val) {
                selection = i;
                break;
            }
        }
        cb.setSelectedIndex(selection);
    }

    /**
     * For a resource of three comma separated entries, index 2 returns the third entry, while
     * index 3 or -1 returns null.
     */
    protected String getOption(String key, int index) {
        String[] options = StringUtil.toArray(Resources.getInstance().getString(key), ",");
        return getOption(options, index);
    }
    
    protected String getOption(String[] options, int index) {
        if (index >= 0 && index < options.length) {
            return options[index];
        }
        return null;
    }

    protected void init() {
        setLayout(new BorderLayout());
        add(initLabel(), BorderLayout.NORTH);
        add(initTabs(), BorderLayout.CENTER);
        loadPrefs();
    }

    protected abstract JPanel initLabel();

    protected abstract JPanel initTabs();

    protected JPanel getClearPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        
        return p;
    }

    protected JPanel getDescriptionPanel(String key) {
        String msg = Resources.getInstance().getString(key);
        JPanel p = AwtUtil.getTextPanel(msg, 80, Font.PLAIN, 11, Colors.DARK_BLUE_GREY);
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5,5,5,5));
        p.setFont(FONT);
        
        return p;
    }

    protected void add(JPanel container,
                     JComponent c,
                    int x,
                    int y,
                    int colspan,
                    int rowspan,
                    double wtx,
                    double wty,
                    int anchor,
                    int fill,
                    GridBagLayout layout,
                    GridBagConstraints constraints) {
        // Every field is set on each call, so values from an earlier cell never carry over;
        // GridBagLayout.setConstraints stores a copy, which lets callers reuse one constraints
        // object for all cells.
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
        // Each cell gets 3 pixels of space on every side.
        constraints.insets = CELL_INSETS;

        layout.setConstraints(c, constraints);

        container.add(c);
    }

    protected JLabel getHeaderLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(HEADER_FONT);
        l.setForeground(Colors.DGREY);

        return l;
    }

    protected JLabel getLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(FONT);
        return l;
    }

    /**
     * A combo box entry holds either an int or a string value, and toString returns its text,
     * which is what the box displays.
     */
    protected class Selection {
        public int intValue;
        public String stringValue;
        public String text;

        public Selection(int intValue, String text) {
            this.intValue = intValue;
            this.text = text;
        }

        public Selection(String stringValue, String text) {
            this.stringValue = stringValue;
            this.text = text;
        }

        public String toString() {
            return text;
        }

        public boolean equals(Object o) {
            Selection s = (Selection)o;
            // Entries built from an int have no string value, so they compare by intValue; string
            // entries compare by stringValue.
            if (stringValue == null) {
                return (s.intValue == intValue);
            }
            return (s.stringValue.equals(stringValue));
        }
    }
}
