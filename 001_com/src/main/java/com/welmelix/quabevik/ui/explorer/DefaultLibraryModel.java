/*
 * Keeps a tree of audio libraries and plays their recordings from the attached device. Libraries
 * whose type is Custom go under one branch and all others under a second. Libraries come from
 * cached XML files in the library directory at construction and from device slots in
 * loadLibraries. installLibrary compares versions, updates the tree, writes the cache file and
 * marks the library loaded. Playback needs select first; play then starts a thread that reads the
 * recording's blocks cluster by cluster and feeds them to a javazoom Player kept in a shared
 * field.
 */
package com.welmelix.quabevik.ui.explorer;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.LibrariesNode;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.QuabevikNotPresentException;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import javazoom.jl.player.Player;

public class DefaultLibraryModel extends DefaultTreeModel implements LibraryModel {

    /**
     * Bytes per audio block; readCluster reads eight blocks, 16384 bytes, per call.
     */
    public static final int BLOCK_SIZE = 2048;

    protected File libsDir;
    protected LibraryNode root;
    protected LibraryNode purchased;
    protected LibraryNode my;
    /**
     * Maps library id to Library; addLibrary and removeLibrary keep it matched with the tree, and
     * installLibrary compares versions against it.
     */
    protected Map installedLibraries = new HashMap();
    /**
     * Libraries enabled for playback by _enableLibrary; play refuses nodes whose library is not in
     * this set, and a missing device in loadLibraries empties it.
     */
    protected HashSet loadedLibraries = new HashSet();
    protected JTree tree;
    /**
     * Node set by select and used by the no-argument play, stop and rewind; while it is null, play
     * beeps and returns false.
     */
    protected LibraryNode selected;
    /**
     * Current player, replaced by each playback thread and closed by stopPlaying, so it is read
     * and written from both the caller's thread and playback threads.
     */
    protected Player player;

    public DefaultLibraryModel(File libsDir) {
        // Starts with no root; init builds the tree and installs it with setRoot.
        super(null);
        this.libsDir = libsDir;
        init();
    }

