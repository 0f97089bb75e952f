/*
 * Maps key presses to view button commands and controller navigation. Play keys always work. At a
 * level above PLAY, the configured edit accelerators and up/down navigation work too.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.QuabevikUI;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Handles keyboard event shortcuts.
 */

public class KeyHandler extends KeyAdapter {

	/**
	 * Levels passed to the constructor, where ALL adds edit and navigation keys to the play keys.
	 */
	public static final int PLAY = 0;
	public static final int ALL = 1;

	/**
	 * Stays -1 until the constructor reads the key code from its accelerator resource.
	 */
	protected int deleteKeyCode = -1;
	protected int chopKeyCode = -1;
	protected int annotateKeyCode = -1;
	protected int level = PLAY;

	/**
	 * Creates a new instance of KeyHandler.
	 *
	 * @param level PLAY if only play shortcuts are desired, ALL for play and edit.
	 */

	public KeyHandler(int level) {
		this.level = level;
		this.deleteKeyCode = QuabevikUI.getKeyCode("RecordingBean.DeleteButton.Accelerator");
		this.chopKeyCode = QuabevikUI.getKeyCode("RecordingBean.ChopButton.Accelerator");
		this.annotateKeyCode = QuabevikUI.getKeyCode("RecordingBean.EditButton.Accelerator");
	}

	/**
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */

	public void keyPressed(KeyEvent e) {
		int kc = e.getKeyCode();
		// Every handler is given the key, so one key can start more than one action if an
		// accelerator matches an arrow or F5.
		if (kc != -1) {
			this.handlePlayKeyPressed(kc);
			if (level > PLAY) {
				this.handleEditKeyPressed(kc);
				this.handleNavKeyPressed(kc);
			}
		}
	}

	protected void handlePlayKeyPressed(int keyCode) {
		// F5 and the right arrow both send PLAY.
		if (keyCode == KeyEvent.VK_F5) {
			QuabevikUI.getView().click("PLAY"); // play
		} else if (keyCode == KeyEvent.VK_RIGHT) { // arrow
			QuabevikUI.getView().click("PLAY");
		} else if (keyCode == KeyEvent.VK_LEFT) {
			QuabevikUI.getView().click("REWIND");
		}
	}

	protected void handleNavKeyPressed(int keyCode) {
		if (keyCode == KeyEvent.VK_UP) { // arrow
			QuabevikUI.getController().prev();
		} else if (keyCode == KeyEvent.VK_DOWN) { // arrow
			QuabevikUI.getController().next();
		}
	}

	protected void handleEditKeyPressed(int keyCode) {
		// If two accelerators share a key code, the first matching branch wins, so delete beats
		// chop, which beats annotate.
		if (keyCode == this.deleteKeyCode) {
			QuabevikUI.getView().click("DELETE"); // delete
		} else if (keyCode == this.chopKeyCode) { // chop
			QuabevikUI.getView().click("SPLIT-RECORDING"); // chop
		} else if (keyCode == this.annotateKeyCode) {
			QuabevikUI.getView().click("EDIT-ANNOTATIONS"); // annotate
		}
	}
}
