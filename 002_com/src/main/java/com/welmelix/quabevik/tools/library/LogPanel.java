/*
 * A Swing panel shows a scrolling log, either as an HTML text pane or as a plain text area; the
 * constructor picks one and the other field stays null. start and stop wrap a timed job in
 * localized messages, and stop reports the elapsed time in whole seconds. In plain mode,
 * markProgress prints rows of dots, and resetProgress ends a partly filled row; start, stop and
 * append all call resetProgress. The *Later methods name their target method as a string and hand
 * it to AwtUtil.invokeLater. log(State) builds an HTML report of device state.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.MMCCSD;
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

public class LogPanel extends JPanel
{
    /**
     * The number of progress dots printed on one line before markProgress starts a new line.
     */
    protected static final int LINELEN=120;

    protected DateFormat dateFormat=new SimpleDateFormat("dd MMM yy");
    protected DateFormat timeFormat=new SimpleDateFormat("kk:mm:ss");
    JTextPane textPane;
    JTextArea textArea;
    JScrollPane scrollPane;
    /**
     * Set once by the constructor; it decides whether textPane or textArea exists.
     */
    boolean html=false;
    /**
     * Wall-clock milliseconds saved by start(); stop() reads it to get the elapsed time.
     */
    long start;
    /**
     * The number of dots printed since the last resetProgress.
     */
    int count=0;


    public LogPanel()
    {this(true);}


    public LogPanel(boolean html)
    {
        super();
        this.html=html;
        setLayout(new BorderLayout());
        setBackground(new Color(255, 255, 255));
        if(html)
        {
            textPane=new JTextPane();
            textPane.setContentType("text/html");
            textPane.setEditable(false);
            // Starts with an empty body; each later log(String) replaces the whole text.
            textPane.setText("<html><body></body></html>");
            textPane.setFont(new Font("SansSerif", Font.PLAIN, 10));
            scrollPane=new JScrollPane(textPane);
        }
        else
        {
            textArea=new JTextArea();
            textArea.setFont(new Font("SansSerif", Font.PLAIN, 10));
            textArea.setBorder(new EmptyBorder(0, 5, 0, 0));
            scrollPane=new JScrollPane(textArea);
        }
        add(scrollPane, BorderLayout.CENTER);
    }


    /**
     * Returns null in plain-text mode, because textPane is created only when html is true.
     */
    public HTMLDocument getHtmlDocument()
    {return textPane==null ? (HTMLDocument)null : (HTMLDocument)textPane.getDocument();}




    public void start()
    {
        start=System.currentTimeMillis();
        // MessageFormat receives the time as {0} and the date as {1}.
        String[] args={time(), date()};
        String msg=MessageFormat.format(Resources.getInstance().getString("Wizard.BuildPanel.BuildStarted"), args);
        log(msg);
        resetProgress();
    }


    public void stop()
    {
        // Ends any partly filled dot line before the timing message is written.
        resetProgress();
        // Integer division drops the fraction, so 2999 ms gives 2.
        long elapsed=(System.currentTimeMillis()-start)/1000;
        String[] args={elapsed+""};
        String msg=MessageFormat.format(Resources.getInstance().getString("Wizard.BuildPanel.BuildTime"), args);
        log(msg);
    }


    /**
     * The target method is passed by name as a string, so renaming log or append must be matched
     * here.
     */
    protected void logLater(String msg)
    {AwtUtil.invokeLater(this, "log", msg);}


    protected void appendLater(String msg)
    {AwtUtil.invokeLater(this, "append", msg);}


    public void log(String s)
    {
        // In HTML mode, each call replaces the pane's content instead of adding to it, so only the
        // latest message stays visible.
        if(html)
        {textPane.setText("<html><body>"+s+"</body></html>");}
        else
        {
            append(s+"\n");
            scrollMaxLater();
        }
    }


    public void append(String s)
    {
        // Ends any open dot line first, so the new text starts at the beginning of a line.
        resetProgress();
        if(!html)
        {
            textArea.append(s);
        }
    }


    /**
     * Works on textArea directly. After 120 dots, the 121st call (count 120) first writes a
     * newline and scrolls.
     */
    public void markProgress()
    {
        if(count!=0&&count%LINELEN==0)
        {
            textArea.append("\n");
            scrollMax();
        }
        textArea.append(".");
        count++;
    }


    protected void resetProgress()
    {
        // A partly filled row gets a closing newline; with 45 dots, 45%120 is not 0, so one
        // newline is written.
        if(count>0&&count%LINELEN!=0)
            textArea.append("\n");
        count=0;
    }


    public void clear()
    {
        if(html)
            textPane.setText("<html><body></body></html>");
        else
            textArea.setText("");
    }


    /**
     * Returns the text between the first "body>" and the first "</body>", using the start or end
     * of the string when a marker is missing; "<html><body>hi</body></html>" gives "hi".
     */
    protected String strip(String s)
    {
        int i=s.indexOf("body>");
        int j=s.indexOf("</body>");
        int start=i!=-1 ? i+5 : 0;
        int stop=j!=-1 ? j : s.length();
        return s.substring(start, stop);
    }


    // Report firmware state info
    public void log(State s)
    {
        // The HTML fragment is shown through log(String); in plain mode the tags appear as literal
        // text.
        StringBuffer sb=new StringBuffer();
        sb.append("<h3>Revisions</h3>");
        sb.append("Software: 0x"+Integer.toHexString(s.getSoftwareRev())+"<br>");
        sb.append("Signature: 0x"+Integer.toHexString(s.getSignature()));

        sb.append("<h3>RTC</h3>");
        sb.append(s.getRTC().toString());

        sb.append("<h3>Flags</h3>");
        // All flag names go on one line, and only the set ones are bold and colored.
        showFlag(sb, "CodeInFlash ", s.isInFlash());
        showFlag(sb, "CodeInA ", s.isInA());
        showFlag(sb, "TimeSync ", s.isTimeSynched());
        showFlag(sb, "HasMMC ", s.hasMMC());
        sb.append(" ").append(s.getInputMonitorMode()==0 ? "Disabled" : "Enabled");
        sb.append(" ").append(s.getRecordingControl()==0 ? "Hold to Record" : "Press to Start, Press to Stop");

        sb.append("<h3>Counters</h3>");
        // The test cycle is shown only when it is below 3.
        if(s.getTestCycle()<3)
            sb.append("Test Cycle: "+s.getTestCycle()+"<br>");
        sb.append("Block Count: "+s.getBlockCount()+"<br>");
        sb.append("State Write Count: "+s.getStateWriteCount()+"<br>");
        sb.append("Diag Count: "+s.getDiagCount());

        sb.append("<h3>Play State</h3>");
        sb.append("Play State: "+s.getPlayStateString()+"<br>");
        sb.append("Play Point: 0x"+Long.toHexString(s.getPlayPoint())+"<br>");
        sb.append("Play Volume: "+s.getPlayVol());

        sb.append("<h3>Record State</h3>");
        // The cluster is the block number divided by 32 as a float, so block 0x50 (80) shows
        // cluster 2.5.
        sb.append("Next Free Block: 0x"+Long.toHexString(s.getNextFree())+
            " (cluster "+s.getNextFree()/32f+")<br>");
        sb.append("First Rec Flash: 0x"+Long.toHexString(s.getFirstRecFlash())+"<br>");
        sb.append("First Rec MMC: 0x"+Long.toHexString(s.getFirstRecMMC())+"<br>");
        sb.append("Song Record Format: "+s.getSongRecordFormat()+"<br>");
		sb.append("Notes Compression Rate: "+s.getNotesCompressionRate()+"<br>");
		sb.append("Song Compression Rage: "+s.getSongCompressionRate()+"<br>");

        sb.append("<h3>User variables</h3>");
        sb.append("Prerec size: "+s.getPrerecSize()+"<br>");
        sb.append("Prerec timeout: "+s.getPrerecTimeout()+"<br>");
        sb.append("Inact timeout: "+s.getInactivityTimeout()+"<br>");

        sb.append("<h3>MMC Data</h3>");
        sb.append("Page Size: "+s.getMMCPageSize()+"<br>");
        sb.append("Total Size: "+s.getMMCPages()*s.getMMCPageSize()+"<br>");
        // The raw CSD data from the state is decoded by MMCCSD, and its toString text is appended.
        MMCCSD csd=new MMCCSD(s.getMMCCSD());
        sb.append(csd.toString());

        log(sb.toString());
    }


    private void showFlag(StringBuffer sb, String name, boolean set)
    {
        if(set)
            sb.append("<font color=990000><b>");
        sb.append(name);
        if(set)
            sb.append("</b></font>");
    }


    public void scrollMaxLater()
    {AwtUtil.invokeLater(this, "scrollMax");}


    public void scrollMax()
    {
        // Swing clamps the value to the maximum minus the visible extent, so this brings the last
        // line into view.
        scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
    }


    protected JTextArea newTextArea()
    {
        JTextArea ta=new JTextArea();
        ta.setFont(new Font("SansSerif", Font.PLAIN, 10));
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        return ta;
    }


    /**
     * "kk" is the 24-hour clock running 1 to 24.
     */
    private final String time()
    {
        return timeFormat.format(new Date());
    }


    private final String date()
    {
        return dateFormat.format(new Date());
    }


}
