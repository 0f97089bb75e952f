/*
 * Works the organizer's BWPi plug-in through its Swing windows: enabling it with the wizard,
 * changing its folder and turning it off in the plug-in settings, browsing its species tree,
 * opening it from a recording row and exporting a recording as an asset. Each nested class is a
 * job whose main hands a lambda to Gui.main, and each test method starts one job with Gui.run on
 * the temp folder. Every job first prepares the user folder, through setUp or the same steps by
 * hand, then starts the organizer, then works its windows. The static helpers find menu items,
 * show and select a recording, read streams and collect log records.
 */
package com.welmelix.quabevik.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.QuicktimePanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.explorer.BWPiMediaPanel;
import com.welmelix.quabevik.ui.explorer.BWPiTree;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.viewer.RecordingBean;
import com.welmelix.quabevik.util.QuicktimeException;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BWPi plug-in's jobs, run on the BWPi stand-in (stubs/bwpi) in a JVM of their own.
 */
public class BWPiJobsTest {

    /**
     * The temp folder each job is started on through Gui.run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Map<String, Species> species(DataModel model) throws Exception {
        // Keyed by description; two species with the same description leave only the last one
        // read.
        Map<String, Species> m = new HashMap<String, Species>();
        for (Species s : model.getSpecies()) {
            m.put(s.getDescription(), s);
        }
        return m;
    }

    static JMenuItem findMenuItem(String command) {
        // Searches only items inside submenus of the top-level menus, matching on the action
        // command; an item placed straight in a top-level menu is not found.
        for (int i = 0; i < QuabevikUI.getView().getMenuBar().getMenuCount(); i++) {
            for (Component c : QuabevikUI.getView().getMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenu) {
                    for (Component d : ((JMenu) c).getMenuComponents()) {
                        if (d instanceof JMenuItem && command.equals(((JMenuItem) d).getActionCommand())) {
                            return (JMenuItem) d;
                        }
                    }
                }
            }
        }
        // Null when nothing matches, and the callers' isEnabled then throws a
        // NullPointerException.
        return null;
    }

    /** BWPi set up as the wizard leaves it, on a copy of the stand-in, with a visit of these species. */
    static File setUp(String... species) throws Exception {
        File home = Resources.getInstance().getUserDir();
        // A fresh copy of the prepared BWPi folder, so each job can change it and inspect the
        // files written into it.
        File bwpi = Gui.copy("stubs/bwpi", new File(home, "bwpi"));
        // Each job that calls setUp does so before Gui.startOrganizer, so the organizer starts
        // with the plug-in on and this copy as its root.
        Resources.getInstance().setUIProperty("BWPiRoot", bwpi.getPath(), false);
        Resources.getInstance().setUIProperty("IsBWPiEnabled", "true", true);
        Gui.recordVisit(new File(home, "Volumes"), species);
        return bwpi;
    }

