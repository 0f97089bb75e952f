/*
 * Draws the gradient header for one visit, laid out in a GridBagLayout. Column 0 holds the visit
 * date; row 0 holds the location label and the location button; the comments, delete and edit
 * cells span three rows; rows 1 and 2 hold the weather and the observers. Its buttons call back
 * into the owning VisitDetailBean to show the header popup, delete the visit or edit it. reinit
 * rebuilds the contents for another visit and keeps the owner, while release removes the mouse
 * listeners, the children and the owner reference. select and clear switch between two colour
 * pairs.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.EventUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class VisitDetailHeaderBean extends GradientPanel {

    /**
     * Zero insets shared by every grid cell.
     */
    protected static final Insets EMPTYSETS = new Insets(0, 0, 0, 0);

    protected DateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd");

    /**
     * Records which colour pair is showing, so select and clear repaint only when the state
     * changes.
     */
    protected boolean selected = false;

    /**
     * Owner that the buttons call back into. release sets it to null, and reinit restores it.
     */
    protected VisitDetailBean detailBean;

    /**
     * Kept so the mouse listener can work out where to place the location popup.
     */
    protected JButton locationButton;

    /**
     * Kept so updateLocation can change the text without rebuilding the header.
     */
    protected JLabel locationLabel;


    /**
     *
     * @param visit Visit
     * @param detailBean VisitDetailBean
     */
    public VisitDetailHeaderBean(Visit visit, VisitDetailBean detailBean) {
        // Starts with BGL2/BGD2, the same unselected pair that clear restores.
        super(Colors.BGL2, Colors.BGD2);
        this.detailBean = detailBean;
        init(visit);
    }


    /**
     *
     * @return VisitDetailHeaderBean
     */
    public VisitDetailHeaderBean getThis() {
        return this;
    }


    /**
     *
     * @param visit Visit
     */
    public void reinit(Visit visit) {
        // release sets detailBean to null, so the owner is saved before the call and restored
        // after it. init then adds fresh children, and revalidate lays them out again.
        VisitDetailBean copy = detailBean;
        release();
        detailBean = copy;
        init(visit);
        revalidate();
    }


    /**
     *
     * @param visit Visit
     */
    protected void init(Visit visit) {
        // A new border and layout are set on every init; after release's removeAll, only the new
        // children remain.
        setBorder(new LineBorder(Colors.DARK_BLUE_GREY, 1));
        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        // Arguments are column, row, width, height, weightx, weighty. The date cell spans three
        // rows and is wrapped in a panel so it stays at the top.
        addWithConstraints(gb, getVisitDateLabel(visit),                    0, 0, 1, 3, 0.0, 0.0);
        addWithConstraints(gb, getLocationLabel(visit.getLocation()),       1, 0, 1, 1, 0.0, 0.0);
        addWithConstraints(gb, getLocationButton(),                         2, 0, 1, 1, 0.0, 0.0);
        // Only the comments cell has weightx 1.0, so all extra width goes to it.
        addWithConstraints(gb, AwtUtil.getTextPanel(visit.getComments(), 60), 3, 0, 1, 3, 1.0, 0.0);
        addWithConstraints(gb, getDeleteButton(),                           4, 0, 1, 3, 0.0, 0.0);
        addWithConstraints(gb, getPencilButton(),                           5, 0, 1, 3, 0.0, 0.0);
        addWithConstraints(gb, getLabel(visit.getWeather().getDescription(), Font.PLAIN, Colors.DGREY),  1, 1, 2, 1, 0.0, 0.0);
        // Only the observers cell has weighty 1.0, so the bottom row takes all extra height.
        addWithConstraints(gb, getObserversLabel(visit),                    1, 2, 2, 1, 0.0, 1.0);
    }

    /**
     *
     * @param location LocationData
     */
    protected void updateLocation(LocationData location) {
        // Shows the location's full description, whereas init shows the short path from
        // BirdUtil.getShortPath, so the two texts can differ in form.
        locationLabel.setText(location.getDescription());
    }

    /**
     *
     * @param location LocationData
     * @return JLabel
     */
    protected JLabel getLocationLabel(LocationData location) {
        String description = BirdUtil.getShortPath(QuabevikUI.getModel(), location);
        // A style of 1 equals Font.BOLD, so the location is bold; 0 elsewhere equals Font.PLAIN.
        locationLabel = getLabel(description, 1);
        return locationLabel;
    }


    /**
     *
     * @param visit Visit
     * @return JPanel
     */
    protected JPanel getVisitDateLabel(Visit visit) {
        // Formatted by Resources in the visit's own time zone.
        String displayDate = Resources.getInstance().getDisplayDateTime(visit.getDate(), visit.getTimeZone());
        JLabel l = getLabel(displayDate, 0);
        return AwtUtil.wrap(l, BorderLayout.NORTH);
    }


    /**
     *
     * @return JPanel
     */
    protected JPanel getLocationButton() {
        JButton button = new JButton();
        button.setToolTipText(Resources.getInstance().getString("VisitDetailBeanHeader.RefineLocationButtonTooltip"));
        button.setIcon(new ImageIcon(Resources.getResource("images/location_down.gif")));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBackground(Colors.FAINT_BLUE);
        // The fill and border are painted only while the mouse is over the button, which gives a
        // hover effect; the other two buttons use the same listener code.
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(true);
                b.setBorderPainted(true);
            }
            public void mouseExited(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(false);
                b.setBorderPainted(false);
            }
            // The popup opens on mouse press rather than on an action event. The point is built
            // from the button's right edge and top, converted into this header's coordinates, and
            // passed to the owner together with this header.
            public void mousePressed(MouseEvent e) {
                Point p = SwingUtilities.convertPoint(locationButton, locationButton.getX() + locationButton.getWidth(), locationButton.getY(), getThis());
                detailBean.showHeaderPopup(getThis(), p.x, p.y);
            }
        });
        // Stored before any mouse event can occur, because the press handler reads this field.
        locationButton = button;
        return AwtUtil.wrap(button, BorderLayout.WEST);
    }

    /**
     *
     * @return JPanel
     */
    protected JPanel getPencilButton() {
        JButton button = new JButton();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Editing is left entirely to the owning detail bean.
                detailBean.editVisitInfo();
            }
        });
        button.setToolTipText(Resources.getInstance().getString("VisitDetailBeanHeader.EditVisitButtonTooltip"));
        button.setIcon(new ImageIcon(Resources.getResource("images/pencil_sm.gif")));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBackground(Colors.FAINT_BLUE);
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(true);
                b.setBorderPainted(true);
            }
            public void mouseExited(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(false);
                b.setBorderPainted(false);
            }
        });
        return AwtUtil.wrap(button, BorderLayout.NORTH);
    }

    /**
     *
     * @return JPanel
     */
    protected JPanel getDeleteButton() {
        JButton button = new JButton();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Deletion is left entirely to the owning detail bean.
                detailBean.deleteVisit();
            }
        });
        button.setToolTipText(Resources.getInstance().getString("VisitDetailBeanHeader.DeleteVisitButtonTooltip"));
        button.setIcon(new ImageIcon(Resources.getResource("images/delete_sm.gif")));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBackground(Colors.FAINT_BLUE);
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(true);
                b.setBorderPainted(true);
            }
            public void mouseExited(MouseEvent e) {
                JButton b = (JButton)e.getComponent();
                b.setContentAreaFilled(false);
                b.setBorderPainted(false);
            }
        });
        return AwtUtil.wrap(button, BorderLayout.NORTH);
    }


    /**
     *
     * @param visit Visit
     * @return JLabel
     */
    protected JLabel getObserversLabel(Visit visit) {
        // A missing observer list is shown as an empty label rather than the text "null".
        String observers = visit.getObservers() == null ? "" : visit.getObservers();
        return getLabel(observers, 0, Colors.DGREY);
    }


    /**
     *
     * @param txt String
     * @param style int
     * @return JLabel
     */
    protected JLabel getLabel(String txt, int style) {
        // Defaults to no icon and black text; the three-argument overload defaults only the icon.
        return getLabel(txt, style, null, Colors.BLACK);
    }


    /**
     *
     * @param txt String
     * @param style int
     * @param foreground Color
     * @return JLabel
     */
    protected JLabel getLabel(String txt, int style, Color foreground) {
        return getLabel(txt, style, null, foreground);
    }


    /**
     *
     * @param txt String
     * @param style int
     * @param icon String
     * @param foreground Color
     * @return JLabel
     */
    protected JLabel getLabel(String txt, int style, String icon, Color foreground) {
        JLabel l = new JLabel(txt);
        if (icon != null) {
            // The icon path is resolved through Resources, and the text is placed to the left of
            // the icon.
            l.setIcon(new ImageIcon(Resources.getResource(icon)));
            l.setHorizontalTextPosition(SwingConstants.LEFT);
        }
        // Every header label uses SansSerif at size 11 with the style passed in.
        l.setFont(new Font("SansSerif", style, 11));
        l.setForeground(foreground);
        return l;
    }


    /**
     *
     * @param gb GridBagLayout
     * @param c JComponent
     * @param x int
     * @param y int
     * @param w int
     * @param ht int
     * @param wx double
     * @param wy double
     */
    protected void addWithConstraints(GridBagLayout gb, JComponent c, int x, int y, int w, int ht, double wx, double wy) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = ht;
        gbc.weightx = wx;
        gbc.weighty = wy;
        // Every cell fills its width, is anchored at the top and gets 7 extra pixels of internal
        // width padding.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.ipadx = 7;
        gbc.ipady = 0;
        gbc.insets = EMPTYSETS;
        gb.setConstraints(c, gbc);
        // The plain add works because the constraints were already registered on the layout for
        // this component.
        add(c);
    }


    /**
     * Removes the mouse listeners, then the children, then drops the owner. A header left in this
     * state needs reinit before its buttons can reach an owner again.
     */
    public void release() {
        EventUtil.releaseMouseListeners(this);
        removeAll();
        detailBean = null;
    }


    /**
     * Switches to the BGL/BGD colours and repaints only if the header was not already selected.
     */
    public void select() {
        if (!selected) {
            selected = true;
            setColors(Colors.BGL, Colors.BGD);
            repaint();
        };
    }


    /**
     * Returns to the unselected BGL2/BGD2 colours and repaints only if the header was selected.
     */
    public void clear() {
        if  (selected) {
            selected = false;
            setColors(Colors.BGL2, Colors.BGD2);
            repaint();
        }
    }
}
