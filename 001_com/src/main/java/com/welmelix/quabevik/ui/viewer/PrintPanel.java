/*
 * Builds a read-only HTML view of one visit and lets the user print it or close the dialog. The
 * constructor makes date and time formats from resource patterns, moves them into the visit's time
 * zone when one is given, and loads the output of getHtml into a JEditorPane whose document base
 * is set to a resource URL so that relative image paths resolve. While the HTML is built, the
 * append methods add to the lines field, and the print button later hands that estimate to
 * PrintUtilities on the Java 1.5 path.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.ShadedBorder;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.PrintUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLDocument;

public class PrintPanel extends JPanel {
	public static final Font BOLD_FONT = new Font("Verdana", Font.BOLD, 11);
	public static final Font FONT = new Font("Verdana", Font.PLAIN, 10);

	protected DateFormat dateFormat;
	/**
	 * Formats each non-gap recording's start time in appendRecording.
	 */
	protected DateFormat timeFormat;
	protected JEditorPane visitPane;
	/**
	 * Rough count of printed rows. It starts at zero, the append methods add to it while getHtml
	 * runs, and the print button reads it.
	 */
	protected int lines = 0;
	
	public PrintPanel(Visit visit) {
		dateFormat = new SimpleDateFormat(Resources.getInstance().getString("PrintPanel.DateFormat"));
		timeFormat = new SimpleDateFormat(Resources.getInstance().getString("PrintPanel.TimeFormat"));
		
		// With no visit time zone, both formats keep the default zone that SimpleDateFormat picks.
		if (visit.getTimeZone() != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
			timeFormat.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
		}
		setBackground(Colors.LIGHT_GREY);
		
		JEditorPane ep = new JEditorPane();
		ep.setFont(FONT);
		ep.setEditable (false);
		ep.setBackground(Colors.WHITE);
		ep.setBorder(new CompoundBorder(new ShadedBorder(Colors.LIGHT_GREY), new EmptyBorder(5, 5, 5, 5)));
		
		JScrollPane js = new JScrollPane();
		js.setBorder(new EmptyBorder(0, 0, 0, 0));
		js.getViewport().add(ep);
		
		// visitPane is assigned only after the text and base are set; if any step throws, the
		// exception is logged and visitPane stays null.
		try {
			URL url = Resources.getResource(""); 
			// The content type must be set before setText so that the string is parsed as HTML
			// rather than shown as plain text.
			ep.setContentType("text/html"); 
			String html = getHtml(visit);
			ep.setText(html); 
			ep.setDoubleBuffered(false);
			// The cast holds because the text/html content type gives the pane an HTMLDocument.
			HTMLDocument doc = (HTMLDocument) ep.getDocument();
			// With the base set, relative img src values such as images/songNote.gif resolve
			// against url.
			doc.setBase(url);
			visitPane = ep;
		} catch (Exception e) {
			Resources.logStackTrace(e);
		}
		
		setLayout(new BorderLayout());			
		setBorder(new EmptyBorder(10, 12, 5, 12));
	
		add(js, BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
		
		// Scrolls back to the top so that the view opens on the visit header.
		js.getViewport().setViewPosition(new Point(0, 0));
	}	

	protected JPanel getButtonPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		p.add(getPrintButton());
		p.add(getCancelButton());
		return p;
	}
	
	protected JButton getPrintButton() {
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// On Java 1.5 the pane is printed by PrintUtilities with the line estimate;
					// otherwise the pane's print method is invoked by name through
					// AwtUtil.invokeLater.
					if (Resources.isJava15()) {
						Resources.log("Java 1.5 using PrintUtilities");
						PrintUtilities.printComponent(visitPane, lines);
					} else {
						Resources.log("Java 1.6 using JComponent.print");
						AwtUtil.invokeLater(visitPane, "print");
					}
				} catch (Exception ex) {
					Resources.logStackTrace(ex, "Print Failure");
				}								
			}
		};
		return createButton("PrintPanel.PrintButton", "images/print.gif", "PRINT", l, true);
	}
	
	protected JButton getCancelButton() {
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {	
				QuabevikUI.getView().closeDialog();
			}
		};
		return createButton("PrintPanel.CancelButton", "images/cancel.gif", "CANCEL", l, true);
	}

	/**
	 * Resource keys are built from key plus a suffix, for example PrintPanel.PrintButton.Text. A
	 * missing text or mnemonic leaves that property unset, and -1 marks the absent mnemonic. With
	 * fireOnEnter set, pressing Enter on the focused button clicks it.
	 */
	protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
		String text = Resources.getInstance().getString(key + ".Text", true);
		String description = Resources.getInstance().getString(key + ".TooltipText", true);
		String value = Resources.getInstance().getString(key + ".Mnemonic", true);
		int mnemonic = (value == null ? -1 : AwtUtil.getKeyCode(value));

		JButton button = new JButton();
		button.setActionCommand(cmd);
		button.addActionListener(listener);
		button.setHorizontalTextPosition(SwingConstants.LEFT);
		button.setToolTipText(description);

		if (icon != null) {
			button.setIcon(new ImageIcon(Resources.getResource(icon), description));
		}
		if (text != null) {
			button.setText(text);
		}
		if ((mnemonic != -1)) {
			button.setMnemonic(mnemonic);
		}

		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setContentAreaFilled(false);
		
		if (fireOnEnter) {
			button.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						JButton b = (JButton) e.getSource();
						b.doClick();
					}
				}
			});
		}
		return button;
	}	
		
	/**
	 * The header is appended before the recordings, so the header's line count comes first in
	 * lines.
	 */
	protected String getHtml(Visit visit) {
		StringBuffer b = new StringBuffer();
		b.append("<html><body><font size=10pt>");
		appendVisitHeader(b, visit);
		appendRecordings(b, visit);
		b.append("</font></body></html>");
		return b.toString();
	}

	/**
	 * Writes a two-column table with location and date on the left and weather and observers on
	 * the right, followed by the comments in italics.
	 */
	protected void appendVisitHeader(StringBuffer b, Visit visit) {
		String displayDate = Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone());
		
		b.append("<table width=100%><tr>");
		b.append("<td width=80%><b>").append(visit.getLocation().getDescription()).append("</b><br>");
		b.append(displayDate);
		b.append("</td>");
		b.append("<td>");
		if (visit.getWeather() != null && visit.getWeather().getDescription() != null) {
			b.append(visit.getWeather().getDescription()).append("<br>");
		}
		if (visit.getObservers() != null) {
			b.append(visit.getObservers());
		}
		b.append("</td>");
		b.append("</tr>");
		b.append("</table>");
		
		// The header table counts as four lines.
		lines = lines + 4;
		
		if (visit.getComments() != null) {
			b.append("<br><i>").append(visit.getComments()).append("</i><br>");
			// Integer division adds one line per full 80 characters of comments; for example, 170
			// characters adds 2 and 60 characters adds 0.
			lines = lines + (visit.getComments().length() / 80);
		}			
		b.append("</center>");
	}

	protected void appendRecordings(StringBuffer b, Visit visit) {
		b.append("<table width=98%>");
		// The loop reads recordings.length, so getRecordings must not return null.
		Recording[] recordings = visit.getRecordings();
		for (int i = 0; i < recordings.length; i++) {
			appendRecording(b, recordings[i]);
		}
		b.append("</table>");
	}

	protected void appendRecording(StringBuffer b, Recording recording) {
		// A gap becomes a single centered grey row that spans all three columns, instead of the
		// time, icon and annotation cells.
		if (recording.isGap()) {
			Object[] args = new Object[1];
			// Duration is in milliseconds and truncates to whole minutes; for example, 150000
			// becomes 2, which is passed as the first MessageFormat argument.
			args[0] = new Integer((int) (recording.getDuration() / 60000));
			String msg = MessageFormat.format(Resources.getInstance().getString("PrintPanel.RecordingGapMessage"), args);
			b.append("<tr height=15><td colspan=3 height=15><center><font color=cccccc><i>").append(msg)
				.append("</i></font></center></td></tr>");			
			// A gap row counts as one line.
			lines++;
		} else {
			b.append("<tr height=15>");
			b.append("<td width=15% valign=top height=15>")
			.append(timeFormat.format(recording.getStartDate())).append("</td>");
				
			b.append("<td valign=top height=15>");
			// The icon follows the note type. A null note fails both instanceof tests and gets the
			// info icon.
			if (recording.getNote() instanceof SongNote) {
				b.append("<img border=0 src='images/songNote.gif'>");
			} else if (recording.getNote() instanceof VoiceNote) {
				b.append("<img border=0 src='images/textNote.gif'>");
			} else {
				b.append("<img border=0 src='images/infoNote.gif'>");
			}
			b.append("</td>");
			
			Annotation[] annotations = recording.getAnnotations();
			appendAnnotations(b, annotations);
			b.append("</tr>");
			// Adds one line per annotation, so a recording with no annotations adds nothing here.
			lines = lines + annotations.length;
		}
	}

	/**
	 * Each annotation with stars above zero gets its star icon and its own line, and three stars
	 * are shown in bold. Annotations with zero stars are collected into stars0 and written once at
	 * the end behind the 0star icon. For example, a 2-star, a 0-star and another 0-star annotation
	 * give one starred line, then "a; b".
	 */
	protected void appendAnnotations(StringBuffer b, Annotation[] annotations) {
		if (annotations == null || annotations.length == 0) {
			// A non-breaking space keeps the empty cell at the fixed row height.
			b.append("<td width=90% valign=top height=15>&nbsp;</td>");
		} else {
			b.append("<td width=90% valign=top>");
			StringBuffer stars0 = new StringBuffer();
			for (int i = 0; i < annotations.length; i++) {
				Annotation a = annotations[i];
				if (a.getStars() > 0) {
					String icon = "images/" + a.getStars() + "star.gif";
					b.append("<img width=43 height=15 border=0 src='").append(icon).append("'> "); 
					if (a.getStars() == 3) {
						b.append("<b>").append(a.toText()).append("</b>");
					} else {
						b.append(a.toText());
					}
					// The break is skipped after the last annotation, so no trailing blank line is
					// added.
					if (i < annotations.length - 1) {
						b.append("<br>");						
					}
				} else {
					stars0.append(a.toText());
					if (i < annotations.length - 1) {
						stars0.append("; ");
					}
				}
			}
			if (stars0.length() > 0) {
				b.append("<img width=43 height=15 border=0 src='images/0star.gif'> ");
				b.append(stars0.toString());
			}
		}
		b.append("</td>");
	}

}