    protected void init() {
        root = new LibrariesNode(
            "root", 
            Resources.getInstance().getString("Navigator.Libraries.Title"),
            libsDir.getAbsolutePath()
        );
        
        purchased = new LibrariesNode(
            "purchased", 
            Resources.getInstance().getString("Navigator.PurchasedLibraries.Title"),
            libsDir.getAbsolutePath()
        );

        my = new LibrariesNode(
            "my", 
            Resources.getInstance().getString("Navigator.MyLibraries.Title"),
            libsDir.getAbsolutePath()
        );

        root.add(purchased);
        root.add(my);

        // Install local libraries
        File [] libs = libsDir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    return f.isFile() && f.getName().endsWith("_library.xml");
                }
            });

        // listFiles returns null when the directory is missing or unreadable, and the loop
        // condition then treats it as no files.
        for (int i=0; libs != null && i < libs.length; i++) {
            addLibrary(root, libs[i]);
        }

        // setRoot fires a structure change, so a tree already bound to this model shows both
        // branches.
        setRoot(root);
    }

    protected void cacheLibrary(Library library) {
        try {
            // Same naming pattern that init scans for; storing a library with the same id again
            // overwrites the file.
            String fname = library.getId() + "_library.xml";
            File f = new File(libsDir, fname);
            Resources.log("Caching library to "+f.getAbsolutePath());
            library.store(f);
        } catch (IOException e) {
            // A failed write is only logged, so the library stays installed for this session but
            // will not reload from disk.
            Resources.logStackTrace(e);
        }
    }

    protected void addLibrary(LibraryNode root, File libXml) {
        // Any failure while parsing or adding one file is logged and skipped, so one bad file does
        // not stop the others loading.
        try {
            Library library = new Library(libXml);
            library.collapseForDisplay();
            addLibrary(library);
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /**
     * Puts a library under my when its type is exactly Custom, otherwise under purchased, and
     * indexes it by id; a second library with the same id replaces the earlier map entry.
     */
    protected void addLibrary(Library library) {
        if (library.getType().equals("Custom")) {
            my.add(library);
        } else {
            purchased.add(library);
        }
        installedLibraries.put(library.getId(), library);
    }

    protected void removeLibrary(Library library) {
        if (library.getType().equals("Custom")) {
            my.remove(library);
        } else {
            purchased.remove(library);
        }
        installedLibraries.remove(library.getId());
    }

    /**
     * Chooses by version against the library installed under the same id. Example: installed 3,
     * incoming 5 removes the old one and installs and caches the new one; incoming 3 swaps the
     * tree node without rewriting the cache; incoming 2 matches no branch and is ignored.
     */
    public void installLibrary(Library library) {
        Resources.log("installLibrary "+library);

        Library installedLibrary = (Library)installedLibraries.get(library.getId());
        if (installedLibrary == null) {
            Resources.log("library is new");
            _installLibrary(library);
        } else if (installedLibrary.getVersion() < library.getVersion()) {
            Resources.log("library is newer than installed version");
            removeLibrary(installedLibrary);
            _installLibrary(library);
        } else if (installedLibrary.getVersion() == library.getVersion()) {
            Resources.log("library is same as installed version");
            _replaceLibrary(library);
        }
    }

    private final void _installLibrary(Library library) {
        addLibrary(library);
        cacheLibrary(library);
        _enableLibrary(library);
    }

    /**
     * Re-adds the node to its branch and enables it, but leaves installedLibraries and the cached
     * file as they were.
     */
    private final void _replaceLibrary(Library library) {
        if (library.getType().equals("Custom")) {
            my.remove(library);
            my.add(library);
        } else {
            purchased.remove(library);
            purchased.add(library);
        }
        _enableLibrary(library);
    }

    private final void _enableLibrary(Library library) {
        loadedLibraries.add(library);
        // Drops the reference to the current player; the next playback thread creates its own.
        player = null;
        // Tells listening trees to rebuild everything below root, since a library may have been
        // added, moved or replaced.
        nodeStructureChanged(root);
    }

    public LibraryNode getLibrariesRoot() {
        return root;
    }

    public Library getLibrary(String id) {
        return (Library)installedLibraries.get(id);
    }

    public Library[] getLoadedLibraries() {
        // Returns a copy, so later changes to the set do not affect the returned array.
        return (Library[])loadedLibraries.toArray(new Library[loadedLibraries.size()]);
    }

    public boolean isLoaded(Library library) {
        return loadedLibraries.contains(library);
    }

    public void loadLibraries() 
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, LibraryOldStyleException, IOException
    {
        // A null result means no device and is handled in the else branch.
        BaseQuabevik bird = BaseQuabevik.getQuabevik();
        if (bird != null) {
            try {
                // Tries each slot from 0 up to the device's maximum; getMaxLibraries is called
                // again on every pass.
                for (int libnum=0; libnum < bird.getMaxLibraries(); libnum++) {
                    try {
                        // An empty slot throws LibraryNotFoundException and is skipped; an
                        // old-style library is rethrown only when the device is a Quabevik and is
                        // otherwise skipped. Parse and I/O errors end the loop and propagate.
                        Library library = new Library(bird, libnum);
                        installLibrary(library);
                    } catch (LibraryNotFoundException e) {
                    } catch (LibraryOldStyleException e) {
                        if (bird instanceof Quabevik) {
                            throw e;
                        }
                    }
                }
            } finally {
                // Closes the device whether the loop finishes or throws.
                bird.close();
            }
        } else {
            // Without a device nothing counts as loaded, so play refuses every node until
            // loadLibraries succeeds.
            loadedLibraries.clear();
            throw new QuabevikNotPresentException(
                "Quabevik not present."
            );
        }
    }

    public void select(LibraryNode n) {
        selected = n;
    }

    public boolean play(TaskListener listener)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException
    {
        return play(selected, listener);
    }

    protected boolean play(LibraryNode n, TaskListener tl)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException
    {
        // Checks run in order: no node beeps and returns false; an unloaded library or a node its
        // library does not contain throws LibraryNotFoundException; a node that is not a Recording
        // beeps and returns false.
        if (n == null) {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        if (!isLoaded(n.getLibrary())) {
            throw new LibraryNotFoundException(
                "Not Loaded"
            );
        }
        if (!n.getLibrary().contains(n)) {
            throw new LibraryNotFoundException(
                "Wrong Library"
            );
        }
        if (n != null && n instanceof Recording) {
            // Returns true once playback has been started on its own thread, not when it ends.
            _play(n, tl);
            return true;
        } else {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
    }

    private final void _play(LibraryNode n, TaskListener tl)
    {
        Resources.log("PLAY "+n);
        // Copied into finals so the anonymous Runnable can use them; the library slot number is
        // read now, on the caller's thread.
        final LibraryNode node = n;
        final TaskListener listener = tl;
        final int libnum = n.getLibrary().getLibnum();
        Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Closes the previous player before replacing it.
                        if (player != null) {
                            player.close();
                        }
                        player = new Player(new AudioBlockInputStream(
                            readBlocks(libnum,(int)node.getLocation())
                        ));
                        // play blocks this thread until the stream ends or the player is closed;
                        // taskComplete follows only a normal return, so a failure is logged
                        // without notifying the listener.
                        player.play();
                        listener.taskComplete();
                    } catch (Exception e) {
                        Resources.logStackTrace(e);
                    }
                }
            });
        t.start();
    }

    public void stop() {
        stop(selected);
    }

    protected void stop(LibraryNode n) {
        Resources.log("STOP "+n);
        // Only closes the current player; the node is used for logging alone.
        stopPlaying();
    }

    public void rewind(TaskListener listener)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException
    {
        rewind(selected, listener);
    }

    protected void rewind(LibraryNode n, TaskListener listener)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException
    {
        Resources.log("REWIND "+n);
        // Restarts the recording from its first block, going through the same checks as play.
        stopPlaying();
        play(n, listener);
    }

    protected void stopPlaying() {
        if (player != null) {
            player.close();
        }
    }

    /**
     * Reads a recording that begins at sector and keeps every block until a second start block
     * appears, which is left out. Example: a cluster S a b c S ... gives S a b c and stops. Each
     * cluster holds eight blocks, and the next read begins 32 sectors further on.
     */
    protected AudioBlock [] readBlocks(int libnum, int sector) 
        throws IOException, QuabevikNotPresentException
    {
        BaseQuabevik bird = BaseQuabevik.getQuabevik();
        if (bird != null) {
            try {
                List blocks = new ArrayList();
                boolean foundStart=false, foundNextStart=false;
                do {
                    AudioBlock [] cluster = readCluster(libnum,sector,bird);
                    for (int i=0; i < 8; i++) {
                        AudioBlock b = cluster[i];
                        if (b.isStartBlock()) {
                            if (foundStart) {
                                foundNextStart = true;
                                break;
                            } else {
                                foundStart = true;
                            }
                        }
                        blocks.add(b);
                    }

                    sector += 32;

                } while (!foundNextStart);

                return toAudioBlockArray(blocks);

            } finally {
                // Closed in finally so the device is released even when a read throws.
                bird.close();
            }
        } else {
            throw new QuabevikNotPresentException(
                "Quabevik Not Present"
            );
        }
    }

    /**
     * A link2 of 0 matches anything; otherwise both values must be equal. Example: same(5,0) is
     * true and same(5,7) is false.
     */
    protected boolean same(long link1, long link2) {
        if (link2 == 0) return true;
        return link1 == link2;
    }

    protected AudioBlock[] toAudioBlockArray(List blocks) {
        AudioBlock[] a = new AudioBlock[blocks.size()];
        // toArray fills the pre-sized array in list order.
        blocks.toArray(a);
        return a;
    }

    protected AudioBlock[] readCluster(int libnum, int sector, BaseQuabevik bird) throws IOException {
        // One buffer holds all eight blocks and is filled by a single device read.
        byte [] buffer = new byte[BLOCK_SIZE*8];
        bird.readLibCluster(libnum,sector,buffer);
        AudioBlock [] blocks = new AudioBlock[8];
        for (int i=0; i < 8; i++) {
            // Block i starts at offset i*2048, so the eighth block starts at 14336.
            blocks[i] = new AudioBlock(buffer,i*BLOCK_SIZE,false);
        }
        return blocks;
    }
}
