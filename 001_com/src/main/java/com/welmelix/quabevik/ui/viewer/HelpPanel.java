/*
 * Shows the bundled help page, resources/help.html, in a scrollable text pane that fills a white
 * panel.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class HelpPanel extends JPanel {

    protected static final Font BOLD_FONT =
        new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

    public HelpPanel() {
        setBackground(Colors.WHITE);
        JTextPane tp = new JTextPane();
        JScrollPane js = new JScrollPane();
        js.getViewport().add(tp);
        try {
            URL url = Resources.getResource("resources/help.html");
            // setPage loads the HTML from the resource URL; on an IOException the stack trace is
            // only logged, and the panel is still built with an empty pane.
            tp.setPage(url);
        } catch (IOException e) {
            Resources.logStackTrace(e);
        }
        setLayout(new BorderLayout());
        add(js, BorderLayout.CENTER);
    }

}
