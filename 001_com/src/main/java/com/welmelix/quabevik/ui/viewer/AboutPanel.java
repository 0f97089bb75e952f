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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AboutPanel extends JPanel {

	protected static final Font BOLD_FONT = new Font ("SansSerif", Font.BOLD, 11);
	protected static final Font FONT = new Font ("SansSerif", Font.PLAIN, 11);

	/**
	 * Assigned during construction by getVersionPanel, so it is non-null by the time reset can be
	 * called.
	 */
	protected JLabel firmwareVersionLabel;

	public AboutPanel() {
		super ();
		setLayout (new BorderLayout());
		setBackground (Colors.WHITE);
		add (getAboutLogo(), BorderLayout.NORTH);
		add (getTextPanel(), BorderLayout.CENTER);
		}

	
	/**
	 * Resets the about panel's state.  This currently just deals with the case of
	 * updating the firmware version label.
	 */
	public void reset() {
		// Rebuilds the same text getFirmwareVersionLabel produced, reading the firmware version
		// from Resources again.
		firmwareVersionLabel.setText(Resources.getInstance().getString("AboutPanel.FirmwareVersionHeaderText") + " " +
			Resources.getInstance().getFirmwareVersion());
		}
	

	protected JLabel getAboutLogo () {
		// The image is located by path through Resources.getResource.
		JLabel l = new JLabel (new ImageIcon (Resources.getResource ("images/about.jpg")));
		return l;
		}

	protected JPanel getTextPanel () {
		JPanel p = new JPanel ();
		// Not opaque, so the panel's white background shows through.
		p.setOpaque (false);
		p.setLayout (new BorderLayout ());
		p.add (getVersionPanel (), BorderLayout.NORTH);
		p.add (getCopyrightLabel (), BorderLayout.CENTER);
		return p;
		}

	protected JPanel getVersionPanel () {
		JPanel p = new JPanel ();
		p.setOpaque (false);
		p.setLayout (new FlowLayout (FlowLayout.LEFT));

                p.add (getVersionLabel ());
                // Kept in a field before it is added, so reset can reach the label later.
                firmwareVersionLabel = getFirmwareVersionLabel ();
                p.add (firmwareVersionLabel);

		return p;
		}

	protected JLabel getVersionLabel () {
		JLabel l = new JLabel ();
		l.setText (Resources.getInstance().getString ("AboutPanel.VersionHeaderText") + " " + Resources.getInstance().getVersion ());
		l.setBorder (new EmptyBorder(5, 8, 5, 5));
		l.setFont (BOLD_FONT);
		l.setForeground (Colors.GREY);
		return l;
		}

	protected JLabel getFirmwareVersionLabel () {
		JLabel l = new JLabel ();
		l.setText (Resources.getInstance().getString ("AboutPanel.FirmwareVersionHeaderText") + " " + Resources.getInstance().getFirmwareVersion ());
		l.setBorder (new EmptyBorder (5, 8, 5, 5));
		l.setFont (BOLD_FONT);
		l.setForeground (Colors.GREY);
		return l;
		}

	protected JLabel getCopyrightLabel () {
		JLabel l = new JLabel ();
		l.setBorder (new EmptyBorder (5, 8, 5, 5));
		StringBuffer b = new StringBuffer();
		b.append ("<html>");
		b.append (Resources.getInstance().getString ("AboutPanel.CopyrightHtml"));
		b.append ("<br>");
		b.append ("<center><b><u>").append (Resources.getInstance().getString ("AboutPanel.CreditsHeaderText")).append ("</u></b><br>");
        b.append ("Dr. Jane Sample<br>");
        b.append ("Tom Example<br>");
        b.append ("Ann (Bee) Placeholder<br>");
		b.append ("Mark Tester<br>");
		b.append ("Lisa Demo</center><br>");
		b.append ("</html>");
		l.setText (b.toString ());
		l.setFont (FONT);
		l.setForeground (Colors.BLACK);
		return l;
		}

	protected JPanel getButtonPanel () {
		JPanel p = new JPanel ();
		p.setOpaque (false);
		p.setLayout (new BorderLayout ());
		p.add (getCancelButton (), BorderLayout.NORTH);
		return p;
		}

	protected JButton getCancelButton () {
		ActionListener l = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// Asks the application view to close its current dialog.
				QuabevikUI.getView ().closeDialog ();
				}
			};
		return createButton (
			Resources.getInstance().getString ("AboutPanel.CancelButtonText"),
			Resources.getInstance().getString ("AboutPanel.CancelButtonTooltipText"),
			"images/cancel.gif",
			"CANCEL",
			KeyEvent.VK_C,
			l,
			true);
		}

	/**
	 * A null icon or null text leaves that part unset, and keyCode becomes the button's mnemonic.
	 */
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
		if (fireOnEnter) {
			// With fireOnEnter, pressing Enter while the button has focus calls doClick, which
			// fires the same action listeners as a mouse click.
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
		}
	}
