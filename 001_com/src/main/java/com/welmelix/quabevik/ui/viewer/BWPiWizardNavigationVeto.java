/*
 * A checked exception a wizard panel throws to block navigation, carrying that panel for the
 * resume callback.
 */
package com.welmelix.quabevik.ui.viewer;

public class BWPiWizardNavigationVeto extends Exception {
    BWPiWizardPanel panel;

    public BWPiWizardNavigationVeto(BWPiWizardPanel panel) {
        this.panel = panel;
    }

    public BWPiWizardPanel getWizardPanel() {
        return panel;
    }
}
