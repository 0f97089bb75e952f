/*
 * Drives the running organizer end to end through its Swing window, from JUnit. A class-wide setup
 * starts Main once with its database file deleted and a volumes folder named in a system property,
 * and a daemon janitor thread closes any option pane left showing over two sweeps. Before each
 * test, fill clears the model and uploads three visits recorded on an RB2Recorder device image.
 * The tests then press date labels, menu items, toolbar buttons and keys on the event thread
 * through onEdt, which also waits for queued work. Answer threads reply to expected JOptionPane
 * questions and keep their message for assertions, and after each test the janitor's list of
 * closed messages must be empty.
 */
package com.welmelix.quabevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Main;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.data.UploadListener;
import com.welmelix.quabevik.data.UploadModelChanges;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.ui.calendar.CalendarDateLabel;
import com.welmelix.quabevik.ui.explorer.ExplorerBean;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.viewer.RecordingBean;
import com.welmelix.quabevik.ui.viewer.SpeciesComboBox;
import com.welmelix.quabevik.ui.viewer.VisitDetailBean;
import com.welmelix.quabevik.ui.viewer.VisitSummaryBean;
import com.welmelix.quabevik.ui.viewer.WaveformPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The organizer's browsing and editing jobs, run through the main window as Main starts it,
 * its menus, toolbar and dialogs, on visits uploaded from the RB2 stand-in.
 */
public class OrganizerJobsTest {

