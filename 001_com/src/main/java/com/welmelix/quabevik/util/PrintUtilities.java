package com.welmelix.quabevik.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/**
 * Prints a component over as many pages as it needs, breaking pages between
 * its lines of text.
 */
public class PrintUtilities implements Printable {

    protected Component component;
    protected int lines;

    /**
     * Shows the print dialog and prints the component.
     *
     * @param c the component to print
     * @param lines the number of text lines the component shows
     */
    public static void printComponent(Component c, int lines) throws PrinterException {
        new PrintUtilities(c, lines).print();
    }

    public PrintUtilities(Component component, int lines) {
        this.component = component;
        this.lines = lines;
    }

    public void print() throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // Prints only if the user confirms the dialog. Cancelling returns without printing.
        if (job.printDialog()) {
            job.print();
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        int height = component.getHeight();
        double pageHeight = pf.getImageableHeight();
        // Page height is rounded down to whole lines, and is at least one line. E.g. a 500 px
        // component with 50 lines is 10 px per line, so a 72.5 px page holds 7 lines, 70 px.
        if (lines > 0) {
            // whole lines on each page
            double lineHeight = (double)height / lines;
            pageHeight = Math.max(1, Math.floor(pageHeight / lineHeight)) * lineHeight;
        }
        // With 70 px pages and a 500 px component, pages 0 to 7 print. Page 8 starts at 560 px, so
        // it ends the job.
        if (pageIndex * pageHeight >= height) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D)g;
        g2.translate(pf.getImageableX(), pf.getImageableY());
        // The clip is set before the shift, so only this page's slice of the component reaches the
        // paper. The shift brings that slice to the top.
        g2.clipRect(0, 0, (int)pf.getImageableWidth(), (int)Math.ceil(pageHeight));
        g2.translate(0, -pageIndex * pageHeight);
        RepaintManager rm = RepaintManager.currentManager(component);
        // Double buffering is off while painting into the printer graphics and on again
        // afterwards.
        rm.setDoubleBufferingEnabled(false);
        component.paint(g2);
        rm.setDoubleBufferingEnabled(true);
        return PAGE_EXISTS;
    }
}
