/*
 * Shows numbered alerts one page at a time, loading each from a URL made by filling the alert
 * number into a template from Resources. Display starts at minAlert, and the previous and next
 * buttons step through pages up to maxAlert. setPage keeps the current page, the highest page
 * seen, the title label and the button states in step. The Cancel button passes the checkbox state
 * and the highest page viewed to the application view.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class AlertsPanel extends JPanel implements ActionListener {

	protected static final Font BOLD_FONT = new Font ("SansSerif", Font.BOLD, 11);
	protected static final Font FONT = new Font ("SansSerif", Font.PLAIN, 11);

	/**
	 * Shows the current alert's title once setPage has run.
	 */
	protected JLabel alertLabel;
	protected int minAlert;
	protected int maxAlert;
	/**
	 * Number of the alert currently on screen.
	 */
	protected int viewing;
	/**
	 * Highest alert number shown so far; it starts at 0 and is passed on when Cancel is pressed.
	 */
	protected int maxViewed;
	protected JTextPane alertPane;
	protected AbstractButton nextButton;
	protected AbstractButton prevButton;
	/**
	 * Each template has a {0} placeholder that is replaced with the alert number.
	 */
	protected String uriTemplate = Resources.getInstance ().getString ("Resource.Alerts.TemplateURI");
	protected String titleTemplate = Resources.getInstance ().getString ("AlertPanel.TitleTemplate");
	protected boolean showAtStartup;
	protected JCheckBox optionsBox;

//---------------------------------------------------------------------------------------------------
public AlertsPanel (boolean showAtStartup, int minAlert, int maxAlert) {
	super ();
	Resources.log ("min " + minAlert + " max " + maxAlert);
	this.showAtStartup = showAtStartup;
	this.minAlert = minAlert;
	this.maxAlert = maxAlert;
	setLayout (new BorderLayout ());
	setBackground (Colors.WHITE);
	// Creates alertLabel, prevButton and nextButton. The setPage call inside getAlertsPanel needs
	// all three, so this panel must be built first.
	add (getNavigationPanel(), BorderLayout.NORTH);
	add (getAlertsPanel(), BorderLayout.CENTER);
	add (getButtonPanel(), BorderLayout.SOUTH);
	} // AlertsPanel


//---------------------------------------------------------------------------------------------------
public void actionPerformed (ActionEvent e) {
	if (e.getActionCommand ().equals ("NEXT")) {
		int next = viewing + 1;
		// Next stops at maxAlert: with maxAlert 5 and viewing 5, next would be 6, so nothing
		// happens.
		if (next <= maxAlert) {
			setPage (next);
			}
		}
	else if (e.getActionCommand ().equals ("PREV")) {
		int prev = viewing - 1;
		// Previous never goes below alert 1.
		if (prev > 0) {
			setPage (prev);
			}
		}
	} // actionPerformed


//---------------------------------------------------------------------------------------------------
protected void resetNavButtons (int i) {
	// Both buttons are enabled, then each is disabled at its end: previous at alert 1, next at or
	// beyond maxAlert.
	nextButton.setEnabled (true);
	prevButton.setEnabled (true);
	if (i == 1) {
		prevButton.setEnabled (false);
		}
	if (i >= maxAlert) {
		nextButton.setEnabled (false);
		}
	} // resetNavButtons


//---------------------------------------------------------------------------------------------------
protected String getUri (int alert) {
	Object[] args = new Object[1];
	// The number is passed as a string so MessageFormat inserts it without locale grouping. A
	// numeric argument such as 1000 would be formatted as "1,000" in many locales.
	args[0] = String.valueOf(alert);
	return MessageFormat.format (uriTemplate, args);
	} // getUri


//---------------------------------------------------------------------------------------------------
protected String getTitle (int alert) {
	Object[] args = new Object[1];
	args[0] = String.valueOf(alert);
	return MessageFormat.format (titleTemplate, args);
	} // getTitle


//---------------------------------------------------------------------------------------------------
protected void setPage (int alert) {
	viewing = alert;
	// maxViewed only grows, so going back to earlier alerts leaves it unchanged.
	maxViewed = Math.max (maxViewed, alert);
	String uri = getUri (alert);
	try {
		// The buttons and title are updated before the page loads, so they show the new alert
		// number even if loading throws.
		resetNavButtons (alert);
		alertLabel.setText (getTitle (alert));
		// A malformed URL or a failed load raises an IOException, which is logged and not
		// rethrown.
		alertPane.setPage (new URL (uri));
		}
	catch (IOException e) {
		Resources.logStackTrace (e);
		}
	} // setPage


//---------------------------------------------------------------------------------------------------
protected JPanel getAlertsPanel () {
	JPanel p = new JPanel ();
	p.setBackground (Colors.WHITE);
	alertPane = new JTextPane ();
	alertPane.setBorder (new EmptyBorder(5, 5, 5, 3));
	alertPane.setEditable (false);
	JScrollPane js = new JScrollPane ();
	js.getViewport().add (alertPane);
	// Loads the first alert straight away, which relies on the navigation panel having been built
	// already.
	setPage (minAlert);
	p.setLayout (new BorderLayout ());
	p.add (js, BorderLayout.CENTER);
	return p;
	} // getAlertsPanel


