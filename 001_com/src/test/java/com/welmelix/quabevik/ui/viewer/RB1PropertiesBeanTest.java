/*
 * Lays out an RB1 image, starts the organizer on a fresh database, and builds an RB1PropertiesBean
 * whose callback releases a latch once a state load succeeds. The bean's combo boxes must show the
 * values layOut wrote. The test then sets new values on the Swing thread and saves them. Finally
 * it reads the state sector of the image back and checks each field, and that the card flag
 * survived the save.
 */
package com.welmelix.quabevik.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.Quabevik;
import com.quabevik.jni.RB1State;
import com.quabevik.stub.RB1Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.ui.Gui;
import com.welmelix.quabevik.ui.QuabevikUI;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The RB1 preferences of the organizer, read from and written to the RB1 stand-in.
 */
public class RB1PropertiesBeanTest {

    private DataAccessBridge bridge;
    private RB1PropertiesBean bean;

    @After
    public void close() throws Exception {
        // Shuts the bridge down and deletes the shared RB1 image, so each test starts from a new
        // layout.
        bridge.shutdown();
        DeviceJobsTest.RB1_IMAGE.delete();
    }

    @Test
    public void preferencesAreReadFromTheRB1AndWrittenBack() throws Exception {
        RB1Recorder rb = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date());
        // Deleting the database file makes the bridge start without one.
        Resources.getInstance().getDbFile().delete();
        bridge = new DataAccessBridge(null, false);
        Quabevik.load(Resources.getInstance().getBinDir());
        CountDownLatch loaded = new CountDownLatch(1);
        // The UI and the bean are created on the Swing thread; the checked exception from
        // QuabevikUI is rethrown unchecked because the lambda cannot throw it.
        SwingUtilities.invokeAndWait(() -> {
            try {
                new QuabevikUI(bridge);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            bean = new RB1PropertiesBean(success -> { if (success) loaded.countDown(); });
        });

        // reset() starts the load from the device; success is seen only through the callback,
        // hence the bounded wait.
        bean.reset();
        assertTrue("state loaded", loaded.await(Gui.TIMEOUT, TimeUnit.MILLISECONDS));
        SwingUtilities.invokeAndWait(() -> {
            // These are the values layOut writes: notes rate 3, song rate 5, inactivity 15 * 600,
            // shown as 15 minutes.
            assertEquals(3, selected(bean.notesRateBox));
            assertEquals(5, selected(bean.songRateBox));
            assertEquals(15, selected(bean.inactivityTimeoutBox));
            bean.setSelection(bean.loopDurationBox, 4);
            bean.setSelection(bean.loopTimeoutBox, 10);
            bean.setSelection(bean.inactivityTimeoutBox, 60);
            bean.setSelection(bean.notesRateBox, 2);
            bean.setSelection(bean.songRateBox, 7);
            bean.windBox.setSelected(true);
        });
        bean.saveState();

        RB1State st = rb.getState();
        // The prerecording size is derived from the loop duration 4 and the song compression rate
        // 7.
        assertEquals(RB1State.calcPrerecClusters(4, 7), st.getPrerecSize());
        assertEquals(4, st.getPrerecDuration());
        // RB1Recorder counts 15 minutes as 15 * 600, so 10 minutes is stored as 6000 and 60
        // minutes as 36000.
        assertEquals(10 * 600, st.getPrerecTimeout());
        assertEquals(60 * 600, st.getInactivityTimeout());
        assertEquals(2, st.getNotesCompressionRate());
        assertEquals(7, st.getSongCompressionRate());
        assertEquals(1, st.getWindNoiseFilterEnabled());
        // layOut set the card flag (0x08); the save must write back state fields the bean does not
        // edit.
        assertTrue("the rest of the state is kept", st.hasMMC());
    }

    /**
     * The combo boxes hold Selection items; intValue is the number stored in the state.
     */
    private static int selected(JComboBox box) {
        return ((TabbedPropertiesBean.Selection) box.getSelectedItem()).intValue;
    }
}
