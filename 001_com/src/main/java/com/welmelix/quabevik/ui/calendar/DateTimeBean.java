/*
 * Builds an editor panel for one visit's recording start: a one-month calendar picks the day and a
 * quarter-hour spinner picks the time, both in the given time zone. Picking a day in the calendar
 * copies year, month and day into the spinner model, so the spinner's calendar holds the full
 * chosen instant. OK notifies the DateTimeListener and asks the application data model to reset
 * the visit's recording times, and it closes the dialog only on success. Cancel just closes the
 * dialog.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class DateTimeBean extends JPanel implements CalendarSelectionListener {

    protected static Font FONT = new Font("SansSerif", Font.PLAIN, 10);

    protected CalendarNavigatorBean calendarBean;
    protected JSpinner timeSpinner;
    protected JLabel dateLabel;
    protected SpinnerTimeModel spinnerModel;
    protected String timeZone;
    /**
     * Identifies the visit whose recording times OK resets.
     */
    protected long visitId;
    /**
     * May be null; resetListener swaps it.
     */
    protected DateTimeListener listener;

    public DateTimeBean(long visitId, long time, String timeZone, DateTimeListener listener) {
        this.visitId = visitId;
        this.timeZone = timeZone;
        this.listener = listener;
        // Shows one month only, starting on the month of the given time in the given zone.
        calendarBean = new CalendarNavigatorBean(new DefaultCalendarModel(time, timeZone), 1);
        Resources.log("tz=" + timeZone + " time=" + time + " date=" + new Date(time));
        calendarBean.addCalendarSelectionListener(this);
        // Also assigns spinnerModel, so it must run before spinnerModel is read below.
        timeSpinner = getTimeSpinner(time, timeZone);
        timeSpinner.requestFocus();
        CalendarDate date = spinnerModel.getCalendarDate();
        // Highlights the starting day without notifying listeners, so the spinner is not changed
        // here.
        calendarBean.select(date);
        initUI();
    }

    public void resetListener(DateTimeListener listener) {
        this.listener = listener;
    }

    protected boolean resetRecordingTimes() {
        try {
            // The instant comes from the spinner model: the calendar set its date part and the
            // spinner set its time part.
            long startTime = spinnerModel.getTime();
            Date d = new Date(startTime);
            Resources.log("Setting date=" + d);
            // The listener hears of the new date before the data model is updated; an exception
            // from either call lands in the catch.
            if (listener != null) {
                listener.dateTimeSet(d);
            }
            QuabevikUI.getModel().resetRecordingTimes(visitId, startTime);
            return true;
        } catch (Exception e) {
            Resources.logStackTrace(e);
            JOptionPane.showMessageDialog(
                    this,
                    Resources.getInstance().getString("TimeEditor.Error.Save"),
                    Resources.getInstance().getString("TimeEditor.ErrorDialog.Title"),
                    JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
            // A false result leaves the dialog open.
            return false;
        }
    }

    protected void initUI() {
        setLayout(new BorderLayout());
        setFont(FONT);
        setBackground(Colors.WHITE);
        add("Center", getCalendarPanel());
        add("East", getDatePanel());
        add("South", getButtonPanel());
    }

    protected JPanel getCalendarPanel() {
        JPanel p = new JPanel();
        p.setBorder(new TitledBorder(new LineBorder(Colors.GREY, 1, true), "Date"));
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.add("Center", calendarBean);
        return p;
    }

    protected JPanel getDatePanel() {
        JPanel p = new JPanel();
        p.setBorder(new TitledBorder(new LineBorder(Colors.GREY, 1, true), "Time"));
        p.setOpaque(false);
        p.add(timeSpinner);
        return p;
    }

    protected JLabel getDateLabel(long time, String timeZone) {
        String s = Resources.getInstance().getDisplayDate(time, timeZone);
        JLabel l = new JLabel(s);
        l.setFont(FONT);
        return l;
    }

    protected JSpinner getTimeSpinner(long time, String timeZone) {
        // Kept in a field because resetRecordingTimes and dateSelected work on the model rather
        // than on the spinner.
        spinnerModel = new SpinnerTimeModel(time, timeZone);
        JSpinner spinner = new JSpinner(spinnerModel);
        spinner.setFont(FONT);
        return spinner;
    }

    protected JPanel getButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
        p.add(getOKButton());
        p.add(getCancelButton());
        return p;
    }

    protected JButton getOKButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (resetRecordingTimes()) {
                    QuabevikUI.getView().closeDialog();
                }
            }
        };
        return createButton("TimeEditor.OKButton", "images/save.gif", "SAVE", l, true);
    }

    protected JButton getCancelButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                QuabevikUI.getView().closeDialog();
            }
        };
        return createButton("TimeEditor.CancelButton", "images/cancel.gif", "CANCEL", l, true);
    }

    protected JButton createButton(final String key,
            String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
        // Reads optional resource strings built from the key, such as TimeEditor.OKButton.Text,
        // .TooltipText and .Mnemonic; each one found is applied and a missing one is skipped, with
        // -1 meaning no mnemonic.
        String text = Resources.getInstance().getString(key + ".Text", true);
        String description = Resources.getInstance().getString(key + ".TooltipText", true);
        String value = Resources.getInstance().getString(key + ".Mnemonic", true);
        int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);
        JButton button = new JButton();
        button.setActionCommand(cmd);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setToolTipText(description);
        button.addActionListener(listener);

        if (icon != null) {
            button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        }
        if (text != null) {
            button.setText(text);
        }
        if (mnemonic != -1) {
            button.setMnemonic(mnemonic);
        }
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1,2,1,3));
        button.setBackground(Colors.WHITE);
        // Enter on the focused button clicks it, which fires the same action listener as a mouse
        // click.
        if (fireOnEnter) {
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

    public void dateSelected(CalendarDate date){
        // Copies only year, month and day into the spinner model, so the chosen time of day is
        // kept; setDate then tells the spinner to redraw.
        spinnerModel.setDate(date.getYear(), date.getMonth(), date.getDay());
    }

    /**
     * Only single dates are used; these two events are ignored.
     */
    public void additionalDateSelected(CalendarDate date){}

    public void dateRangeSelected(CalendarDate startDate, CalendarDate endDate){}

}
