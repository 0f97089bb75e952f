/*
 * Downloads a library image over HTTP on a daemon thread into one library slot file of a Quabevik2
 * instance, reporting to a WebDownloadListener. getLibToUse picks the first slot that needs work
 * and the 512 KiB block to resume from. tryDownload then requests the data from that block,
 * resizes the slot file and waits for Quabevik2 to be present again. On a fresh download it zeroes
 * the headers of existing signed blocks, then streams 512 KiB buffers into the file and blanks the
 * following slots. The exitrequested flag and child thread are shared between callers and the
 * worker: cancelDownload sets the flag and polls until run clears child.
 */
package com.welmelix.quabevik.data;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.DataBlock;
import com.quabevik.jni.RB2State;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;
import com.welmelix.quabevik.util.LibraryParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WebDownloader implements Downloader, Runnable {

    WebDownloadListener listener;
    /**
     * Sent URL-encoded as the key parameter; it is trimmed in the constructor and masked as *** in
     * the log.
     */
    String magicnumber;
    int serialnum;

    /**
     * Set by cancelDownload and polled by the wait and read loops; run resets it when the worker
     * ends.
     */
    boolean exitrequested = false;
    /**
     * Worker thread; it is non-null while a download runs and is cleared in run's finally block,
     * which cancelDownload waits for.
     */
    Thread child;

    /**
     * Largest byte count passed to any single read call in readFully, so cancellation is checked
     * between chunks.
     */
    private static final int READ_CHUNK = 16384;

    public WebDownloader(WebDownloadListener listener, String magicnumber, int serialnum) {
        this.listener = listener;
        this.magicnumber = magicnumber.trim();
        this.serialnum = serialnum;
    }

    /**
     * Returns at once when no download is running; otherwise it blocks, checking every half
     * second, until the worker has exited.
     */
    public void cancelDownload() {
        if( child == null ) return;
        exitrequested = true;
        while( child != null ) {
            try {
                Thread.sleep(500);
            } catch( InterruptedException e ) { }
            // wait as our thread dies
        }
    }

    /**
     * A running download is cancelled and awaited first, so the old worker has finished before the
     * new one starts. Daemon status keeps the thread from holding the JVM open.
     */
    public void start() {
        cancelDownload();
        child = new Thread( this );
        child.setDaemon(true);
        child.start();
    }

    private void reportError(String msg) {
        listener.downloadError(msg);
    }

    /**
     * Any exception escaping tryDownload becomes a downloadError, and the finally block resets the
     * instance for the next start.
     */
    public void run() {
        try {
            tryDownload();
        } catch( Exception e ) {
            Resources.logStackTrace( e, "Download exception" );
            reportError("Download exception: " + e.getMessage());
        } finally {
            child = null;
            exitrequested = false;
        }
    }

    public void tryDownload() {
        Resources resources = Resources.getInstance();
        String uri = resources.getString( "WebDownload.BaseURI" );

        try {
            Quabevik2 rb2 = (Quabevik2) Quabevik2.getQuabevik();
            LibAndBlock libandblock = getLibToUse(rb2);
            // A DownloadSlot property other than -1 replaces the chosen slot with a full download
            // from block 0 with length 0, even when no slot was free.
            int forcedlib = Resources.getInstance().getIntProperty("DownloadSlot", -1);
            if (forcedlib != -1)
                libandblock = new LibAndBlock(forcedlib, 0, 0);

            if (libandblock == null) {
                reportError("All library slots used");
                return;
            }

            Resources.log("Downloading to library slot " + libandblock.libnum + " from block " + libandblock.blocknum);
            // The resume block is passed as startblock, so a partial library continues from its
            // first missing block.
            String localurl = uri + "?key=" + URLEncoder.encode(magicnumber) + "&serial=" + serialnum + "&startblock=" + libandblock.blocknum;
            Resources.log("Library download command=" + uri + "?key=***&serial=" + serialnum + "&startblock=" + libandblock.blocknum);
            URL url = new URL(localurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            Resources.log("Library download response=" + conn.getResponseCode() + " " + conn.getResponseMessage());

            switch (conn.getResponseCode()) {
                case 200:
                    {
                        // The full file size is the returned length plus the blocks already held.
                        // For example, resuming at block 4 with 1,048,576 bytes returned gives
                        // 1,048,576 + 4 × 524,288 = 3,145,728.
                        long filelength = conn.getContentLength() + libandblock.blocknum * 512L * 1024;

                        InputStream in = url.openStream();
                        int libnum = libandblock.libnum;

                        boolean exit = false;

                        // When resuming, the slot's length rounded up to whole 512 KiB blocks must
                        // equal the full size in whole blocks. For example, 2,000,000 bytes rounds
                        // up to 4 blocks against 6 for 3,145,728, so the slot is resized below and
                        // the download then stops with an error.
                        if (( (libandblock.length + 524288 - 1) / 524288 != filelength / 524288) && libandblock.blocknum != 0) {
                            Resources.log("Invalid length for slot");
                            libandblock.blocknum = 0;
                            exit = true;
                        }

                        // After the slot length is set, it sleeps one second and then polls
                        // Quabevik2.present once a second for up to 30 more tries, stopping early
                        // on cancel, and then fetches a fresh instance.
                        if (libandblock.blocknum == 0 || libandblock.length != filelength) {
                            rb2.setLibFileLength(libnum, filelength);

                            // wait for QuabeVik to re-appear - up to 30 seconds
                            Thread.sleep(1000);
                            int n = 0;
                            while (!Quabevik2.present() && n++ < 30 && !exitrequested) {
                                Thread.sleep(1000);
                            }
                            BaseQuabevik rb = Quabevik.getQuabevik();
                            if (exitrequested) {
                                listener.downloadCancelled();
                                return;
                            }
                            if (rb == null || !(rb instanceof Quabevik2)) {
                                reportError("QuabeVik has not reappeared.");
                                return;
                            }
                            rb2 = (Quabevik2) rb;
                        }
                        if (exit) {
                            reportError("WebDownloadDialog.StatusLabel.Error");
                            return;
                        }

                        // Writing goes ahead only when the slot file now exists with exactly the
                        // full size.
                        File fo = rb2.getLibFile(libnum);
                        if (fo.exists() && fo.length() == filelength) {
                            RB2State st = rb2.getState();
                            // Write enable is set in the Quabevik2 state before the slot file is
                            // written.
                            st.setWriteEnable(1);
                            rb2.setState(st);

                            // Size passed to downloadStarted in whole megabytes, rounded down.
                            int availableMB = (int) (filelength / (1024 * 1024));

                            listener.downloadStarted(availableMB);
                            byte[] buffer = new byte[512 * 1024];
                            // Mode rwd makes each write of file content reach storage
                            // synchronously.
                            RandomAccessFile raf = new RandomAccessFile(fo, "rwd");
                            long total = libandblock.blocknum * 512L * 1024;

                            listener.downloadProgress(0);

                            Resources.log("Total = " + total + " block=" + libandblock.blocknum);

                            // On a fresh download, each whole block that still starts with a good
                            // signature gets its header overwritten. Only 32 bytes are ever read
                            // into the still-new buffer, so the 2048 bytes written back are all
                            // zero.
                            if (libandblock.blocknum == 0) {
                                for (int block = 0; block < (int) (filelength / (512 * 1024)); block++) {
                                    raf.seek(block * (512L * 1024));
                                    if (raf.read(buffer, 0, 32) != 32) {
                                        Resources.log("Failed to read at block " + block);
                                        reportError("Failed to read file");
                                        return;
                                    }
                                    DataBlock datablock = new DataBlock(buffer, 0);
                                    if (datablock.hasGoodSig()) {
                                        int n = 0;
                                        while (n < 32) {
                                            buffer[n++] = 0;
                                        }
                                        raf.seek(block * (512L * 1024));
                                        raf.write(buffer, 0, 2048);
                                    }
                                }
                            }

                            // Writing starts at the byte offset of the resume block, matching the
                            // startblock sent to the server.
                            raf.seek(total);

                            long tstart = System.currentTimeMillis();

                            int len;
                            int prevmbread = 0;

                            listener.downloadProgress((int) (total / 1024 / 1024));
                            // readFully returns full 512 KiB buffers except possibly a short last
                            // one. Progress fires only when the whole-megabyte count changes.
                            while ((len = readFully(in, buffer)) != -1) {
                                Resources.log("Downloading. len=" + len + " total=" + total);
                                total += len;
                                int mbread = (int) (total / 1024 / 1024);
                                if (mbread != prevmbread) {
                                    listener.downloadProgress(mbread);
                                    prevmbread = mbread;
                                    Resources.log("Downloaded " + mbread);
                                }
                                raf.write(buffer, 0, len);
                            }
                            in.close();
                            raf.close();

                            Resources.log("Read " + total + " bytes of " + filelength + " in " + ((System.currentTimeMillis() - tstart) / 1000) + " secs");

                            // Cancel and short reads report here; break leaves the switch, so the
                            // later slots are not touched and downloadFinished is not sent.
                            if (exitrequested) {
                                listener.downloadCancelled();
                                break;
                            } else if (total < filelength) {
                                listener.downloadError("Incomplete read.");
                                break;
                            }

                            for (int i = 0; i < buffer.length; i++) {
                                buffer[i] = 0;
                            }

                            // After a complete download, the first 512 KiB of every later slot
                            // file is overwritten with zeros.
                            for (int homemade = libnum + 1; homemade < rb2.getMaxLibraries(); homemade++) {
                                File fhome = rb2.getLibFile(homemade);
                                raf = new RandomAccessFile(fhome, "rwd");
                                raf.write(buffer);
                                raf.close();
                            }

                            listener.downloadFinished();
                        } else {
                            reportError("Library file not present or incorrect size.");
                            return;
                        }
                    }
                    break;

                // A 403 status and any other non-200 status each pass a fixed string to the
                // listener without writing anything.
                case 403:
                    reportError("WebDownloadDialog.StatusLabel.InvalidMagicCode");
                    return;

                default:
                    reportError("WebDownloadDialog.StatusLabel.Error");
                    return;
            }
        } catch (MalformedURLException e) {
            reportError("Malformed URL: " + uri);
        } catch (IOException e) {
            Resources.logStackTrace( e );
            reportError("IOException: " + e.getMessage());
        } catch (LibraryNotFoundException e) {
            reportError("Existing libraries not found: " + e.getMessage());
        } catch (LibraryParseException e) {
            reportError("Error parsing libraries: " + e.getMessage());
        } catch (InterruptedException e) {
            reportError("Interrupted");
        }
    }

    // fills the buffer in chunks of at most READ_CHUNK bytes; -1 on end of stream or cancel
    private int readFully(InputStream input, byte[] buffer) throws IOException {
        // Short counts come back only at end of stream. For example, with 100,000 bytes left the
        // call returns 100,000, and the next call returns -1.
        int length = buffer.length;
        int sofar = 0;
        while (sofar < length) {
            if (exitrequested)
                return -1;

            int max = length - sofar;
            if (max > READ_CHUNK)
                max = READ_CHUNK;
            int len = input.read(buffer, sofar, max);
            if (len == -1)
                return sofar > 0 ? sofar : -1;
            sofar += len;
        }
        return length;
    }

    /**
     * Scans slots in order and returns the first one that needs work. That is an absent slot
     * (start block from firstEmpty), a type other than QuabeVik (full overwrite from block 0), or
     * a QuabeVik library with an unsigned block (resume there). An old-style library also
     * qualifies, resuming at its first empty block or at 0 when all look good. Complete QuabeVik
     * libraries are skipped, and null means every slot is complete.
     */
    private LibAndBlock getLibToUse(Quabevik2 rb2) throws LibraryNotFoundException, IOException, LibraryParseException {
        for (int libnum = 0; libnum < rb2.getMaxLibraries(); libnum++) {
            Resources.log("Checking lib " + libnum);
            if (!rb2.isLibraryPresent(libnum)) {
                Resources.log("Not present ");
                return new LibAndBlock(libnum, firstEmpty(rb2, libnum), 0);
            }
            long length = getLength(rb2, libnum);
            try {
                Library lib = new Library(rb2, libnum);
                if (!lib.getType().equalsIgnoreCase("QuabeVik")) {
                    Resources.log("Home made - overwriting");
                    return new LibAndBlock(libnum, 0, length);
                } else {
                    Resources.log("It's bought. Check it's complete");
                    int block = firstEmpty(rb2, libnum);
                    if (block == -1)    // finished
                        continue;
                    Resources.log("Need to finish off from " + block);
                    return new LibAndBlock(libnum, block, length);
                }
            } catch (LibraryOldStyleException e) {
                Resources.log("old style or empty at end");
                int blocknum = firstEmpty(rb2, libnum);
                if (blocknum == -1) {
                    Resources.log("File corrupt - audio right through but not a good library");
                    blocknum = 0;
                }
                return new LibAndBlock(libnum, blocknum, length);
            }
        }
        return null;
    }

    private long getLength(Quabevik2 rb2, int libnum) throws IOException {
        File fo = rb2.getLibFile(libnum);
        return fo.length();
    }

    /**
     * Reads the first 2048 bytes of each whole 512 KiB block and returns the first block without a
     * good signature. It gives 0 on a short read and -1 when all are good; a trailing partial
     * block is never checked, so a 1,300,000-byte file checks only blocks 0 and 1.
     */
    private int firstEmpty(Quabevik2 rb2, int libnum) throws IOException {
        File fo = rb2.getLibFile(libnum);
        RandomAccessFile raf = new RandomAccessFile(fo, "r");
        byte[] buffer = new byte[2048];
        for (int block = 0; block < raf.length() / (512 * 1024); block++) {
            raf.seek(block * (512L * 1024));
            if (raf.read(buffer) != buffer.length) {
                Resources.log("Failed to read at block " + block);
                return 0;
            }
            DataBlock datablock = new DataBlock(buffer, 0);
            if (!datablock.hasGoodSig()) {
                Resources.log("No audio signature at block " + block);
                return block;
            }
        }
        Resources.log("Good all the way through");
        return -1;
    }

    /**
     * Chosen slot, the block to start from (0 means a full download), and the slot file's current
     * length in bytes.
     */
    private class LibAndBlock {

        protected int libnum, blocknum;
        protected long length;

        private LibAndBlock(int libnum, int blocknum, long length) {
            this.libnum = libnum;
            this.blocknum = blocknum;
            this.length = length;
        }
    }
}
