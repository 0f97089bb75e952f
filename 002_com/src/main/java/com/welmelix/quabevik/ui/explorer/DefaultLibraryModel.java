/*
 * Keeps a Swing tree of audio libraries under a root with two group nodes: one for libraries of
 * type Custom and one for all others. It also plays recordings from whichever library was last
 * loaded from the Quabevik device. At construction it reads the *_library.xml files in the
 * libraries directory into the tree, skipping any that fail to parse. installLibrary later adds,
 * upgrades or refreshes a library, writes new ones back to that directory and marks the library as
 * loaded. Playback reads audio blocks from the device on a background thread, starting at a
 * recording's location, and feeds them to a JLayer Player held in a field that stop and rewind
 * close.
 */
package com.welmelix.quabevik.ui.explorer;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.Msg8070i;
import com.quabevik.jni.Quabevik;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.LibrariesNode;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.QuabevikNotPresentException;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

import javazoom.jl.player.Player;

public class DefaultLibraryModel extends DefaultTreeModel implements LibraryModel {

  /**
   * Bytes per audio block; readCluster fetches eight of them, 16384 bytes, per device request.
   */
  public static final int BLOCK_SIZE = 2048;
  
  protected File libsDir;
  protected LibraryNode root;
  protected LibraryNode purchased;
  protected LibraryNode my;
  /**
   * Installed libraries keyed by library id, kept in step with the tree by addLibrary and
   * removeLibrary, and used by installLibrary to find the version already present.
   */
  protected Map installedLibraries = new HashMap();
  /**
   * The library currently on the device: null until a load succeeds, and reset to null when the
   * device is absent. play refuses any node outside it, and the cell renderer greys nodes outside
   * it.
   */
  protected Library loadedLibrary = null;
  protected javax.swing.JTree tree;
  /**
   * Node last chosen in the navigator; play, stop and rewind without an argument act on it.
   */
  protected LibraryNode selected;
  
  /**
   * Player for the current recording; each playback thread replaces it and stopPlaying closes it.
   */
  protected Player player;
  
  public DefaultLibraryModel(File libsDir) {
    // The real root is set only at the end of init, once the group nodes and cached libraries are
    // in place.
    super(null);
    this.libsDir = libsDir;
    
    init();
  }
  
