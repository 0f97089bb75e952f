package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.DataBlock;
import com.quabevik.jni.DataBlockOutputStream;
import com.quabevik.jni.DirectoryBlock;
import com.quabevik.jni.DownloadBlock;
import com.quabevik.jni.Msg8070i;
import com.quabevik.jni.RB1State;
import com.quabevik.jni.RB2State;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.quabevik.jni.SongBlock;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Builds a download file from a Library and audio/announcement resources.
 */
public class DownloadBuilder {
    /**
     * BASE_SECTOR is BASE_CLUSTER times 32 (2048 × 32 = 65536), and every cluster written below
     * advances the sector by 32, so the two must change together.
     */
    public static final int BASE_SECTOR = 65536;
    public static final int BASE_CLUSTER = 2048;

    private File announcementsRoot;
    private File recordingsRoot;
    private Library library;
    private BuildListener buildListener;
    private ImportListener importListener;
    private LibraryNode root;
    private int totalNodes = 0;
    private int nodesRead = 0;
    private int totalblocks = 0;
    private int blocksWritten = 0;
    private int lastPercent = -1;
    /**
     * Bounds of the percentages reported while pass3 writes blocks.
     */
    double start;
    double stop;


    private BlockFactory factory;

    /**
     * Creates a new DownloadBuilder.
     *
     * @param library          Library used to construct download data.
     * @param root             Root node of the Library.
     * @param recordingsRoot   Directory root for recordings.
     * @param announcementsRoot Directory root for announcements.
     * @param dat              File representing destination file.
     * @param buildListener    Build listener to notify of events.
     * @throws IOException
     */
    public DownloadBuilder(Library library, LibraryNode root, File recordingsRoot, File announcementsRoot, File dat, BuildListener buildListener) throws IOException {
        this(library, root, recordingsRoot, announcementsRoot, dat, buildListener, null, 0.0, 100.0);
    }

    /**
     * Creates a new DownloadBuilder.
     *
     * @param library           Library used to construct download data.
     * @param root              Root node of the Library.
     * @param recordingsRoot    Directory root for recordings.
     * @param announcementsRoot Directory root for announcements.
     * @param dat               File representing destination file.
     * @param importListener    Import listener to notify of events
     * @throws IOException
     */
    public DownloadBuilder(Library library,
                           LibraryNode root, File recordingsRoot, File announcementsRoot, File dat,
                           ImportListener importListener, double start, double stop) throws IOException {
        this(library, root, recordingsRoot, announcementsRoot, dat, null, importListener, start, stop);
    }

    public DownloadBuilder(Library library,
                    LibraryNode root, File recordingsRoot, File announcementsRoot, File dat,
                    BuildListener buildListener, ImportListener importListener, double start, double stop) throws IOException {
        this.library = library;
        this.root = root;
        this.recordingsRoot = recordingsRoot;
        this.announcementsRoot = announcementsRoot;
        this.buildListener = buildListener;
        this.importListener = importListener;
        this.start = start;
        this.stop = stop;

        factory = new BlockFactory(0);

        // pass3 streams only the root's children, so the root block itself is never written and
        // its location stays 0.
        DirectoryBlock rootBlock = factory.newDirectoryBlock(root.getTitle(), null);
        rootBlock.setLocation(0);
        root.setLocation(0L);

        if (buildListener != null) {
            buildListener.buildStarted();
        }
        if (importListener != null) {
            importListener.status("\n-- " + Resources.getInstance().getString("Wizard.BuildPanel.BuildingDownloadFile") + " --");
        }

        totalNodes = root.size();
        lastPercent = -1;

        // Create the blocks, then pass over them to assign starting positions
        pass1(root, rootBlock, 0);
        // pass2 numbers from BASE_SECTOR. pass3 walks the tree in the same order (all children of
        // a directory, then each subdirectory), so the streamed order matches the numbering.
        pass2(rootBlock, BASE_SECTOR);

        // Finally write out the binary file
        File file;
        // Appends ".dat" when the name lacks it, so "lib" becomes "lib.dat".
        if (dat.getName().endsWith(".dat")) {
            file = dat;
        } else {
            file = new File(dat.getAbsolutePath() + ".dat");
        }
        FileOutputStream dataOS = new FileOutputStream(file);
        lastPercent = -1;

        pass3(rootBlock, dataOS);
        // Runs before writeData so the Library already holds the block locations when it is
        // serialized with toXml.
        pass4(rootBlock, root);
        writeData(library, dataOS);

        // Pad file to a multiple of 32 blocks
        padTo32(dataOS);

        if (buildListener != null) {
            buildListener.buildComplete();
        }
        if (importListener != null) {
            importListener.status(Resources.getInstance().getString("Wizard.BuildPanel.DownloadFileBuilt"));
        }

        dataOS.flush();
        dataOS.close();
    }

