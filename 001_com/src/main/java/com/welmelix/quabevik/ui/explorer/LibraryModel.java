/*
 * Tree model of audio libraries that can load them from the device, install them or look them up
 * by id. It can also play, stop or rewind the node last passed to select. DefaultLibraryModel
 * implements it.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.QuabevikNotPresentException;

import java.io.IOException;

import javax.swing.tree.TreeModel;

public interface LibraryModel extends TreeModel {

    LibraryNode getLibrariesRoot();
    Library getLibrary(String id);
    Library[] getLoadedLibraries();
    boolean isLoaded(Library library);
    void loadLibraries() 
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, LibraryOldStyleException, IOException;
    void installLibrary(Library library);

    boolean play(TaskListener listener)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException;
    void stop();
    void rewind(TaskListener listener)
        throws QuabevikNotPresentException, LibraryNotFoundException, LibraryParseException, IOException;
    /**
     * In DefaultLibraryModel this only stores the node; play checks it later.
     */
    void select(LibraryNode node);
}
