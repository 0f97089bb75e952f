package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.util.Invocation;

/**
 * Interface definition for panels provided in the BWPi import wizard
 *
 */
public interface BWPiWizardPanel {

    /**
     * Post process the card after navigation. This method may
     * veto the navigation by throwing an exception. The callback can then
     * be used to resume navigation if/when the panel decides it is ok to do so.
     */
    void postProcess() throws BWPiWizardNavigationVeto;

    /**
     * Pre process the card before navigation.
     */
    void preProcess();

    /**
     * Sensitivity interface
     */
    boolean isEnabled();

    /**
     * Register a callback to resume wizard navigation.
     */
    void setCallback(Invocation optionalCallback);

}
