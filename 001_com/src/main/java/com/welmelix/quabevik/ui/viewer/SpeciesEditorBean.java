/*
 * Builds a dialog panel where the user picks a source species and gives either a new description
 * or an existing species as the target, then asks the application model to update the source into
 * that target. The constructor runs init, which lays out nested GridBag panels; the get... factory
 * methods it calls also fill the searchList, replaceList and replaceField fields that doSave and
 * reinit read later. Two radio buttons switch which target control is enabled. The OK button
 * defers doSave through AwtUtil.invokeLater, and doSave checks the inputs, calls the model, resets
 * the form and closes the dialog, or shows an error dialog.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The primary editor for species
 *
 */
public class SpeciesEditorBean extends GradientPanel {
  /**
   * Padding around every grid cell; the add helper puts it on each component it places.
   */
  protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

  protected static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 11);

  protected static final Font HEADER_FONT = new Font("SansSerif", Font.PLAIN, 11);

  protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

  /**
   * Optional text field for specified new species name
   */
  protected JTextField replaceField;

  /**
   * Required combo box containing the species to search for
   */
  protected SpeciesComboBox searchList;

  /**
   * Optional combo box containing an existing species for replacement
   */
  protected SpeciesComboBox replaceList;

  /**
   * The gradient runs between the two colours. init must run here, because the field-reading
   * methods expect the controls that init creates to exist.
   */
  public SpeciesEditorBean() {
    super(Colors.LIGHT_GREY, Colors.WHITE, 1);
    init();
  }

  /**
   * Operation for invoking doSave later
   */
  protected void saveLater() {
    // The save is not run inside the button's action handler. AwtUtil is given this panel and the
    // method name "doSave" to run later.
    AwtUtil.invokeLater(this, "doSave");
  }

  /**
   * Performs the function of the editor: either renames the selected species
   * or replaces it with an existing species.
   */
  public void doSave() {
    // Exactly one target must be given: either a species in replaceList whose id is not -99, or
    // non-blank text in replaceField. Text is trimmed, so a field holding only spaces counts as
    // empty.
    Species fromSpecies = searchList.getSelectedSpecies();
    Species toSpecies = replaceList.getSelectedSpecies();
    String toDescription = replaceField.getText().trim();

    // A source species with id -99 stops the save before the target is checked.
    if (fromSpecies.getId() == -99L) {
      showError(Resources.getInstance().getString("SpeciesEditor.Error.SourceSpeciesNotSpecified"));
    }
    else if (toSpecies.getId() == -99L && toDescription.equals("")) {
      showError(Resources.getInstance().getString("SpeciesEditor.Error.TargetSpeciesNotSpecified"));
    }
    else if (toSpecies.getId() != -99L && !toDescription.equals("")) {
      showError(Resources.getInstance().getString("SpeciesEditor.Error.TooMuchSpecified"));
    }
    else {
      // With no existing species chosen, a new Species is built from the source, and the trimmed
      // text becomes its description. Example: source "Oak", text " Red oak ", list at id -99
      // gives a copy with description "Red oak".
      if (toSpecies.getId() == -99L) {
        toSpecies = new Species(fromSpecies, null);
        toSpecies.setDescription(toDescription);
      }

      // The form is reset and the dialog closed only if updateSpecies returns normally.
      try {
        QuabevikUI.getModel().updateSpecies(fromSpecies, toSpecies);
        reinit();
        QuabevikUI.getView().closeDialog();
      }
      catch(Exception e) {
        // On any exception the inputs stay as they were, so the user can correct them and press OK
        // again.
        Resources.logStackTrace(e);
        showError(Resources.getInstance().getString("SpeciesEditor.Error.General"));
      }
    }
  }

  /**
   * Shows a modal error dialog over this panel, with a localized title and the application's error
   * icon.
   */
  protected void showError(String msg) {
    JOptionPane.showMessageDialog(
                this,
                msg,
                Resources.getInstance().getString("SpeciesEditor.ErrorDialog.Title"),
                JOptionPane.ERROR_MESSAGE,
                QuabevikUI.getErrorIcon());
  }

  /**
   * Handler for the new-species radio button. Only the free-text target is enabled.
   */
  protected void newSpeciesOptionSelected() {
    replaceList.setEnabled(false);
    replaceField.setEnabled(true);
  }

  /**
   * Handler for the existing-species radio button. Only the replacement combo box is enabled.
   */
  protected void existingSpeciesOptionSelected() {
    replaceList.setEnabled(true);
    replaceField.setEnabled(false);
  }

  protected void init() {
    GridBagLayout     layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    // Inner panel holding three rows: the source group, the target group and the buttons. The two
    // groups each take half of any extra vertical space. The button row stays at its preferred
    // size, aligned to the right.
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(3, 3, 3, 3));
    p.setLayout(layout);

    // from controls
    add(p, getFromControls(), 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // to controls
    add(p, getToControls(), 0, 1, 1, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // button panel
    add(p, getButtonPanel(), 0, 2, 1, 1, 0, 0,
              GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

    // now put it in the frame
    setLayout(new BorderLayout());
    // BorderLayout.CENTER lets the inner panel fill the whole gradient panel.
    add(p, BorderLayout.CENTER);
  }

  /**
   * Sets both combo boxes back to index 0 and clears the text, so the next use of the dialog
   * starts empty.
   */
  protected void reinit() {
    searchList.setSelectedIndex(0);
    replaceList.setSelectedIndex(0);
    replaceField.setText("");
  }

  /**
   * Titled group with a label in column 0 and the source combo box in column 1. Only the combo box
   * takes extra horizontal space. Calling getSearchList here assigns the searchList field.
   */
  protected JPanel getFromControls() {
    GridBagLayout     layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(getBorder(Resources.getInstance().getString("SpeciesEditor.FromBorderTitle")));
    p.setLayout(layout);

    // The localized label gets ": " appended.
    add(p, getHeaderLabel(Resources.getInstance().getString("SpeciesEditor.RenameLabel") + ": "), 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getSearchList(),    1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    return p;
  }

  /**
   * Titled target group. Row 0 holds the option buttons across both columns, row 1 the
   * new-description field and row 2 the existing-species list. The two getters assign replaceField
   * and replaceList.
   */
  protected JPanel getToControls() {
    GridBagLayout     layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(getBorder(Resources.getInstance().getString("SpeciesEditor.ToBorderTitle")));
    p.setLayout(layout);

    add(p, getOptionsPanel(),  0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("SpeciesEditor.NewLabel") + ": "), 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getReplaceField(),    1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("SpeciesEditor.ExistingLabel") + ": "), 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getReplaceList(),    1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    return p;
  }

  /**
   * Two radio buttons in one ButtonGroup, so selecting one deselects the other. Each calls the
   * matching enable method when activated.
   */
  protected JPanel getOptionsPanel() {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new FlowLayout());

    JRadioButton newSpeciesOption = new JRadioButton(Resources.getInstance().getString("SpeciesEditor.NewSpeciesOption"));
    newSpeciesOption.setFont(FONT);
    newSpeciesOption.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              newSpeciesOptionSelected();
            }
          });
    p.add(newSpeciesOption);

    JRadioButton existingSpeciesOption = new JRadioButton(Resources.getInstance().getString("SpeciesEditor.ExistingSpeciesOption"));
    existingSpeciesOption.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                existingSpeciesOptionSelected();
              }
            });
    existingSpeciesOption.setFont(FONT);
    // setSelected does not fire the action listener. The starting enabled state comes from
    // getReplaceList disabling the list and from the text field being enabled by default.
    newSpeciesOption.setSelected(true);
    p.add(existingSpeciesOption);

    ButtonGroup group = new ButtonGroup();
    group.add(newSpeciesOption);
    group.add(existingSpeciesOption);

    return p;
  }

  /**
   * OK sits left of Cancel in a centred flow layout.
   */
  protected JPanel getButtonPanel() {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new FlowLayout());
    p.add(getOKButton());
    p.add(getCancelButton());
    return p;
  }

  /**
   * Builds a grey line border with a dark grey bold title, used by both control groups.
   */
  protected Border getBorder(String title) {
    LineBorder  lb = new LineBorder(Colors.GREY);
    TitledBorder tb = new TitledBorder(lb, title);
    tb.setTitleColor(Colors.DGREY);
    tb.setTitleFont(TITLE_FONT);
    return tb;
  }

  protected JPanel getEmptyPanel() {
    JPanel p = new JPanel();
    p.setBorder(new EmptyBorder(3, 3, 3, 3));
    p.setOpaque(false);
    return p;
  }

  /**
   * Assigns the replaceField field as well as returning the field. Calling it again would replace
   * the field's reference.
   */
  protected JTextField getReplaceField() {
    replaceField = getTextField();
    return replaceField;
  }

  protected JTextField getTextField() {
    JTextField tf = new JTextField(20);
    tf.setFont(FONT);
    return tf;
  }

  /**
   * Assigns the searchList field that doSave and reinit read.
   */
  protected SpeciesComboBox getSearchList() {
    searchList = new SpeciesComboBox();
    return searchList;
  }

  /**
   * The list starts disabled, to match the new-species option selected by default.
   */
  protected SpeciesComboBox getReplaceList() {
    replaceList = new SpeciesComboBox();
    replaceList.setEnabled(false);
    return replaceList;
  }

  /**
   * Closes the dialog through the view without saving or resetting the inputs.
   */
  protected JButton getCancelButton() {
    ActionListener l =
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          QuabevikUI.getView().closeDialog();
        }
      };

    return createButton("SpeciesEditor.CancelButton", "images/cancel.gif", "Cancel", l, true);
  }

  protected JButton getOKButton() {
    ActionListener l =
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Runs doSave later instead of inside this handler.
          saveLater();
        }
      };
    return createButton("SpeciesEditor.SaveButton", "images/save.gif", "OK", l, true);
  }

  /**
   * Adds a component to a grid bag layout's container using GridBagConstraints.
   */
  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan, double wtx, double wty, int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints) {
    // One constraints object is reused for every component. All relevant fields are overwritten on
    // each call, so earlier values do not carry over. GridBagLayout.setConstraints stores its own
    // copy.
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

  /**
   * Create a button from a set of localized properties within the specified key
   *
   * @param key the key to be used to fetch localized resoures for the button
   * @param icon the icon image
   * @param cmd the action command
   * @param listener the object that will be notified when the button is pressed (can be null)
   * @param fireOnEnter fires the button if the enter key is pressed
   */
  protected JButton createButton(String      key,
                                 String      icon,
                                 String      cmd,
                                 ActionListener listener,
                                 boolean     fireOnEnter) {

    // create the button and customize
    String text = Resources.getInstance().getString(key + ".Text", true);
    // The lookup keys are the given key plus a suffix. For "SpeciesEditor.SaveButton" they are
    // "SpeciesEditor.SaveButton.Text", ".TooltipText" and ".Mnemonic". Null results are handled
    // below by leaving that property unset.
    String description = Resources.getInstance().getString(key + ".TooltipText", true);
    String value = Resources.getInstance().getString(key + ".Mnemonic", true);
    // -1 marks "no mnemonic" and is checked before setMnemonic.
    int    mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);
    JButton   button = new JButton();
    button.setActionCommand(cmd);
    button.setHorizontalTextPosition(SwingConstants.LEFT);
    button.setToolTipText(description);
    if (listener != null)
      button.addActionListener(listener);
    // The tooltip text is also the icon's description, so it may be null.
    if (icon != null) {
      button.setIcon(new ImageIcon(Resources.getResource(icon), description));
    }
    if (text != null)
      button.setText(text);
    if (mnemonic != -1)
      button.setMnemonic(mnemonic);
    // Buttons use a smaller 10-point font and draw no filled background, so the gradient shows
    // through.
    button.setFont(new Font("SansSerif", Font.PLAIN, 10));
    button.setMargin(new Insets(1, 2, 1, 3));
    button.setContentAreaFilled(false);

    // Enter only triggers the button that holds keyboard focus. doClick fires the same action
    // listeners as a mouse click.
    if (fireOnEnter) {
      button.addKeyListener(new KeyAdapter(){
                                 public void keyPressed(KeyEvent e) {
                                   if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                     JButton b = (JButton) e.getSource();
                                     b.doClick();
                                   }
                                 }
                             });
    }
    return button;
  }

  /**
   * Header labels are dark grey and use HEADER_FONT. getLabel below uses FONT with the default
   * colour.
   */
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
}
