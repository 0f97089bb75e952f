/*
 * Drives the running organizer through its device menu actions and checks what reaches the data
 * model, the device folder and the driver's log. One Driver and window are started once for the
 * class and shared by every test, so visit counts are compared before and after rather than as
 * totals. Before each test, plugIn points dev.volumes at an empty folder, so a test sees only the
 * device it lays out there. After each test, firmwareFiles closes open dialogs and deletes the
 * firmware files and the RB1 image, so none of them carries into the next test. Each test lays out
 * a recorder, starts an action with drv.perform, then waits for Swing components by their resource
 * text and clicks or answers them.
 */
package com.welmelix.quabevik.ui;

import static com.welmelix.quabevik.ui.Driver.answer;
import static com.welmelix.quabevik.ui.Driver.edt;
import static com.welmelix.quabevik.ui.Driver.find;
import static com.welmelix.quabevik.ui.Driver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik2;
import com.quabevik.jni.State;
import com.quabevik.stub.RB1Recorder;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.lang.RB2State;
import com.welmelix.quabevik.tools.library.BuildListener;
import com.welmelix.quabevik.tools.library.DownloadBuilder;
import com.welmelix.quabevik.tools.library.DownloadListener;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.ui.explorer.LibraryNavigator;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.viewer.PlayPauseButton;
import com.welmelix.quabevik.ui.viewer.PropertiesBean;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The organizer's device jobs, from its menus to the RB2 stand-in: upload, firmware,
 * libraries and the QuabeVik preferences.
 */
public class OrganizerDeviceJobsTest {

    /**
     * Lives for the whole class, so the files and folders made by every test stay until the last
     * test ends.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and shared by all tests, so they act on one window and one data model.
     */
    private static Driver drv;
    private static QuabevikUI ui;
    /**
     * A new folder for each test, assigned in plugIn.
     */
    private File volumes;
    private final Resources r = Resources.getInstance();

    /**
     * Starts the organizer once for all tests, which is why the tests must not depend on an empty
     * model.
     */
    @BeforeClass
    public static void start() throws Exception {
        drv = new Driver();
        ui = drv.start(true);
    }

    @AfterClass
    public static void close() throws Exception {
        drv.close();
    }

    @Before
    public void plugIn() throws IOException {
        // A fresh, empty folder each time: withoutADeviceEachJobSaysSo relies on it holding no
        // device.
        volumes = tmp.newFolder();
        System.setProperty("dev.volumes", volumes.getPath());
    }

    @After
    public void firmwareFiles() throws Exception {
        // Closes dialogs first, so a failed test does not leave a modal dialog blocking the next
        // one.
        Driver.closeDialogs();
        // These files exist only when newFirmware ran; deleting them keeps one test's firmware out
        // of the next.
        new File(r.getEtcDir(), "rb2Version.txt").delete();
        new File(r.getEtcDir(), "RB2.BIN").delete();
        DeviceJobsTest.RB1_IMAGE.delete();
    }