  protected void init() {
    root = new LibrariesNode("root", Resources.getInstance().getString("Navigator.Libraries.Title"), libsDir.getAbsolutePath());
    purchased = new LibrariesNode("purchased", Resources.getInstance().getString("Navigator.PurchasedLibraries.Title"), libsDir.getAbsolutePath());
    my = new LibrariesNode("my", Resources.getInstance().getString("Navigator.MyLibraries.Title"), libsDir.getAbsolutePath());

    root.add(purchased);
    root.add(my);
    
    // Only regular files with this suffix are read, the same name pattern cacheLibrary writes, so
    // libraries cached in one run appear in the next.
    File[] libs = libsDir.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isFile() && f.getName().endsWith("_library.xml");
      }
    });

    for (int i=0; i<libs.length; i++) {
      addLibrary(root, libs[i]);
    }
    
    setRoot(root);
  }

  
  /**
   **  stores a copy of the library in the libs dir
   **/
  protected void cacheLibrary(Library library) {
    try {
      // The file name is the library id plus _library.xml, so caching the same id again targets
      // the same file.
      String fname = library.getId() + "_library.xml";
      File f = new File(libsDir, fname);
      Resources.log("Caching library to "+f.getAbsolutePath());
      library.store(f);
    }
    catch (java.io.IOException e) {
      // A failed write is only logged; the library stays in the tree and the map for this session.
      Resources.logStackTrace(e);
    }
  }
  
  protected void addLibrary(LibraryNode root, File libXml) {
    // Any failure to parse or add one file is logged and that file is skipped, so one bad file
    // does not stop the others from loading.
    try {
      Library library = new Library(libXml);
      library.collapseForDisplay();
      addLibrary(library);
    }
    catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
  
  protected void addLibrary(Library library) {
    // The type string picks the group: exactly Custom goes under my, anything else under
    // purchased. removeLibrary and _replaceLibrary use the same test, so a library is taken out of
    // the group it was put in.
    if (library.getType().equals("Custom")) {
      my.add(library);
    }
    else {
      purchased.add(library);
    }
    
    installedLibraries.put(library.getId(), library);
  }
  
  protected void removeLibrary(Library library) {
    if (library.getType().equals("Custom")) {
      my.remove(library);
    }
    else {
      purchased.remove(library);
    }
    
    installedLibraries.remove(library.getId());
  }
  
  
  /*****************************************************************************
   * LibraryModel interface
   *****************************************************************************/

  public void installLibrary(Library library) {
    Resources.log("installLibrary "+library);
    // Compares by id and version. No entry installs the library; a higher version replaces and
    // re-caches it; an equal version re-adds the node and reloads it. A lower version than the
    // installed one matches no branch and leaves the tree and loaded library unchanged. Example:
    // with version 3 installed, device version 4 takes the upgrade path and device version 2 does
    // nothing.
    Library installedLibrary = (Library)installedLibraries.get(library.getId());
    
    // new library
    if (installedLibrary == null) {

      Resources.log("library is new");
      _installLibrary(library);
    }
    
    // updated library
    else if (installedLibrary.getVersion() < library.getVersion()) {
      Resources.log("library is newer than installed version");
      removeLibrary(installedLibrary);
      _installLibrary(library);
    }
    
    //reset the loaded library
    else if (installedLibrary.getVersion() == library.getVersion()) {
      Resources.log("library is same as installed version");
      _replaceLibrary(library);
    }
  }
  
  private final void _installLibrary(Library library) {
    addLibrary(library);
    cacheLibrary(library);
    // _enableLibrary fires the tree refresh last, after the node is already in its group.
    _enableLibrary(library);
  }
  
  private final void _replaceLibrary(Library library) {
    // remove the node and add it again
    if (library.getType().equals("Custom")) {
      my.remove(library);
      my.add(library);
    }
    else {
      purchased.remove(library);
      purchased.add(library);
    }
    
    _enableLibrary(library);
  }
  
  private final void _enableLibrary(Library library) {
    loadedLibrary = library;
    player = null;
    // Reloading from the root makes the JTree redraw every node, so the renderer re-checks which
    // nodes belong to the newly loaded library.
    nodeStructureChanged(root);
  }
  
  public LibraryNode getLibrariesRoot() {
    return root;
  }
  
  public Library getLibrary(String id) {
    return (Library)installedLibraries.get(id);
  }
  
  public Library getLoadedLibrary() {
    return loadedLibrary;
  }
  
  public void loadLibrary() throws com.welmelix.quabevik.util.QuabevikNotPresentException, 
                                   com.welmelix.quabevik.util.LibraryNotFoundException,
                                   com.welmelix.quabevik.util.LibraryParseException, 
                                   com.welmelix.quabevik.util.LibraryOldStyleException, 
                                   java.io.IOException {
    if (Quabevik.present()) {
      // The device handle is opened per call and closed in finally, so it is released even when
      // parsing or installing throws.
      Quabevik bird = null;
      try {
        bird = new Quabevik();
        Library library = new Library(bird);
        installLibrary(library);
      }
      finally {
        if (bird != null) {
          bird.close();
        }
      }
    }
    else {
      // Clearing the loaded library makes play report Not Loaded, and makes the renderer grey
      // every library until a load succeeds.
      loadedLibrary = null;
      throw new QuabevikNotPresentException("Quabevik not present.");
    }
  }
  
  public void select(LibraryNode n) {
    selected = n;
  }
  
  public boolean play(TaskListener listener) 
                                throws QuabevikNotPresentException, LibraryNotFoundException,
                                       LibraryParseException, java.io.IOException {
    return play(selected, listener);
  }

  protected boolean play(LibraryNode n, TaskListener tl) 
                                throws QuabevikNotPresentException, LibraryNotFoundException,
                                       LibraryParseException, java.io.IOException {
    // LibraryNavigator.play matches these two message strings exactly to choose the error it
    // shows, so they must change together.
    if (loadedLibrary == null) {
      throw new LibraryNotFoundException("Not Loaded");
    }
    if (!loadedLibrary.contains(n)) {
      throw new LibraryNotFoundException("Wrong Library");
    }

    // Only Recording nodes play; any other node beeps and returns false, which leaves the
    // navigator's button unchanged.
    if (n != null && (n instanceof Recording)) {
      _play(n, tl);
      return true;
    }
    Toolkit.getDefaultToolkit().beep();
    return false;
  }

  private final void _play(LibraryNode n, TaskListener tl) {
    Resources.log("PLAY "+n);
    final LibraryNode node = n;
    final TaskListener listener = tl;
    
    // Playback runs on its own thread because player.play blocks until the stream ends or the
    // player is closed.
    Thread t = new Thread(new Runnable() {public void run() {
      try {
        // Closing the previous player ends any recording still playing, so two do not overlap.
        if (player != null) {
          player.close();
        }
        // The node's location is narrowed to int and used as the starting sector for readBlocks.
        player = new Player(new AudioBlockInputStream(readBlocks((int)node.getLocation())));
        player.play();
        // This runs on the background thread, not the Swing event thread, and only after play
        // returns normally; if reading or decoding throws, the exception is logged and the
        // listener is never told.
        listener.taskComplete();
      }
      catch (Exception e) {
        Resources.logStackTrace(e);
      }
    }});
    t.start();
  }
  
  public void stop() {
    stop(selected);
  }
  
  protected void stop(LibraryNode n) {
    Resources.log("STOP "+n);
    stopPlaying();
  }
  
  public void rewind(TaskListener listener) 
                           throws QuabevikNotPresentException, LibraryNotFoundException,
                                  LibraryParseException, java.io.IOException {
    rewind(selected, listener);
  }
  
  protected void rewind(LibraryNode n, TaskListener listener) 
                           throws QuabevikNotPresentException, LibraryNotFoundException,
                                  LibraryParseException, java.io.IOException {
    Resources.log("REWIND "+n);
    // Closes the current player and starts the same node again from its first block, going through
    // the same checks as play.
    stopPlaying();
    play(n, listener);
  }
  
  protected void stopPlaying() {
    if (player != null) {
      player.close();
    }
  }
  
  protected AudioBlock[] readBlocks(int sector) throws java.io.IOException, QuabevikNotPresentException {
    if (Quabevik.present()) {
      Quabevik bird = null;
      try {
        bird = new Quabevik();

        // Reads clusters of eight blocks, advancing 32 sectors per cluster, and collects blocks
        // from the first one read up to but not including the second start block; the rest of that
        // last cluster is dropped. Example: a start block at index 0 of the first cluster and the
        // next at index 3 of the second gives 8 + 3 = 11 blocks.
        List blocks = new ArrayList();
        boolean foundStart = false;
        boolean foundNextStart = false;
        do {

          // read a cluster of blocks
          AudioBlock[] cluster = readCluster(sector, bird);

          // add the blocks from this cluster to our temporary list
          for (int i=0; i<8; i++) {
            AudioBlock b = cluster[i];
            if (b.isStartBlock()) {
              if (foundStart) {
                foundNextStart = true;
                // This break only leaves the for loop; the do-while then ends because
                // foundNextStart is set.
                break;
              }
              foundStart = true;
            }

            blocks.add(b);
          }

          sector += 32;
        }
        while (!foundNextStart);

        return toAudioBlockArray(blocks);
      }
      finally {
        if (bird != null) {
          bird.close();
        }
      }
    }
    else {
      throw new QuabevikNotPresentException("Quabevik Not Present");
    }
  }
  
  protected boolean same(long link1, long link2) {
    // A zero second link matches anything; otherwise the two links must be equal.
    if (link2 == 0) {
      return true;
    }
    return link1 == link2;
  }

  protected AudioBlock[] toAudioBlockArray(List blocks) {
    AudioBlock[] a = new AudioBlock[blocks.size()];
    blocks.toArray(a);
    return a;
  }

  protected AudioBlock[] readCluster(int sector, Quabevik bird) throws java.io.IOException {
    // One request asks for eight blocks' worth of bytes starting at the given sector; the request
    // is written, then the reply is read back into one buffer.
    Msg8070i gs = new Msg8070i(40, 1, 8*BLOCK_SIZE, sector);
    byte[] buffer = new byte[8*BLOCK_SIZE];
    bird.write(gs.buffer);
    bird.read(buffer);
    AudioBlock[] blocks = new AudioBlock[8];
    for (int i=0; i<8; i++) {
      // Each block takes its 2048-byte slice of the shared buffer at offset i*2048; for example,
      // block 3 starts at byte 6144.
      blocks[i] = new AudioBlock(buffer, i*BLOCK_SIZE, false);
    }
    return blocks;
  }
  
}