    /**
     * Shared Resources singleton, used for the user folder, the database file and the localized
     * strings that dialog titles, tooltips and messages are matched against.
     */
    static final Resources R = Resources.getInstance();
    /**
     * The view, controller and model are taken once from QuabevikUI's static getters in
     * startOrganizer and are shared by every test.
     */
    static QuabevikUI ui;
    static QuabevikController qc;
    static DataModel dm;
    /**
     * Folder where upload lays out the device image; its path goes to the program through the
     * dev.volumes property.
     */
    static File volumes;
    /**
     * Each upload takes the current value for its RB2Recorder layout and then increments it, so
     * the first upload uses 100 and the next uses 101.
     */
    static int serial = 100;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000).
     */
    static final long DAY = 86400000L;

    /** Three visits on three days at Home Patch: three recordings, then two, then one. */
    Visit first, second, third;
    /**
     * Calendar dates of t1, t2 and t3 in Home Patch's time zone, set by fill through day().
     */
    CalendarDate day1, day2, day3;
    /**
     * Start times of the uploaded visits: t2 is t1 plus two days and one hour, and t3 is t1 plus
     * five days.
     */
    long t1, t2, t3;

    /**
     * Runs once for the class. Both properties are set and the database file is deleted before
     * Main.main runs, so startup does not find the previous run's file. Main.main can return
     * before the window is up, so the test waits until a view exists and is showing, and only then
     * reads the shared ui, qc and dm. The janitor is a daemon thread, so it never keeps the JVM
     * alive.
     */
    @BeforeClass
    public static void startOrganizer() throws Exception {
        System.setProperty("BypassVersionDownload", "true");
        volumes = new File(R.getUserDir(), "volumes");
        System.setProperty("dev.volumes", volumes.getPath());
        R.getDbFile().delete();
        Main.main(new String[0]);
        waitFor("the main window", () -> QuabevikUI.getView() != null && QuabevikUI.getView().isShowing());
        ui = QuabevikUI.getView();
        qc = QuabevikUI.getController();
        dm = QuabevikUI.getModel();
        janitor = new Thread(OrganizerJobsTest::janitor);
        janitor.setDaemon(true);
        janitor.start();
    }

    /** Closes a question or message that nobody answers within the tests' bound, so that the test fails, not hangs. */
    static final List<String> unanswered = new ArrayList<>();
    /**
     * Started in startOrganizer and interrupted in stopOrganizer.
     */
    static Thread janitor;

    /**
     * Each sweep happens every half timeout. A showing pane without the "seen" property gets it. A
     * pane that still shows at the next sweep has its message recorded and is closed. A pane that
     * appears just after a sweep is therefore marked about TIMEOUT/2 later and closed TIMEOUT/2
     * after that, so it lives between half and one full timeout.
     */
    static void janitor() {
        try {
            while (true) {
                Thread.sleep(Gui.TIMEOUT / 2);
                for (Window w : Window.getWindows()) {
                    // Windows that are not showing yield an empty list, so their panes are neither
                    // marked nor closed.
                    for (JOptionPane p : w.isShowing() ? find(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
                        if (p.getClientProperty("seen") == null) {
                            p.putClientProperty("seen", true);
                        } else {
                            // The message is recorded before closing, so noQuestionLeftOpen can
                            // fail the test with its text.
                            unanswered.add(String.valueOf(p.getMessage()));
                            // The janitor is not the event thread, so setting the value is posted
                            // to it.
                            SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.CLOSED_OPTION));
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Thread.sleep throws when stopOrganizer interrupts the thread, which ends the loop.
            return;
        }
    }

    /**
     * The janitor is stopped first so that it closes nothing during shutdown. The windows are then
     * disposed on the event thread, and dev.volumes is cleared so later tests in the same JVM do
     * not see it.
     */
    @AfterClass
    public static void stopOrganizer() throws Exception {
        janitor.interrupt();
        ui.shutdown();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        System.clearProperty("dev.volumes");
    }

    @After
    public void noQuestionLeftOpen() {
        // Any question the janitor had to close fails the test, and the failure lists the
        // messages.
        assertEquals(new ArrayList<String>(), unanswered);
    }

    /** Empties the database of visits, then uploads three visits from the RB2 stand-in. */
    @Before
    public void fill() throws Exception {
        // Cleared first, so messages from the previous test are not counted again.
        unanswered.clear();
        // The reset runs in one event-thread job. Any open dialog is closed, playback stops,
        // pending changes are undone, every visit is deleted, and the deletions are saved, so an
        // Undo in the next test cannot bring them back.
        onEdt(() -> {
            ui.closeDialog();
            qc.stopRecording(null);
            qc.undo();
            for (Visit v : dm.getVisits(dm.getVisitDates())) {
                dm.deleteVisit(v.getId(), false);
            }
            qc.save();
            // Selects the same tab that showDetail selects.
            find(ui.getViewerBean(), JTabbedPane.class).get(0).setSelectedIndex(0);
        });
        // Six recordings of 120 frames each. There are three on day1, at t1, 10 and 20 minutes
        // later (600000 and 1200000 ms); two on day2, at t2 and 5 minutes later (300000 ms); and
        // one on day3, at t3.
        t1 = DeviceJobsTest.daysAgoAt(12, 7).getTime();
        t2 = t1 + 2 * DAY + 3600000L;
        t3 = t1 + 5 * DAY;
        upload(120, t1, t1 + 600000L, t1 + 1200000L, t2, t2 + 300000L, t3);
        // The visits are taken as first, second and third in the order the model returns them, and
        // later assertions rely on that order.
        Visit[] visits = dm.getVisits(dm.getVisitDates());
        assertEquals(3, visits.length);
        first = visits[0];
        second = visits[1];
        third = visits[2];
        assertEquals(3, first.getRecordings().length);
        // Computed after the upload, in the time zone of location 3, where Upload places every
        // recording.
        day1 = day(t1);
        day2 = day(t2);
        day3 = day(t3);
    }

    /**
     * Checks that the calendar, the location tree and the summary list all pick the visits shown,
     * and that the summary opens the detail view.
     */
    @Test
    public void navigateByCalendarDaysRangesMonthsLocationsAndSummary() throws Exception {
        // a visit day is marked; a click shows its visits and the next day's
        assertEquals(Colors.LIGHT_BLUE_GREY, dateLabel(day1).getBackground());
        // t1 + DAY is the day after day1. The next visit starts at t1 + 2 days + 1 hour, so that
        // day has no visit and stays white.
        assertEquals(Colors.WHITE, dateLabel(day(t1 + DAY)).getBackground());
        press(dateLabel(day1), 0, 1);
        // ids returns ordered lists, so these checks fix the order of the summaries as well as
        // their members.
        assertEquals(ids(first, second), ids(summaries()));
        // ctrl-click adds a day, shift-click takes the range from the day clicked before
        press(dateLabel(day3), InputEvent.CTRL_DOWN_MASK, 1);
        assertEquals(ids(first, third), ids(summaries()));
        press(dateLabel(day1), 0, 1);
        // Shift takes the range from day1, clicked just before, to day3, so day2 and second come
        // in.
        press(dateLabel(day3), InputEvent.SHIFT_DOWN_MASK, 1);
        assertEquals(ids(first, second, third), ids(summaries()));

        // months scroll, a year with ctrl; visit days stay marked
        int month = firstMonth();
        press(scrollLabel("Calendar.ScrollPrev.TooltipText"), 0, 1);
        assertEquals((month + 11) % 12, firstMonth());
        // Ctrl-next and ctrl-prev cancel each other, and the plain next cancels the earlier prev,
        // which brings the calendar back to the starting month.
        press(scrollLabel("Calendar.ScrollNext.TooltipText"), InputEvent.CTRL_DOWN_MASK, 1);
        press(scrollLabel("Calendar.ScrollPrev.TooltipText"), InputEvent.CTRL_DOWN_MASK, 1);
        press(scrollLabel("Calendar.ScrollNext.TooltipText"), 0, 1);
        assertEquals(month, firstMonth());
        assertEquals(Colors.LIGHT_BLUE_GREY, dateLabel(day3).getBackground());

        // Locations tab: a location shows all its visits, a location/date node that day's
        ExplorerBean explorer = ui.getNavigatorBean().getExplorerBean();
        // Location 3 is Home Patch, which holds all three uploaded visits.
        Location home = dm.getLocation(3);
        onEdt(() -> explorer.setSelection(home));
        assertEquals(ids(first, second, third), ids(summaries()));
        // A location/date node with second's date narrows the view to that one visit.
        onEdt(() -> explorer.setSelection(new LocationDateNode(home, second.getDate())));
        assertEquals(ids(second), ids(summaries()));

        // Summary: a click selects the visit in the Locations tab, a double click opens its detail
        onEdt(() -> explorer.setSelection(home));
        // A single click on third's summary must select a location/date node in the tree whose
        // date is third's.
        press(summaryBean(third), 0, 1);
        TreePath selected = explorer.getTree().getSelectionPath();
        assertEquals(third.getDate(), ((LocationDateNode) selected.getLastPathComponent()).getDate());
        // A click count of 2 makes the press a double click.
        press(summaryBean(second), 0, 2);
        assertTrue(ui.getViewerBean().getDetailScrollPane().isShowing());
        assertEquals(second.getId(), qc.getSelectedDetailBean().getVisit().getId());
        assertEquals(ids(second), ids(ui.getViewerBean().getDetailViewBean().getVisits()));
    }

    /**
     * Checks that play runs through every recording of the visit, and that the toolbar, menu and
     * keys move the selection and the play position.
     */
    @Test
    public void playAdvancesThroughTheVisitAndTheButtonsAndKeysMove() throws Exception {
        // The test relies on this list reflecting later changes to the detail bean, as the notes
        // test shows by its size.
        List<RecordingBean> rbs = showDetail(first);
        // Play starts at the first recording and goes on to the next after each, after the playback delay
        System.setProperty("PlaybackDelayMillis", "300");
        tool("PLAY");
        // The play starts at the first recording and ends on the third, the last of first's three.
        waitFor("the play advanced to the last recording and stopped", () -> qc.getSelectedRecordingBean() == rbs.get(2) && !qc.playing);
        System.clearProperty("PlaybackDelayMillis");
        for (RecordingBean rb : rbs) {
            // A player on each bean shows that each recording was played, not only the last.
            assertNotNull("played " + rb, rb.getTask().getPlayer());
        }
        // The play button's command is back to PLAY once play has ended.
        assertEquals("PLAY", ui.getPlayPauseButton().getActionCommand());

        tool("HOME");
        assertEquals(rbs.get(0), qc.getSelectedRecordingBean());
        // Skip and Stop run in one event-thread job, so the selection is checked with playback
        // stopped.
        onEdt(() -> {
            ui.click("SKIP");
            menu("STOP");
        });
        assertEquals(rbs.get(1), qc.getSelectedRecordingBean());
        assertFalse(qc.playing);
        onEdt(() -> {
            ui.click("SKIP-BACK");
            menu("STOP");
        });
        assertEquals(rbs.get(0), qc.getSelectedRecordingBean());
        // Moves the play position halfway, so REWIND has something to reset.
        onEdt(() -> rbs.get(0).setPercent(0.5));
        assertTrue(rbs.get(0).getProgressBar().getValue() > 0);
        tool("REWIND");
        assertEquals(0, rbs.get(0).getProgressBar().getValue());

        // keys: down and up move, left goes to the start, right plays
        key(rbs.get(0), KeyEvent.VK_DOWN);
        assertEquals(rbs.get(1), qc.getSelectedRecordingBean());
        key(rbs.get(1), KeyEvent.VK_UP);
        assertEquals(rbs.get(0), qc.getSelectedRecordingBean());
        onEdt(() -> rbs.get(0).setPercent(0.5));
        key(rbs.get(0), KeyEvent.VK_LEFT);
        assertEquals(0, rbs.get(0).getProgressBar().getValue());
        // The right key starts a play that must again reach the third recording and stop.
        key(rbs.get(0), KeyEvent.VK_RIGHT);
        waitFor("the play advanced to the last recording and stopped", () -> qc.getSelectedRecordingBean() == rbs.get(2) && !qc.playing);
    }

    /**
     * Checks that the annotator saves chosen, completed and newly typed species, along with stars,
     * quantity and comment, and shows them again when reopened.
     */
    @Test
    public void annotateWithChosenCompletedAndNewSpeciesStarsQuantityCommentAndMoreRows() throws Exception {
        // Both species are saved first, so the species boxes can offer and complete them.
        onEdt(() -> {
            dm.addSpecies("Robin", false);
            dm.addSpecies("Blackbird", false);
            qc.save();
        });
        List<RecordingBean> rbs = showDetail(first);
        RecordingBean rb = rbs.get(1);
        JDialog d = openAnnotator(rb);
        // the waveform of the recording is drawn once the player has read it
        WaveformPanel wave = find(d, WaveformPanel.class).get(0);
        waitFor("the waveform drawn", () -> paintsOver(wave));

        onEdt(() -> {
            List<SpeciesComboBox> species = find(d, SpeciesComboBox.class);
            assertEquals(1, species.size());
            // The first non-species combo box is row one's stars, and index 2 is saved as 2 stars.
            stars(d).get(0).setSelectedIndex(2);
            species.get(0).setSelectedItem(species.get(0).getSpeciesComboBoxModel().findByDescription(Species.valueOf("Robin")));
            // Row one's two plain fields hold the quantity and then the comment.
            fields(d).get(0).setText("2");
            fields(d).get(1).setText("singing");
            // Each MORE adds a row with a new species box, so five clicks give the six boxes
            // counted below.
            click(d, "MORE");
        });
        onEdt(() -> {
            // "bla" typed and then left is completed to the saved Blackbird, as the saved
            // annotations show.
            type(find(d, SpeciesComboBox.class).get(1), "bla", true);
            click(d, "MORE");
        });
        onEdt(() -> {
            SpeciesComboBox third = find(d, SpeciesComboBox.class).get(2);
            type(third, "Nightingale", true);
            // Each row has two plain fields, so row three's comment is at index 2 × 2 + 1 = 5.
            fields(d).get(5).setText("far off");
            click(d, "MORE");
        });
        onEdt(() -> {
            // saved at once, the box not left: a new name, and one that stops matching the completed Blackbird
            type(find(d, SpeciesComboBox.class).get(3), "Dunnock", false);
            click(d, "MORE");
            // Typed key by key, "Blackcap" matches Blackbird as far as "Black" and stops matching
            // at "Blackc", yet it is still saved under its own name.
            type(find(d, SpeciesComboBox.class).get(4), "Blackcap", false);
            click(d, "MORE");
        });
        onEdt(() -> {
            // The sixth box, added by the last MORE, stays empty.
            assertEquals(6, find(d, SpeciesComboBox.class).size());
            click(d, "SAVE");
        });
        assertFalse(d.isShowing());

        // The expected order is not the row order: the three typed rows come back as Blackcap,
        // Dunnock and Nightingale.
        Annotation[] saved = dm.getRecording(rb.getRecording().getId()).getAnnotations();
        assertEquals("the empty row is not saved", 5, saved.length);
        assertEquals("Robin", saved[0].getSpecies().getDescription());
        assertEquals(2, saved[0].getStars());
        assertEquals("2", saved[0].getQuantity());
        assertEquals("singing", saved[0].getComment());
        assertEquals("Blackbird", saved[1].getSpecies().getDescription());
        assertEquals("Blackcap", saved[2].getSpecies().getDescription());
        assertEquals("Dunnock", saved[3].getSpecies().getDescription());
        // Dunnock's species equals the one the model returns for its id.
        assertEquals("joins the species list", saved[3].getSpecies(), dm.getSpecies(saved[3].getSpecies().getId()));
        assertEquals("Nightingale", saved[4].getSpecies().getDescription());
        // Nightingale, typed into a box and then left, must have been given a species id.
        assertNotEquals(0, saved[4].getSpecies().getId());
        assertEquals("far off", saved[4].getComment());
        // text joins the bean's label texts, so the saved species must show in the detail row.
        String shown = text(rb);
        assertTrue(shown, shown.contains("Robin") && shown.contains("Blackbird") && shown.contains("Nightingale"));

        // shown again in the annotator
        JDialog again = openAnnotator(rb);
        onEdt(() -> {
            List<SpeciesComboBox> species = find(again, SpeciesComboBox.class);
            assertEquals(6, species.size());
            assertEquals("Robin", species.get(0).getSelectedSpecies().getDescription());
            assertEquals("Nightingale", species.get(4).getSelectedSpecies().getDescription());
            assertEquals(2, stars(again).get(0).getSelectedIndex());
            assertEquals("singing", fields(again).get(1).getText());
            // CANCEL closes it, so nothing is saved a second time.
            click(again, "CANCEL");
        });
    }

    /**
     * Checks that a visit added through the editor keeps its new location, observers, weather,
     * comment and day, and that editing a visit's time moves all of its recordings together.
     */
    @Test
    public void newAndEditedVisitsKeepLocationObserversWeatherCommentsAndTime() throws Exception {
        showDetail(first);
        // ADD-VISIT opens the visit editor, which dialog() finds by its title prefix.
        menu("ADD-VISIT");
        JDialog d = dialog(R.getString("VisitEditor.TitleBar.Title"));
        // a new location below Home Patch; an empty name is refused
        onEdt(() -> click(d, "NEW-LOCATION"));
        // The Answer starts before the click. The refusal appears as a modal pane inside the
        // event-thread job, so onEdt only returns once the Answer has replied.
        Answer refused = new Answer(0);
        onEdt(() -> click(d, "ADD-LOCATION"));
        assertEquals(R.getString("VisitEditor.Error.LocationNotSpecified"), refused.message());
        onEdt(() -> {
            // The new-location field is the plain field with 20 columns.
            newLocationField(d).setText("Pond");
            click(d, "ADD-LOCATION");
        });
        ExplorerBean tree = find(d, ExplorerBean.class).get(0);
        onEdt(() -> {
            // childNamed searches the whole tree depth first, so Pond is found below Home Patch.
            tree.setSelection(childNamed(tree.getRootNode(), "Pond"));
            observersField(d).setText("Ann, Bob");
            areas(d).get(0).setText("sunny");
            areas(d).get(1).setText("first walk");
        });
        // set the time: another day of the month shown, at the time of the spinner
        CalendarDate other = otherDay(day(System.currentTimeMillis()));
        // SET-TIME opens a modal dialog that would block invokeAndWait until it closes, so the
        // click is posted and the dialog is found by polling.
        SwingUtilities.invokeLater(() -> click(d, "SET-TIME"));
        JDialog time = dialog(R.getString("TimeEditor.TitleBar.Title"));
        onEdt(() -> {
            press(dateLabelIn(time, other), 0, 1);
            click(time, "SAVE");
        });
        onEdt(() -> click(d, "SAVE"));
        assertFalse(d.isShowing());

        // The added visit is the one whose id is none of the three uploaded ones.
        Visit added = null;
        for (Visit v : dm.getVisits(dm.getVisitDates())) {
            if (v.getId() != first.getId() && v.getId() != second.getId() && v.getId() != third.getId()) {
                added = v;
            }
        }
        assertNotNull(added);
        assertEquals("Pond", added.getLocation().getDescription());
        assertEquals("Ann, Bob", added.getObservers());
        assertEquals("sunny", added.getWeather().getDescription());
        assertEquals("first walk", added.getComments());
        // The day is read in the visit's own time zone.
        assertEquals(other, DataUtil.toCalendarDate(added.getDate(), added.getTimeZone()));
        assertEquals("the viewer shows the new visit", added.getId(), qc.getSelectedDetailBean().getVisit().getId());

        // edit the first visit: its time moves its recordings; then location, observers, weather
        showDetail(first);
        menu("EDIT-VISIT");
        JDialog e = dialog(R.getString("VisitEditor.TitleBar.Title"));
        // Posted for the same reason as for the new visit: the time editor is modal.
        SwingUtilities.invokeLater(() -> click(e, "SET-TIME"));
        JDialog time2 = dialog(R.getString("TimeEditor.TitleBar.Title"));
        onEdt(() -> {
            // Moves first to the other day of day1's month.
            press(dateLabelIn(time2, otherDay(day1)), 0, 1);
            click(time2, "SAVE");
        });
        onEdt(() -> {
            ExplorerBean t = find(e, ExplorerBean.class).get(0);
            t.setSelection(childNamed(t.getRootNode(), "Pond"));
            observersField(e).setText("Cy");
            areas(e).get(0).setText("rain");
            click(e, "SAVE");
        });
        Visit edited = dm.getVisit(first.getId());
        assertEquals("Pond", edited.getLocation().getDescription());
        assertEquals("Cy", edited.getObservers());
        assertEquals("rain", edited.getWeather().getDescription());
        // moved is the shift of the first recording. Each later one must shift by the same amount,
        // so the 10- and 20-minute gaps stay.
        long moved = edited.getRecordings()[0].getStartTime() - first.getRecordings()[0].getStartTime();
        assertEquals(otherDay(day1), day(edited.getRecordings()[0].getStartTime()));
        for (int i = 1; i < 3; i++) {
            assertEquals(first.getRecordings()[i].getStartTime() + moved, edited.getRecordings()[i].getStartTime());
        }
        // The detail bean's labels must show the new location.
        assertTrue(text(qc.getSelectedDetailBean()).contains("Pond"));
    }


    /**
     * Checks that refining the location splits a visit at the selected recording, and covers the
     * cancel, merge and delete answers when a visit with recordings is deleted, and deleting a
     * visit without any.
     */
    @Test
    public void refineLocationSplitsAVisitAndDeletingOneMergesOrDeletesItsRecordings() throws Exception {
        List<RecordingBean> rbs = showDetail(first);
        // The split takes the selected recording, first's second, and the ones after it.
        long pivot = rbs.get(1).getRecording().getId();
        // The split starts at the selected recording, so it is selected before the menu item is
        // used.
        press(rbs.get(1), 0, 1);
        menu("SPLIT-LOCATION");
        JDialog d = dialog(R.getString("LocationEditor.TitleBar.Title"));
        ExplorerBean tree = find(d, ExplorerBean.class).get(0);
        // no new location at the top, then one below Home Patch, chosen for the recordings from here on
        Answer refused = new Answer(0);
        onEdt(() -> {
            // The root of the tree is the world, where the editor refuses a new location.
            tree.setSelection(tree.getRootNode());
            fields(d).get(0).setText("Meadow");
            click(d, "ADD-LOCATION");
        });
        assertEquals(R.getString("LocationEditor.AddLocationError.World"), refused.message());
        onEdt(() -> {
            // ADD-LOCATION reuses "Meadow", still in the field, now below Home Patch.
            tree.setSelection(dm.getLocation(3));
            click(d, "ADD-LOCATION");
        });
        assertEquals("Meadow", tree.getSelectedNode().getDescription());
        onEdt(() -> click(d, "SAVE"));

        Visit[] day = dm.getVisits(new CalendarDate[] {day1});
        assertEquals(2, day.length);
        // The split visit is whichever of day1's two visits is not first.
        Visit split = day[0].getId() == first.getId() ? day[1] : day[0];
        assertEquals("Meadow", split.getLocation().getDescription());
        // The recordings are divided as 3 = 1 + 2: first keeps its first recording, and the split
        // gets the pivot and the one after it.
        assertEquals(1, dm.getVisit(first.getId()).getRecordings().length);
        assertEquals(pivot, split.getRecordings()[0].getId());
        assertEquals(2, split.getRecordings().length);
        assertEquals(ids(first, split), ids(ui.getViewerBean().getDetailViewBean().getVisits()));
        assertEquals(split.getId(), qc.getSelectedDetailBean().getVisit().getId());

        // deleting the split visit asks first; Cancel keeps it, Merge gives its recordings back
        VisitDetailBean splitBean = ui.getViewerBean().getDetailViewBean().getLast();
        // Answers pick by option index: 2 keeps the visit, 1 merges its recordings back and 0
        // deletes them, as the assertions after each answer check.
        Answer cancel = new Answer(2);
        onEdt(() -> tooltipButton(splitBean, "VisitDetailBeanHeader.DeleteVisitButtonTooltip").doClick());
        assertEquals(R.getString("VisitDetailBean.DeleteVisit.RecordingsExist.Message"), cancel.message());
        assertNotNull(dm.getVisit(split.getId()));
        Answer merge = new Answer(1);
        onEdt(() -> tooltipButton(splitBean, "VisitDetailBeanHeader.DeleteVisitButtonTooltip").doClick());
        assertNotNull(merge.message());
        assertEquals(1, dm.getVisits(new CalendarDate[] {day1}).length);
        // Merging gives first its three recordings back and removes the split visit.
        assertEquals(3, dm.getVisit(first.getId()).getRecordings().length);
        assertEquals(ids(first), ids(ui.getViewerBean().getDetailViewBean().getVisits()));

        // Delete takes the recordings with the visit
        showDetail(second);
        Answer delete = new Answer(0);
        onEdt(() -> tooltipButton(qc.getSelectedDetailBean(), "VisitDetailBeanHeader.DeleteVisitButtonTooltip").doClick());
        assertNotNull(delete.message());
        assertEquals(0, dm.getVisits(new CalendarDate[] {day2}).length);
        // a visit without recordings goes without a question
        List<RecordingBean> last = showDetail(third);
        // Third's only recording is deleted first, which leaves a visit without recordings.
        press(last.get(0), 0, 1);
        menu("DELETE");
        // No Answer is started here. If a question appeared anyway, the janitor would close it and
        // the After check would fail.
        onEdt(() -> tooltipButton(qc.getSelectedDetailBean(), "VisitDetailBeanHeader.DeleteVisitButtonTooltip").doClick());
        assertEquals(0, dm.getVisits(new CalendarDate[] {day3}).length);
        assertEquals(0, ui.getViewerBean().getDetailViewBean().getVisits().size());
    }

    /**
     * Checks that notes need a visit in view and are placed after the selected recording, that
     * recordings are deleted by menu and key, and that a playing recording is chopped at the play
     * position but not at its end.
     */
    @Test
    public void notesAreAddedRecordingsDeletedAndChoppedAtThePlayPosition() throws Exception {
        // a note needs a visit in view
        onEdt(() -> ui.getViewerBean().clearView());
        Answer none = new Answer(0);
        menu("ADD-NOTE");
        assertEquals(R.getString("General.Error.NoRecordingSelected.Text"), none.message());

        List<RecordingBean> rbs = showDetail(first);
        Recording r0 = rbs.get(0).getRecording();
        // The note is placed right after r0: with r0 at t1 and lasting d, the note starts at t1 +
        // d + 1000.
        press(rbs.get(0), 0, 1);
        menu("ADD-NOTE");
        // With the last recording selected, the toolbar's note goes at the end: three recordings
        // plus two notes makes 5, the last at index 4.
        press(rbs.get(rbs.size() - 1), 0, 1);
        tool("ADD-NOTE");
        assertEquals(5, rbs.size());
        Recording note = rbs.get(1).getRecording();
        assertTrue(note.getNote() instanceof TextNote);
        assertEquals(r0.getStartTime() + r0.getDuration() + 1000, note.getStartTime());
        assertTrue(rbs.get(4).getRecording().getNote() instanceof TextNote);
        assertEquals(5, dm.getVisit(first.getId()).getRecordings().length);

        // delete by menu and by the delete key
        press(rbs.get(1), 0, 1);
        menu("DELETE");
        assertEquals(rbs.get(1), qc.getSelectedRecordingBean());
        // After the first deletion, index 3 holds the second note, which was at index 4.
        press(rbs.get(3), 0, 1);
        key(rbs.get(3), KeyEvent.VK_DELETE);
        assertEquals(3, rbs.size());
        // Only the notes are gone: the remaining ids are first's three, in order.
        assertEquals(ids(first.getRecordings()), ids(dm.getVisit(first.getId()).getRecordings()));

        // chop a long recording while it plays: its audio is split in two
        upload(12000, t3 + 3600000L);
        // Index 1 is taken as the new visit, after third.
        Visit longVisit = dm.getVisits(new CalendarDate[] {day3})[1];
        List<RecordingBean> one = showDetail(longVisit);
        RecordingBean rb = one.get(0);
        Recording whole = rb.getRecording();
        // The audio frame count before the chop, which the two parts must add up to.
        int frames = dm.countFrames(whole.getAudioId());
        press(rb, 0, 1);
        onEdt(() -> ui.click("PLAY"));
        // Playback has gone on long enough that both parts exceed the 1000 checked below.
        waitFor("a second played", () -> rb.getTask().getCurrent() >= 1000);
        onEdt(() -> menuItem("SPLIT-RECORDING").doClick());
        waitFor("the recording split in two", () -> one.size() == 2);
        Recording a = one.get(0).getRecording(), b = one.get(1).getRecording();
        // The first part keeps the original recording's id.
        assertEquals(whole.getId(), a.getId());
        assertTrue(a.getDuration() >= 1000 && b.getDuration() > 1000);
        // The second part starts where the first ends, within 50.
        assertEquals(a.getStartTime() + a.getDuration(), b.getStartTime(), 50);
        // The frames of both parts add up to the original, so none are lost or duplicated.
        assertEquals(frames, dm.countFrames(a.getAudioId()) + dm.countFrames(b.getAudioId()));
        assertEquals(2, dm.getVisit(longVisit.getId()).getRecordings().length);

        // a recording played to its end cannot be chopped there
        RecordingBean end = one.get(1);
        // Plays the second part to its end, where a chop is refused.
        tool("PLAY");
        waitFor("the recording played to its end", () -> end.getTask().getPlayer() != null && !qc.playing);
        Answer cannot = new Answer(0);
        menu("SPLIT-RECORDING");
        assertEquals(R.getString("General.Error.ChopRecording.Text"), cannot.message());
    }

    /**
     * Checks that the location editor renames a location in place, deletes an unused one, and
     * refuses to delete a location that has visits.
     */
    @Test
    public void locationEditorRenamesAndDeletesButKeepsLocationsWithVisits() throws Exception {
        // An array, so the event-thread job can hand the new ids back.
        long[] ids = new long[2];
        onEdt(() -> {
            ids[0] = dm.addLocation(3, "Old Orchard");
            ids[1] = dm.addLocation(3, "Ditch");
            qc.save();
        });
        tool("LOCATION");
        JDialog d = dialog(R.getString("LocationEditor.TitleBar.AltTitle"));
        ExplorerBean tree = find(d, ExplorerBean.class).get(0);
        onEdt(() -> {
            // Renames through the tree's cell editor: editing starts, the editor's text field is
            // set, and stopEditing commits it.
            TreePath path = new TreePath(childNamed(tree.getRootNode(), "Old Orchard").getPath());
            tree.getTree().setSelectionPath(path);
            tree.getTree().startEditingAtPath(path);
            find(tree.getTree(), JTextField.class).get(0).setText("Orchard");
            tree.getTree().stopEditing();
            tree.setSelection(childNamed(tree.getRootNode(), "Ditch"));
            // Ditch has no visits, so it goes without a question.
            click(d, "DELETE");
        });
        // Ditch is already gone from the dialog's tree before SAVE.
        assertNull(childNamed(tree.getRootNode(), "Ditch"));
        Answer refused = new Answer(0);
        onEdt(() -> {
            // Home Patch holds the three visits, so deleting it is refused.
            tree.setSelection(dm.getLocation(3));
            click(d, "DELETE");
        });
        assertEquals(R.getString("LocationEditor.DeleteError.VisitsExist"), refused.message());
        onEdt(() -> click(d, "SAVE"));
        assertFalse(d.isShowing());
        assertEquals("Orchard", dm.getLocation(ids[0]).getDescription());
        // After SAVE, Ditch is gone from the model's location tree too.
        assertNull(childNamed(dm.getWorld(), "Ditch"));
        assertEquals(3, dm.getVisits(dm.getLocation(3)).length);
    }

    /**
     * Checks species search forward with wrap-around and backward by pattern, and renaming,
     * merging and deleting species, which is refused while recordings use the species.
     */
    @Test
    public void speciesAreFoundRenamedMergedAndDeletedUnlessInUse() throws Exception {
        long[] ids = new long[3];
        onEdt(() -> {
            ids[0] = dm.addSpecies("Robin", false);
            ids[1] = dm.addSpecies("Wren", false);
            ids[2] = dm.addSpecies("Jay", false);
            // Robin is on first's recordings 0 and 2 and second's 1. Wren is on first's 2 and
            // third's 0. Jay is on none.
            annotate(first, 0, ids[0]);
            annotate(first, 2, ids[0], ids[1]);
            annotate(second, 1, ids[0]);
            annotate(third, 0, ids[1]);
            qc.save();
        });
        // find Robin forwards from the recording selected in the second visit, round to the first, until done
        press(showDetail(second).get(1), 0, 1);
        tool("FIND");
        JDialog find = dialog(R.getString("SpeciesSearch.TitleBar.Title"));
        onEdt(() -> {
            pick(find(find, SpeciesComboBox.class).get(0), "Robin");
            // The first find lands on the selected recording, as found.get(0) checks.
            click(find, "FIND_AGAIN");
        });
        List<Long> found = new ArrayList<>();
        found.add(selectedRecording());
        Answer round = new Answer(0);
        // Passing the last visit asks whether to continue from the start; option 0 continues.
        onEdt(() -> click(find, "FIND_AGAIN"));
        assertEquals(R.getString("General.Message.Search.Continue.Text"), round.message());
        found.add(selectedRecording());
        onEdt(() -> click(find, "FIND_AGAIN"));
        found.add(selectedRecording());
        // The three finds are compared sorted, as exactly Robin's three recordings.
        assertEquals(recordingIds(first, 0, 2, second, 1), sorted(found));
        assertEquals(second.getRecordings()[1].getId(), (long) found.get(0));
        Answer done = new Answer(0);
        // A fourth find after all three have been found gives the no-results message.
        onEdt(() -> click(find, "FIND_AGAIN"));
        assertEquals(R.getString("General.Message.Search.NoResults.Text"), done.message());
        // a pattern, backwards; both a species and a pattern is a mistake
        Answer both = new Answer(0);
        onEdt(() -> {
            // "wr" with Robin still chosen counts as a species and a pattern together.
            fields(find).get(0).setText("wr");
            click(find, "FIND_AGAIN");
        });
        assertEquals(R.getString("SpeciesSearch.Error.TooMuchSpecified"), both.message());
        onEdt(() -> {
            // Index 0 of the box and the second radio button leave only the pattern. Going
            // backwards from second's recording 1, the first Wren is on first's recording 2, and
            // the next wraps round to third's recording 0.
            find(find, SpeciesComboBox.class).get(0).setSelectedIndex(0);
            find(find, JRadioButton.class).get(1).setSelected(true);
            click(find, "FIND_AGAIN");
        });
        assertEquals(first.getRecordings()[2].getId(), selectedRecording());
        Answer wrap = new Answer(0);
        onEdt(() -> click(find, "FIND_AGAIN"));
        assertEquals(R.getString("General.Message.Search.Wrap.Text"), wrap.message());
        assertEquals(third.getRecordings()[0].getId(), selectedRecording());
        onEdt(() -> click(find, "Cancel"));

        // rename Robin; no species chosen is a mistake
        menu("EDIT_SPECIES");
        JDialog rename = dialog(R.getString("SpeciesEditor.TitleBar.Title"));
        Answer nothing = new Answer(0);
        // OK with no species chosen is refused.
        onEdt(() -> click(rename, "OK"));
        assertEquals(R.getString("SpeciesEditor.Error.SourceSpeciesNotSpecified"), nothing.message());
        onEdt(() -> {
            pick(find(rename, SpeciesComboBox.class).get(0), "Robin");
            // The first plain field holds the new name.
            fields(rename).get(0).setText("European Robin");
            click(rename, "OK");
        });
        assertEquals("European Robin", dm.getSpecies(ids[0]).getDescription());
        List<RecordingBean> rbs = showDetail(first);
        assertTrue(text(rbs.get(0)).contains("European Robin"));
        // merge Wren into European Robin
        menu("EDIT_SPECIES");
        JDialog merge = dialog(R.getString("SpeciesEditor.TitleBar.Title"));
        onEdt(() -> {
            List<SpeciesComboBox> boxes = find(merge, SpeciesComboBox.class);
            pick(boxes.get(0), "Wren");
            // The second radio button switches the editor to merging into the species of the
            // second box.
            find(merge, JRadioButton.class).get(1).doClick();
            pick(boxes.get(1), "European Robin");
            click(merge, "OK");
        });
        assertNull(speciesNamed("Wren"));
        // Third's Wren annotation now points to European Robin's id.
        assertEquals(ids[0], dm.getRecording(third.getRecordings()[0].getId()).getAnnotations()[0].getSpecies().getId());

        // delete: refused while recordings are annotated with it, done for the unused Jay
        menu("DELETE_SPECIES");
        JDialog delete = dialog(R.getString("SpeciesEditor.TitleBar.DeleteTitle"));
        // The refusal leaves the delete dialog open, so Jay is picked in the same dialog, which
        // then closes.
        Answer inUse = new Answer(0);
        onEdt(() -> {
            pick(find(delete, SpeciesComboBox.class).get(0), "European Robin");
            click(delete, "OK");
        });
        assertEquals(R.getString("SpeciesEditor.Error.SpeciesFoundPleaseDelete"), inUse.message());
        assertNotNull(speciesNamed("European Robin"));
        onEdt(() -> {
            pick(find(delete, SpeciesComboBox.class).get(0), "Jay");
            click(delete, "OK");
        });
        assertNull(speciesNamed("Jay"));
        assertFalse(delete.isShowing());
    }

    /**
     * Checks that Undo reverts only unsaved changes, and that changing the date or location with
     * unsaved changes asks whether to cancel, drop or save them.
     */
    @Test
    public void undoSaveAndThePromptBeforeLeavingUnsavedChanges() throws Exception {
        // Opens first's detail through the UI: a click on day1, then a double click on its
        // summary.
        press(dateLabel(day1), 0, 1);
        press(summaryBean(first), 0, 2);
        List<RecordingBean> rbs = beans();
        long visit = first.getId();
        press(rbs.get(0), 0, 1);
        // The delete leaves first with 2 recordings until UNDO restores 3 and leaves nothing
        // pending.
        menu("DELETE");
        assertEquals(2, dm.getVisit(visit).getRecordings().length);
        tool("UNDO");
        assertEquals(3, dm.getVisit(visit).getRecordings().length);
        assertFalse(dm.hasUncomittedChanges());
        assertEquals(3, beans().size());

        // saved changes stay after Undo
        press(beans().get(0), 0, 1);
        menu("DELETE");
        // Once saved, the delete survives UNDO.
        menu("SAVE");
        menu("UNDO");
        assertEquals(2, dm.getVisit(visit).getRecordings().length);

        // changing the date asks: Cancel stays, Do not save drops the change, Save keeps it
        press(beans().get(0), 0, 1);
        menu("DELETE");
        // Cancel (2) keeps first in view with the change still pending.
        Answer cancel = new Answer(2);
        press(dateLabel(day2), 0, 1);
        assertEquals(R.getString("General.Message.SaveOnVisitChange.Text"), cancel.message());
        assertEquals(ids(first), ids(ui.getViewerBean().getDetailViewBean().getVisits()));
        assertTrue(dm.hasUncomittedChanges());
        // Do not save (1) shows second, and first keeps its saved 2 recordings.
        Answer drop = new Answer(1);
        press(dateLabel(day2), 0, 1);
        assertNotNull(drop.message());
        assertEquals(2, dm.getVisit(visit).getRecordings().length);
        assertEquals(ids(second), ids(ui.getViewerBean().getDetailViewBean().getVisits()));

        List<RecordingBean> two = showDetail(second);
        press(two.get(0), 0, 1);
        menu("DELETE");
        // changing the location asks too
        ExplorerBean explorer = ui.getNavigatorBean().getExplorerBean();
        // Save (0) commits second's deletion, leaving 1 recording, before the location shows all
        // three visits.
        Answer keep = new Answer(0);
        onEdt(() -> explorer.setSelection(dm.getLocation(3)));
        assertNotNull(keep.message());
        assertFalse(dm.hasUncomittedChanges());
        assertEquals(1, dm.getVisit(second.getId()).getRecordings().length);
        assertEquals(ids(first, second, third), ids(summaries()));
    }

    /**
     * Checks that the TOOLBAR item toggles the toolbar panel, that its selected state follows, and
     * that DEFAULT-VIEW shows it again.
     */
    @Test
    public void viewMenuHidesTheToolbarAndTheDefaultViewBringsItBack() throws Exception {
        menu("TOOLBAR");
        assertFalse(ui.getToolBarPanel().isVisible());
        menu("TOOLBAR");
        assertTrue(ui.getToolBarPanel().isVisible());
        menu("TOOLBAR");
        assertFalse(ui.getToolBarPanel().isVisible());
        // The item's selected state must follow the panel's visibility.
        JMenuItem toggle = menuItem("TOOLBAR");
        assertFalse(toggle.isSelected());
        menu("DEFAULT-VIEW");
        assertTrue(ui.getToolBarPanel().isVisible());
        assertTrue(toggle.isSelected());
    }

    // ---- helpers

    /** Records silent MP3s of the given frames at the given times on the RB2 stand-in, and uploads them. */
    static void upload(int frames, long... times) throws Exception {
        // Empties the device folder first, so each upload holds only its own recordings; listFiles
        // returns null when the folder does not exist yet.
        for (File f : new File(volumes, "QUABEVIK").listFiles() == null ? new File[0] : new File(volumes, "QUABEVIK").listFiles()) {
            f.delete();
        }
        // The layout is dated an hour before the first recording and takes the next serial.
        RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), serial++, new Date(times[0] - 3600000L));
        // One silent MP3 of the given number of frames is recorded at each time.
        File mp3 = DeviceJobsTest.silentMp3(new File(volumes, "notes.mp3"), frames);
        for (long t : times) {
            rb.record(mp3, new Date(t));
        }
        ((Thread) dm.uploadRecordings(new Upload())).join();
        onEdt(() -> dm.fireModelChanged(new UploadModelChanges()));
    }

    /** Answers the location question of the upload with Home Patch. */
    static class Upload implements UploadListener {
        /**
         * Every recording goes to location 3. getLocation's checked exception is wrapped, since
         * this method declares none.
         */
        public LocationData getNextLocation(LocationData last, Date date) {
            try {
                return dm.getLocation(3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Progress, start, finish and cancel are ignored.
         */
        public void uploadProgress(int blocksDone) { }
        public void uploadStarted(int totalBlocks, int version) { }
        public void uploadFinished() { }
        public void uploadCancelled() { }
        /**
         * An upload error or a missing device throws AssertionError from the callback.
         */
        public void uploadError(String message) { throw new AssertionError(message); }
        public void noQuabevik() { throw new AssertionError("no device"); }
    }

    /** Answers the next option or message dialog with the given option, keeping its message. */
    static class Answer extends Thread {
        /**
         * Index of the option to answer with.
         */
        final int option;
        /**
         * Written on the event thread or this thread and read by the test thread and the polling
         * loop, hence volatile.
         */
        volatile String message;

        /**
         * The thread starts at once, so the Answer must be created before the action that shows
         * the question.
         */
        Answer(int option) {
            this.option = option;
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // Polls every 20 ms until a message is taken or Gui.TIMEOUT has passed.
                for (long end = System.currentTimeMillis() + Gui.TIMEOUT; message == null && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    // The check runs on the event thread. A modal pane pumps events while it
                    // blocks an earlier job, so this invokeAndWait still gets to run.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            for (JOptionPane p : w.isShowing() ? find(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
                                message = String.valueOf(p.getMessage());
                                Object[] options = p.getOptions();
                                // A pane with custom options takes the option object at that
                                // index. Otherwise the value is the Integer, so 0, 1 and 2 are
                                // JOptionPane's yes, no and cancel.
                                p.setValue(options == null ? Integer.valueOf(option) : options[option]);
                                // Only the first pane found is answered on each poll.
                                return;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // A failure becomes the message, so message() returns it and the caller's equality
                // check fails with its text.
                message = e.toString();
            }
        }

        /**
         * Blocks until the question is answered or the timeout ends, and fails if no message was
         * taken.
         */
        String message() throws InterruptedException {
            join();
            assertNotNull("waited in vain for a question or message", message);
            return message;
        }
    }

    /**
     * Like Runnable, but the job may throw checked exceptions.
     */
    interface Job {
        void run() throws Exception;
    }

    /** Runs a job on the event thread as the program does, then lets what it queued run too. */
    static void onEdt(Job job) throws Exception {
        // The throwable is carried out of the event-thread lambda and rethrown on the test thread
        // as an Exception or an Error.
        Throwable[] thrown = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
        // Waits for any work the job posted, such as invokeLater calls.
        idle();
    }

    /**
     * Each empty invokeAndWait returns only after everything queued before it has run. Four rounds
     * with 20 ms sleeps, about 80 ms in all, let chains of posted work finish.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 4; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(20);
        }
    }

    /**
     * Adapts a BooleanSupplier to Gui.waitFor.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        Gui.waitFor(what, condition::getAsBoolean);
    }

    /** Clicks the menu item of the main window with the given command. */
    static void menu(String cmd) throws Exception {
        JMenuItem item = menuItem(cmd);
        // invokeAndWait cannot be called from the event thread, so there the item is clicked
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            item.doClick();
        } else {
            onEdt(item::doClick);
        }
    }

    /**
     * Searches only the direct items of each menu: a JMenu is skipped and not entered, so items in
     * submenus are not found.
     */
    static JMenuItem menuItem(String cmd) {
        for (int i = 0; i < ui.getMenuBar().getMenuCount(); i++) {
            for (Component c : ui.getMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && !(c instanceof JMenu) && cmd.equals(((JMenuItem) c).getActionCommand())) {
                    return (JMenuItem) c;
                }
            }
        }
        throw new AssertionError("no menu item " + cmd);
    }

    /**
     * The first button whose tooltip equals the localized text of the key.
     */
    static AbstractButton tooltipButton(Container root, String tooltipKey) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            if (R.getString(tooltipKey).equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + tooltipKey);
    }

    /** Chooses a species from the list of a species box. */
    static void pick(SpeciesComboBox box, String description) {
        // Selects the model's entry whose description matches, as a choice from the list would.
        box.setSelectedItem(box.getSpeciesComboBoxModel().findByDescription(Species.valueOf(description)));
    }

    /** Annotates the recording at the given index of a visit with species, as the annotator saves them. */
    static void annotate(Visit visit, int index, long... species) throws Exception {
        // One annotation per species id, with 0 and empty strings for its other values.
        Annotation[] a = new Annotation[species.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = new Annotation(0, dm.getSpecies(species[i]), "", "", 0);
        }
        dm.updateAnnotations(visit.getId(), visit.getRecordings()[index].getId(), a);
    }

    /**
     * Linear scan of the model's species; returns null when none has that description.
     */
    static Species speciesNamed(String description) throws Exception {
        for (Species s : dm.getSpecies()) {
            if (description.equals(s.getDescription())) {
                return s;
            }
        }
        return null;
    }

    static long selectedRecording() {
        return qc.getSelectedRecordingBean().getRecording().getId();
    }

    /**
     * The three ids, sorted, so they compare with sorted finds whatever the search order.
     */
    static List<Long> recordingIds(Visit v1, int i1, int i2, Visit v2, int j) {
        return sorted(new ArrayList<>(List.of(v1.getRecordings()[i1].getId(), v1.getRecordings()[i2].getId(),
            v2.getRecordings()[j].getId())));
    }

    static List<Long> sorted(List<Long> l) {
        List<Long> s = new ArrayList<>(l);
        // Sorting with null uses the natural order of Long.
        s.sort(null);
        return s;
    }

    /** Clicks the toolbar button of the given command. */
    static void tool(String cmd) throws Exception {
        // ui.click must run on the event thread, so it goes through onEdt.
        onEdt(() -> ui.click(cmd));
    }

    /** Clicks the button of the given command in a dialog. */
    static void click(Container root, String cmd) {
        // The first showing button with the command is clicked, so hidden buttons with the same
        // command are skipped; doClick runs its listeners before returning.
        for (AbstractButton b : find(root, AbstractButton.class)) {
            if (cmd.equals(b.getActionCommand()) && b.isShowing()) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + cmd);
    }

    /** Presses the mouse on a component as a click does. */
    static void press(Component c, int modifiers, int clicks) throws Exception {
        // Dispatches only a button-1 MOUSE_PRESSED at (2, 2) with the given click count and
        // modifiers; no release or click event follows.
        Job job = () -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
            modifiers, 2, 2, clicks, false, MouseEvent.BUTTON1));
        if (SwingUtilities.isEventDispatchThread()) {
            job.run();
        } else {
            onEdt(job);
        }
    }

    /**
     * A KEY_PRESSED without modifiers or a key character.
     */
    static void key(Component c, int keyCode) throws Exception {
        onEdt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
            KeyEvent.CHAR_UNDEFINED)));
    }

    /** Types into the editor of a species box key by key, then leaves it (Tab) if asked. */
    static void type(SpeciesComboBox box, String text, boolean leave) throws Exception {
        // Characters are inserted one by one, so the box sees every prefix: "Blackcap" passes
        // through "Black", which matches Blackbird, before "Blackc" stops matching.
        JTextComponent editor = (JTextComponent) box.getEditor().getEditorComponent();
        for (char c : text.toCharArray()) {
            editor.replaceSelection(String.valueOf(c));
        }
        FocusEvent lost = new FocusEvent(editor, FocusEvent.FOCUS_LOST);
        // Leaving the box calls focusLost on the editor's listeners directly instead of moving
        // focus; without leave, no listener is called.
        for (FocusListener l : leave ? editor.getFocusListeners() : new FocusListener[0]) {
            l.focusLost(lost);
        }
    }

    /**
     * Depth first in component order, including nested matches; stars and fields rely on this
     * order for rows.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Polls until a showing dialog's title starts with the text; if several match, the last one in
     * Window.getWindows order is returned.
     */
    static JDialog dialog(String titleStart) throws Exception {
        JDialog[] d = new JDialog[1];
        waitFor("a dialog titled " + titleStart, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(titleStart)) {
                    d[0] = (JDialog) w;
                }
            }
            return d[0] != null;
        });
        return d[0];
    }

    /** Shows a visit in the Detail tab as a double click on its summary does. */
    static List<RecordingBean> showDetail(Visit visit) throws Exception {
        // The visit is read again by id, so the view shows changes made since the Visit object was
        // taken.
        onEdt(() -> {
            find(ui.getViewerBean(), JTabbedPane.class).get(0).setSelectedIndex(0);
            ui.getViewerBean().showDetail(dm.getVisit(visit.getId()));
        });
        return beans();
    }

    /**
     * getRecordingBeans is cast without a check to a list of RecordingBean.
     */
    @SuppressWarnings("unchecked")
    static List<RecordingBean> beans() {
        return qc.getSelectedDetailBean().getRecordingBeans();
    }

    static JDialog openAnnotator(RecordingBean rb) throws Exception {
        // The annotator is modal and would block onEdt, so the action is posted and the dialog
        // found by polling.
        SwingUtilities.invokeLater(() -> qc.actionPerformed("EDIT-ANNOTATIONS", rb));
        return dialog(R.getString("RecordingAnnotator.TitleBar.Title"));
    }

    /** True when the panel paints something over its background. */
    static boolean paintsOver(JComponent c) {
        // Renders the panel into an image of its size and scans the middle row, row 50 for a
        // height of 100. BufferedImage rejects a zero width or height.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(img.getGraphics());
        // Only the RGB bits are compared; alpha is masked off.
        int bg = c.getBackground().getRGB() & 0xffffff;
        for (int x = 0; x < img.getWidth(); x++) {
            if ((img.getRGB(x, img.getHeight() / 2) & 0xffffff) != bg) {
                return true;
            }
        }
        return false;
    }

    /** The star boxes of the annotator, row by row. */
    static List<JComboBox> stars(Container d) {
        // Every combo box that is not a species box, in component order.
        List<JComboBox> l = new ArrayList<>();
        for (JComboBox b : find(d, JComboBox.class)) {
            if (!(b instanceof SpeciesComboBox)) {
                l.add(b);
            }
        }
        return l;
    }

    /** The text fields of a dialog outside the combo boxes. */
    static List<JTextField> fields(Container d) {
        List<JTextField> l = new ArrayList<>();
        for (JTextField f : find(d, JTextField.class)) {
            // Leaves out the editor fields inside combo boxes and spinners, so indexes count only
            // plain fields.
            if (SwingUtilities.getAncestorOfClass(JComboBox.class, f) == null
                && SwingUtilities.getAncestorOfClass(JSpinner.class, f) == null) {
                l.add(f);
            }
        }
        return l;
    }

    static List<javax.swing.JTextArea> areas(Container d) {
        return find(d, javax.swing.JTextArea.class);
    }

    /**
     * The new-location field is told apart by its 20 columns, and the observers field by its 10.
     */
    static JTextField newLocationField(Container d) {
        for (JTextField f : fields(d)) {
            if (f.getColumns() == 20) {
                return f;
            }
        }
        throw new AssertionError("no new location field");
    }

    static JTextField observersField(Container d) {
        for (JTextField f : fields(d)) {
            if (f.getColumns() == 10) {
                return f;
            }
        }
        throw new AssertionError("no observers field");
    }

    /**
     * Depth first over the whole subtree; returns the first match or null.
     */
    static Location childNamed(Location parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Location l = (Location) parent.getChildAt(i);
            if (l.getDescription().equals(name)) {
                return l;
            }
            Location below = childNamed(l, name);
            if (below != null) {
                return below;
            }
        }
        return null;
    }

    /**
     * The texts of all labels inside, each followed by a space.
     */
    static String text(Container c) {
        StringBuilder b = new StringBuilder();
        for (JLabel l : find(c, JLabel.class)) {
            b.append(l.getText()).append(' ');
        }
        return b.toString();
    }

    /** Another day of the same month. */
    static CalendarDate otherDay(CalendarDate d) {
        // Gives the 1st, or the 2nd when the day is the 1st, so it always differs from the given
        // day.
        return new CalendarDate(d.getYear(), d.getMonth(), d.getDay() == 1 ? 2 : 1);
    }

    static CalendarDate day(long t) throws Exception {
        // Uses location 3's time zone, the one all uploads use.
        return DataUtil.toCalendarDate(t, dm.getLocation(3).getTimeZone());
    }

    static CalendarDateLabel dateLabel(CalendarDate date) {
        return dateLabelIn(ui.getNavigatorBean(), date);
    }

    static CalendarDateLabel dateLabelIn(Container root, CalendarDate date) {
        for (CalendarDateLabel l : find(root, CalendarDateLabel.class)) {
            // The grid may show days of neighbouring months, so a label matches only when its date
            // is in the month shown.
            if (l.getDate().equals(date) && l.getDate().isInCurrentMonth()) {
                return l;
            }
        }
        throw new AssertionError("no label for " + date);
    }

    static int firstMonth() {
        // Reads the month from the label at index 10 of the navigator's date labels.
        return find(ui.getNavigatorBean(), CalendarDateLabel.class).get(10).getDate().getMonth();
    }

    /**
     * Finds a calendar scroll label by its localized tooltip.
     */
    static JLabel scrollLabel(String tooltipKey) {
        for (JLabel l : find(ui.getNavigatorBean(), JLabel.class)) {
            if (R.getString(tooltipKey).equals(l.getToolTipText())) {
                return l;
            }
        }
        throw new AssertionError("no " + tooltipKey);
    }

    static VisitSummaryBean summaryBean(Visit v) {
        // Matches by visit id, so a freshly loaded Visit object still finds its bean.
        for (VisitSummaryBean b : find(ui.getViewerBean().getSummaryViewBean(), VisitSummaryBean.class)) {
            if (b.getSummary().getId() == v.getId()) {
                return b;
            }
        }
        throw new AssertionError("no summary of " + v);
    }

    /**
     * Summaries in component order, so comparisons through ids check their order.
     */
    static List<Visit> summaries() {
        List<Visit> l = new ArrayList<>();
        for (VisitSummaryBean b : find(ui.getViewerBean().getSummaryViewBean(), VisitSummaryBean.class)) {
            l.add(b.getSummary());
        }
        return l;
    }

    static List<Long> ids(Visit... visits) {
        List<Long> l = new ArrayList<>();
        for (Visit v : visits) {
            l.add(v.getId());
        }
        return l;
    }

    static List<Long> ids(Recording... recordings) {
        List<Long> l = new ArrayList<>();
        for (Recording r : recordings) {
            l.add(r.getId());
        }
        return l;
    }

    /**
     * Copies the list into a Visit array, so every element must be a Visit.
     */
    static List<Long> ids(List<?> visits) {
        return ids(visits.toArray(new Visit[0]));
    }
}
