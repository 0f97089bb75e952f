package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.VisitImportListener;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.calendar.CalendarModel;
import com.welmelix.quabevik.ui.calendar.CalendarNavigatorBean;
import com.welmelix.quabevik.ui.calendar.CalendarSelectionListener;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.DateRange;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * 
 * A bean that enables the user to import selected visits from a selected data
 * file. It contains a calendar navigator which is used to select visits by 
 * date and a selector for summaries of the visits. This bean extends 
 * JPanel and the instance variables represent components contained in the panel.
 *
 */
public class VisitImportBean extends JPanel
		implements CalendarSelectionListener, ActionListener, VisitImportListener {

	/** A calendar navigator shown on the UI */
	protected CalendarNavigatorBean 	calendarBean;
	
	/** A selector shown on the UI with a summary of the selected visits */
	protected SummarySelectorBean 		selectionBean;
	
	/** The data model the visits are read from and imported through */
	protected DataModel 				dataModel;
	
	/** A model for a calendar used to select visits by date */
	protected CalendarModel 			calendarModel;
	
	/** The data file path associated with the visits shown in the main panel */
	protected String 					datPath;
	
	/**
	 * Instantiates a new import bean for importing visits from the 
	 * identified data file.
	 * 
	 * @param 	cm			the calendar model
	 * @param 	model		the data model
	 * @param 	datPath		the data path
	 */
	public VisitImportBean(CalendarModel cm, DataModel model, String datPath) {
		// The fields must be assigned before init runs, because init builds the summary selector
		// from dataModel and the label panel from datPath.
		this.dataModel = model;
		this.calendarModel = cm;
		this.datPath = datPath;
		init(calendarModel);		
	}
	
	/** @see CalendarSelectionListener#dateSelected(CalendarDate) */
	public void dateSelected(CalendarDate calDate) {
		Resources.log("VisitImport - date selected " + calDate.toString());
		try {
			// A failed lookup is only logged. The user gets no message, and the summary selector
			// is left as it was.
			Visit[] visits = dataModel.getVisits(calDate);
			selectionBean.addVisits(visits);
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

	/** @see CalendarSelectionListener#additionalDateSelected(CalendarDate) */
    public void additionalDateSelected(CalendarDate calDate) {
    	Resources.log("VisitImport - additional date selected " + calDate.toString());
    	try {
    		Visit[] visits = dataModel.getVisits(calDate);
    		selectionBean.addVisits(visits);		
    	}
    	catch (Exception e) {
    		Resources.logStackTrace(e);
    	}
    }

	/** @see CalendarSelectionListener#dateRangeSelected(CalendarDate, CalendarDate) */
    public void dateRangeSelected(CalendarDate firstDate, CalendarDate lastDate) {
    	Resources.log("VisitImport - range selected " + firstDate + " to " + lastDate);
    	try {
    		Visit[] visits = dataModel.getVisits(new DateRange(firstDate, lastDate));
    		selectionBean.addVisits(visits);
    	}
    	catch (Exception e) {
    		Resources.logStackTrace(e);
    	}
    }
    
	/** @see ActionListener#actionPerformed(ActionEvent) */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		Resources.log("VisitImport " + cmd);
		// These strings must match the action commands given in getOKButton and getCancelButton.
		// Any other command is ignored.
		if (cmd.equals("CANCEL")) { 
			QuabevikUI.getView().closeDialog();
		}
		else if (cmd.equals("IMPORT")) {
			doImport();
		}
	}
	
	/** @see VisitImportListener#editAndSaveVisit(Visit) */
	public void editAndSaveVisit(Visit visit) {
		QuabevikUI.getView().showVisitEditor(visit, this, true);
		Resources.log("VisitImportBean - editing visit info: " + visit);
	}
	
	/**
	 * A visit that already exists was selected for import and the
	 * user must select how to handle this situation.  The return value is
	 * one of the following:
	 * <br>
	 * <br>
	 * 0 - continue<br>
	 * 1 - skip<br>
	 * 2 - cancel<br>
	 * 
	 * @param 	visit		the visit that already exists
	 * 
	 * @return	an integer value identifying the continuation
	 */
	public int visitAlreadyExists(Visit visit) {
		Resources.log("VisitImport - visit already exists " + visit);
		String msg = formatMessage(visit, Resources.getInstance().getString("ImportBean.VisitExists.Text"));
		String title = Resources.getInstance().getString("ImportBean.VisitExists.Title");
		String option0 = Resources.getInstance().getString("ImportBean.VisitExists.Continue.Text");
		String option1 = Resources.getInstance().getString("ImportBean.VisitExists.Skip.Text");
		String option2 = Resources.getInstance().getString("ImportBean.VisitExists.Cancel.Text");
		// Any value other than 0 or 1 from the options dialog is treated as cancel (2).
		int rc = QuabevikUI.showOptions(msg, title, option0, option1, option2);
		if (rc == 0) {
			return 0;
		}
		if (rc == 1) {
			return 1;
		}
		return 2;		
	}
	
	/**
	 * One of the visits contained inconsistent or corrupt data and the user
	 * must select how to handle this situation. The return value is
	 * one of the following:
	 * <br>
	 * <br>
	 * 0 - continue<br>
	 * 1 - skip<br>
	 * 2 - cancel<br>
	 * 
	 * @param 	visit		the corrupt visit
	 * 
	 * @return	an integer value identifying the continuation
	 */
	public int badVisitData(Visit visit) {
		Resources.log("VisitImport - bad visit data " + visit);
		String msg = formatMessage(visit, Resources.getInstance().getString("ImportBean.BadVisitData.Text"));
		String title = Resources.getInstance().getString("ImportBean.BadVisitData.Title");
		String option0 = Resources.getInstance().getString("ImportBean.BadVisitData.Continue.Text");
		String option1 = Resources.getInstance().getString("ImportBean.BadVisitData.Skip.Text");
		String option2 = Resources.getInstance().getString("ImportBean.BadVisitData.Cancel.Text");
		// Any value other than 0 or 1 from the options dialog is treated as cancel (2).
		int rc = QuabevikUI.showOptions(msg, title, option0, option1, option2);
		if (rc == 0) {
			return 0;
		}
		if (rc == 1) {
			return 1;
		}
		return 2;
	}
	
	/** @see VisitImportListener#importError(Exception) */
	public void importError(Exception cause) {
		Resources.log("VisitImport - import error");
		Resources.logStackTrace(cause);
		QuabevikUI.showError(Resources.getInstance().getString("ImportBean.Error.Text"),
							  Resources.getInstance().getString("ImportBean.Error.Title"));
	}
	
	/** @see VisitImportListener#importComplete() */
	public void importComplete() {
		Resources.log("VisitImport - visit complete");
		QuabevikUI.showMessage(Resources.getInstance().getString("ImportBean.ImportComplete.Text"),
				Resources.getInstance().getString("ImportBean.ImportComplete.Title"));
		// The completion message is shown before the dialog is closed.
		QuabevikUI.getView().closeDialog();
	}
	
	/** @see VisitImportListener#importCancelled() */
	public void importCancelled() {
		Resources.log("VisitImport - import cancelled");
		QuabevikUI.showMessage(Resources.getInstance().getString("ImportBean.ImportCancelled.Text"),
				Resources.getInstance().getString("ImportBean.ImportCancelled.Title"));
		// The cancellation message is shown before the dialog is closed.
		QuabevikUI.getView().closeDialog();
	}
	
	/**
	 * Formats the passed string using the data in the passed visit.
	 * 
	 * <ul>
	 * <li> {0} the location description (or NULL)
	 * <li> {1} the date time
	 * </ul>
	 * 
	 * @param 	visit		a reference to the visit object
	 * @param 	msg			the message
	 * 
	 * @return	the formatted string
	 */
	protected String formatMessage(Visit visit, String msg) {
		Object[] args = new Object[2];
		// A visit without a location still formats, with the literal text "NULL" in place of {0}.
		args[0] = ((visit.getLocation() == null) ? "NULL" : visit.getLocation().getDescription());
		args[1] = Resources.getInstance().getDisplayDateTime(visit.getDate(), visit.getTimeZone());
		// Because MessageFormat is used, single quotes in the resource text act as escapes. A
		// pattern such as "{0} at {1}" becomes the location description, then " at ", then the
		// display date and time.
		return(MessageFormat.format(msg, args));
	}
	
	/**
	 * Imports the visits selected by the user.
	 */
	protected void doImport() {
		try {
			Visit[] visits = selectionBean.getSelectedVisits();
			// With nothing selected, importVisits is never called. The user is asked to pick at
			// least one visit, and the dialog stays open.
			if (visits.length > 0) {
				// This bean is passed as the listener, so the import reports back through
				// visitAlreadyExists, badVisitData, importError, importComplete and
				// importCancelled.
				dataModel.importVisits(QuabevikUI.getModel(), visits, this);
			}
			else {
				/*
				 * Let the user know to select at least one visit (date).
				 */
				QuabevikUI.showError(Resources.getInstance().getString("ImportBean.Error.NoVisits.Text"),
						  			  Resources.getInstance().getString("ImportBean.Error.Title"));
			}
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
			QuabevikUI.showError(Resources.getInstance().getString("ImportBean.Error.Text"),
						          Resources.getInstance().getString("ImportBean.Error.Title"));
		}
	}
	
	/**
	 * Constructs the UI.
	 * 
	 * @param 	calendarModel 	the calendar model for the calendar navigator 
	 */
	protected void init(CalendarModel calendarModel) {
		setBackground(Colors.LIGHT_GREY);
		setLayout(new BorderLayout(0, 0));
		JScrollPane sp = new JScrollPane(getSummarySelectorBean());
		// Each arrow or wheel step scrolls 20 and each page step scrolls 200.
		sp.getVerticalScrollBar().setUnitIncrement(20);
		sp.getVerticalScrollBar().setBlockIncrement(200);
		add(getTextPanel(), BorderLayout.NORTH);
		add(sp, BorderLayout.CENTER);
		add(getCalendarPanel(calendarModel), BorderLayout.WEST); 
		add(getButtonPanel(), BorderLayout.SOUTH);
	}
	
	/**
	 * Returns an initialized panel that is used to display the import
	 * instructions and the import label.
	 * 
	 * @return	a panel
	 */
	protected JPanel getTextPanel() {
		JPanel p = new JPanel();
		p.setBackground(Colors.FAINT_BLUE);
		p.setLayout(new BorderLayout());
		p.add(getInstructionsPanel(), BorderLayout.CENTER);
		p.add(getLabelPanel(), BorderLayout.SOUTH);
		return p;
	}
	
	/**
	 * Returns an initialized panel that is used to display the import instructions.
	 * 
	 * @return	a panel
	 */
	protected JPanel getInstructionsPanel() {
		JPanel p = AwtUtil.getTextPanel(Resources.getInstance().getString("ImportBean.Instructions"), 120, 0, 11, Colors.DGREY);
		p.setOpaque(false);
		p.setBorder(new EmptyBorder(3, 3, 3, 3));
		return p;
	}
		
	/**
	 * Returns an initialized panel that is used to display the import label.
	 * 
	 * @return	a panel
	 */
	protected JPanel getLabelPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 5));
		p.add(AwtUtil.getLabel(Resources.getInstance().getString("ImportBean.ImportLabel") + ":  ", Font.BOLD));
		// The data file path is passed through truncatePath with a limit of 72 before it is shown.
		p.add(AwtUtil.getLabel(StringUtil.truncatePath(datPath, 72), Font.PLAIN));
		return p;
	}
	
	/**
	 * Returns an initialized panel for the Calendar navigator.
	 * 
	 * @param 	cm		a reference to the calendar model
	 * 
	 * @return	a panel
	 */
	protected JPanel getCalendarPanel(CalendarModel cm) {
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER));
		p.setBackground(Colors.WHITE);
		calendarBean = new CalendarNavigatorBean(cm, 3);
		calendarBean.addCalendarSelectionListener(this);
		p.add(calendarBean);
		return p;
	}
	
	/**
	 * Returns an initialized panel for selecting visit summaries.
	 * 
	 * @return	a panel
	 */
	protected JPanel getSummarySelectorBean() {
		selectionBean = new SummarySelectorBean(dataModel);
		return selectionBean;
	}
	
	/**
	 * Returns an initialized panel containing cancel and ok buttons.
	 * 
	 * @return	a button panel
	 */
	protected JPanel getButtonPanel() {
		JPanel p = new JPanel();
		p.setBackground(Colors.FAINT_BLUE);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}
	
	protected JButton getOKButton() {
		return createButton("ImportBean.OKButton", 
				 			"images/replace.gif",
				 			"IMPORT", 
				 			this, 
				 			true);
	}
	
	protected JButton getCancelButton() {
		return createButton("ImportBean.CancelButton", 
				 			"images/cancel.gif",
				 			"CANCEL", 
				 			this, 
				 			true);
	}
	
	protected JButton createButton(	String key,
									String icon,
									String cmd,
									ActionListener listener,
									boolean fireOnEnter) {
		
		// The text, tooltip and mnemonic are all allowed to be null, and each null is simply not
		// applied to the button.
		String text = Resources.getInstance().getString(key + ".Text", true); 
		String description = Resources.getInstance().getString(key + ".TooltipText", true); 
		String value = Resources.getInstance().getString(key + ".Mnemonic", true); 
		int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);
		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(JButton.LEFT);
		button.setToolTipText(description);
		button.addActionListener(listener);
		if (icon != null) {
			// The tooltip text doubles as the icon's description.
			button.setIcon(new ImageIcon(Resources.getResource(icon), description));
		}
		if (text != null) {
			button.setText(text);
		}
		if (mnemonic != -1) {
			button.setMnemonic(mnemonic);
		}
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setBackground(Colors.GREY_BLUE);
		
		if (fireOnEnter) {
			// Pressing Enter while the button has focus calls doClick. That fires actionPerformed
			// with the button's action command, exactly like a mouse click.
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
