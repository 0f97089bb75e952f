/*
 * Builds one panel that summarizes a single visit (date, time span, location, weather, observers,
 * recording counts and annotations) on a GridBagLayout. The constructor sets up the time format
 * and the base look. Then init stores the visit and view, and initUI adds each cell through
 * addWithConstraints, which records the bordered cells so select and clear can restyle them
 * together. A model listener, registered after the UI is built, either updates the location label
 * in place or rebuilds every cell through reinit when an event names this visit. release
 * unregisters that listener and nulls the visit, view and model fields.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.SeparatorBorder;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelListener;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.TimeSpan;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.Weather;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.EventUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class VisitSummaryBean extends JPanel {

    protected static final Insets EMPTYSETS = new Insets(0, 0, 0, 0);
    protected static final Border  EMPTY_BORDER = new EmptyBorder(1, 1, 1, 1);
    /**
     * Outer borders for the selected and unselected states, plus two cell borders: CELL_BORDER
     * goes on tracked cells while unselected and DCELL_BORDER while selected, both with the same
     * empty padding inside the separator.
     */
    protected static final Border  SELECT_BORDER = new LineBorder(Colors.DMELON, 1);
    protected static final Border  UNSELECT_BORDER = new CompoundBorder(
                                        new SeparatorBorder(Colors.DMELON),
                                        new EmptyBorder(1, 1, 0, 1));
    protected static final Border  CELL_BORDER = new CompoundBorder(
                                        new SeparatorBorder(Colors.MELON),
                                        new EmptyBorder(1, 3, 1, 7));
    protected static final Border  DCELL_BORDER = new CompoundBorder(
                                        new SeparatorBorder(Colors.GREYMELON),
                                        new EmptyBorder(1, 3, 1, 7));
    
    /**
     * Pattern is read from the resource bundle; the zone is set per visit in the constructor.
     */
    protected DateFormat           timeFormat;
    protected Visit                visit;
    protected SummaryViewBean      view;
    protected GridBagLayout        gb = new GridBagLayout();
    protected boolean             selected = false;
    /**
     * Holds every component added with rule true, so select and clear can swap their borders in
     * one pass; releaseUI empties it.
     */
    protected List                 cellsWithBorders = new ArrayList();
    protected ModelListener	   modelListener;
    /**
     * Replaced on each initUI and later changed in place by location events.
     */
    protected JLabel               locationLabel;
    protected DataModel            model;
    
    public VisitSummaryBean(DataModel model, Visit visit, SummaryViewBean view) {
        selected = false;
        this.model = model;
        // Without a visit time zone the formatter keeps the JVM default zone.
        timeFormat = new SimpleDateFormat(Resources.getInstance().getString("VisitSummaryBean.TimeFormat"));
        if (visit.getTimeZone() != null) { timeFormat.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone())); }
        setBorder(UNSELECT_BORDER);
        setFont(new Font("SansSerif", Font.PLAIN, 11));
        setBackground(Colors.LMELON);
        setLayout(gb);
        // timeFormat and model must be set before init, because initUI formats the time span with
        // timeFormat and builds the location path through model.
        init(visit, view);
        // Registered after the UI exists, so event handlers find locationLabel already built.
        initModelListener();
    }
    
    public Visit getSummary() {
        return visit;
    }
    
    public SummaryViewBean getView() {
        return view;
    }
        
    /**
     * Tears down components and mouse listeners first, then unregisters from the model; model is
     * nulled last because the removal call needs it.
     */
    public void release() {
        releaseUI();
        visit = null;
        view = null;
        model.removeModelListener(modelListener);
        modelListener = null;
        model = null;
    }
    
    /**
     * Shared by release and reinit: it drops mouse listeners, all child components and the
     * tracked-cell list, but leaves the panel's own border and the selected flag as they are.
     */
    protected void releaseUI() {
        EventUtil.releaseMouseListeners(this);
        removeAll();
        cellsWithBorders.clear();
    }
    
    public void select() {
        select(true);
    }
    
    /**
     * Does nothing when already selected, so repeated calls fire at most once; the view is
     * notified only when fire is true and a view was given.
     */
    public void select(boolean fire) {
        if (!selected) {
            setBorder(SELECT_BORDER);
            setBackground(Colors.MELON);
            setCellBorders(DCELL_BORDER);
            selected = true;
            if (fire && (view != null)) view.fireSummarySelected(this);
        }
    }
    
    /**
     * Reverse of select but fires no event; no-op when not selected.
     */
    public void clear() {
        if (selected) {
            setBorder(UNSELECT_BORDER);
            setBackground(Colors.LMELON);
            setCellBorders(CELL_BORDER);
            selected = false;
        }
    }
    
    protected void setCellBorders(Border border) {
        for (int i = 0; i < cellsWithBorders.size(); i++) {
            JComponent c = (JComponent)cellsWithBorders.get(i);
            c.setBorder(border);
        }
    }
    
    /**
     * Rebuilds every cell from the passed visit, which also becomes the stored visit; the current
     * view is kept.
     */
    protected void reinit(Visit visit) {
        releaseUI();
        init(visit, getView());
    }
    
    protected void init(Visit visit, SummaryViewBean view) {
        this.visit = visit;
        this.view = view;
        initUI(visit);
    }
    
    /**
     * The overload is picked by argument type, and each overload fixes its own grid position, so
     * this call order only affects the order of children in the container.
     */
    protected void initUI(Visit visit) {
        addLabel(visit.getDate(), visit.getTimeZone());
        addLabel(visit.getTimeSpan());
        addLabel(visit.getLocation());
        addLabel(visit.getWeather());
        addLabel(visit.getObservers());
        addLabel(visit.getRecordingsSummary());
        addLabel(visit.getAnnotations());
    }
    
    protected void initModelListener() {
        modelListener = new ModelAdapter() {
                public void locationRefined(VisitData visitData, LocationData newLocation, LocationData oldLocation) {
                    Visit visit = getSummary();
                    // The refined location is re-read from the model by id and stored on the
                    // visit, and the label then shows its plain description rather than the short
                    // path built at init; any exception is logged and the label is left unchanged.
                    if (visit.getId() == visitData.getId()) {
                        try {
                            Location loc = model.getLocation(newLocation.getId());
                            visit.setLocation(loc);
                            updateLocationLabel(loc.getDescription());
                        } catch (Exception e) {
                            Resources.logStackTrace(e);
                        }
                    }
                }
                public void locationUpdated(LocationData location) {
                    Visit visit = getSummary();
                    // Matches on location id, so every summary showing that location relabels
                    // itself.
                    if (visit.getLocation().getId() == location.getId()) {
                        updateLocationLabel(location.getDescription());
                    }
                }
                // This and each following event rebuild the whole panel, but only when the event's
                // visit id equals this summary's.
                public void visitInfoModified(Visit visit) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
                public void recordingDeleted(long recordingId, Visit visit) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
                public void recordingAdded(Recording recording, Visit visit) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
                public void recordingAnnotated(Visit visit, Recording recording) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
                public void recordingSplit(Recording splitRecording, Recording newRecording, Visit visit) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
                public void recordingTimesReset(Visit visit) {
                    if (getSummary().getId() == visit.getId()) reinit(visit);
                }
            };
        model.addModelListener(modelListener);
    }
    
    /**
     * Date cell at column 0, row 0; text comes from Resources.getDisplayDate using the visit's
     * zone.
     */
    protected void addLabel(long date, String timeZone) {
        String displayDate = Resources.getInstance().getDisplayDate(date, timeZone);
        JLabel label = AwtUtil.getLabel(displayDate, 3);
        addWithConstraints(label, 0, 0, 1, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
    }
    /**
     * Skipped entirely when the span is null, leaving column 0, row 1 empty; otherwise start and
     * stop are formatted in the visit zone and joined as "start-stop".
     */
    protected void addLabel(TimeSpan span) {
        if (span != null) {
            Date t1 = new Date(span.getStartTime());
            Date t2 = new Date(span.getStopTime());
            JLabel label = AwtUtil.getLabel(timeFormat.format(t1) + "-" + timeFormat.format(t2), 0);
            addWithConstraints(label, 0, 1, 1, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        }
    }
    /**
     * Location spans columns 1 and 2 of row 0; the label is kept in locationLabel so location
     * events can update it.
     */
    protected void addLabel(Location location) {
        String description = BirdUtil.getShortPath(model, location);
        locationLabel = AwtUtil.getLabel(description, 3);
        addWithConstraints(locationLabel, 1, 0, 2, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
    }
    protected void updateLocationLabel(String location) {
        locationLabel.setText(location);
    }
    /**
     * Observers go at column 4, row 0; null becomes empty text and surrounding whitespace is
     * trimmed.
     */
    protected void addLabel(String observers) {
        String displayString = observers == null ? "" : observers.trim();
        JLabel label = AwtUtil.getLabel(displayString, 2);
        addWithConstraints(label, 4, 0, 1, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);
    }
    /**
     * Weather is the only cell with horizontal weight 1.0, so it takes any extra width; a null
     * description becomes a single space.
     */
    protected void addLabel(Weather weather) {
        String txt = weather.getDescription();

	if (txt == null) txt = " ";

        JLabel label = AwtUtil.getLabel(txt, 2);
        addWithConstraints(label, 3, 0, 1, 1, 1.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);
    }
    /**
     * Song, voice and text counts fill columns 1 to 3 of row 1, and a transparent filler covers
     * columns 4 and 5 of that row.
     */
    protected void addLabel(RecordingsSummary rs) {
        addRecordingLabel(rs.getSong(), 1, "images/songNote.gif");
        addRecordingLabel(rs.getVoice(), 2, "images/textNote.gif");
        addRecordingLabel(rs.getText(),  3, "images/infoNote.gif");
	addWithConstraints(getClearPanel(), 4,1,2,1,0,0,true,GridBagConstraints.BOTH,GridBagConstraints.CENTER);
    }
    /**
     * A count of zero or less shows the clearNote icon with empty text instead of a number.
     */
    protected void addRecordingLabel(int count, int x, String img) {
        JLabel label = null;
        if (count > 0) {
            label = AwtUtil.getLabel(String.valueOf(count), 0, img);
        } else {
            label = AwtUtil.getLabel("", 0, "images/clearNote.gif");
        }
        addWithConstraints(label, x, 1, 1, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
    }
    /**
     * Annotations start at row 2. Each one with more than one star gets its own row: a star icon
     * in column 0 (two stars loads images/2star.gif) and its text across columns 1 to 4.
     */
    protected void addLabel(Annotation[] annotations) {
	StringBuffer nostar  = new StringBuffer();
	StringBuffer onestar = new StringBuffer();
	Annotation a;
	int row = 2;
	// annotations with two or more stars get their own row; the rest are joined per star level
	for (int i = 0; i < annotations.length; i++) {
	    a = annotations[i];
	    if (a.getStars() > 1) {
		String icon = "images/" + a.getStars() + "star.gif";
		addWithConstraints(new JLabel(AwtUtil.getImageIcon(icon)), 0, row, 1, 1, 0.0, 0.0, false, GridBagConstraints.NONE, GridBagConstraints.EAST);
		JLabel label = AwtUtil.getLabel(a.toText(), (a.getStars()==3) ? 1 : 0);
		addWithConstraints(label, 1, row, 4, 1, 0.0, 0.0, true, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
		row++;
	    } else if (a.getStars() == 1) {
		    onestar.append(a.toText()).append("; ");
	    } else {
		    nostar.append(a.toText()).append("; ");
	    }
	}
	// Each text is followed by "; ". For example, texts "a" and "b" give "a; b; " (6 characters),
	// which is trimmed to "a; b". A lone annotation with empty text adds only "; ", fails length >
	// 2 and shows no row.
	if (onestar.length() > 2) {
	    String oneStarText = onestar.toString().substring(0, onestar.length()-2);
	    JPanel p = AwtUtil.getTextPanel(oneStarText, 100);
	    p.setBorder(new EmptyBorder(0,3,0,0));
	    addWithConstraints(new JLabel(AwtUtil.getImageIcon("images/1star.gif")), 0, row, 1, 1, 0.0, 0.0, false, 
			    GridBagConstraints.NONE, GridBagConstraints.EAST);
	    // Vertical weight 1.0 lets the joined-text panels take any extra height.
	    addWithConstraints(p, 1, row, 4, 1, 0.0, 1.0, false, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
	    row++;
	}
	// Zero-star texts get a row with no icon; row is not advanced because nothing follows.
	if (nostar.length() > 2) {
	    String noStarText = nostar.toString().substring(0, nostar.length()-2);
	    JPanel p = AwtUtil.getTextPanel(noStarText, 100);
	    p.setBorder(new EmptyBorder(0,3,0,0));
	    addWithConstraints(p, 1, row, 4, 1, 0.0, 1.0, false, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
	}
    }
    /**
     * Transparent 14 by 15 filler, so the row-1 area right of the counts keeps a size without
     * painting.
     */
    protected JPanel getClearPanel() {
	JPanel p = new JPanel();
	p.setOpaque(false);
	p.setPreferredSize(new Dimension(14, 15));
	return p;
    }
    /**
     * A fresh constraints object is built per component and handed to
     * GridBagLayout.setConstraints. When rule is true, the component also gets CELL_BORDER and is
     * tracked for select and clear.
     */
    protected void addWithConstraints(JComponent c, int x, int y, int w, int h, double wx, double wy, boolean rule, int fill, int anchor) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbc.weightx = wx;
        gbc.weighty = wy;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.insets = EMPTYSETS;
        gb.setConstraints(c, gbc);
        if (rule) {
            c.setBorder(CELL_BORDER);
            cellsWithBorders.add(c);
        }
        add(c);
    }

}//VisitSummaryBean
