/*
 * Exercises the organizer's file menu jobs against one shared Driver, window and database. start
 * uploads one visit through the data layer without the UI, annotates its first recording and
 * saves, so day1 and time1 are fixed for all tests. Jobs that end the program or need a fresh
 * start (restore, reading saved preferences, the demos that open the database) run in a second JVM
 * through child, which launches this class's main with its own dev.dir. That main prints its
 * findings on lines starting with "> ", which lines then extracts. Dialogs are closed after each
 * test so none blocks the next.
 */
package com.welmelix.quabevik.ui;

import static com.welmelix.quabevik.ui.Driver.answer;
import static com.welmelix.quabevik.ui.Driver.choose;
import static com.welmelix.quabevik.ui.Driver.click;
import static com.welmelix.quabevik.ui.Driver.edt;
import static com.welmelix.quabevik.ui.Driver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Main;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.awt.PaperPanel;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.UploadListener;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.tools.library.LibraryWizard;
import com.welmelix.quabevik.ui.calendar.DateTimeBean;
import com.welmelix.quabevik.ui.explorer.NavigatorBean;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.viewer.AboutPanel;
import com.welmelix.quabevik.ui.viewer.AlertsPanel;
import com.welmelix.quabevik.ui.viewer.ExportBean;
import com.welmelix.quabevik.ui.viewer.ViewerBean;
import com.welmelix.quabevik.ui.viewer.VisitImportBean;
import com.welmelix.quabevik.util.BLWrapper;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The organizer's jobs on files, from its menus: import, backup and restore, export,
 * print, the application preferences, help and about, and Main's demo options.
 */
