/*
 * Callback that receives whether play mode is on when state has loaded.
 */
package com.welmelix.quabevik.ui.viewer;

public interface QuabevikPrefsListener {

    public void loadedState(boolean isPlayMode);
}
