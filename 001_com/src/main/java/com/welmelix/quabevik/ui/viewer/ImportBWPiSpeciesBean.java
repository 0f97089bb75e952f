/*
 * Shows each user-defined species, sorted, next to its closest BWPi node match in a two-column
 * table where the match can be edited, then imports the paired species through the model. It runs
 * either as a dialog with OK and Cancel buttons or as a wizard page with a progress bar, chosen by
 * showButtons. The UI is built only once an install path is known, either at construction or in a
 * later preProcess. As a wizard page, the first postProcess starts ok() on its own thread and
 * vetoes navigation. The ImportListener callbacks then drive the progress bar and label.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.ImportListener;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.Invocation;
import com.welmelix.quabevik.util.StringUtil;
import com.welmelix.quabevik.util.bwpi.BWPiNode;
import com.welmelix.quabevik.util.bwpi.BWPiSpeciesHelper;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Imports User Defined Species in Quabevik into the BWPi database.
 *
 */

public class ImportBWPiSpeciesBean extends JPanel implements BWPiWizardPanel, ImportListener {

	protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);
	/**
	 * Header labels use this bold font in dark grey, while plain labels and the progress label use
	 * FONT.
	 */
	protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
	protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

	protected JTable table;
	protected DefaultTableModel tableModel;
	/**
	 * Picks the bottom panel: OK/Cancel buttons when true, a progress bar when false.
	 */
	protected boolean showButtons = true;
	protected JProgressBar progressBar;
	protected JLabel progressLabel;
	/**
	 * Makes sure postProcess starts the import only once.
	 */
	protected boolean imported = false;
	/**
	 * Prefix for progress messages, switched at the start of each counting phase by
	 * elementImportCount.
	 */
	protected String importAction;
	/**
	 * Count and total for the current phase only, used to work out the progress percent.
	 */
	protected int importCount;
	protected int importTotal;
	/**
	 * Told with the command "ImportComplete" once the import call returns without an exception.
	 */
	protected Invocation callback;
	/**
	 * Also what isEnabled reports, so the panel counts as enabled only once its UI is built.
	 */
	protected boolean initialized = false;

	public ImportBWPiSpeciesBean() {
		this(true);
	}

	public ImportBWPiSpeciesBean(boolean showButtons) {
		this.showButtons = showButtons;
		// Without an install path the panel stays empty, and preProcess tries again later.
		if (CrexProperties.getInstance().getInstallPath() != null) {
			init();
		}
	}

	/**
	 * The first call starts ok() on a new thread and throws a veto to keep the wizard on this
	 * page, and any later call returns with no veto.
	 */
	public void postProcess() throws BWPiWizardNavigationVeto {
		if (!this.imported) {
			// Set before the thread starts, so a repeated call cannot start a second import.
			this.imported = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					ok();
				}
			});
			t.start();
			throw new BWPiWizardNavigationVeto(this);
		}
	}

	public void preProcess() {
		Resources.log("ImportBWPiSpeciesBean.preProcess crexInstall=" + CrexProperties.getInstance().getInstallPath());
		if (!initialized && CrexProperties.getInstance().getInstallPath() != null) {
			init();
		}
	}

	public boolean isEnabled() {
		return initialized;
	}

	public void setCallback(Invocation callback) {
		this.callback = callback;
	}

	/**
	 * Pressed when user pressed "Cancel".
	 */

	public void cancel() {
		if (showButtons) {
			QuabevikUI.getView().closeDialog();
		}
	}

	/**
	 * Pressed when user presses "Ok".
	 */

	public void ok(){
		// Only rows where both the species and the node are non-null are imported, so species with
		// no match are left out.
		List<Species> l = new ArrayList<Species>();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			Species s = (Species) tableModel.getValueAt(i, 0);
			BWPiNode n = (BWPiNode) tableModel.getValueAt(i, 1);
			if (s != null && n != null) {
				// The BWPi id is worked out from the chosen node's path, not taken from the node
				// itself.
				s.setBWPiId(BWPiSpeciesHelper.getId(n.getPath()));
				l.add(s);
			}
		}
		try{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Passing this panel as the listener sends progress callbacks here, and the dialog
			// closes and the callback fires only if this call throws nothing.
			QuabevikUI.getModel().importBwpiSpecies(l.toArray(new Species[l.size()]), this);
			if (showButtons) {
				QuabevikUI.getView().closeDialog();
			}
			if (callback != null) {
				callback.actionPerformed(new ActionEvent(this, 0, "ImportComplete"));
			}
		} catch(Exception e) {
			// On failure the error dialog is shown, the dialog stays open and the callback is not
			// called.
			Resources.logStackTrace(e);
			String msg = Resources.getInstance().getString("Plugins.ImportBWPiSpeciesDialog.ImportError");
			JOptionPane.showMessageDialog(this, msg, Resources.getInstance().getString("Plugins.ImportBWPiSpeciesDialog.FrameTitle"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
		}finally{
			// The cursor is reset whether the import worked or failed.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	protected void init() {
		this.setBackground(Colors.LIGHT_GREY);
		this.setLayout(new BorderLayout());
		this.add(initTable(), BorderLayout.CENTER);
		this.add(initBottomPanel(), BorderLayout.SOUTH);
		this.initialized = true;
	}

	protected JPanel initTable() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setBorder(new EmptyBorder(5,5,5,5));
		p.setLayout(new BorderLayout());
		p.add(getTextPanel(), BorderLayout.NORTH);
		p.add(getTable(), BorderLayout.CENTER);
		return p;
	}

	protected JComponent getTable() {
		this.table = new JTable();
		populateTable();
		JScrollPane sp = new JScrollPane(table);
		return sp;
	}

	protected JPanel getTextPanel() {
		JPanel p = AwtUtil.getTextPanel(Resources.getInstance().getString("Plugins.ImportBWPiSpeciesDialog.Text"), 70);
		p.setBorder(new EmptyBorder(5,5,10,5));
		return p;
	}

	protected void populateTable() {
		try {
			Object[][] data = loadData();
			// The column headers come from a comma-separated resource, and there must be at least
			// two so that column 1 exists for the editor below.
			String[] columns = StringUtil.toArray(Resources.getInstance().getString("Plugins.ImportBWPiSpeciesDialog.Columns"), ",");
			this.tableModel = new DefaultTableModel(data, columns);
			table.setModel(this.tableModel);
			TableColumn c = table.getColumnModel().getColumn(1);
			// Column 1 holds the BWPiNode, and this editor lets the user change the suggested
			// match.
			c.setCellEditor(new BWPiTableCellEditor());
		} catch(Exception e) {
			// A failure is only logged, and the table is left without this model.
			Resources.logStackTrace(e);
		}
	}

	protected Object[][] loadData() throws Exception {
		Resources.log("ImportBWPiSpeciesBean.loadData");
		Species[] userSpecies = QuabevikUI.getModel().getUserDefinedSpecies();
		BWPiSpeciesHelper helper = BWPiSpeciesHelper.getInstance();

		// Sorting uses the natural order of Species, which sets the row order.
		Arrays.sort(userSpecies);
		Object[][] data = new Object[userSpecies.length][2];
		for (int i = 0; i < userSpecies.length; i++) {
			data[i][0] = userSpecies[i];
			// The match is found from the species description and may be null, in which case ok()
			// skips that row.
			data[i][1] = helper.getClosestMatch(userSpecies[i].getDescription());
			System.out.println(data[i][0] + " " + data[i][1]);
		}
		return data;
	}

	protected JPanel initBottomPanel() {
		if (showButtons) {
			return initButtons();
		} else {
			return initProgressPanel();
		}
	}

	protected JPanel initProgressPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		// The wide side insets keep the progress bar away from the panel edges.
		p.setBorder(new EmptyBorder(5, 40, 5, 40));;
		p.add(getProgressPanel(), BorderLayout.CENTER);
		return p;
	}

	/**
	 * Initializes the panel containing the OK/Cancel buttons.
	 */

	protected JPanel initButtons() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}

	/**
	 * Returns the "ok" button.
	 */

	protected JButton getOKButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Resources.log("OK");
				ok();
			}
		};
		return createButton("Plugins.ImportBWPiSpeciesDialog.OKButton", "images/save.gif", "SAVE", l, true);
	}

	/**
	 * Returns the "cancel" button.
	 */

	protected JButton getCancelButton() {
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Resources.log("CANCEL");
				cancel();
			}
		};
		return createButton("Plugins.ImportBWPiSpeciesDialog.CancelButton", "images/cancel.gif", "CANCEL", l, true);
	}

	protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {

		String text = Resources.getInstance().getString(key + ".Text", true);
		String description = Resources.getInstance().getString(key + ".TooltipText", true);
		String value = Resources.getInstance().getString(key + ".Mnemonic", true);
		// A missing mnemonic resource gives -1, so no mnemonic is set below.
		int mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);
		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);
		if (listener != null) {
			button.addActionListener(listener);
		}
		if (icon != null)
			button.setIcon((new ImageIcon(Resources.getResource(icon), description)));
		if (text != null)
			button.setText(text);
		if (mnemonic != -1)
			button.setMnemonic(mnemonic);

		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setContentAreaFilled(false);

		//support executing button by pressing return key
		if (fireOnEnter) {
			button.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						JButton b = (JButton) e.getSource();
						// doClick runs the same action listeners as a mouse click.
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

	protected JPanel getProgressPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		// Two rows: the bar above the status label.
		p.setLayout(new GridLayout(2, 1, 1, 1));
		p.add(getProgressBar());
		p.add(getProgressLabel());
		return p;
	}

	protected JProgressBar getProgressBar() {
		JProgressBar jp = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		jp.setValue(0);
		jp.setBackground(Colors.FAINT_BLUE);
		// Kept in a field so the import callbacks can update it.
		this.progressBar = jp;
		return jp;
	}

	protected JLabel getProgressLabel() {
		JLabel l = new JLabel("");
		l.setForeground(Colors.MGREY);
		l.setFont(FONT);
		this.progressLabel = l;
		return l;
	}

	public void importStarted() {
		progressLabel.setText("");
		Resources.log("BWPI Import Started");
	}

	public void elementImportCount(int count) {
		String importing = Resources.getInstance().getString("Plugins.BWPiWizard.ImportSpecies.ImportAction");
		String reassigning = Resources.getInstance().getString("Plugins.BWPiWizard.ImportSpecies.Reassigning");
		// The label alternates per phase: the first call (null) gives importing, the next gives
		// reassigning, and a call after reassigning goes back to importing.
		if (importAction != null && !importAction.equals(reassigning)) {
			importAction = reassigning;
		} else {
			importAction = importing;
		}
		progressBar.setValue(0);
		// Counting restarts from zero for each phase.
		importCount = 0;
		importTotal = count;
		Resources.log("BWPI Importing " + count);
	}

	public void elementImported(String msg) {
		importCount++;
		// Progress is scaled to 90 so that only importComplete shows 100, for example 3 of 10
		// gives ceil(27.0) = 27. A total of 0 gives an infinite ratio that casts to
		// Integer.MAX_VALUE, and the check below caps it at 100.
		int percent = (int) Math.ceil(90.0 * ((double) importCount / importTotal));
		if (percent > 100)
			percent = 100;
		msg = importAction + " " + msg;
		// The update is posted to run later by method name, so renaming updateImportStatus or
		// changing its parameters would break this call.
		AwtUtil.invokeLater(this, "updateImportStatus", new Integer(percent), msg);
	}

	public void importComplete() {
		progressBar.setValue(100);
		progressLabel.setText(Resources.getInstance().getString("Plugins.BWPiWizard.ImportSpecies.ImportComplete"));
		Resources.log("BWPI Import Complete");
	}

	public void updateImportStatus(Integer percent, String msg) {
		progressBar.setValue(percent.intValue());
		// Messages are cut to 50 characters so the label stays short.
		progressLabel.setText(StringUtil.truncate(msg, 50));
	}

	/**
	 * Repeats the sort and closest-match lookup of loadData without any UI, discards the matches
	 * and prints any exception.
	 */
	public static final void main(String[] args) {
		try {
			DataAccessBridge dab = new DataAccessBridge(null, false);
			Species[] userSpecies = dab.getUserDefinedSpecies();
			BWPiSpeciesHelper helper = BWPiSpeciesHelper.getInstance();

			Arrays.sort(userSpecies);
			for (int i = 0; i < userSpecies.length; i++) {
				String s = userSpecies[i].getDescription();
				BWPiNode n = helper.getClosestMatch(userSpecies[i].getDescription());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