public class OrganizerFileJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Driver drv;
    private static QuabevikUI ui;
    private static DataAccessBridge dm;
    private static CalendarDate day1;
    /**
     * Incremented on every upload, so each device laid out gets its own serial.
     */
    private static int serial = 70;
    private static Date time1;
    private final Resources r = Resources.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        drv = new Driver();
        ui = drv.start(true);
        dm = (DataAccessBridge) QuabevikUI.getModel();
        // a visit at Home Patch with a song annotated Reed Warbler and a note
        Calendar cal = Calendar.getInstance();
        // Five days back at 7:00, with a second recording two minutes later.
        cal.add(Calendar.DATE, -5);
        cal.set(Calendar.HOUR_OF_DAY, 7);
        time1 = cal.getTime();
        Visit v = upload(dm, 3, time1, new Date(time1.getTime() + 120000L));
        Recording rec = dm.getRecordings(dm.getDataAccess().getVisitData(v.getId()), false)[0];
        // Reed Warbler is added as a species and attached as the one annotation of the visit's
        // first recording.
        Annotation a = new Annotation(0, dm.getSpecies(dm.addSpecies("Reed Warbler", true)), "2", "singing", 3);
        dm.updateAnnotations(v.getId(), rec.getId(), new Annotation[] {a});
        // Saved so that backups taken by the tests contain the visit and its annotation.
        dm.save();
        // The first visit date, used by the selection, import, export and print tests.
        day1 = dm.getVisitDates()[0];
    }

    /** Shows the first day's visit and selects it and its first recording, as clicks in the viewer do. */
    private static void selectFirstVisit() throws Exception {
        edt(() -> {
            // Calls the controller directly instead of clicking the calendar, then waits for the
            // detail bean to appear.
            QuabevikUI.getController().dateSelected(day1);
            return null;
        });
        Gui.waitFor("the visit shown", () -> ui.getFirstDetailBean() != null);
        edt(() -> {
            QuabevikUI.getController().detailSelected(ui.getFirstDetailBean());
            QuabevikUI.getController().selectRecording(ui.getFirstDetailBean().getFirstRecordingBean());
            return null;
        });
    }

    @AfterClass
    public static void close() throws Exception {
        drv.close();
    }

    @After
    public void closeDialogs() throws Exception {
        Driver.closeDialogs();
    }

    /** Uploads recordings made at the given times from the RB2 stand-in into the database, at the location. */
    static Visit upload(DataAccessBridge b, long locationId, Date... times) throws Exception {
        // A fresh folder for each call, so only the device laid out here is found.
        File volumes = tmp.newFolder();
        System.setProperty("dev.volumes", volumes.getPath());
        // The device's last sync is an hour before the first recording.
        RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), serial++, new Date(times[0].getTime() - 3600000L));
        for (Date t : times) {
            rb.record(com.welmelix.quabevik.data.DeviceJobsTest.silentMp3(tmp.newFile(), 100), t);
        }
        ((Thread) b.uploadRecordings(new UploadListener() {
            // Every new visit is assigned the same location; checked exceptions are rethrown
            // unchecked.
            public LocationData getNextLocation(LocationData last, Date date) {
                try {
                    return b.getDataAccess().getLocationData(locationId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public void uploadProgress(int blocks) { }
            public void uploadStarted(int total, int version) { }
            public void uploadFinished() { }
            public void uploadCancelled() { }
            public void uploadError(String message) { }
            public void noQuabevik() { }
        })).join();
        // Cleared afterwards, so later UI actions find no device.
        System.clearProperty("dev.volumes");
        Visit[] visits = b.getVisits(b.getLocation(locationId));
        // The last of the location's visits.
        return visits[visits.length - 1];
    }

    private File backup() throws Exception {
        // The nanoTime suffix gives each backup a new file name.
        File f = new File(tmp.getRoot(), "backup" + System.nanoTime() + ".dat");
        drv.perform("BACKUP");
        choose(f);
        // Dismisses the message shown after the backup.
        answer(null);
        return f;
    }

    @Test
    public void importTakesTheChosenVisitsWithLocationsSpeciesRecordingsAndAudioAndAsksAboutOnesItHas() throws Exception {
        // another organizer's database: a copy of this one with a second visit at a location and species of its own
        File other = backup();
        // The backup is opened as a second database and changed, so it can serve as another
        // organizer's data.
        DataAccessBridge src = new DataAccessBridge(other, false);
        // Reed Bed is added under the same parent as start's location.
        long reedBed = src.addLocation(3, "Reed Bed");
        // One day after time1, so the new visit falls on a date of its own.
        Date time2 = new Date(time1.getTime() + 86400000L);
        Visit v2 = upload(src, reedBed, time2, new Date(time2.getTime() + 60000L));
        // The second recording of the new visit gets a Sedge Warbler annotation.
        Recording rec2 = src.getRecordings(src.getDataAccess().getVisitData(v2.getId()), false)[1];
        src.updateAnnotations(v2.getId(), rec2.getId(),
            new Annotation[] {new Annotation(0, src.getSpecies(src.addSpecies("Sedge Warbler", true)), "1", "", 2)});
        src.save();
        // The frame count is kept to check that the audio arrives whole.
        int frames = src.countFrames(rec2.getAudioId());
        CalendarDate day2 = src.getVisitDates()[1];
        // Shut down before the import so the file is free for the organizer to read.
        src.shutdown();

        drv.perform("IMPORT");
        choose(other);
        VisitImportBean vib = waitFor(VisitImportBean.class);
        edt(() -> {
            // A range from day1 to day2 covers the visit both databases share and the new one.
            vib.dateRangeSelected(day1, day2);
            return null;
        });
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        // The list is refilled on each poll; find's callback collects every box and returns false
        // so the search never stops early.
        Gui.waitFor("both visits offered", () -> {
            boxes.clear();
            Driver.find(vib, JCheckBox.class, b -> { boxes.add(b); return false; });
            return boxes.size() == 2;
        });
        for (JCheckBox b : boxes) {
            edt(() -> { b.doClick(); return null; });
        }
        click("ImportBean.OKButton.Text");
        // The existing visit is skipped; only the first eight characters of its prompt are
        // compared.
        assertTrue(answer("ImportBean.VisitExists.Skip.Text").startsWith(
            r.getString("ImportBean.VisitExists.Text").substring(0, 8)));
        assertEquals(r.getString("ImportBean.ImportComplete.Text"), answer(null));

        // Skipping leaves day1 with one visit, not a duplicate.
        assertEquals("the visit it has is not taken twice", 1, dm.getVisits(day1).length);
        Visit[] imported = dm.getVisits(dm.getVisitDates()[1]);
        assertEquals(1, imported.length);
        assertEquals("Reed Bed", imported[0].getLocation().getDescription());
        assertEquals(3, imported[0].getLocation().getParentId());
        Recording[] recs = dm.getRecordings(dm.getDataAccess().getVisitData(imported[0].getId()), false);
        assertEquals(2, recs.length);
        // Whichever of the two recordings carries an annotation is taken.
        Recording annotated = recs[0].getAnnotations().length > 0 ? recs[0] : recs[1];
        assertEquals("Sedge Warbler", annotated.getAnnotations()[0].getSpecies().getDescription());
        // An equal frame count shows the audio was copied with the recording.
        assertEquals(frames, dm.countFrames(annotated.getAudioId()));
        assertTrue(ui.getCalendarModel().isVisit(dm.getVisitDates()[1]));
    }

    @Test
    public void importOfAFileThatIsNotADatabaseSaysSo() throws Exception {
        File notes = tmp.newFile("notes.dat");
        Files.write(notes.toPath(), "a shopping list, not a database".getBytes());
        drv.perform("IMPORT");
        choose(notes);
        // A file of plain text is reported as an import error, and nothing is opened.
        assertEquals(r.getString("ImportBean.Error.Text"), answer(null));
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreReplacesItKeepingADatedCopyThenExits() throws Exception {
        File backup = backup();
        // Opened as a database to show that the backup is a full copy.
        DataAccessBridge copy = new DataAccessBridge(backup, false);
        assertEquals(dm.getVisitDates().length, copy.getVisitDates().length);
        copy.shutdown();

        // a chosen file that is not there changes nothing
        File missing = new File(tmp.getRoot(), "missing.dat");
        drv.perform("RESTORE");
        choose(missing);
        // The log line shows the missing file was handled; the empty call then lets the event
        // thread finish pending work before the model is checked.
        drv.waitForLog("Restoring from " + missing);
        edt(() -> null);
        assertTrue(dm.getVisitDates().length > 0);

        // restore in another organizer, which exits; at its next start it has the backup's visits
        File home = tmp.newFolder();
        // Restoring in a new home must end that JVM with status 0.
        assertEquals(0, child(home, "restore", backup.getPath()));
        File[] dbs = new File(home, "QuabeVik/db").listFiles();
        // The db folder then holds exactly two files, the restored database and the dated copy.
        assertEquals("the restored database and the dated copy", 2, dbs.length);
        assertEquals(0, child(home, "start"));
        // The first "> " line of the next start lists the visit dates, which must equal the
        // backup's.
        assertEquals(copyDates(backup), lines(lastOutput).get(0));
    }

    private static String copyDates(File f) throws Exception {
        // Opens the file only to list its visit dates, then shuts it down.
        DataAccessBridge b = new DataAccessBridge(f, false);
        String dates = Arrays.toString(b.getVisitDates());
        b.shutdown();
        return dates;
    }

    @Test
    public void exportWritesTheVisitToExcelWithItsAudioAndTheRecordingAsMp3AndWav() throws Exception {
        File dir = tmp.newFolder();
        selectFirstVisit();
        drv.perform("EXPORT");
        ExportBean eb = waitFor(ExportBean.class);
        // Exports the whole visit together with its songs and notes into the chosen folder.
        clickIn(eb, "ExportBean.EntireVisit");
        setSelected(eb, "ExportBean.SelectSong", true);
        setSelected(eb, "ExportBean.SelectNotes", true);
        click("ExportBean.OKButton.Text");
        choose(dir);
        drv.waitForLog("Export complete");

        File[] xls = dir.listFiles((d, n) -> n.endsWith(".xls"));
        assertEquals(1, xls.length);
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls[0]));
        HSSFSheet sheet = wb.getSheet(r.getString("ExportUtil.SheetName.Recordings"));
        List<String> species = new ArrayList<String>();
        int audio = 0;
        // Row 0 is skipped; column 3 holds the species, and column 8, when present, a HYPERLINK
        // formula to the exported file.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            HSSFRow row = sheet.getRow(i);
            species.add(row.getCell(3).getStringCellValue());
            if (row.getCell(8) != null) {
                String link = row.getCell(8).getCellFormula();
                // The path is taken from the first quoted argument of the formula and must name a
                // file in the folder.
                assertTrue(link, new File(dir, link.replaceAll("HYPERLINK\\(\"([^\"]*)\".*", "$1")).isFile());
                audio++;
            }
        }
        assertTrue(species.toString(), species.contains("Reed Warbler"));
        // Both recordings of the visit must have a linked MP3.
        assertEquals("each recording with its MP3", 2, audio);
        assertEquals(r.getString("ExportUtil.Location"), wb.getSheet(r.getString("ExportUtil.SheetName.VisitInfo"))
            .getRow(1).getCell(0).getStringCellValue());

        Recording first = dm.getRecordings(dm.getDataAccess().getVisitData(dm.getVisits(day1)[0].getId()), false)[0];
        // Exports the selected recording first as MP3, then as WAV.
        for (String key : new String[] {"ExportBean.ExportAsMp3", "ExportBean.ExportAsWav"}) {
            drv.perform("EXPORT");
            eb = waitFor(ExportBean.class);
            clickIn(eb, "ExportBean.SelectedRecording");
            clickIn(eb, key);
            click("ExportBean.OKButton.Text");
            // The MP3 is chosen as "song" and expected as song.mp3, so the extension is added; the
            // WAV is named in full.
            choose(new File(dir, key.endsWith("Mp3") ? "song" : "song.wav"));
        }
        File mp3 = waitForFile(new File(dir, "song.mp3"));
        File wav = waitForFile(new File(dir, "song.wav"));
        try (InputStream in = dm.getInputStream(first.getId())) {
            // The MP3 must equal the stored audio byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(mp3.toPath()));
        }
        // More than 1000 frames shows the WAV was decoded to sound, not left empty.
        assertTrue("decoded to PCM", AudioSystem.getAudioFileFormat(wav).getFrameLength() > 1000);

        // a folder that cannot be made
        File blocker = tmp.newFile("blocker");
        drv.perform("EXPORT");
        eb = waitFor(ExportBean.class);
        clickIn(eb, "ExportBean.EntireVisit");
        click("ExportBean.OKButton.Text");
        choose(new File(blocker, "visit"));
        assertEquals(r.getString("ExportFileChooser.Error.Text"), answer(null));
    }

    private static File waitForFile(File f) throws Exception {
        // Returns the file once it has content; null keeps the wait going.
        return Gui.waitFor(f + " written", () -> f.length() > 0 ? f : null);
    }

    private void clickIn(Component root, String key) throws Exception {
        String text = r.getString(key);
        AbstractButton b = waitFor(AbstractButton.class, c -> text.equals(c.getText()) && SwingUtilities.isDescendingFrom(c, root));
        edt(() -> { b.doClick(); return null; });
    }

    private void setSelected(Component root, String key, boolean selected) throws Exception {
        String text = r.getString(key);
        AbstractButton b = waitFor(AbstractButton.class, c -> text.equals(c.getText()) && SwingUtilities.isDescendingFrom(c, root));
        // Sets the state without clicking, so the button's action does not run.
        edt(() -> { b.setSelected(selected); return null; });
    }

    @Test
    public void printPreviewShowsTheVisitWithItsImagesAndPrints() throws Exception {
        selectFirstVisit();
        drv.perform("PRINT");
        JEditorPane pane = waitFor(JEditorPane.class, p -> "text/html".equals(p.getContentType()));
        String html = edt(pane::getText);
        Visit visit = dm.getVisits(day1)[0];
        assertTrue(html.contains(visit.getLocation().getDescription()));
        assertTrue(html.contains("Reed Warbler"));
        // The document base is the resource root, so relative image paths resolve against the
        // resources.
        assertEquals(Resources.getResource(""), ((HTMLDocument) pane.getDocument()).getBase());
        java.util.regex.Matcher img = java.util.regex.Pattern.compile("src=\"([^\"]+)\"").matcher(html);
        int images = 0;
        // Each image path must name an existing resource, and there must be at least one.
        for (; img.find(); images++) {
            assertNotNull(img.group(1), Resources.getResource(img.group(1)));
        }
        assertTrue(images > 0);

        ByteArrayOutputStream ps = new ByteArrayOutputStream();
        // A PostScript stream service writes the print into memory instead of to a printer.
        StreamPrintServiceFactory psf = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0];
        // Prints without a header, footer or dialog and without interaction; true means the job
        // completed.
        assertTrue(edt(() -> pane.print(null, null, false, psf.getPrintService(ps), null, false)));
        assertTrue(new String(ps.toByteArray(), "ISO-8859-1").startsWith("%!PS"));
        click("PrintPanel.CancelButton.Text");
    }

    @Test
    public void applicationPreferencesAreSavedAndUsedAtTheNextStart() throws Exception {
        File props = new File(r.getPropsDir(), "ui.properties");
        // The file's bytes are kept so the finally block can restore them.
        byte[] saved = Files.readAllBytes(props.toPath());
        try {
            drv.perform("PREFS");
            waitFor(JComboBox.class, c -> SwingUtilities.isDescendingFrom(c, ui.prefs));
            edt(() -> {
                // Each find visits every component: every combo box is set to index 1, every text
                // field to 2, and only the beta check box stays selected.
                Driver.find(ui.prefs, JComboBox.class, c -> { c.setSelectedIndex(1); return false; });
                Driver.find(ui.prefs, JTextField.class, f -> { f.setText("2"); return false; });
                Driver.find(ui.prefs, JCheckBox.class, b -> {
                    b.setSelected(b.getText().equals(r.getString("PrefsDialog.GeneralTab.EnableBeta.Title")));
                    return false;
                });
                return null;
            });
            click("PrefsDialog.OKButton.Text");
            drv.waitForLog("ApplicationPrefs saving");

            Properties p = new Properties();
            try (InputStream in = new FileInputStream(props)) {
                p.load(in);
            }
            assertEquals("en", p.getProperty("Locale"));
            assertEquals("BehavioralScienceResources", p.getProperty("ResourceBundle"));
            assertEquals("true", p.getProperty("BreakOnClick"));
            // The field text "2" is saved as 2000 milliseconds.
            assertEquals("2000", p.getProperty("PlaybackDelayMillis"));
            assertEquals("false", p.getProperty("EraseOnUpload"));
            assertEquals("false", p.getProperty("ShowAlertsOnStartup"));
            assertEquals("true", p.getProperty("UseBetaUpdates"));

            File home = tmp.newFolder();
            File childProps = new File(home, "QuabeVik/props/ui.properties");
            childProps.getParentFile().mkdirs();
            // The saved file is copied into a new home, so the next start in a child JVM reads
            // these settings.
            Files.copy(props.toPath(), childProps.toPath());
            assertEquals(0, child(home, "start"));
            List<String> next = lines(lastOutput);
            // The child's second line holds the viewer's labels, which must use the chosen
            // terminology.
            assertTrue("the terminology: " + next.get(1), next.get(1).contains("Sessions"));
            // The child's third line holds the locale, break-on-click, delay and alerts settings
            // as read at start.
            assertEquals("en true 2000 false", next.get(2));
        } finally {
            Properties before = new Properties();
            before.load(new java.io.ByteArrayInputStream(saved));
            for (String k : new String[] {"Locale", "ResourceBundle", "BreakOnClick", "PlaybackDelayMillis", "EraseOnUpload",
                "ShowAlertsOnStartup", "UseBetaUpdates"}) {
                // The settings in memory are reset to the saved values, and the file is rewritten,
                // so later tests see the old preferences.
                r.setUIProperty(k, before.getProperty(k), false);
            }
            Files.write(props.toPath(), saved);
        }
    }

    @Test
    public void helpWhatsNewAndLogoAskForTheirPagesAndAboutShowsTheVersions() throws Exception {
        drv.perform("HELP-HELP");
        // Each help entry is seen only as the page address logged by BrowserLauncher.
        drv.waitForLog("BrowserLauncher: " + BLWrapper.formFileURL(r.getHelpDir(), "/" + r.getString("Resource.HelpFile.pdf")));
        drv.perform("HELP-NEW");
        drv.waitForLog("BrowserLauncher: " + BLWrapper.formFileURL(r.getEtcDir(), "/guiWhatsnew.html"));
        edt(() -> {
            JLabel logo = ui.logo;
            // Pressing the logo also logs a web address.
            logo.dispatchEvent(new MouseEvent(logo, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
            return null;
        });
        drv.waitForLog("BrowserLauncher: http://www.songbird-vendor.example");

        drv.perform("HELP-ABOUT");
        AboutPanel about = waitFor(AboutPanel.class);
        List<String> texts = new ArrayList<String>();
        edt(() -> Driver.find(about, JLabel.class, l -> { texts.add(l.getText()); return false; }));
        // The About panel shows the program version and the device firmware version under their
        // headers.
        assertTrue(texts.toString(), texts.contains(r.getString("AboutPanel.VersionHeaderText") + " 1.0.0"));
        assertTrue(texts.toString(), texts.contains(r.getString("AboutPanel.FirmwareVersionHeaderText") + " 1"));
    }

    @Test
    public void buildLibraryOpensTheLibraryWizard() throws Exception {
        drv.perform("BUILDLIB");
        LibraryWizard wizard = waitFor(LibraryWizard.class);
        edt(() -> {
            // Disposing of the wizard's window keeps it from staying open for later tests.
            SwingUtilities.getWindowAncestor(wizard).dispose();
            return null;
        });
    }

    @Test
    public void demoOptionsOfMainEachShowTheirPanel() throws Exception {
        Object[][] demos = {
            {"-gp", GradientPanel.class}, {"-pp", PaperPanel.class}, {"-dt", DateTimeBean.class},
            {"-ex", ExportBean.class}, {"-al", AlertsPanel.class}};
        for (Object[] demo : demos) {
            Main.main(new String[] {(String) demo[0]});
            // Each panel must be shown in a window of its own, not in the organizer's.
            Component panel = waitFor((Class<Component>) demo[1], c -> c.getParent() != null
                && SwingUtilities.getWindowAncestor(c) != SwingUtilities.getWindowAncestor(ui));
            edt(() -> { SwingUtilities.getWindowAncestor(panel).dispose(); return null; });
        }
        // those that open the database, each in an organizer of its own
        for (Object[] demo : new Object[][] {{"-vb", ViewerBean.class}, {"-nb", NavigatorBean.class},
            {"-im", VisitImportBean.class}, {"-can", QuabevikUI.class}}) {
            assertEquals(demo[0] + " shows " + demo[1], 0, child(tmp.newFolder(), "show", (String) demo[0], ((Class<?>) demo[1]).getName()));
        }
    }

    // ---- another organizer, in a JVM of its own

    private String lastOutput;

    /** Runs main below in a JVM with its own user folder; gives its exit code (its output in lastOutput). */
    private int child(File home, String... args) throws Exception {
        // Runs this class's main with the same classpath, with dev.dir pointing at its own home
        // and version downloads bypassed.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Ddev.dir=" + home.getPath(),
            "-DBypassVersionDownload=true", getClass().getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the output, which is read to its end before the wait so
        // the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        lastOutput = out.toString();
        // The assertion message carries the child's output, so a failure shows what the child
        // printed.
        assertEquals(String.join(" ", args) + " in another organizer:\n" + lastOutput, 0, p.exitValue());
        return p.exitValue();
    }

    private static List<String> lines(String output) {
        List<String> result = new ArrayList<String>();
        for (String line : output.split("\n")) {
            // Only lines starting with "> " count, with the prefix removed; anything else the
            // child prints is ignored.
            if (line.startsWith("> ")) {
                result.add(line.substring(2));
            }
        }
        return result;
    }

    /** restore FILE | start | show OPTION CLASS */
    public static void main(String[] args) throws Exception {
        // Stays 1 unless a branch reaches its end, so any exception or timeout gives a failing
        // exit code.
        int exit = 1;
        try {
            if (args[0].equals("show")) {
                Main.main(new String[] {args[1]});
                waitFor(Class.forName(args[2]).asSubclass(Component.class));
                exit = 0;
            } else {
                Driver d = new Driver();
                // Driver.start is given true only for restore.
                QuabevikUI view = d.start(args[0].equals("restore"));
                if (args[0].equals("restore")) {
                    d.perform("RESTORE");
                    choose(new File(args[1]));
                    answer(null);
                    // The restore is expected to end the JVM itself; if it has not after
                    // Gui.TIMEOUT, main falls through with exit 1.
                    Thread.sleep(Gui.TIMEOUT);
                } else {
                    Resources res = Resources.getInstance();
                    // Three "> " lines: visit dates, viewer labels, then the settings read at
                    // start.
                    System.out.println("> " + Arrays.toString(QuabevikUI.getModel().getVisitDates()));
                    System.out.println("> " + edt(() -> {
                        List<String> titles = new ArrayList<String>();
                        Driver.find(view.getViewerBean(), JLabel.class, l -> { titles.add(l.getText()); return false; });
                        return titles;
                    }));
                    System.out.println("> " + res.getUIProperty("Locale") + " " + res.breakOnClick() + " "
                        + res.getIntProperty("PlaybackDelayMillis") + " " + res.isSet("ShowAlertsOnStartup", true));
                    d.close();
                    exit = 0;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The exit is explicit, so the code reaches the parent and the Swing threads cannot keep
        // the JVM running.
        System.exit(exit);
    }
}