    /**
     * Verifies a build by checking audio and announcement files
     *
     * @param library           Library.xml contents.
     * @param recordingsRoot    Directory root for recordings.
     * @param announcementsRoot Directory root for announcements.
     * @param importListener    Import listener to notify of events
     * @throws Exception
     */
    public static boolean verifyBuild(String library, File recordingsRoot, File announcementsRoot, ImportListener importListener, double start, double stop) throws Exception {
        Resources.getInstance().getString("Wizard.BuildPanel.Error");
        String fileNotFound = Resources.getInstance().getString("Wizard.BuildPanel.FileNotFound");

        importListener.status("\n-- " + Resources.getInstance().getString("Wizard.BuildPanel.VerifyingBuild") + " --");

        Library lib = new Library(library);
        lib.collapseForDisplay();
        lib.addSpecialNodes();

        Enumeration e = lib.preorderEnumeration();
        boolean success = true;

        // Every node is checked and all missing files are reported; a miss clears success without
        // stopping the walk.
        while (e.hasMoreElements()) {
            LibraryNode ln = (LibraryNode) e.nextElement();

            File f = ln.getRecordingFile(recordingsRoot);
            // Nodes whose recording file is null are skipped, but every node's announcement file
            // is checked.
            if (f != null) {

                if (!f.exists()) {
                    importListener.status(fileNotFound + ":  " + f.getAbsolutePath());
                    success = false;
                }
            }

            f = ln.getAnnouncementFile(announcementsRoot);
            if (!f.exists()) {
                // let listener know about missing announcement so that it can
                // be replaced if the user wishes
                importListener.missingAnnouncement(ln);

                importListener.status(fileNotFound + ":  " + f.getAbsolutePath());
                success = false;
            }
        }

        if (success) {
            importListener.status(Resources.getInstance().getString("Wizard.BuildPanel.VerifySuccess"));
        }

        return success;
    }


    /**
     * First pass to allocate in-memory blocks.  For each audio file node create
     * a DirectoryBlock for the node with the announcement and a SongBlock
     * for the audio file.
     */
    private void pass1(LibraryNode node, DownloadBlock db, int depth) {
        int len = node.getChildCount();
        for (int i = 0; i < len; i++) {
            nodesRead++;
            // reading the nodes accounts for the first 5 percent of progress
            int percent = (int) Math.round(5 * (nodesRead / (double) totalNodes));
            if (buildListener != null && percent != lastPercent) {
                buildListener.buildProgress(percent);
                lastPercent = percent;
            }

            LibraryNode child = (LibraryNode) node.getChildAt(i);
            if (child instanceof Recording) {
                Recording recording = (Recording) child;
                // A Recording becomes a DirectoryBlock holding its announcement, plus one
                // SongBlock child for the audio. Recordings are not recursed into.
                DirectoryBlock db2 = factory.newDirectoryBlock(recording.getTitle(), recording.getAnnouncementFile(announcementsRoot, ".mp3"));
                // totalblocks sums audio blocks only here and is the divisor for pass3 progress.
                totalblocks += db2.numberOfAudioBlocks;
                db2.setParent(db);

                // Audio file node
                SongBlock sb = factory.newSongBlock(recording.getTitle(), recording.getRecordingFile(recordingsRoot));
                // A repeat of -1 falls back to a delay of 30; any other value is cast to short.
                short delay = (short) (recording.getRepeat() == -1 ? 30 : recording.getRepeat());
                sb.setDelay(delay);
                totalblocks += sb.numberOfAudioBlocks;
                sb.setParent(db2);
            }
            else {

                DirectoryBlock db2 = factory.newDirectoryBlock(child.getTitle(), child.getAnnouncementFile(announcementsRoot, ".mp3"));
                totalblocks += db2.numberOfAudioBlocks;
                db2.setParent(db);

                // Directory node
                pass1(child, db2, depth + 1);
            }
        }
    }

