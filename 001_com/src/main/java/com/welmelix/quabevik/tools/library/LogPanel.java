/*
 * Shows build progress text in a scrollable Swing panel, either as an HTML pane or as a plain text
 * area, chosen once in the constructor. In HTML mode each log call replaces the whole body; in
 * plain mode messages are appended and the view is scrolled to the bottom. start and stop bracket
 * a build with localized start and elapsed-time lines. markProgress draws rows of dots, and
 * resetProgress closes off a partial row before new text is appended.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.State;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLDocument;

public class LogPanel extends JPanel {
  
  /**
   * Dots per progress row, so the 121st dot starts a new line.
   */
  protected static final int LINELEN = 120;
  
  protected DateFormat dateFormat =
      new SimpleDateFormat("dd MMM yy");

  /**
   * kk gives hours 1 to 24, so midnight shows as 24.
   */
  protected DateFormat timeFormat =
      new SimpleDateFormat("kk:mm:ss");

  JTextPane textPane;
  JTextArea textArea;
  JScrollPane scrollPane;
  
  boolean html = false;
  long start;
  /**
   * Dots written on the current progress row since the last resetProgress.
   */
  int count = 0;

  public LogPanel() {
    this(true);
  }
  
  public LogPanel(boolean html) {
    this.html = html;
    setLayout(new BorderLayout());
    setBackground(new Color(255, 255, 255));
    if (html) {
      textPane = new JTextPane();
      textPane.setContentType("text/html");
      textPane.setEditable(false);
      textPane.setText("<html><body></body></html>");
      textPane.setFont(new Font("SansSerif", Font.PLAIN, 10));
      scrollPane = new JScrollPane(textPane);
    } else {
      textArea = new JTextArea();
      textArea.setFont(new Font("SansSerif", Font.PLAIN, 10));
      textArea.setBorder(new EmptyBorder(0, 5, 0, 0));
      scrollPane = new JScrollPane(textArea);
    }
    add(scrollPane, BorderLayout.CENTER);
  }
  
  public HTMLDocument getHtmlDocument() {
    // Null in plain-text mode, where no text pane is built.
    return textPane == null ? (HTMLDocument) null : (HTMLDocument) textPane.getDocument();
  }
    
  public void start() {
    start = System.currentTimeMillis();
    // The time goes in as format argument 0 and the date as argument 1.
    String msg = MessageFormat.format(
        Resources.getInstance().getString("Wizard.BuildPanel.BuildStarted"), time(), date());
    log(msg);
    resetProgress();
  }

  public void stop() {
    resetProgress();
    // Whole seconds, truncated: 2500 ms gives 2.
    long elapsed = (System.currentTimeMillis() - start)/1000;
    String msg = MessageFormat.format(
        Resources.getInstance().getString("Wizard.BuildPanel.BuildTime"), String.valueOf(elapsed));
    log(msg);
  }

  protected void logLater(String msg) {
    // Passes the method name as a string, so it has to match the name of log.
    AwtUtil.invokeLater(this, "log", msg);
  }
  protected void appendLater(String msg) {
    AwtUtil.invokeLater(this, "append", msg);
  }

  public void log(String s) {
    if (html) {
      // Replaces the whole document rather than appending, so only the latest message stays
      // visible.
      textPane.setText("<html><body>" + s + "</body></html>");
    } else {
      append(s + "\n");
      // Deferred so the scroll bar maximum already includes the appended line.
      scrollMaxLater();
    }
  }
  
  public void append(String s) {
    // Closes any partial dot row first so the text starts on its own line.
    resetProgress();
    if (!html) textArea.append(s);
  }
  
  public void markProgress() {
    // Before dots 121, 241 and so on, breaks the line and scrolls so the new row stays visible.
    if (count != 0 && count % LINELEN == 0) {
      textArea.append("\n");
      scrollMax();
    }
    textArea.append(".");
    count++;
  }  
  
  protected void resetProgress() {
    // A row of 50 dots gets a closing newline; a count of 0 adds nothing.
    if (count > 0 && count % LINELEN != 0) {
      textArea.append("\n");
    }
    count = 0;
  }

  public void clear() {
    if (html) textPane.setText("<html><body></body></html>");
    else textArea.setText("");
  }

  protected String strip(String s) {
    
    // Keeps the text between the first "body>" and "</body>": "<html><body>hi</body></html>" finds
    // "body>" at 7, starts at 12, stops at 14 and returns "hi"; a missing marker falls back to the
    // start or end of the string.
    int i = s.indexOf("body>");
    int j = s.indexOf("</body>");
    
    int start = i != -1 ? i + 5 : 0;
    int stop = j != -1 ? j : s.length();
    
    return s.substring(start, stop);
  }
  
  public void log(State s) {
    log(s.getLog());
  }

  public void scrollMaxLater() {
    AwtUtil.invokeLater(this, "scrollMax");
  }

  public void scrollMax() {
    scrollPane.getVerticalScrollBar().setValue(
        scrollPane.getVerticalScrollBar().getMaximum());
  }

  protected JTextArea newTextArea() {
    JTextArea ta = new JTextArea();
    ta.setFont(new Font("SansSerif", Font.PLAIN, 10));
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    // Word wrap is enabled here, unlike the text area the constructor builds.
    return ta;
  }

  private final String time() {
    return timeFormat.format(new Date());
  }

  private final String date() {
    return dateFormat.format(new Date());
  }
}
