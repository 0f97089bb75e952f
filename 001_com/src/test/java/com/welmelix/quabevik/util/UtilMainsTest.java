/*
 * Runs the utility programs through their main methods, either in a temporary working directory
 * through RunMain.inDir or in place through RunMain.here, which returns what they print. Each test
 * sets up the files a program expects, then checks the files it leaves or the text it prints.
 * Covered are the recordist file renamer, StringUtil's quote-aware split, ZipExtractor with and
 * without a target folder and with an entry that climbs out of it, the registry and QuickTime
 * programs without their native parts, and CrexProperties reading a BWPi Crex.ini.
 */
package com.welmelix.quabevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.awt.QuicktimePanel;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

/** The utilities' own programs, through their mains. */
public class UtilMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renamerNumbersTheRecordistsFilesAndListsThemAsDataTxt() throws Exception {
        // the program's own folder, D:\RB_Field_Guides\Sample Recordist
        File top = new File(tmp.getRoot(), "D:/RB_Field_Guides/Sample Recordist");
        top.mkdirs();
        // Each name is number, track, common name and family: "0123 Track 01 Yellow Warbler
        // Parulidae.wav" becomes 0123.wav and the data line "0123.wav\tParulidae\tYellow
        // Warbler\t".
        new File(top, "0123 Track 01 Yellow Warbler Parulidae.wav").createNewFile();
        new File(top, "0456 Track 02 Owl Strigidae.wav").createNewFile();
        RunMain.inDir(tmp.getRoot(), Renamer.class);
        assertEquals(new HashSet<String>(Arrays.asList("0123.wav", "0456.wav", "data.txt")),
                new HashSet<String>(Arrays.asList(top.list())));
        String data = new String(Files.readAllBytes(new File(top, "data.txt").toPath()));
        // data.txt lines end in CRLF; comparing sets makes the check independent of the order the
        // files were listed in.
        assertEquals(new HashSet<String>(Arrays.asList("0123.wav\tParulidae\tYellow Warbler\t", "0456.wav\tStrigidae\tOwl\t")),
                new HashSet<String>(Arrays.asList(data.split("\r\n"))));
    }

    @Test
    public void stringUtilSplitsOnTheDelimiterOutsideQuotes() throws Exception {
        // The comma inside the quotes does not split, and the quotes are dropped from the element:
        // "b,c" becomes [b,c].
        String log = RunMain.here(() -> StringUtil.main(new String[] {"a,\"b,c\",d", ","}));
        assertTrue(log, log.contains("0: [a]\n1: [b,c]\n2: [d]\n"));
        // a quote inside an element, as in CrexProperties' maps
        assertEquals("C:\\Program Files\\Crex", StringUtil.toMap("dir=\"C:\\Program Files\\Crex\" v=2").get("dir"));
    }

    /**
     * Takes entries as name/content pairs; each call makes test.zip, so newFile would fail on a
     * second call in one test.
     */
    private File zip(String... entries) throws Exception {
        File zip = tmp.newFile("test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return zip;
    }

    @Test
    public void zipExtractorExtractsTheArchiveIntoTheFolderOrBesideIt() throws Exception {
        File zip = zip("a.txt", "hello", "sub/b.txt", "deep");
        File out = new File(tmp.getRoot(), "out");
        // With a target folder, entries go under it with their sub-folders.
        ZipExtractor.main(new String[] {zip.getPath(), out.getPath()});
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
        // With no target folder, the archive is extracted beside itself, in the temporary root.
        ZipExtractor.main(new String[] {zip.getPath()});
        assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.txt").toPath())));
    }

    @Test
    public void zipExtractorRefusesAnEntryOutsideTheFolder() throws Exception {
        // From the out folder, ../evil.txt would resolve to the temporary root, which the last
        // check tests.
        File zip = zip("../evil.txt", "x");
        File out = new File(tmp.getRoot(), "out");
        String log = RunMain.here(() -> ZipExtractor.main(new String[] {zip.getPath(), out.getPath()}));
        assertTrue(log, log.contains("Entry is outside of the target directory: ../evil.txt"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void windowsRegistrySaysThatItCannotLoadItsDll() throws Exception {
        File dll = new File(tmp.getRoot(), "jRegistryKey.dll");
        // No DLL exists at that path, so the output must name the UnsatisfiedLinkError for loading
        // it.
        String out = RunMain.inDir(tmp.getRoot(), WindowsRegistry.class, dll.getPath(), "SOFTWARE\\BirdGuides\\BWPi");
        assertTrue(out, out.contains("java.lang.UnsatisfiedLinkError: Can't load library: " + dll));
    }

    @Test
    public void quicktimePanelSaysThatThereIsNoQuicktime() throws Exception {
        String out = RunMain.inDir(tmp.getRoot(), QuicktimePanel.class, "movie.mov");
        // The QuickTime exception must be the first line printed.
        assertTrue(out, out.startsWith("quicktime.QTException: QuickTime not available\n"));
    }

    @Test
    public void crexPropertiesListsTheDataSourcesAndTemplateOfTheBWPiInstallation() throws Exception {
        File bwpi = tmp.newFolder("bwpi");
        // Two data sources with their attributes in different orders, one enabled and one not; the
        // CRLF line ends follow the Windows ini format.
        Files.write(new File(bwpi, "Crex.ini").toPath(), ("[Product]\r\nProdVersion=2.0\r\n[Metadata]\r\nAssetTemplate=asset.xml\r\n"
                + "[DataSources]\r\n1=<map id=\"wp\" name=\"Birds of the WP\" path=\"C:\\BWPi\\WP\" enabled=true />\r\n"
                + "2=<map enabled=false id=\"na\" name=\"North America\" path=\"C:\\BWPi\\NA\" />\r\n").getBytes());
        // where the organizer finds BWPi without a Windows registry: the BWPiRoot UI property
        File props = new File(tmp.getRoot(), "home/QuabeVik/props/ui.properties");
        props.getParentFile().mkdirs();
        // Backslashes are doubled because the properties format reads a backslash as an escape.
        Files.write(props.toPath(), ("BWPiRoot=" + bwpi.getPath().replace("\\", "\\\\") + "\n").getBytes());
        String out = RunMain.inDir(tmp.getRoot(), CrexProperties.class);
        // ProdVersion=2.0 must be reported as the line Version2.0=true.
        assertTrue(out, out.contains("\nVersion2.0=true\n"));
        assertTrue(out, out.contains("\nCrexDataSource {") && out.contains("name=Birds of the WP") && out.contains("path=C:\\BWPi\\WP"));
        // The regex finds id=na as an attribute of a printed CrexDataSource whatever its position
        // in the braces.
        assertTrue(out, out.matches("(?s).*CrexDataSource \\{[^\n]*[{ ]id=na[,}].*") && out.contains("enabled=false"));
        // AssetTemplate asset.xml is resolved inside the BWPi folder.
        assertTrue(out, out.contains("\n" + new File(bwpi, "asset.xml") + "\n"));
    }
}