    /**
     * Second pass. Iterate the DownloadBlocks and number each one with a start cluster.
     */
    private int pass2(DirectoryBlock db, int s) {
        // All children of this directory are numbered first, so siblings take contiguous
        // positions, and only then is each subdirectory descended into. Returns the next free
        // position.
        DownloadBlock[] children = db.getChildren();

        for (int i = 0; i < children.length; i++) {
            DownloadBlock child = children[i];
            s = child.number(s);
        }

        for (int i = 0; i < children.length; i++) {
            DownloadBlock child = children[i];
            if (child instanceof DirectoryBlock) {
                s = pass2((DirectoryBlock) child, s);
            }
        }
        return s;
    }

    private void pass3(DirectoryBlock db, OutputStream s) throws IOException {
        DownloadBlock[] children = db.getChildren();

        for (int i = 0; i < children.length; i++) {
            DownloadBlock child = children[i];

            // write a start_block with first item in directory
            child.stream(s, i == 0);
            if (importListener == null) {
                Resources.log("Wrote " + child + ", " + child.getNumberOfAudioBlocks() + " blocks at " + child.getLocation());
            }

            blocksWritten += child.numberOfAudioBlocks;

            // update percent progress
            int percent = (int)(start + Math.round((stop - start) * ((double) blocksWritten / totalblocks)));
            if (buildListener != null && percent != lastPercent) {
                buildListener.buildProgress(percent);
                lastPercent = percent;
            }
        }

        for (int i = 0; i < children.length; i++) {
            DownloadBlock child = children[i];
            if (child instanceof DirectoryBlock) {
                pass3((DirectoryBlock) child, s);
            }
        }
    }

    /**
     * After we have written out the binary file, update all the Library nodes with their
     * locations (starting sectors) in the binary.
     */
    private void pass4(DirectoryBlock dbParent, LibraryNode lnParent) throws IOException {
        if (lnParent instanceof Recording) {
            // For a Recording, child 0 of its DirectoryBlock is the SongBlock made in pass1. So
            // the recording's location is the audio's, while its announcement location was set by
            // the caller's loop.
            DownloadBlock songBlock = dbParent.getChildren()[0];
            lnParent.setLocation(songBlock.getLocation());
        }
        else {
            DownloadBlock[] dbChildren = dbParent.getChildren();
            for (int i = 0; i < dbChildren.length; i++) {
                DownloadBlock dbChild = dbChildren[i];
                // Block child i matches node child i because pass1 creates exactly one block per
                // child, in order.
                LibraryNode lnChild = (LibraryNode) lnParent.getChildAt(i);
                if (lnChild instanceof Recording) {
                    ((Recording) lnChild).setAnnouncementLocation(dbChild.getLocation());
                }
                else {
                    lnChild.setLocation(dbChild.getLocation());
                }
            }

            for (int i = 0; i < dbChildren.length; i++) {
                DownloadBlock dbChild = dbChildren[i];
                if (dbChild instanceof DirectoryBlock) {
                    pass4((DirectoryBlock) dbChild, (LibraryNode) lnParent.getChildAt(i));
                }
            }
        }
    }

    /**
     * Pad the output stream to a multiple of 32 with DataBlocks.
     */
    private void padTo32(OutputStream s) throws IOException {
        boolean start = true;

        // The post-increment tests the count before bumping it. With totalblocks at 70, blocks are
        // written for 70 through 95 (26 blocks) and the loop ends on 96. An exact multiple of 32
        // writes none.
        while (totalblocks++ % 32 != 0) {
            DataBlock data = new DataBlock(1L);
            if (start) {
                // Only the first padding block is flagged as a start block.
                data.setStartBlock();
            }
            data.stream(s);

            start = false;
        }
    }

