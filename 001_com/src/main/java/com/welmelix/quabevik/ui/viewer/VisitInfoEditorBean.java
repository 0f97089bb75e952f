/*
 * A Swing panel that edits one visit: its date and time, its location chosen in an explorer tree,
 * and its observers, weather and comments. setVisit stores the visit and rebuilds the whole panel
 * through init and initEditorPanel, which create the child components and assign the fields that
 * the other methods read, so those methods depend on a prior setVisit. The explorer bean's
 * navigation listener reports location changes to handleLocationChanged, which shows the date in
 * the new location's time zone; the time button hands this panel, as a DateTimeListener, to the
 * view's time editor, and dateTimeSet applies the chosen time. The bottom area switches between
 * the OK/Cancel buttons alone and an add-location row above them, tracked by
 * showingNewLocationPanel. Saving reads the current field values and adds or updates the visit
 * through the data model, depending on whether the visit's id is zero.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.calendar.DateTimeListener;
import com.welmelix.quabevik.ui.explorer.ExplorerBean;
import com.welmelix.quabevik.ui.explorer.ExplorerModel;
import com.welmelix.quabevik.ui.explorer.NavigationListenerAdapter;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class VisitInfoEditorBean extends JPanel implements DateTimeListener {

    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
    protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

    /**
     * These component fields are all assigned in initEditorPanel and are replaced on every
     * setVisit, except bottomPanel, which reinitBottomPanel reuses once it exists.
     */
    protected JLabel dateTimeLabel;
    protected JLabel locationLabel;
    protected JLabel newLocationLabel;
    protected JPanel bottomPanel;
	protected JPanel buttonPanel;
    protected JPanel newLocationPanel;
    protected JTextField newLocationField;
    protected JTextField newObserverField;
	protected JTextArea weatherArea;
    protected JTextArea commentsArea;

    protected ExplorerModel model;
    protected ExplorerBean explorerBean;
    protected Visit visit;

	protected DataModel dataModel;

	/**
	 * Built from the VisitEditor.DateFormat pattern; init and handleLocationChanged keep its time
	 * zone in step with the visit's time zone ID.
	 */
	protected DateFormat dateFormat;

	protected JList observerList;

	/**
	 * True while the add-location row sits above the buttons; show and hide check it, so repeated
	 * clicks rebuild the bottom panel only once.
	 */
	protected boolean showingNewLocationPanel = false;

	/**
	 * Stores the two models and builds the formatter but creates no components; setVisit must run
	 * before anything that reads the component fields.
	 */
	public VisitInfoEditorBean(ExplorerModel model, DataModel dataModel){
		setMinimumSize(new Dimension(480, 280));
        this.model = model;
		this.dataModel = dataModel;
        dateFormat = new SimpleDateFormat(Resources.getInstance().getString("VisitEditor.DateFormat"));
	}

	/**
	 * Stores the new instant as epoch milliseconds on the visit and redraws the label. Comments
	 * are cleared only when their trimmed text equals the trimmed UploadDialog.VisitTimeWarning
	 * resource, so text the user has typed is kept. With no visit set, the call does nothing.
	 */
	public void dateTimeSet(Date d){
		if (visit != null){
			visit.setDate(d.getTime());
			dateTimeLabel.setText(getDateTimeText());
			// if comments area has the warning label, then remove it
			String comments = commentsArea.getText().trim();
			if (comments.equals(Resources.getInstance().getString("UploadDialog.VisitTimeWarning").trim())){
				commentsArea.setText("");
			}
		}
	}

	// handles a notification from the explorer bean that the location has changed
	public void handleLocationChanged(Location location){
		// The location's time zone ID goes to both the visit and the formatter before the label is
		// redrawn, so the same instant is shown in the new location's zone. The visit must already
		// be set.
		updateLocationText(location.getDescription());
		visit.setTimeZone(location.getTimeZone());
		dateFormat.setTimeZone(TimeZone.getTimeZone(location.getTimeZone()));
		dateTimeLabel.setText(getDateTimeText());
	}

	public Visit getVisit(){
		return visit;
	}

    /**
     * initEditorPanel reads the visit's location, observers, weather and comments, so a non-null
     * visit is needed here.
     */
    public void setVisit(Visit visit){
        this.visit = visit;
        init(visit);
    }

	// sets focus to tree
	public void initFocus(){
		// explorerBean is created by initLocationPanel during init, so this runs only after a
		// visit has been set.
		explorerBean.getTree().requestFocusInWindow();
	}

	// scrolls visit's location into view
	public void scrollToVisible(){
        explorerBean.setSelection(visit.getLocation());
	}

    /**
     * Updates both labels. For example, newText "Garden" is put into the {0} slot of the
     * AddNewLocationMessage pattern, and a colon is added after the result.
     */
    protected void updateLocationText(String newText){
		locationLabel.setText(newText);

		Object[] args = new Object[1];
		args[0] = newText;
        String msg = MessageFormat.format(Resources.getInstance().getString("VisitEditor.AddNewLocationMessage"), args);
        newLocationLabel.setText(msg + ":");
    }

	/**
	 * The existing bottomPanel is refilled with the location row north of the buttons, and focus
	 * moves to the text field so the user can type at once.
	 */
	protected void showNewLocationControls(){
		if (!showingNewLocationPanel){
			reinitBottomPanel(newLocationPanel, buttonPanel);
			newLocationField.requestFocusInWindow();
			showingNewLocationPanel = true;
		}
	}

	protected void showTimeControls(){
		QuabevikUI.getView().showTimeEditor(visit, this);
	}

	/**
	 * Adds a new child location to the currently selected location.
	 */
    protected boolean addNewLocation(){
        
        String newLocation = newLocationField.getText().trim();
        if (newLocation.equals("")){
             JOptionPane.showMessageDialog(this,
                    Resources.getInstance().getString("VisitEditor.Error.LocationNotSpecified"),
                    Resources.getInstance().getString("VisitEditor.ErrorDialog.Title"),
                    JOptionPane.ERROR_MESSAGE,
                    QuabevikUI.getErrorIcon());
            return false;
        }

        // The parent is whatever node the explorer tree has selected now, not necessarily the
        // visit's stored location.
        Location parent = explorerBean.getSelectedNode();
        if (!parent.hasChildWithDescription(newLocation)){

            try {
                // The location is added through the model held by QuabevikUI, not through this
                // panel's ExplorerModel field.
                QuabevikUI.getModel().addLocation(parent.getId(), newLocation);
                newLocationField.setText("");
                return true;
            } catch (Exception e){
                JOptionPane.showMessageDialog(this,
                        Resources.getInstance().getString("VisitEditor.Error.LocationGeneral"),
                        Resources.getInstance().getString("VisitEditor.ErrorDialog.Title"),
                        JOptionPane.ERROR_MESSAGE,
                        QuabevikUI.getErrorIcon());
                        return false;
            }
        } else {

			// error: a sibling with this name already exists
			Object[] args = new Object[1];
			args[0] = newLocation;
			String msg = MessageFormat.format(Resources.getInstance().getString("VisitEditor.Error.LocationExists"), args);
			JOptionPane.showMessageDialog(this,
				msg,
				Resources.getInstance().getString("VisitEditor.ErrorDialog.Title"),
				JOptionPane.ERROR_MESSAGE,
				QuabevikUI.getErrorIcon());
			return false;
		}
	}

	/**
	 * Passing null leaves only the button panel; the field is emptied so the next time the row
	 * opens it starts blank.
	 */
	protected void hideNewLocationControls(){
		if (showingNewLocationPanel){
			reinitBottomPanel((JPanel) null, buttonPanel);
			newLocationField.setText("");
			showingNewLocationPanel = false;
		}
	}

	/**
	 * Rebuilds everything for the given visit. The formatter's zone is set first, and a null visit
	 * or zone leaves it unchanged.
	 */
	protected void init(Visit visit){

		// set the visit timezone on the date formatter
		if (visit != null && visit.getTimeZone() != null)
			dateFormat.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));

		// Drops the previous editor panel. The explorer bean survives because getExplorerBean
		// creates it only once, and it is added again to the new panel.
		removeAll();
		// Reset because initEditorPanel rebuilds the bottom panel with no location row.
		showingNewLocationPanel = false;
        setLayout(new BorderLayout());

		JPanel p = initEditorPanel(visit);
		add(p, BorderLayout.CENTER);

		revalidate();
        // Deferred so focus and scrolling happen after the revalidated layout has been processed
        // and the tree is showing.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
				initFocus();
                scrollToVisible();
            }
        });
	}

	/**
	 * Returns an empty string when no visit is set, so the label shows nothing.
	 */
	protected String getDateTimeText(){
		if (visit != null)
		    return Resources.getInstance().getDisplayDateTime(visit.getDate(), visit.getTimeZone());
		else return "";
	}

    /**
     * Grid plan: columns 0–1 hold the date and location headers and values in rows 0–1. Columns 2
     * and 3 hold the new-location and time buttons, and columns 4–5 hold the observers header and
     * field, each spanning rows 0–1. The explorer spans columns 0–3 and rows 2–4. In columns 4–5,
     * weather is in row 2, the comments header in row 3 and the comments area in row 4. The
     * new-location button's weightx of 1.0 takes the spare width in the top rows.
     */
    protected JPanel initEditorPanel(Visit visit){
        JPanel p = new GradientPanel(
                Colors.BGL,
                Colors.BGD);
        p.setLayout(new BorderLayout());
        JPanel q = new JPanel();
        q.setOpaque(false);
        q.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        q.setLayout(layout);

        final int NW = GridBagConstraints.NORTHWEST;
        final int BOTH = GridBagConstraints.BOTH;
        final int HORZ = GridBagConstraints.HORIZONTAL;
		String sloc = visit.getLocation().getDescription();

        dateTimeLabel = getLabel(getDateTimeText());
        locationLabel = getLabel(sloc);
		Object [] args = new Object[1];
		args[0] = sloc;
        String msg = MessageFormat.format(Resources.getInstance().getString("VisitEditor.AddNewLocationMessage"), args);
        newLocationLabel = getLabel(msg + ":");
        newLocationField = getNewLocationField();
		newObserverField = getNewObserverField(visit.getObservers());
		buttonPanel = initButtonPanel();

		// The location row is built now but kept out of view; the bottom panel starts with buttons
		// only.
		newLocationPanel = initNewLocationPanel(newLocationLabel, newLocationField);
		bottomPanel = reinitBottomPanel((JPanel)null, buttonPanel);

        add(q, getHeaderLabel(Resources.getInstance().getString("VisitEditor.DateTimeLabel") + ":"),
				0, 0, 1, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
        add(q, dateTimeLabel,
                1, 0, 1, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
        add(q, getHeaderLabel(Resources.getInstance().getString("VisitEditor.LocationLabel") + ":"),
                0, 1, 1, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
        add(q, locationLabel,
                1, 1, 1, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
        add(q, getNewLocationButton(),
                2, 0, 1, 2, 1.0, 0.0, GridBagConstraints.NORTHEAST, 0, layout, constraints);
		add(q, getTimeButton(),
				3, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST, 0, layout, constraints);
		add(q, getHeaderLabel(Resources.getInstance().getString("VisitEditor.ObserversLabel") + ":"),
				4, 0, 1, 2, 0.0, 0.0, NW, HORZ, layout, constraints);
		add(q, newObserverField,
				5, 0, 1, 2, 0.0, 0.0, NW, HORZ, layout, constraints);

        add(q, initLocationPanel(visit),
                0, 2, 4, 3, 0.6, 1.0, NW, BOTH, layout, constraints);
		add(q, getHeaderLabel(Resources.getInstance().getString("VisitEditor.WeatherLabel") + ":"),
				4, 2, 1, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
		add(q, initWeatherEditor(visit),
				5, 2, 1, 1, 0.4, 0.3, NW, HORZ, layout, constraints);
		add(q, getHeaderLabel(Resources.getInstance().getString("VisitEditor.CommentsLabel") + ":"),
				4, 3, 2, 1, 0.0, 0.0, NW, HORZ, layout, constraints);
		add(q, initDescriptionEditor(visit),
				4, 4, 2, 1, 0.4, 0.7, NW, BOTH, layout, constraints);

        p.add(q, BorderLayout.CENTER);

		p.add(bottomPanel, BorderLayout.SOUTH);
		return p;
    }

	/**
	 * Returns only the date part of the visit's time, formatted for the visit's own time zone.
	 */
	protected String getVisitDisplayDate(Visit visit){
        return Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone());
	}

	// initializes the location panel
	protected JPanel initLocationPanel(Visit visit){
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout(3, 3));
		ExplorerBean eb = getExplorerBean();
		eb.setSelection(visit.getLocation());
		p.add(getExplorerBean(), BorderLayout.CENTER);
		return p;
	}

	// Retrieves the explorer bean, creating it if neccessary
	protected ExplorerBean getExplorerBean(){
		if (explorerBean == null){
			explorerBean = new ExplorerBean(model);
			explorerBean.addNavigationListener(new NavigationListenerAdapter() {
				@Override
				public void locationAdded(Location location){
					Resources.log("location added: " + location);
				}
				@Override
				public void locationChanged(Location location, Location oldLocation){
					handleLocationChanged(location);
				}
			});
			explorerBean.setPreferredSize(new Dimension(300, 275));
			explorerBean.setMaximumSize(new Dimension(300, 275));
			explorerBean.setMinimumSize(new Dimension(300, 275));
		}

		return explorerBean;
	}


    /**
     * Returns false after logging and showing an error for any exception, which keeps the dialog
     * open for another try. The location saved is the tree's current selection.
     */
    protected boolean saveVisitInfo(){
        try {
            // retrieve the observer
            String observers = newObserverField.getText().trim();

            // retrieve the location
            Location location = explorerBean.getSelectedNode();

            // get the weather and comments
            String weather = weatherArea.getText().trim();
            String comments = commentsArea.getText().trim();

			// add or update the record
			if (visit.getId() == 0L){
				dataModel.addVisit(visit, location, observers, weather, comments);
			} else {
				dataModel.updateVisitInfo(visit.getId(), location, observers, weather, comments);
			}

			return true;
        } catch (Exception e){
            Resources.logStackTrace(e);
            JOptionPane.showMessageDialog(this,
                    Resources.getInstance().getString("VisitEditor.Error.Save"),
                    Resources.getInstance().getString("VisitEditor.ErrorDialog.Title"),
                    JOptionPane.ERROR_MESSAGE,
                    QuabevikUI.getErrorIcon());
			return false;
        }
    }

	/**
	 * weatherArea is read back by saveVisitInfo; the scroll pane keeps at least 120 by 80 pixels.
	 */
	protected JComponent initWeatherEditor(Visit visit){
        weatherArea = new JTextArea();
        weatherArea.setText(visit.getWeather().getDescription());
        weatherArea.setFont(FONT);
        weatherArea.setLineWrap(true);
        weatherArea.setWrapStyleWord(true);
        weatherArea.setBorder(new EmptyBorder(3, 3, 3, 3));
        JScrollPane sp = new JScrollPane(weatherArea);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setMinimumSize(new Dimension(120, 80));
		return sp;
	}

    /**
     * commentsArea is read by both dateTimeSet and saveVisitInfo.
     */
    protected JComponent initDescriptionEditor(Visit visit){
        commentsArea = new JTextArea();
        commentsArea.setText(visit.getComments());
        commentsArea.setFont(FONT);
        commentsArea.setLineWrap(true);
        commentsArea.setWrapStyleWord(true);
        commentsArea.setBorder(new EmptyBorder(3, 3, 3, 3));
        JScrollPane sp = new JScrollPane(commentsArea);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setMinimumSize(new Dimension(200, 120));
        return sp;
	}

    protected JLabel getHeaderLabel(String s){
        JLabel l = new JLabel(s);
        l.setFont(HEADER_FONT);
        l.setForeground(Colors.DGREY);
        return l;
    }

    protected JLabel getLabel(String s){
        JLabel l = new JLabel(s);
        l.setFont(FONT);
        return l;
    }

    /**
     * One GridBagConstraints object is shared by every call. Each field it uses is overwritten
     * here, including ipad and insets, so no value carries over from the previous component.
     * setConstraints stores a copy, so the later changes do not affect components already placed.
     */
    protected void add(JPanel container,
                       JComponent c,
                       int x, int y,
                       int colspan, int rowspan,
                       double wtx, double wty,
                       int anchor, int fill,
                       GridBagLayout layout,
                       GridBagConstraints constraints){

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
	 * The parameters shadow the fields of the same name. An existing bottomPanel is emptied and
	 * refilled rather than replaced, so the instance already placed at SOUTH stays in the
	 * component tree. A null newLocationPanel gives buttons only.
	 */
	protected JPanel reinitBottomPanel(JPanel newLocationPanel, JPanel buttonPanel){

		JPanel p = bottomPanel;

		if (p == null){
			p = new JPanel();
			p.setOpaque(false);
		}
		p.removeAll();
		p.setLayout(new BorderLayout());
		if (newLocationPanel != null)
			p.add(newLocationPanel, BorderLayout.NORTH);
		p.add(buttonPanel, BorderLayout.CENTER);
		p.revalidate();
		return p;
	}

	protected JPanel initNewLocationPanel(JLabel newLocationLabel, JTextField newLocationField){

		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout(3, 0));
		p.setBorder(new EmptyBorder(3, 5, 3, 5));
		p.add(newLocationLabel, BorderLayout.WEST);
		p.add(newLocationField, BorderLayout.CENTER);
		p.add(getAddItButton(), BorderLayout.EAST);

		return p;
	}

	protected JPanel initButtonPanel(){
		
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
		p.add(getOKButton());
		p.add(getCancelButton());
		return p;
	}

	/**
	 * The dialog closes only when saving succeeds.
	 */
	protected JButton getOKButton(){

		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (saveVisitInfo()){
					QuabevikUI.getView().closeDialog();
				}
			}
		};

		return createButton("VisitEditor.OKButton", "images/save.gif",
			"SAVE", l, true);
	}

	/**
	 * Closes the dialog without reading or saving any field.
	 */
	protected JButton getCancelButton(){

		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				QuabevikUI.getView().closeDialog();
			}
		};

		return createButton("VisitEditor.CancelButton", "images/cancel.gif",
			"CANCEL", l, true);
	}

	protected JButton getNewLocationButton(){

		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				showNewLocationControls();
			}
		};

		return createButton("VisitEditor.NewLocationButton", "images/newLocation.gif",
			"NEW-LOCATION", l, true);
	}

	protected JButton getTimeButton(){

		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				showTimeControls();
			}
		};

		return createButton("VisitEditor.TimeButton", "images/time.gif",
			"SET-TIME", l, true);
	}

	/**
	 * Hides the row only after a successful add, so a failed attempt leaves the typed text in
	 * place.
	 */
	protected JButton getAddItButton(){
		
		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (addNewLocation()){
					hideNewLocationControls();
				}
			}
		};

		return createButton("VisitEditor.AddItButton", "images/addIt.gif",
			"ADD-LOCATION", l, true);
	}

    /**
     * Pressing Enter in the field runs the same add-and-hide step as the Add It button.
     */
    protected JTextField getNewLocationField(){
        JTextField tf = new JTextField(20);
        tf.setActionCommand("NEW_LOC");
        tf.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if (addNewLocation()){
					hideNewLocationControls();
                }
            }
        });
        return tf;
    }

    protected JTextField getNewObserverField(String observers){
        JTextField tf = new JTextField(10);
        tf.setText(observers);
        return tf;
    }

	/**
	 * Text, tooltip and mnemonic come from the key with the suffixes .Text, .TooltipText and
	 * .Mnemonic. For example, VisitEditor.OKButton reads VisitEditor.OKButton.Text. Any value that
	 * is null is skipped, and a missing mnemonic becomes -1, which is never applied.
	 */
	protected JButton createButton(String key,
			String icon,
			String cmd,
			ActionListener listener,
			boolean fireOnEnter){

		String text = Resources.getInstance().getString(key + ".Text", true);
		String description = Resources.getInstance().getString(key + ".TooltipText", true);
		String value = Resources.getInstance().getString(key + ".Mnemonic", true);
		int mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);

		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);
		button.addActionListener(listener);
		if (icon != null){
			button.setIcon(new ImageIcon(Resources.getResource(icon),
				description));
		}
		if (text != null){
			button.setText(text);
		}
		if (mnemonic != -1){
			button.setMnemonic(mnemonic);
		}
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));

		// The two buttons placed in the top grid get the light background, and all others get the
		// dark one.
		if (cmd.equals("NEW-LOCATION") || cmd.equals("SET-TIME"))
			button.setBackground(Colors.BGL);
		else button.setBackground(Colors.BGD);

		// When asked, an Enter key press on the focused button calls doClick, which fires its
		// action listeners.
		if (fireOnEnter){
			button.addKeyListener(new KeyAdapter(){
			  @Override
			  public void keyPressed(KeyEvent e){
				  if (e.getKeyCode() == KeyEvent.VK_ENTER){
					  JButton b = (JButton)e.getSource();
					  b.doClick();
				  }
			  }
		  });
		}

		return button;
	}

}
