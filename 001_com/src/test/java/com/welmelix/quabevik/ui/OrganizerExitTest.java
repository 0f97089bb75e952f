/*
 * Checks Exit from the File menu, using the organizer helpers from OrganizerJobsTest. A
 * SecurityManager that throws on checkExit turns System.exit into a SecurityException carrying the
 * status, so the test survives the exit. Each Answer is set up before the menu action it answers
 * and reports the message it was given. The after-method removes the manager and stops the
 * organizer.
 */
package com.welmelix.quabevik.ui;

import static com.welmelix.quabevik.ui.OrganizerJobsTest.R;
import static com.welmelix.quabevik.ui.OrganizerJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.OrganizerJobsTest.Answer;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;

/**
 * Exit from the File menu: it asks first, and with unsaved changes asks whether to save them.
 */
public class OrganizerExitTest {

    @Test
    public void exitAsksAndWithUnsavedChangesDropsThemWhenNotSaved() throws Exception {
        OrganizerJobsTest.startOrganizer();
        DataModel dm = QuabevikUI.getModel();
        // Every other permission is allowed; only exit is blocked, and its status ends up in the
        // message.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // without changes: No keeps the organizer open
        Answer stay = new Answer(1);
        // With no change made, the exit confirmation is the only dialog, and answering it leaves
        // the window showing.
        menu("EXIT");
        assertEquals(R.getString("General.Message.Exit.Text"), stay.message());
        assertTrue(QuabevikUI.getView().isShowing());

        // with a change: exit without saving drops it, closes the database and ends the program
        OrganizerJobsTest.onEdt(() -> dm.addLocation(3, "Fen"));
        Answer drop = new Answer(1);
        // An exit is expected now; reaching fail means the program did not try to end.
        try {
            menu("EXIT");
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
        assertEquals(R.getString("General.Message.SaveOnExit.Text"), drop.message());
        // Reopening the database file shows whether Fen was written; it must not be there.
        DataAccessBridge reopened = new DataAccessBridge(R.getDbFile(), false);
        assertNull(OrganizerJobsTest.childNamed(reopened.getWorld(), "Fen"));
        reopened.shutdown();
    }

    @After
    public void stop() throws Exception {
        // Removed before stopping, so later tests and the shutdown run without the exit block.
        System.setSecurityManager(null);
        OrganizerJobsTest.stopOrganizer();
    }
}
