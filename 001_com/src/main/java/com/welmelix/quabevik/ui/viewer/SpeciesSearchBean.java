/*
 * Builds a search panel where the user picks a species from a combo box or types a substring,
 * chooses a direction, and starts or repeats a search through the application controller. The
 * string, species and direction of the last search sent to findSpecies are kept in fields.
 * doSearch compares the current inputs with them through isNewSearch to choose between findSpecies
 * and findAgain. init, called from the constructor, lays out the controls, and its get... factory
 * methods assign the fields that doSearch and reset read. Enter in the text field and the next
 * button both lead to doSearch.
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Primary UI for searching for a species.
 *
 */
public class SpeciesSearchBean extends GradientPanel {

  /**
   * Padding put around every grid cell by the add helper.
   */
  protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

  /**
   * Header labels are bold here.
   */
  protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);

  protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

  /**
   * Text field for sub-string searches
   */
  protected JTextField searchField;

  /**
   * Combo box for species selection search
   */
  protected SpeciesComboBox searchList;

  /**
   * Forward and backward search direction options
   */
  protected JRadioButton forward, backward;

  /**
   * The find again button
   */
  protected JButton nextButton;

  /**
   * The last search parameters
   */
  protected String searchString;
  /**
   * Species and direction of the last search passed to findSpecies. -99 in direction makes
   * isNewSearch report a new search.
   */
  protected Species species;
  protected int direction = -99;

  /**
   * Constructor
   */
  public SpeciesSearchBean() {
    // init must run here, because reset and doSearch use the controls it creates.
    super(Colors.LIGHT_GREY, Colors.WHITE, 1);
    init();
  }

  /**
   * Resets the search bean and clears all selections
   */
  public void reset() {
    // Clearing searchString makes the next doSearch call findSpecies, not findAgain. The direction
    // field is left unchanged.
    searchString = null;
    species = null;
    forward.setSelected(true);
    searchField.setText("");
    searchList.setSelectedIndex(0);
  }

  protected void doSearch() {
    // These locals hide the fields of the same names. The fields are only updated once a new
    // search is accepted.
    Species species = searchList.getSelectedSpecies();
    String searchString = searchField.getText().trim();
    int direction = forward.isSelected() ? 1 : -1;

    // Exactly one criterion must be given: a species whose id is not -99, or non-blank trimmed
    // text. Neither, or both, shows an error and searches nothing.
    if (species.getId() == -99L && searchString.equals("")) {
        QuabevikUI.showError(this,
                              Resources.getInstance().getString("SpeciesSearch.Error.SearchNotSpecified"),
                              Resources.getInstance().getString("SpeciesSearch.ErrorDialog.Title"));
    }
    else if (species.getId() != -99L && !searchString.equals("")) {
        QuabevikUI.showError(this,
                              Resources.getInstance().getString("SpeciesSearch.Error.TooMuchSpecified"),
                              Resources.getInstance().getString("SpeciesSearch.ErrorDialog.Title"));
    }
    else if (isNewSearch(searchString, species, direction)) {
      // The accepted inputs are stored so that pressing Find again with the same values repeats
      // the search.
      this.searchString = searchString;
      this.species = species;
      this.direction = direction;

      // The unused criterion is passed as null. Example: text "fir", list at id -99, Forward
      // selected gives findSpecies(null, "fir", 1). Backward sends -1.
      Species s = species.getId() == -99L ? null : species;
      String ss = searchString.equals("")             ? null : searchString;
      QuabevikUI.getController().findSpecies(s, ss, direction);
    }
    else {
      // The inputs match the stored ones, so the controller is asked to continue the previous
      // search.
      QuabevikUI.getController().findAgain();
    }
  }

  protected boolean isNewSearch(String ss, Species s, int d) {
    // True if nothing has been stored yet, or if the text, species or direction differs from the
    // stored values. Example: stored "fir", species X, direction 1; calling again with "fir", X
    // and 1 gives false and leads to findAgain, while the same inputs with -1 give true.
    return (searchString == null || (species == null || direction == -99) || !ss.equals(searchString) || !species.equals(s)) || direction != d;
  }

  protected void init() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    // add all of the components to a contained panel
    JPanel p = new JPanel();
    // Grid with three rows. Row 0 has the label, species list and next button. Row 1 has the text
    // field and cancel button. Row 2 has the direction label and radio buttons. Only column 1
    // takes extra width.
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(3, 3, 3, 3));
    p.setLayout(layout);

    // label
    add(p, getHeaderLabel(Resources.getInstance().getString("SpeciesSearch.SpeciesLabel")), 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    // getSearchList and getNextButton assign the searchList and nextButton fields.
    add(p, getSearchList(), 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getNextButton(), 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // The text field sits under the combo box. Column 0 of this row is left empty.
    add(p, getSearchField(), 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getCancelButton(), 2, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // radio panel
    add(p, getHeaderLabel(Resources.getInstance().getString("SpeciesSearch.DirectionLabel")), 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    // getRadioPanel assigns the forward and backward fields that doSearch and reset read.
    add(p, getRadioPanel(), 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // now put it in the frame
    setLayout(new BorderLayout());
    add(p, BorderLayout.CENTER);
  }

  protected JPanel getRadioPanel() {
    // Forward starts selected, so doSearch sends direction 1 until the user picks Backward.
    forward = new JRadioButton(Resources.getInstance().getString("SpeciesSearch.RadioLabelForward"));
    forward.setFont(FONT);
    forward.setOpaque(false);
    forward.setSelected(true);

    backward = new JRadioButton(Resources.getInstance().getString("SpeciesSearch.RadioLabelBackward"));
    backward.setFont(FONT);
    backward.setOpaque(false);

    // One ButtonGroup keeps exactly one direction selected after the default is set.
    ButtonGroup bg = new ButtonGroup();
    bg.add(forward);
    bg.add(backward);

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new FlowLayout());
    p.add(forward);
    p.add(backward);

    return p;
  }

  protected JTextField getSearchField() {
    // Assigns the searchField field read by doSearch and reset.
    searchField = getTextField();
    return searchField;
  }

  protected JTextField getTextField() {
    JTextField tf = new JTextField(20);
    tf.setFont(FONT);
    // Enter runs the search directly, without going through a button.
    tf.addKeyListener(new KeyAdapter(){
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          doSearch();
          // Focus moves to the next button, so pressing Enter again fires that button through its
          // own key listener and repeats the search.
          nextButton.requestFocus();
        }
      }
    });
    return tf;
  }

  protected SpeciesComboBox getSearchList() {
    searchList = new SpeciesComboBox();
    return searchList;
  }

  /**
   * Closes the dialog through the view. The stored search values are kept.
   */
  protected JButton getCancelButton() {
    ActionListener l =
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            QuabevikUI.getView().closeDialog();
          }
        };

    return createButton("SpeciesSearch.CancelButton", "images/cancel.gif", "Cancel", l, true);
  }

  protected JButton getNextButton() {
    ActionListener l =
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doSearch();
        }
      };

    // The next button both starts a new search and repeats the last one, since doSearch decides
    // which through isNewSearch.
    nextButton = createButton("SpeciesSearch.NextButton", "images/searchAgain.gif", "FIND_AGAIN", l, true);
    return nextButton;
  }

  /**
   * Adds a component to a grid bag layout's container using GridBagConstraints.
   */
  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan, double wtx, double wty, int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints) {
    // One constraints object is reused for every component. All relevant fields are overwritten on
    // each call. GridBagLayout.setConstraints stores its own copy.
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
    // Each property key is the given key plus a suffix. Any value that is null leaves that button
    // property unset.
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

    if (icon != null) {
      button.setIcon(new ImageIcon(Resources.getResource(icon), description));
    }
    if (text != null)
      button.setText(text);

    // Buttons use a 10-point font and draw no filled background, so the gradient shows through.
    if (mnemonic != -1)
      button.setMnemonic(mnemonic);

    button.setFont(new Font("SansSerif", Font.PLAIN, 10));
    button.setMargin(new Insets(1, 2, 1, 3));
    button.setContentAreaFilled(false);

    // Enter only triggers the focused button, through doClick, which runs the same listeners as a
    // mouse click.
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
   * Header labels are bold and dark grey. getLabel below uses the plain FONT.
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