    /**
     * Write DataBlocks containing the Library as UTF-8 XML.
     * @param lib The library
     * @param s OutputStream
     * @throws IOException
     */
    private void writeData(Library lib, OutputStream s) throws IOException {
        Reader in = new StringReader(lib.toXml());
        DataBlockOutputStream dbos = new DataBlockOutputStream(2L);
        Writer out = new OutputStreamWriter(dbos, "UTF-8");
        IOUtil.copy(in, out);
        // The writer is flushed and closed before getDataBlocks is read, so no buffered characters
        // are left behind.
        out.flush();
        out.close();
        in.close();

        DataBlock[] dblocks = dbos.getDataBlocks();
        // These count toward totalblocks so that padding rounds the whole file, audio plus XML.
        totalblocks += dblocks.length;
        for (int i = 0; i < dblocks.length; i++) {
            dblocks[i].stream(s);
        }
        blocksWritten += dblocks.length;
    }

    /**
     * Formats the device.
     *
     * @param device   Quabevik device to format.
     * @param download DownloadListener to notify of events.
     * @throws IOException
     */
    public static void format(Quabevik device, DownloadListener download, double start, double stop) throws IOException {

        // Notify listeners
        download.formatStarted();

        RB1State state = device.getState();
        int startBlock = DownloadBuilder.BASE_CLUSTER;
        int endBlock = state.getLastUploadCluster();
        // The range is inclusive. A last upload cluster of 2100 gives 2100 + 1 − 2048 = 53
        // clusters, each overwritten with zeros.
        int totalBlocks = endBlock + 1 - startBlock;

        byte[] bytes = new byte[16384];
        int sector = DownloadBuilder.BASE_SECTOR;
        for (int i = 0; i < totalBlocks; i++) {
            // Each cluster is sent as a command header, then 16384 data bytes, and the 13-byte
            // reply is read before the next cluster.
            Msg8070i clearMsg = new Msg8070i(42, 1, 16384, sector);
            device.write(clearMsg.buffer);
            device.write(bytes);

            // Read the reply
            byte[] resp = new byte[13];
            device.read(resp);

            sector += 32;
            int percent = (int)Math.round((stop - start) * ((i + 1) / (double) totalBlocks));
            download.downloadProgress(percent);
        }

        download.formatComplete();
    }

    /**
     * Formats the device by overwriting the clusters from the end of the download to
     * the last uploaded cluster.
     *
     */
    public static void formatLite(Quabevik device, long datLength, DownloadListener download, double start, double stop) throws IOException {

        // Notify listeners
        download.formatStarted();

        RB1State state = device.getState();
        // Compares clusters in use on the card with clusters the new file needs. For example, a
        // 100000-byte file needs ceil(6.1) = 7 clusters, and clearing begins at sector 65536 + 7 ×
        // 32 = 65760.
        int duClusters = state.getLastUploadCluster() + 1 - BASE_CLUSTER;
        int clusters = (int)Math.ceil(datLength / 16384.0);

        Resources.log("Existing clusters on card: " + duClusters);
        Resources.log("Clusters to write: " + clusters);

        if (duClusters > clusters) {

            int deltaClusters = duClusters - clusters;

            byte[] bytes = new byte[16384];
            int sector = BASE_SECTOR + clusters * 32;
            for (int i = 0; i < deltaClusters; i++) {
                Msg8070i clearMsg = new Msg8070i(42, 1, 16384, sector);
                device.write(clearMsg.buffer);
                device.write(bytes);

                // Read the reply
                byte[] resp = new byte[13];
                device.read(resp);

                sector += 32;
                int percent = (int)Math.round((stop - start) * ((i + 1) / (double) deltaClusters));
                download.downloadProgress(percent);
            }

            download.formatComplete();
        }
    }