    /** Shows the visit in the detail view and clicks its first recording. */
    static RecordingBean showRecording() throws Exception {
        // Needs a started organizer with at least one visit: the first visit date is chosen, then
        // the detail view shown, each on the event thread.
        Gui.onEdt(() -> QuabevikUI.getController().dateSelected(QuabevikUI.getModel().getVisitDates()[0]));
        Gui.onEdt(() -> QuabevikUI.getView().getViewerBean().showDetail());
        // Polls until the first recording bean that is showing and is not a gap appears.
        RecordingBean rb = Gui.waitFor("a recording", () -> Gui.findAll(QuabevikUI.getView().getViewerBean(), RecordingBean.class)
            .stream().filter(b -> b.isShowing() && !b.isGap()).findFirst().orElse(null));
        JProgressBar bar = Gui.findAll(rb, JProgressBar.class).get(0);
        // A left-button press at (1, 1) on the bean's progress bar selects it; the wait that
        // follows lasts until the controller reports this bean as selected.
        Gui.onEdt(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        Gui.waitFor("the recording selected", () -> QuabevikUI.getController().getSelectedRecordingBean() == rb);
        return rb;
    }

    static byte[] readAll(InputStream in) throws Exception {
        // The stream passed in is closed here as well, by try-with-resources, even when reading
        // fails.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** The records logged from now on. */
    static List<LogRecord> log() {
        // Copy-on-write because the handler adds records from logging threads while the test
        // thread streams over the list.
        List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        // The handler stays on the root logger for the rest of the JVM; only records published
        // after this call are kept.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord r) {
                records.add(r);
            }
            public void flush() { }
            public void close() { }
        });
        return records;
    }

    public static class EnableBWPi {
        public static void main(String[] args) {
            // The folder is prepared by hand without the BWPi settings, so the wizard has to set
            // them.
            Gui.main(() -> {
                File home = Resources.getInstance().getUserDir();
                File bwpi = Gui.copy("stubs/bwpi", new File(home, "bwpi"));
                Gui.recordVisit(new File(home, "Volumes"), "Great Tit", "Mystery Warbler");
                QuabevikUI ui = Gui.startOrganizer();
                // Before the wizard runs, the browser item is off.
                assertFalse(findMenuItem("PLUGIN-BWPI-BROWSER").isEnabled());
                Gui.shot("main");

                Gui.menu("PLUGIN-BWPI-WIZARD");
                Window wizard = Gui.window("Set up BWPi");
                JTextField folder = Gui.findAll(wizard, JTextField.class).get(0);
                // The wizard's first text field takes the BWPi folder, set on the event thread.
                Gui.onEdt(() -> folder.setText(bwpi.getPath()));
                Gui.shot("wizard-1");
                Gui.click(wizard, "Next step");
                Gui.window("The species below were added by you.");
                Gui.shot("wizard-2");
                Gui.click(wizard, "Next step");
                // The second step imports the species and confirms it with a message that has to
                // be closed.
                Gui.answer("The species were imported.", "OK");
                Gui.window("Choose the BWPi data source");
                Gui.shot("wizard-3");
                Gui.click(wizard, "Next step");
                Gui.shot("wizard-4");
                Gui.click(wizard, "Save");
                // Saving raises the "not installed" message, which is answered so the job can go
                // on.
                Gui.answer("QuickTime is not installed", "OK");
                // The browser item turns on after Save, without a restart.
                Gui.waitFor("BWPi menu items enabled", () -> findMenuItem("PLUGIN-BWPI-BROWSER").isEnabled());
                Gui.shot("enabled");

                assertTrue(Resources.getInstance().isBWPiEnabled());
                assertTrue(QuabevikUI.getModel().isBWPiSpeciesImported());
                Map<String, Species> species = species(QuabevikUI.getModel());
                // Species known to BWPi get its ids, Song Thrush included although the visit did
                // not list it; Mystery Warbler, added by the user, is kept with a null id.
                assertEquals("120400", species.get("Song Thrush").getBWPiId());
                assertEquals("146200", species.get("Great Tit").getBWPiId());
                assertNotNull(species.get("Mystery Warbler"));
                assertEquals(null, species.get("Mystery Warbler").getBWPiId());
            });
        }
    }

    public static class PluginPreferences {
        public static void main(String[] args) {
            Gui.main(() -> {
                // Song Thrush's id is 120400, which names the species folder checked below.
                setUp("Song Thrush", "Mystery Warbler");
                // A second copy of the BWPi folder, to switch to through the chooser.
                File other = Gui.copy("stubs/bwpi", new File(Resources.getInstance().getUserDir(), "bwpi2"));
                Gui.startOrganizer();

                Gui.menu("PLUGIN-PREFS");
                Window prefs = Gui.window("Settings of the plugins that work with the organizer.");
                JCheckBox use = (JCheckBox) Gui.button(prefs, "Use BWPi");
                // setUp turned the plug-in on, so the box starts checked.
                assertTrue(use.isSelected());
                JComboBox<?> sources = Gui.findAll(prefs, JComboBox.class).get(0);
                // Polls until both data sources are listed and returns their names as one string
                // to compare.
                assertEquals("[BWPi, My assets]", Gui.waitFor("data sources", () -> sources.getItemCount() == 2
                    ? "[" + sources.getItemAt(0) + ", " + sources.getItemAt(1) + "]" : null));
                // My assets is selected; after Save it is stored as BWPiDataSourceId "user".
                assertEquals("My assets", sources.getSelectedItem().toString());

                // another install folder, through the chooser
                Gui.click(prefs, "Choose the BWPi folder");
                JFileChooser chooser = Gui.findAll(Gui.window("Open"), JFileChooser.class).get(0);
                Gui.onEdt(() -> {
                    // Sets the file and approves it on the event thread, as a pick in the dialog
                    // would.
                    chooser.setSelectedFile(other);
                    chooser.approveSelection();
                });
                Gui.answer("QuickTime is not installed", "OK");
                // Both the text field and CrexProperties follow the new folder.
                assertEquals(other.getPath(), Gui.findAll(prefs, JTextField.class).get(0).getText());
                assertEquals(other.getPath(), CrexProperties.getInstance().getInstallPath());

                // keep annotations in step: the species pages are written anew
                Gui.click(prefs, "Keep annotations in step");
                Gui.window("Done.");
                Gui.shot("prefs");
                // Pages go under the new folder, in the folder named by Song Thrush's id, and
                // exactly one page is written there.
                File[] pages = new File(other, "User/Species/120400").listFiles();
                assertEquals(1, pages.length);
                String page = new String(Files.readAllBytes(pages[0].toPath()), "UTF-8");
                assertTrue(page, page.contains("<XML>") && page.contains("Song Thrush"));
                // No other species folder appears under User/Species.
                assertFalse(new File(other, "User/Species").list().length > 1);

                // off again
                Gui.click(prefs, "Use BWPi");
                // Unchecking acts on the menus at once, before Save; the wizard item stays on so
                // BWPi can be set up again.
                Gui.waitFor("BWPi menu items disabled", () -> !findMenuItem("PLUGIN-BWPI-BROWSER").isEnabled());
                assertTrue(findMenuItem("PLUGIN-BWPI-WIZARD").isEnabled());
                Gui.click(prefs, "Save");
                Gui.waitFor("preferences closed", () -> !prefs.isShowing());
                assertFalse(Resources.getInstance().isBWPiEnabled());
                // Turning the plug-in off keeps the chosen folder and data source in the saved
                // settings.
                assertEquals(other.getPath(), Resources.getInstance().getUIProperty("BWPiRoot"));
                assertEquals("user", Resources.getInstance().getUIProperty("BWPiDataSourceId"));
            });
        }
    }

    public static class Browser {
        public static void main(String[] args) {
            Gui.main(() -> {
                setUp("Blackbird");
                Gui.startOrganizer();
                // Collecting starts once the organizer is up, so only records from the browser
                // steps count.
                List<LogRecord> log = log();

                Gui.menu("PLUGIN-BWPI-BROWSER");
                Window browser = Gui.window("BWPi browser");
                BWPiTree tree = Gui.findAll(browser, BWPiTree.class).get(0);
                BWPiMediaPanel media = Gui.findAll(browser, BWPiMediaPanel.class).get(0);
                TreeNode root = (TreeNode) tree.getModel().getRoot();
                assertEquals("Birds", root.toString());
                assertEquals(3, root.getChildCount());

                // Id 133001 is Bearded Tit; its node is expanded, then its children are indexed by
                // asset type.
                DefaultMutableTreeNode titmouse = tree.findNode("133001");
                assertEquals("Bearded Tit", titmouse.toString());
                Gui.onEdt(() -> tree.expandPath(new TreePath(titmouse.getPath())));
                Map<String, DefaultMutableTreeNode> assets = new HashMap<String, DefaultMutableTreeNode>();
                for (int i = 0; i < titmouse.getChildCount(); i++) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) titmouse.getChildAt(i);
                    assets.put(((BWPiAsset) n.getUserObject()).type, n);
                }
                // Four asset types under this species: picture, map, HTML page and video.
                assertEquals(new HashSet<String>(Arrays.asList("pict", "maps", "html", "vide")), assets.keySet());

                Gui.onEdt(() -> tree.setSelected(assets.get("pict")));
                // Polls for the first label in the media panel that carries an icon.
                JLabel picture = Gui.waitFor("the picture", () -> Gui.findAll(media, JLabel.class).stream()
                    .filter(l -> l.getIcon() != null).findFirst().orElse(null));
                assertEquals(400, picture.getIcon().getIconWidth());
                // The picture's credit text is shown with it.
                assertTrue(Gui.text(media), Gui.text(media).contains("\u00A9 2006 Example Studio - Pat Sample"));
                Gui.shot("browser-picture");

                Gui.onEdt(() -> tree.setSelected(assets.get("html")));
                JTextPane page = Gui.waitFor("the page", () -> Gui.findAll(media, JTextPane.class).stream().findFirst().orElse(null));
                // Waits until the document holds the page's text, not just until the pane exists.
                Gui.waitFor("the page's text", () -> page.getDocument().getText(0, page.getDocument().getLength()).contains("black moustache"));
                Gui.shot("browser-page");

                Gui.onEdt(() -> tree.setSelected(assets.get("vide")));
                // Selecting the video logs a QuicktimeException and adds no QuicktimePanel.
                Gui.waitFor("QuickTime reported missing", () -> log.stream().anyMatch(r -> r.getThrown() instanceof QuicktimeException));
                assertTrue(Gui.findAll(media, QuicktimePanel.class).isEmpty());
            });
        }
    }

    public static class RowButton {
        public static void main(String[] args) {
            Gui.main(() -> {
                // The visit holds only Bearded Tit, so the recording shown is of that species.
                setUp("Bearded Tit");
                Gui.startOrganizer();
                RecordingBean rb = showRecording();
                Gui.click(rb, "Show the species in BWPi");
                Window browser = Gui.window("BWPi browser");
                BWPiTree tree = Gui.findAll(browser, BWPiTree.class).get(0);
                // Polls until the last selected node holds a BWPiAsset; null keeps waiting while
                // nothing or a node of another kind is selected.
                BWPiAsset selected = Gui.waitFor("the species' picture selected", () -> tree.getLastSelectedPathComponent() == null ? null
                    : ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject() instanceof BWPiAsset
                    ? (BWPiAsset) ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject() : null);
                // The selected asset is Bearded Tit's picture, named after its id 133001.
                assertEquals("133001_pict.jpg", selected.file);
                assertEquals("pict", selected.type);
                Gui.shot("row-button");
            });
        }
    }

    public static class ExportAsset {
        public static void main(String[] args) {
            Gui.main(() -> {
                // Song Thrush's id 120400 names the folder the asset is written to.
                File bwpi = setUp("Song Thrush");
                Gui.startOrganizer();
                showRecording();
                Gui.menu("EXPORT");
                Window export = Gui.window("Export");
                Gui.shot("export");
                Gui.click(export, "The selected recording");
                Gui.click(export, "Also as a BWPi asset");
                Gui.click(export, "Export");
                // the MP3 file too, if chosen before: not here
                Window saveAs = Gui.window("Export the recording");
                // Cancelling the save dialog writes no separate MP3 file, leaving only the asset.
                Gui.onEdt(() -> Gui.findAll(saveAs, JFileChooser.class).get(0).cancelSelection());
                Gui.answer("The recording was saved as a BWPi asset.", "OK");

                File dir = new File(bwpi, "User/Species/120400");
                List<String> names = Arrays.asList(dir.list());
                // findFirst().get() ends the job with a NoSuchElementException if no MP3 was
                // written.
                String mp3 = names.stream().filter(n -> n.endsWith(".mp3")).findFirst().get();
                String stem = mp3.substring(0, mp3.length() - 4);
                // The asset's metadata file shares the MP3's stem, with .xml in place of .mp3.
                assertTrue(names.toString(), names.contains(stem + ".xml"));
                assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".html")));
                // The asset's MP3 holds the selected recording's bytes unchanged, read from the
                // model by the recording's id.
                assertArrayEquals(readAll(QuabevikUI.getModel().getInputStream(QuabevikUI.getController().getSelectedRecordingBean().getRecording().getId())),
                    Files.readAllBytes(new File(dir, mp3).toPath()));

                // the metadata, as BWPi reads it
                BWPiAsset asset = BWPiAssetFactory.getInstance().parseAsset(new File(dir, stem + ".xml"));
                assertEquals("soun", asset.type);
                assertEquals(mp3, asset.file);
                assertEquals("Song Thrush", asset.title);
                // The species' asset list finds the new MP3 as well.
                BWPiAsset[] assets = BWPiAssetFactory.getInstance().getAssets("Species/120400");
                assertTrue(Arrays.stream(assets).anyMatch(a -> a.file.equals(mp3)));
            });
        }
    }

    @Test
    public void enableBWPiImportsItsSpeciesKeepingTheUserDefinedOnes() throws Exception {
        // The test methods hold no assertions of their own: the job started does all the checking.
        Gui.run(EnableBWPi.class, tmp.getRoot(), null);
    }

    @Test
    public void pluginPreferencesChangeFolderSynchroniseAndDisable() throws Exception {
        Gui.run(PluginPreferences.class, tmp.getRoot(), null);
    }

    @Test
    public void browserShowsTheSpeciesTreeAndTheirAssets() throws Exception {
        Gui.run(Browser.class, tmp.getRoot(), null);
    }

    @Test
    public void recordingRowButtonOpensTheBrowserAtItsSpecies() throws Exception {
        Gui.run(RowButton.class, tmp.getRoot(), null);
    }

    @Test
    public void recordingExportedAsBWPiAssetWithMetadataAndSpeciesPage() throws Exception {
        Gui.run(ExportAsset.class, tmp.getRoot(), null);
    }
}