    private RB2Recorder layOut(Date synced) throws IOException {
        // The device folder is always named QUABEVIK with serial 1234; the date is its last clock
        // sync.
        return RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, synced);
    }

    /** The firmware the version archive would leave in etc/. */
    private byte[] newFirmware() throws IOException {
        // The fixed seed makes the bytes the same on every run, and the caller compares them with
        // the RB2.BIN that lands on the device.
        byte[] firmware = new byte[RB2Recorder.FIRMWARE_SIZE];
        new Random(8).nextBytes(firmware);
        Files.write(new File(r.getEtcDir(), "RB2.BIN").toPath(), firmware);
        // A version file next to RB2.BIN in etc; firmwareFiles deletes both afterwards.
        Files.write(new File(r.getEtcDir(), "rb2Version.txt").toPath(), "version=2.0.0\n".getBytes());
        return firmware;
    }

    private static void click(Container root, String key) throws Exception {
        String text = Resources.getInstance().getString(key);
        // Only an enabled button inside root matches, so an identically labelled button in another
        // dialog is never clicked.
        AbstractButton b = waitFor("the button " + text, AbstractButton.class, c -> text.equals(c.getText()) && c.isEnabled()
            && javax.swing.SwingUtilities.isDescendingFrom(c, root));
        // Clicked later on the event thread and not awaited, so a modal dialog the click opens
        // cannot block the test thread.
        javax.swing.SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for the upload dialog's status text (up to its first argument). */
    private void status(String key) throws Exception {
        // Cuts the text from the first argument on, so a text such as "Done {0} of {1}" is matched
        // by its prefix "Done ".
        String text = r.getString(key).replaceAll("\\{0\\}.*", "");
        waitFor("the upload status " + text, JLabel.class, l -> l.getText() != null && l.getText().startsWith(text)
            && javax.swing.SwingUtilities.isDescendingFrom(l, ui.getUploadBean()));
    }

    /** Waits until the upload's location chooser shows for the next visit, with Home Patch selected. */
    private Container nextLocationChooser() throws Exception {
        // The location chooser is recognised by identity with the window's uploadEditor, not by
        // its title.
        Container chooser = waitFor("the location chooser", Container.class, c -> c == ui.uploadEditor);
        JTree tree = find(chooser, JTree.class, t -> true);
        String home = r.getString("Locations.HomePatch");
        edt(() -> {
            // Scans only the visible rows; if Home Patch is not among them nothing is selected,
            // and if it occurs twice the last match wins.
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (home.equals(String.valueOf(tree.getPathForRow(i).getLastPathComponent()))) {
                    tree.setSelectionRow(i);
                }
            }
            return null;
        });
        return chooser;
    }

    private void waitHidden(Container c) throws Exception {
        // Polls until the component is no longer showing; the class name only labels the wait.
        Gui.waitFor(c.getClass().getSimpleName() + " to close", () -> !c.isShowing());
    }

    @Test
    public void uploadAsksALocationForEachNewVisitOffersTheFirmwareAndShowsTheVisits() throws Exception {
        Calendar cal = Calendar.getInstance();
        // Day1 is three days back at 8:00 and day2 one day later, both in the past.
        cal.add(Calendar.DATE, -3);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        Date day1 = cal.getTime();
        cal.add(Calendar.DATE, 1);
        Date day2 = cal.getTime();
        // The device was last synced an hour before the first recording.
        RB2Recorder rb = layOut(new Date(day1.getTime() - 3600000L));
        File song = DeviceJobsTest.silentMp3(tmp.newFile(), 120);
        // One recording on day1 and two on day2 five minutes apart, which should give two visits
        // holding one and two recordings.
        rb.record(song, day1);
        rb.record(song, day2);
        rb.record(song, new Date(day2.getTime() + 300000L));
        byte[] firmware = newFirmware();
        DataModel dm = QuabevikUI.getModel();
        // Taken before the upload because the shared model may already hold visits from other
        // tests.
        int before = dm.getVisitDates().length;

        drv.perform("UPLOAD");
        // the newest visit first, at Home Patch
        Container chooser = nextLocationChooser();
        // Confirms Home Patch for the newest visit; the chooser is shown again for the older one.
        click(chooser, "LocationEditor.OKButton.Text");
        waitHidden(chooser);
        // the older one at a new location below it
        chooser = nextLocationChooser();
        // The older visit gets a new location, typed into the field and added while Home Patch is
        // still selected in the tree.
        JTextField field = waitFor("the new location field", JTextField.class, f -> javax.swing.SwingUtilities.isDescendingFrom(f, ui.uploadEditor));
        edt(() -> {
            field.setText("Oak Wood");
            return null;
        });
        click(chooser, "LocationEditor.AddNewLocationButton.Text");
        click(chooser, "LocationEditor.OKButton.Text");

        // After the data upload, the same dialog goes on to offer the firmware from etc: Done,
        // then NewFirmware, then FirmwareDone.
        status("UploadDialog.StatusLabel.Done");
        click(ui.getUploadBean(), "UploadDialog.OKButton.Text");
        status("UploadDialog.StatusLabel.NewFirmware");
        click(ui.getUploadBean(), "UploadDialog.HelpFirmwareButton.Text");
        // The help button opens the firmware notes page, seen only as a line in the driver's log.
        drv.waitForLog("BrowserLauncher: " + BLWrapperURL("rbWhatsnew.html"));
        click(ui.getUploadBean(), "UploadDialog.OKFirmwareButton.Text");
        status("UploadDialog.StatusLabel.FirmwareDone");
        // The firmware on the device must match, byte for byte, the random bytes newFirmware
        // wrote.
        assertArrayEquals(firmware, Files.readAllBytes(new File(rb.getRoot(), "RB2.BIN").toPath()));
        click(ui.getUploadBean(), "UploadDialog.OKButton.Text");
        waitHidden(ui.getUploadBean());
        ((Thread) QuabevikUI.getController().uploader).join();

        // Read only after the uploader thread has been joined, so the model holds the upload's
        // result.
        CalendarDate[] dates = dm.getVisitDates();
        assertEquals(before + 2, dates.length);
        Visit[] visits = dm.getVisits(dates);
        // Sorted by date, so the two visits made here, which come after any earlier ones, are the
        // last two.
        Arrays.sort(visits, (a, b) -> Long.compare(a.getDate(), b.getDate()));
        Visit older = visits[visits.length - 2], newer = visits[visits.length - 1];
        assertEquals("Oak Wood", older.getLocation().getDescription());
        assertEquals(r.getString("Locations.HomePatch"), newer.getLocation().getDescription());
        // The added location sits below Home Patch, which was selected when Oak Wood was added.
        assertEquals(newer.getLocation().getId(), older.getLocation().getParentId());
        assertEquals(1, older.getRecordingIds().length);
        assertEquals(2, newer.getRecordingIds().length);
        for (CalendarDate d : dates) {
            assertTrue("shown in the calendar", ui.getCalendarModel().isVisit(d));
        }
    }

    /**
     * The file URL the help button is expected to log for a page in etc.
     */
    private String BLWrapperURL(String name) throws IOException {
        return com.welmelix.quabevik.util.BLWrapper.formFileURL(r.getEtcDir(), "/" + name);
    }

    /** Uploads from the device, choosing Home Patch for the visit or cancelling there. */
    private void upload(boolean cancel) throws Exception {
        drv.perform("UPLOAD");
        Container chooser = nextLocationChooser();
        // Cancel or OK at the chooser decides which status the dialog then shows.
        click(chooser, cancel ? "LocationEditor.CancelButton.Text" : "LocationEditor.OKButton.Text");
        status(cancel ? "UploadDialog.StatusLabel.Cancelled" : "UploadDialog.StatusLabel.Done");
        click(ui.getUploadBean(), "UploadDialog.OKButton.Text");
        waitHidden(ui.getUploadBean());
        ((Thread) QuabevikUI.getController().uploader).join();
    }

    /** Cancelled at the location chooser, an upload adds no visit and leaves the device as it was (recordings, clock). */
    private void cancelThenUpload(int serial, Callable<State> device, Date... made) throws Exception {
        // The device state is read before and after the cancelled upload, and the two are
        // compared.
        State st = device.call();
        int before = QuabevikUI.getModel().getVisitDates().length;
        upload(true);
        assertEquals(before, QuabevikUI.getModel().getVisitDates().length);
        assertEquals("not erased", st.getNextFree(), device.call().getNextFree());
        // The clock check allows one second of difference between the two reads.
        assertEquals("clock not set", st.getLastSync().getTime(), device.call().getLastSync().getTime(), 1000);

        upload(false);
        DataModel dm = QuabevikUI.getModel();
        List<Long> times = new ArrayList<Long>();
        for (Visit v : dm.getVisits(dm.getVisitDates())) {
            for (long id : v.getRecordingIds()) {
                // Only recordings whose id, divided by 10,000,000,000, equals the serial count, so
                // recordings of other devices in the shared model are ignored.
                if (id / 10000000000L == serial) {
                    times.add(dm.getRecording(id).getStartTime());
                }
            }
        }
        // Sorted start times are compared pairwise with the times the recordings were made, within
        // a second.
        Collections.sort(times);
        assertEquals(made.length, times.size());
        for (int i = 0; i < made.length; i++) {
            assertEquals("as made", made[i].getTime(), times.get(i), 1000);
        }
    }

    @Test
    public void uploadCancelledLeavesEachDeviceAsItWasThenTheNextStoresItsRecordingsAsMade() throws Exception {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the times are whole minutes; second is
        // five minutes after first, and the sync an hour before.
        cal.clear();
        cal.set(2024, Calendar.JUNE, 12, 10, 0);
        Date first = cal.getTime(), second = new Date(first.getTime() + 300000L), synced = new Date(first.getTime() - 3600000L);
        File mp3 = DeviceJobsTest.silentMp3(tmp.newFile(), 60);
        RB2Recorder rb2 = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 4321, synced);
        rb2.record(mp3, first);
        rb2.record(mp3, second);
        cancelThenUpload(4321, rb2::getState, first, second);

        // The RB2 configuration is removed before the RB1 image is laid out for the second round.
        new File(volumes, "QUABEVIK/RB2.CFG").delete();
        RB1Recorder rb1 = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 4322, synced);
        rb1.record(mp3, first);
        rb1.record(mp3, second);
        // A different serial keeps the RB1's recordings apart from the RB2's in the id filter.
        cancelThenUpload(4322, rb1::getState, first, second);
    }

    @Test
    public void firmwareFromTheHelpMenuIsConfirmedThenWrittenToTheDevice() throws Exception {
        RB2Recorder rb = layOut(new Date());
        byte[] firmware = newFirmware();

        drv.perform("HELP-FIRMWARE");
        // The first dialog asks to confirm and is answered Yes; the second reports the finished
        // download.
        assertEquals(r.getString("General.Message.HelpFirmware.Text"), answer("OptionDialog.Affirmative"));
        assertEquals(r.getString("General.Message.DownloadFirmware.DownloadComplete"), answer(null));
        assertArrayEquals(firmware, Files.readAllBytes(new File(rb.getRoot(), "RB2.BIN").toPath()));
    }

    @Test
    public void libraryLoadedFromTheDeviceIsCachedAndPlayed() throws Exception {
        RB2Recorder rb = layOut(new Date());
        File xml = tmp.newFile("garden_library.xml");
        // A one-species library whose two recordings and announcements are named by their src and
        // announcement attributes.
        Files.write(xml.toPath(), ("<library id=\"garden\" title=\"Garden Birds\" src=\"garden\" lang=\"en\" version=\"2\" type=\"Custom\">"
            + "<species id=\"wren\" title=\"Wren\" src=\"wren\">"
            + "<recording id=\"wren1\" title=\"Wren song\" src=\"wren1\" announcement=\"wren1a\" description=\"Song\"/>"
            + "<recording id=\"wren2\" title=\"Wren call\" src=\"wren2\" announcement=\"wren2a\" description=\"Call\"/>"
            + "</species></library>").getBytes());
        File announcements = tmp.newFolder();
        // An announcement file for the library, the species, each recording, and the first and
        // last markers.
        for (String a : new String[] {"garden", "wren", "wren1a", "wren2a", "first_recording", "last_recording"}) {
            DeviceJobsTest.silentMp3(new File(announcements, a + ".mp3"), 10);
        }
        File recordings = tmp.newFolder();
        DeviceJobsTest.silentMp3(new File(recordings, "wren1.mp3"), 40);
        // wren2 is twenty times longer than wren1, so it is still playing when the test stops it.
        DeviceJobsTest.silentMp3(new File(recordings, "wren2.mp3"), 800);
        Library library = new Library(xml);
        File dat = tmp.newFile("garden.dat");
        // Builds garden.dat from the library and the two folders, with no progress listener.
        new DownloadBuilder(library, library.prepareForBuild(), recordings, announcements, dat, (BuildListener) null);
        // Writes the built file to the device; the listener ignores every event.
        DownloadBuilder.download((Quabevik2) BaseQuabevik.getQuabevik(), dat, new DownloadListener() {
            public void formatStarted() { }
            public void formatComplete() { }
            public void downloadStarted() { }
            public void downloadProgress(int percent) { }
            public void downloadComplete() { }
        }, 3, 0, 100);
        // The device must come back after the write for LOADLIB to read the library.
        assertTrue(rb.reboot());

        drv.perform("LOADLIB");
        LibraryNavigator nav = ui.getNavigatorBean().getLibraryNavigator();
        JTree tree = waitFor("the libraries of the device", JTree.class, t -> javax.swing.SwingUtilities.isDescendingFrom(t, nav)
            && t.getSelectionPath() != null && String.valueOf(t.getSelectionPath().getLastPathComponent()).equals("Garden Birds"));
        // Loading also copies the library's XML into the libraries folder.
        assertTrue(new File(r.getLibrariesDir(), "garden_library.xml").isFile());
        PlayPauseButton play = find(nav, PlayPauseButton.class, b -> true);

        // the short song plays through; the long call, played by a double click, is stopped, then rewound
        Library loaded = (Library) tree.getSelectionPath().getLastPathComponent();
        select(tree, loaded.getRecording("wren1"));
        edt(() -> { play.doClick(); return null; });
        drv.waitForLog("PLAY Wren song");
        // The button turning back to PLAY shows that the short song played to its end.
        waitForCommand(play, "PLAY");
        select(tree, loaded.getRecording("wren2"));
        edt(() -> {
            Rectangle row = tree.getPathBounds(tree.getSelectionPath());
            // A press with a click count of 2 near the row's corner counts as a double click and
            // starts wren2.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                row.x + 2, row.y + 2, 2, false));
            return null;
        });
        // While the call plays, the button offers STOP; clicking it stops playback and the button
        // turns back to PLAY.
        waitForCommand(play, "STOP");
        edt(() -> { play.doClick(); return null; });
        waitForCommand(play, "PLAY");
        AbstractButton rewind = waitFor("the REWIND button", AbstractButton.class, b -> "REWIND".equals(b.getActionCommand())
            && javax.swing.SwingUtilities.isDescendingFrom(b, nav));
        edt(() -> { rewind.doClick(); return null; });
        drv.waitForLog("REWIND Wren call");
        // Stops the playback the rewind restarted, which logs the final STOP.
        QuabevikUI.getController().getLibraryModel().stop();
        List<String> done = new ArrayList<String>();
        // Read under the log's lock, with only PLAY, STOP and REWIND lines for Wren kept in order.
        synchronized (drv.log) {
            for (String line : drv.log) {
                if (line != null && line.matches("(PLAY|STOP|REWIND) Wren.*")) {
                    done.add(line);
                }
            }
        }
        assertEquals(Arrays.asList("PLAY Wren song", "PLAY Wren call", "STOP Wren call", "REWIND Wren call",
            "PLAY Wren call", "STOP Wren call"), done);
    }

    private static void select(JTree tree, Object node) throws Exception {
        edt(() -> {
            // The node must be a DefaultMutableTreeNode; its parent is expanded so the row is
            // visible and has bounds for the double click.
            TreePath path = new TreePath(((javax.swing.tree.DefaultMutableTreeNode) node).getPath());
            tree.expandPath(path.getParentPath());
            tree.setSelectionPath(path);
            return null;
        });
    }

    private static void waitForCommand(AbstractButton b, String cmd) throws Exception {
        Gui.waitFor("the button to turn to " + cmd, () -> cmd.equals(b.getActionCommand()));
    }

    @Test
    public void quabevikPreferencesAreWrittenToRB2CFGAndReadBack() throws Exception {
        RB2Recorder rb = layOut(new Date());
        // The speaker setting as read from the device at the start; each round flips it.
        int speaker = ((RB2State) QuabevikUI.getModel().getQuabevikState()).getIntSpkr();

        // Two rounds, so the value the first round saves is read back by the second.
        for (int round = 0; round < 2; round++) {
            drv.perform("PREFS");
            JTabbedPane tabs = waitFor("the preferences", JTabbedPane.class, t -> javax.swing.SwingUtilities.isDescendingFrom(t, ui.prefs));
            edt(() -> { tabs.setSelectedIndex(1); return null; });
            String text = r.getString("PrefsDialog.SettingsTab.IntSpkr.Title");
            JCheckBox box = waitFor("the check box " + text, JCheckBox.class, b -> text.equals(b.getText()) && b.isEnabled());
            // The check box must show the current setting read from RB2.CFG.
            assertEquals("read from RB2.CFG", speaker == 1, edt(box::isSelected));
            edt(() -> { box.doClick(); return null; });
            // the power-off time is written as its label says
            JComboBox<?> off = waitFor("the power-off choice", JComboBox.class, c -> c.getItemCount() == 6 && javax.swing.SwingUtilities.isDescendingFrom(c, ui.prefs));
            // Index 1 in the first round and 2 in the second, so each round saves a different
            // time.
            int choice = 1 + round;
            edt(() -> { off.setSelectedIndex(choice); return null; });
            click(ui.prefs, "PrefsDialog.OKButton.Text");
            waitHidden(ui.prefs);
            // Toggles between 0 and 1, matching the click on the check box.
            speaker = 1 - speaker;
            assertEquals(speaker, ((RB2State) QuabevikUI.getModel().getQuabevikState()).getIntSpkr());
            // The device stores the timeout in seconds; dividing by 60 must give the number of
            // minutes in the chosen label.
            assertEquals(String.valueOf(off.getSelectedItem()), rb.getState().getInactivityTimeout() / 60 + " minutes");
        }
    }

    @Test
    public void withoutADeviceEachJobSaysSo() throws Exception {
        drv.perform("UPLOAD");
        // With the empty volumes folder from plugIn, the upload dialog reports that no device is
        // present.
        status("UploadDialog.StatusLabel.NoQuabevik");
        click(ui.getUploadBean(), "UploadDialog.OKButton.Text");
        waitHidden(ui.getUploadBean());

        drv.perform("HELP-FIRMWARE");
        // The firmware job is confirmed first and only then reports the missing device.
        answer("OptionDialog.Affirmative");
        assertEquals(r.getString("General.Error.QuabevikNotPresent.Text"), answer(null));

        drv.perform("LOADLIB");
        assertEquals(r.getString("General.Error.QuabevikNotPresent.Text"), answer(null));

        drv.perform("PREFS");
        JTabbedPane tabs = waitFor("the preferences", JTabbedPane.class, t -> javax.swing.SwingUtilities.isDescendingFrom(t, ui.prefs));
        // the Quabevik tab of a device shown before (by an earlier test) then also loads its state, and says so too
        Field rbPrefs = PropertiesBean.class.getDeclaredField("rbPrefs");
        rbPrefs.setAccessible(true);
        boolean shownBefore = rbPrefs.get(ui.prefs) != null;
        // Posted rather than run on the event thread, because the tab change opens a modal error
        // that answer must dismiss.
        javax.swing.SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(1));
        assertEquals(r.getString("PrefsDialog.Error.NoQuabevik"), answer(null));
        if (shownBefore)
            assertEquals(r.getString("PrefsDialog.Error.NoQuabevik"), answer(null));
        // After the error, the dialog falls back to its first tab.
        assertEquals(0, (int) edt(tabs::getSelectedIndex));
        edt(() -> { ui.closeDialog(); return null; });
    }
}