    /**
     * Downloads the binary file to the Quabevik device.
     *
     * @param device   Quabevik device to download to.
     * @param dat      File representing download binary.
     * @param download DownloadListener to notify of events.
     * @throws IOException
     */
    public static void download(Quabevik device, File dat, DownloadListener download, double start, double stop) throws IOException {

        // A final partial cluster still counts, e.g. 20000 bytes gives 2 clusters.
        int totalBlocks = (int)Math.ceil(dat.length() / 16384.0);

        byte[] data = new byte[16384];
        int sector = DownloadBuilder.BASE_SECTOR;

        FileInputStream is = new FileInputStream(dat);

        download.downloadStarted();

        for (int i = 0; i < totalBlocks; i++) {

            Msg8070i m = new Msg8070i(42, 1, 16384, sector);
            device.write(m.buffer);

            is.read(data);
            device.write(data);

            byte[] resp = new byte[13];
            device.read(resp);

            sector += 32;

            int percent = (int)(start + Math.round((stop - start) * ((i + 1) / (double) totalBlocks)));
            download.downloadProgress(percent);
        }

        is.close();
        device.reset();
        download.downloadComplete();
    }

    /**
     * Downloads the binary file to the Quabevik2 device.
     *
     * @param device   Quabevik device to download to.
     * @param dat      File representing download binary.
     * @param download DownloadListener to notify of events.
     * @throws IOException
     */
    public static void download(Quabevik2 device, File dat, DownloadListener download, int lib, double start, double stop) throws IOException {
        int clusters = (int)Math.ceil(dat.length() / 16384.0);
        // The library file is filled out to 6400 clusters (6400 × 16384 = 104857600 bytes). A file
        // already that large or larger gets no padding.
        int padding = 6400 - clusters;
        if (padding < 0) {
            padding = 0;
        }

        byte[] data = new byte[16384];

        FileInputStream is = new FileInputStream(dat);

        File f = device.getLibFile(lib);

        RB2State state = device.getState();
        // Write enable is set on the device state before the library file is opened for writing.
        state.setWriteEnable(1);
        device.setState(state);

        FileOutputStream os = new FileOutputStream(f);

        download.downloadStarted();

        for (int i = 0; i < clusters; i++) {
            is.read(data);
            os.write(data);

            // Progress spans data and padding clusters together.
            int percent = (int)(start + Math.round((stop - start) * ((i + 1) / (double) (clusters + padding))));
            download.downloadProgress(percent);
        }

        is.close();

        // Add padding
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }

        for (int i = 0; i < padding; i++) {
            os.write(data);

            int percent = (int)(start + Math.round((stop - start) * ((clusters + i + 1) / (double) (clusters + padding))));
            download.downloadProgress(percent);
        }

        os.close();

        device.reset();
        download.downloadComplete();
    }

    public static void sleep() {
        try { Thread.currentThread().sleep(65); } catch(InterruptedException e){}
    }

    /**
     * Downloads the binary file to the Quabevik device.
     *
     */
    public static void download(String dlldir, String datfile) throws IOException {

        Quabevik r = null;
        try {
            // The native library is loaded from dlldir before the device is created. IOExceptions
            // are logged rather than rethrown, and the device is closed only if it was opened.
            Quabevik.load(new File(dlldir));
            r = new Quabevik();

            File dat = new File(datfile);

            DownloadListener download = new DownloadListener() {
                public void formatStarted() { }
                public void formatComplete() { }
                public void downloadStarted() {
                    Resources.log("Starting Download");
                    System.out.print("Progress:   0%");
                }
                public void downloadProgress(int percent) {
                    // Right-aligns the value in three characters ("  7" for 7) so four backspaces
                    // erase the previous "nnn%", starting from the "  0%" printed in
                    // downloadStarted.
                    String prog = "  " + String.valueOf(percent);
                    System.out.print("\b\b\b\b" + prog.substring(prog.length() - 3) + "%");
                }
                public void downloadComplete() {
                    Resources.log("\nDownload Complete");
                }
            };

            download(r, dat, download, 0, 100);

        }
        catch(IOException ioe) {
            Resources.logStackTrace(ioe);
        }
        finally {
            if (r != null) {
                r.close();
            }
        }
    }
}
