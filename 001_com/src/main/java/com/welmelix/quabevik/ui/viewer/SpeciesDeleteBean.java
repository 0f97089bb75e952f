/*
 * Builds a dialog panel where the user picks one species from a SpeciesComboBox and deletes it
 * from the data model. The delete button hands the work to doDelete through AwtUtil.invokeLater.
 * doDelete asks QuabevikUI.getModel() to delete the species by id and closes the dialog on
 * success, or shows an error dialog and stays open on failure. Layout goes through a GridBagLayout
 * helper that fills in one shared constraints object on each call. Both paths that close the
 * dialog go through cancel, which first releases the combo box's model listener.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.access.ReferenceFoundException;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * UI component for deleting an existing species.
 */
public class SpeciesDeleteBean extends GradientPanel {

   protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

	protected static final Font TITLE_FONT = new Font("SansSerif",
		Font.BOLD, 11);
	protected static final Font HEADER_FONT = new Font("SansSerif",
		Font.PLAIN, 11);
	protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

	protected SpeciesComboBox speciesList;

	/**
	 * Constructor.
	 */
	public SpeciesDeleteBean() {
		super(Colors.LIGHT_GREY, Colors.WHITE, 1);
		// init creates speciesList through getSpeciesList, and both doDelete and cancel rely on
		// that field.
		init();
	}

	/**
	 * Cancels the species deletion.
	 */
	protected void cancel() {
		// Releasing before closing unregisters the combo box model from the data model, so a
		// closed dialog stops reacting to species events.
		speciesList.release();
		QuabevikUI.getView().closeDialog();
	}

	protected void deleteLater() {
		// The target method is passed by its name as a string, so renaming doDelete also requires
		// changing this string.
		AwtUtil.invokeLater(this, "doDelete");
	}

	/**
	 * Deletes the selected species.
	 */
	public void doDelete() {
		Species species = speciesList.getSelectedSpecies();
		// Only ids above zero are sent to deleteSpecies; any other selection does nothing, and the
		// dialog stays open with no message.
		if (species.getId() > 0) {
			try {
				QuabevikUI.getModel().deleteSpecies(species.getId());
				// cancel is reused here to release the listener and close the dialog once the
				// delete succeeds.
				cancel();
			}
			catch (ReferenceFoundException e) {
				Resources.log("Species in use:  " + species.getDescription()
					+ " " + species.getId());
				showError(Resources.getInstance().getString("SpeciesEditor." +
					"Error.SpeciesFoundPleaseDelete"));
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
				showError(Resources.getInstance().getString("SpeciesEditor." +
					"Error.General"));
			}
		}
	}

	protected void showError(String msg) {
		JOptionPane.showMessageDialog(this, msg,
			Resources.getInstance().getString("SpeciesEditor.ErrorDialog.Title"),
			JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
	}
	/**
	 * Initializes UI elements.
	 */
	protected void init() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setBorder(new EmptyBorder(3, 3, 3, 3));
		p.setLayout(layout);

		// The species controls take the horizontal stretch and half the vertical weight. The
		// button panel in grid row 2 keeps its preferred size at the east edge, and grid row 1
		// holds nothing.
		add(p, getSpeciesControls(), 0, 0, 1, 1, 1, .5,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			layout, constraints);

		add(p, getButtonPanel(), 0, 2, 1, 1, 0, 0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
			constraints);

		// The inner panel is non-opaque, so the gradient from GradientPanel shows behind it.
		setLayout(new BorderLayout());
		add(p, BorderLayout.CENTER);

	}

	/**
	 * Returns JPanel containing the species selection components.
	 */
	protected JPanel getSpeciesControls() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setBorder(getBorder(Resources.getInstance().getString(
			"SpeciesEditor.DeleteBorderTitle")));
		p.setLayout(layout);

		add(p, getHeaderLabel(Resources.getInstance().getString(
			"SpeciesEditor.SpeciesLabel") + ": "), 0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			layout, constraints);
		// The combo box column gets all the horizontal weight, so the label keeps its width while
		// the list widens with the dialog.
		add(p, getSpeciesList(), 1, 0, 1, 1, 1, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			layout, constraints);

		return p;
	}

	/**
	 * Returns a JPanel with delete and cancel buttons.
	 */
	protected JPanel getButtonPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout());
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}

	protected Border getBorder(String s) {
		LineBorder lb = new LineBorder(Colors.GREY);
      TitledBorder tb = new TitledBorder(lb, s);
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

	protected SpeciesComboBox getSpeciesList() {
		speciesList = new SpeciesComboBox();
		return speciesList;
	}

	/**
	 * Returns a button that cancels the species deletion.
	 */
	protected JButton getCancelButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) { cancel(); }
		};
		return createButton("SpeciesEditor.CancelButton",
			"images/cancel.gif", "Cancel", l, true);
	}

	/**
	 * Returns a button that deletes the selected species.
	 */
	protected JButton getOKButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) { deleteLater(); }
		};
		return createButton("SpeciesEditor.DeleteButton",
			"images/save.gif", "OK", l, true);
	}

	/**
	 * Writes every constraint field on each call, so one constraints object can be reused for many
	 * components without values carrying over from the previous call. setConstraints stores a
	 * copy, and every cell gets the 3-pixel CELL_INSETS.
	 */
	protected void add(JPanel container, JComponent c, int x, int y,
	int colspan, int rowspan, double wtx, double wty, int anchor, int fill,
	GridBagLayout layout, GridBagConstraints constraints) {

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

	protected JButton createButton(String key, String icon, String cmd,
	ActionListener listener, boolean fireOnEnter) {

		// The text lookup passes true, like the tooltip and mnemonic lookups; a null result skips
		// setText and leaves the button showing only its icon.
		String text = Resources.getInstance().getString(key + ".Text", true);
		String description = Resources.getInstance().getString(
			key + ".TooltipText", true);
		String value = Resources.getInstance().getString(
			key + ".Mnemonic", true);
		// -1 marks a missing mnemonic, so setMnemonic is skipped below.
		int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);

		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);
		if (listener != null) {
			button.addActionListener(listener);
		}
		if (icon != null) {
			button.setIcon(new ImageIcon(Resources.getResource(icon),
				description));
		}
		if (text != null) {
			button.setText(text);
		}
		if (mnemonic != -1) {
			button.setMnemonic(mnemonic);
		}
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setContentAreaFilled(false);

		if (fireOnEnter) {
			// Pressing Enter on a focused button calls doClick, which for the delete button runs
			// deleteLater just as a mouse click does.
			button.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						JButton b = (JButton)e.getSource();
						b.doClick();
					}
				}
			});
		}

		return button;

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

}
