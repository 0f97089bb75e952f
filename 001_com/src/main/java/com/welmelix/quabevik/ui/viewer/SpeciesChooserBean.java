/*
 * Builds a panel that lists species in a multi-select list, with directions above and OK and
 * Cancel buttons below, for use inside a dialog that the view opens and closes. Both buttons close
 * the dialog through QuabevikUI.getView().closeDialog(), and Cancel sets the cancelled flag before
 * doing so. Once the dialog is closed, callers read getSelectedSpecies, which depends on
 * speciesBox having been assigned while init built the list.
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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * UI component for choosing species.
 */
public class SpeciesChooserBean extends GradientPanel {

   protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

   protected JList speciesBox;
	protected JButton cancelButton;
	protected JButton okButton;

   /**
    * Only cancel sets this flag, and nothing resets it; once it is true, getSelectedSpecies
    * answers null instead of the selection.
    */
   protected boolean cancelled = false;

	/**
	 * Constructor.
	 */
   public SpeciesChooserBean(Species[] species) {
      super(Colors.LIGHT_GREY, Colors.WHITE, 1);
      // init must run here, because speciesBox, okButton and cancelButton are assigned only while
      // it builds the child components.
      init(species);
   }

	/**
	 * Cancels the species chooser.
	 */
   public void cancel() {
		// The flag is set before the dialog closes, so a caller that reads getSelectedSpecies
		// right after the dialog returns already sees the cancellation.
		cancelled = true;
      QuabevikUI.getView().closeDialog();
   }

	/**
	 * Accepts the chosen species.
	 */
   public void ok() {
      QuabevikUI.getView().closeDialog();
   }

   /**
    * Returns null after a cancel. Otherwise it copies the selected values into a Species array in
    * increasing list index order, so an OK with nothing selected gives an empty array rather than
    * null.
    */
   public Species[] getSelectedSpecies() {
      if (!cancelled) {
         Object[] selected = speciesBox.getSelectedValues();
         Species[] species = new Species[selected.length];
         for (int i = 0; i < selected.length; i++) {
            species[i] = (Species) selected[i];
         }
         return species;
      }
      return null;
   }

	/**
	 * Initializes UI elements.
	 */
	protected void init(Species[] species) {
		JPanel p = new JPanel();
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		// This panel is left non-opaque, like the button panel, so the gradient painted by
		// GradientPanel shows through behind the contents.
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(getDirections(), BorderLayout.NORTH);
		p.add(getChooser(species), BorderLayout.CENTER);
		p.add(getButtonPanel(), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(p, BorderLayout.CENTER);
	}

   protected JPanel getDirections() {
      JPanel p = AwtUtil.getTextPanel(Resources.getInstance().getString(
         "ExportBean.SpeciesChooser.Directions"), 40, 0, 11, Colors.DGREY);
      p.setBorder(new EmptyBorder(0, 2, 10, 2));
      return p;
   }

	/**
	 * Returns a JList listing the given species.
	 */
	protected JList getChooser(Species[] species) {
		JList jl = new JList();
		jl.setFont(FONT);
		jl.setBackground(Colors.WHITE);
		jl.setCellRenderer(new SpeciesListCellRenderer());
		jl.setListData(species);
      // The list is stored in the field as a side effect; getSelectedSpecies reads this field, so
      // it only works after getChooser has run.
      speciesBox = jl;
		return jl;
	}

	/**
	 * Returns a JPanel with OK and cancel buttons.
	 */
	protected JPanel getButtonPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}

	/**
	 * Returns a button that cancels the species chooser.
	 */
	protected JButton getCancelButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) { cancel(); }
		};
		cancelButton = createButton("ExportBean.CancelButton",
			"images/cancel.gif", "Cancel", l, true);
		return cancelButton;
	}

	/**
	 * Returns a button that accepts the species chosen.
	 */
	protected JButton getOKButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) { ok(); }
		};
		okButton = createButton("ExportBean.OKButton",
			"images/ok.gif", "OK", l, true);
		return okButton;
	}

	/**
	 * Returns a resource icon.
	 */
	protected Icon getIcon(String icon) {
		return new ImageIcon(Resources.getResource(icon));
	}

	/**
	 * Creates a button.
	 */
	protected JButton createButton(String key, String icon, String cmd,
	ActionListener listener, boolean fireOnEnter) {

		String text = Resources.getInstance().getString(key + ".Text");
		String description = Resources.getInstance().getString(
			key + ".TooltipText", true);
		String value = Resources.getInstance().getString(
			key + ".Mnemonic", true);
		// When no mnemonic resource exists, the value is -1, and the check further down uses that
		// to skip setMnemonic.
		int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);

		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);
		if (listener != null) {
			button.addActionListener(listener);
		}
		if (icon != null) {
			// The tooltip text also serves as the icon description, and it is null when no tooltip
			// resource exists.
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
			// Pressing Enter while the button has focus calls doClick, which runs the same
			// ActionListener as a mouse click.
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

}
