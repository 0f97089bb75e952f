/*
 * Header strip of the wizard, showing the current step's title and description beside previous and
 * next buttons. The buttons send the commands "PREV" and "NEXT" to the listener given at
 * construction. reinit looks up both texts with keyPrefix and the step key, swaps in a new
 * description panel, and enables each button only when there is a step in that direction. suspend
 * and resume save and restore the two enabled states around a period where both must stay off.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WizardNavigationPanel extends JPanel {
	protected static final Font TITLE_FONT = new Font( "SansSerif", Font.BOLD, 14);
	protected static final Font FONT = new Font( "SansSerif", Font.PLAIN, 11);

	protected AbstractButton nextButton;
	protected AbstractButton prevButton;
	protected JLabel titleLabel;
	protected JPanel descriptionPanel;
	protected ActionListener listener;
	protected JPanel labelPanel;
	protected boolean nextState;
	protected boolean prevState;
	protected String keyPrefix;

	/**
	 * Creates a new WizardNavigationPanel object.
	 *
	 * @param keyPrefix
	 * @param listener
	 */
	public WizardNavigationPanel(String keyPrefix, ActionListener listener) {
		this.keyPrefix = keyPrefix;
		// Must be set before initButtonPanel, which registers this listener on both buttons.
		this.listener = listener;
		setBackground( LibraryWizard.WHITE);
		setLayout( new BorderLayout());
		labelPanel = initLabelPanel();
		add( labelPanel, BorderLayout.CENTER);
		add( initButtonPanel(), BorderLayout.EAST);
	}

	public void reinit( KeyPair key) {
		// With keyPrefix "Wizard" and current "Settings", the keys are "Wizard.Settings.Title" and
		// "Wizard.Settings.Description".
		String title = Resources.getInstance().getString( keyPrefix + "." + key.current + ".Title");
		String description = Resources.getInstance().getString( keyPrefix + "." + key.current + ".Description");
		titleLabel.setText( title);

		if ( descriptionPanel != null) {
			// Removes the previous description so only the new panel remains in the centre.
			labelPanel.remove( descriptionPanel);
		}

		descriptionPanel = AwtUtil.getTextPanel( description, 105);
		labelPanel.add( descriptionPanel, BorderLayout.CENTER);
		// nextState and prevState are not updated here; only suspend and setEnabledNext record
		// them.
		nextButton.setEnabled( (key.next != null));
		prevButton.setEnabled( (key.prev != null));
	}

	public void setEnabledNext( boolean enabled) {
		nextButton.setEnabled( enabled);
		// If called while suspended, the button turns on at once, and resume later restores this
		// same value.
		nextState = enabled;
	}

	/**
	 * Disables both buttons, remembering their state for {@link #resume()}.
	 */
	public void suspend() {
		// Calling suspend twice records the already disabled state, so the following resume leaves
		// both buttons off.
		nextState = nextButton.isEnabled();
		prevState = prevButton.isEnabled();
		nextButton.setEnabled( false);
		prevButton.setEnabled( false);
	}

	public void resume() {
		nextButton.setEnabled( nextState);
		prevButton.setEnabled( prevState);
	}

	protected JPanel initLabelPanel() {
		JPanel p = new JPanel();
		p.setOpaque( false);
		p.setBorder( new EmptyBorder( 5, 5, 20, 5));
		p.setLayout( new BorderLayout());
		titleLabel = getLabel( "", TITLE_FONT);
		titleLabel.setBorder( new EmptyBorder( 0, 0, 10, 0));
		// A placeholder until the first reinit replaces it.
		descriptionPanel = new JPanel();
		descriptionPanel.setOpaque( false);
		p.add( titleLabel, BorderLayout.NORTH);
		p.add( descriptionPanel, BorderLayout.CENTER);
		return p;
	}

	protected JLabel getLabel( String s, Font f) {
		JLabel l = new JLabel( s);
		l.setFont( f);
		return l;
	}

	protected JPanel initButtonPanel() {
		JPanel p = new JPanel();
		p.setBorder( new EmptyBorder( 5, 5, 5, 5));
		p.setOpaque( false);
		// One row with two cells; prev is added first, so it sits on the left.
		p.setLayout( new GridLayout( 1, 2, 3, 3));
		
		prevButton = addButton( "", Resources.getInstance().getString( "Wizard.NavigationPanel.PrevButton.Tooltip"), "prev.gif", "PREV", p);
		nextButton = addButton( "", Resources.getInstance().getString( "Wizard.NavigationPanel.NextButton.Tooltip"), "next.gif", "NEXT", p);
		
		return p;
	}

	protected AbstractButton addButton(String text, String description, String icon, String cmd, JComponent component) {
		JButton b = new JButton();
		// For example, "next.gif" becomes images/tools-next.gif, plus
		// images/tools-disabled-next.gif for the disabled state.
		_addButton( b, text, description, "tools-" + icon, "tools-disabled-" + icon, cmd, component);
		return b;
	}	

	protected void _addButton( AbstractButton button, String text, String description, String icon, String dicon, String cmd, JComponent component) {
		button.setActionCommand( cmd);
		button.setToolTipText( description);
		button.addActionListener( listener);
		button.setIcon( new ImageIcon( LibraryWizard.getResource( "images/" + icon), description));

		// A null disabled icon or null text leaves that property at Swing's default.
		if ( dicon != null) {
			button.setDisabledIcon( new ImageIcon( LibraryWizard.getResource( "images/" + dicon), description));
		}
		
		if ( text != null) {
			button.setText( text);
		}
		
		button.setFont( new Font( "SansSerif", Font.PLAIN, 10));
		button.setMargin( new Insets( 1, 2, 1, 3));
		button.setContentAreaFilled( false);
		// Each button starts enabled; reinit sets the real state for the step.
		button.setEnabled( true);
		button.setFocusPainted( true);
		button.setBorderPainted( false);

		component.add( button);
	}	
}
