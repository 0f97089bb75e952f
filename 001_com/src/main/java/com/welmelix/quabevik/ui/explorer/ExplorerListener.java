/*
 * Callbacks for popup requests and menu commands, which ExplorerBean implements.
 */
package com.welmelix.quabevik.ui.explorer;

import java.awt.Component;

public interface ExplorerListener {
    void showPopup(Component component, int x, int y);
    void actionPerformed(String cmd);
}
