/*
 * Shows a two-tab preferences panel, with application settings in tab 0 and device settings in tab
 * 1. The bean for tab 1 is chosen by the runtime type of BaseQuabevik.getQuabevik().
 * quabevikConnected records whether device state is live; it gates saving the device settings and
 * is set both by stateChanged when it rebuilds tab 1 and by the loadedState callback. OK saves and
 * then closes the dialog, while Cancel closes it without saving.
 */
package com.welmelix.quabevik.ui.viewer;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;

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
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PropertiesBean extends JPanel implements ChangeListener, QuabevikPrefsListener {
	protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);
	protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
	protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	
	/**
	 * Remains null if no device of a known type was present when tab 1 was built.
	 */
	protected RBPropertiesBean rbPrefs;
	protected ApplicationPropertiesBean uiPrefs;

	protected JTabbedPane tabbedPane;
	protected boolean quabevikConnected = false;
	
	public PropertiesBean() {
		init();
	}
	
	/**
	 * If this changes the selection, the change listener runs and resets uiPrefs.
	 */
	public void reset() {
		quabevikConnected = false;
		tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Application settings are always saved, but device state is saved only while a device is
	 * connected.
	 */
	public void savePrefs() {
		uiPrefs.savePrefs();
		if (quabevikConnected) {
			rbPrefs.saveState();
		}
		QuabevikUI.getView().closeDialog();
	}

	public void stateChanged(ChangeEvent e) {		
		// When selecting the Quabevik tab while not yet connected, check if we have a
		// live Quabevik connected. If so, rebuild the Quabevik tab and load its state.
		if (tabbedPane.getSelectedIndex() == 1 && ! quabevikConnected) {
			Resources.log("Quabevik tab selected but no RB hooked up to it yet");
			BaseQuabevik rb = BaseQuabevik.getQuabevik();
			if (rb == null) {
				QuabevikUI.showError(Resources.getInstance().getString("PrefsDialog.Error.NoQuabevik"),
						Resources.getInstance().getString("PrefsDialog.TitleBar.Title"));
				tabbedPane.setSelectedIndex(0);
			} else if (rbPrefs == null || (rb instanceof Quabevik && rbPrefs instanceof RB2PropertiesBean) ||
					(rb instanceof Quabevik2 && rbPrefs instanceof RB1PropertiesBean)) {
				// The tab is rebuilt when no bean exists or the bean type does not match the
				// device, for example a Quabevik device with an RB2 bean. Clearing rbPrefs lets
				// initQuabevikPanel create a fresh bean, and the re-added tab lands back at index
				// 1. Setting the flag before setSelectedIndex(1) keeps the nested change event out
				// of this branch.
				rbPrefs = null;
				quabevikConnected = true;
				tabbedPane.removeTabAt(1);
				tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.Title"), 
						new ImageIcon(Resources.getResource("images/rbird.gif")),
						initQuabevikPanel(), 
						Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.TooltipText"));	
				tabbedPane.setSelectedIndex(1);		
			} 
			// Reached whether the bean was rebuilt or reused, so any existing device bean is reset
			// whenever tab 1 is entered unconnected.
			if (rbPrefs != null) {
				rbPrefs.reset();
			}
		} else if (tabbedPane.getSelectedIndex() == 0) {
			Resources.log("Application tab selected");
			uiPrefs.reset();
		}
	}
	
	@Override
	public void loadedState(boolean success) {
		quabevikConnected = success;
		if (!success) {
			AwtUtil.invokeLater(this, "reset");
		}
	}

	protected void init() {
		setBackground(Colors.LIGHT_GREY);
		
		setLayout(new BorderLayout());
		add(initTabs(), BorderLayout.CENTER);
		add(initButtons(), BorderLayout.SOUTH);
	}
	
	protected JPanel initTabs() {	
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		p.setLayout(new BorderLayout());

		tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.UIPrefsTab.Title"), 
				new ImageIcon(Resources.getResource("images/edit.gif")), 
				initUIPanel(), 
				Resources.getInstance().getString("PrefsDialog.UIPrefsTab.TooltipText"));	
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.Title"), 
				new ImageIcon(Resources.getResource("images/rbird.gif")), 
				initQuabevikPanel(), 
				Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.TooltipText"));	
		
		tabbedPane.setFont(FONT);
		tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
		tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
		tabbedPane.addChangeListener(this);

		p.add(tabbedPane, BorderLayout.CENTER);
		return p;
	}
	
	protected JPanel initUIPanel() {
		uiPrefs = new ApplicationPropertiesBean();
		return uiPrefs;
	}
	
	/**
	 * A null device fails both instanceof tests, so rbPrefs keeps its current value, which is null
	 * on the first call.
	 */
	protected JPanel initQuabevikPanel() {
		BaseQuabevik rb = BaseQuabevik.getQuabevik();
		
		if (rb instanceof Quabevik) {
			rbPrefs = new RB1PropertiesBean(this);
		} else if (rb instanceof Quabevik2) {
			rbPrefs = new RB2PropertiesBean(this);
		} 
		return rbPrefs;
	}
	
	protected JPanel initButtons() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}
	
	protected JButton getOKButton() {
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Resources.log("OK");
				savePrefs();
			}
		};
		return createButton("PrefsDialog.OKButton", "images/save.gif", "SAVE", l, true);
	}
	
	protected JButton getCancelButton() {
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {	
				Resources.log("CANCEL");
				QuabevikUI.getView().closeDialog();
			}
		};
		return createButton("PrefsDialog.CancelButton", "images/cancel.gif", "CANCEL", l, true);
	}

	/**
	 * Works like the print panel's button factory, except that a null listener is skipped.
	 */
	protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
		String text = Resources.getInstance().getString(key + ".Text", true);
		String description = Resources.getInstance().getString(key + ".TooltipText", true);
		String value = Resources.getInstance().getString(key + ".Mnemonic", true);
		int mnemonic = (value == null ? -1 : AwtUtil.getKeyCode(value));

		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);
		if (listener != null) {
			button.addActionListener(listener);
		}

		if (icon != null) {
			button.setIcon(new ImageIcon(Resources.getResource(icon), description));
		}
		if (text != null) {
			button.setText(text);
		}
		if ((mnemonic != -1)) {
			button.setMnemonic(mnemonic);
		}
		
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setContentAreaFilled(false);
		
		if (fireOnEnter) {
			button.addKeyListener(new KeyAdapter() {
				@Override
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
	 * Gives a label the bold header font in dark grey.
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