//---------------------------------------------------------------------------------------------------
protected JLabel getAlertLabel () {
	JLabel l = new JLabel ();
	// This starting text is overwritten with the alert title when getAlertsPanel calls setPage
	// during construction.
	l.setText (Resources.getInstance().getString ("AboutPanel.FirmwareVersionHeaderText") + " " + Resources.getInstance().getFirmwareVersion ());
	l.setBorder (new EmptyBorder (5, 8, 5, 5));
	l.setFont (BOLD_FONT);
	l.setForeground (Colors.GREY);
	return l;
	} // getAlertLabel


//---------------------------------------------------------------------------------------------------
protected JPanel getNavigationPanel () {
	JPanel p = new JPanel ();
	p.setOpaque (false);
	p.setLayout (new BorderLayout ());
	alertLabel = getAlertLabel ();
	p.add (alertLabel, BorderLayout.WEST);
	p.add (getNavButtons(), BorderLayout.EAST);
	return p;
	} // getNavigationPanel


//---------------------------------------------------------------------------------------------------
protected JPanel getNavButtons () {
	JPanel p = new JPanel ();
	p.setOpaque (false);
	p.setLayout (new FlowLayout ());
	// Empty text means only the icons show. addNavButton adds the "images/tools-" and
	// "images/tools-disabled-" prefixes to these file names.
	prevButton = addNavButton ("", Resources.getInstance ().getString ("AlertPanel.PrevButton.Tooltip"), "prev.gif", "PREV", p);
	nextButton = addNavButton ("", Resources.getInstance ().getString ("AlertPanel.NextButton.Tooltip"), "next.gif", "NEXT", p);
	return p;
	} // getNavButtons


//---------------------------------------------------------------------------------------------------
protected JPanel getButtonPanel () {
	JPanel p = new JPanel ();
	p.setOpaque (false);
	p.setLayout (new FlowLayout ());
	p.add (getOptionBox());
	p.add (getCancelButton());
	return p;
	}


//---------------------------------------------------------------------------------------------------
protected JCheckBox getOptionBox () {
	optionsBox = new JCheckBox (Resources.getInstance().getString ("AlertPanel.DontShowMessage"));
	// The box starts checked when showAtStartup is true.
	optionsBox.setSelected (showAtStartup);
	optionsBox.setBackground (Colors.WHITE);
	optionsBox.setFont (FONT);
	return optionsBox;
	}


//---------------------------------------------------------------------------------------------------
protected JButton getCancelButton () {
	ActionListener l = new ActionListener () {
		public void actionPerformed (ActionEvent e) {
			// Closing hands the checkbox state and the highest alert viewed to the application
			// view.
			QuabevikUI.getView ().updateAlerts (optionsBox.isSelected (), maxViewed);
			}
		};
	return createButton (
		Resources.getInstance().getString ("AlertPanel.CancelButton.Text"),
		Resources.getInstance().getString ("AlertPanel.CancelButton.Tooltip"),
		"images/cancel.gif",
		"CANCEL",
		KeyEvent.VK_C,
		l,
		true);
	} // getCancelButton


//---------------------------------------------------------------------------------------------------
protected JButton createButton (String text, String description, String icon, String cmd, int keyCode, ActionListener listener, boolean fireOnEnter) {
	JButton button = new JButton ();
	button.setActionCommand (cmd);
	button.setToolTipText (description);
	button.addActionListener (listener);
	if (icon != null) {
		button.setIcon (new ImageIcon (Resources.getResource (icon), description));	
		}
	if (text != null) {
		button.setText (text);
		}
	button.setMnemonic (keyCode);
	button.setFont (new Font ("SansSerif", Font.PLAIN, 10));
	button.setMargin (new Insets (1, 2, 1, 3));
	button.setBackground (Colors.WHITE);
	// With fireOnEnter, pressing Enter on the focused button clicks it.
	if (fireOnEnter) {
		button.addKeyListener (new KeyAdapter () {
			public void keyPressed (KeyEvent e) {
				if (e.getKeyCode () == KeyEvent.VK_ENTER) {
					JButton b = (JButton)e.getSource ();
					b.doClick ();
					}
				}
			} );
		}
	return button;
	} // createButton


//-----------------------------------------------------------------------------------
protected AbstractButton addNavButton (String text, String description, String icon, String cmd, JComponent component) {
	JButton button = new JButton ();
	button.setActionCommand (cmd);
	button.setToolTipText (description);
	// Clicks go to this panel's actionPerformed, which tells the two buttons apart by the action
	// commands "NEXT" and "PREV".
	button.addActionListener (this);
	button.setIcon (new ImageIcon (Resources.getResource ("images/tools-" + icon), description));
	// A separate disabled icon is shown when resetNavButtons disables the button.
	button.setDisabledIcon (new ImageIcon (Resources.getResource ("images/tools-disabled-" + icon), description));
	button.setText (text);
	button.setFont (new Font ("SansSerif", Font.PLAIN, 10));
	button.setMargin (new Insets (1, 2, 1, 3));
	button.setContentAreaFilled (false);
	button.setEnabled (true);
	button.setFocusPainted (true);
	button.setBorderPainted (false);
	component.add (button);
	return button;
	} // addNavButton


	} // class AlertsPanel
