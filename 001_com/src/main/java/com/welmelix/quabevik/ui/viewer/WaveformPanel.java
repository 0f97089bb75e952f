/*
 * Draws a waveform as one vertical line per pixel column, centred on the panel's mid-height and
 * coloured to show playback progress. setWaveform and setValue store new data and repaint.
 * paintComponent groups frames into per-pixel buckets and reduces each bucket through sample,
 * which returns the bucket's max amplitude. Columns before the position given by value against the
 * waveform duration are drawn in visitedColor, the rest in color.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.ui.Colors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

public class WaveformPanel extends JPanel {

    protected Waveform waveform;
    protected Color  color, visitedColor;
    protected int value;

    public WaveformPanel(Waveform waveform, Color color, Color visitedColor) {
	this.waveform = waveform;
	this.color = color;
	this.visitedColor = visitedColor;
	value = 0;
	setBackground(Colors.SMELON);
    }

    public void setWaveform(Waveform waveform) {
	this.waveform = waveform;
	repaint();
    }

    public void setValue(int value) {
	this.value = value;
	repaint();
    }

    protected void paintComponent(Graphics g) {
	super.paintComponent(g);

	if (waveform != null) {
	    Insets isets = getInsets();
	    int w = getWidth() - isets.left - isets.right;
	    int h = getHeight() - isets.top - isets.bottom;
	    int xmin = isets.left, y = isets.top + h/2, xmax = isets.left+w;
	    int frames = waveform.getFrames();
	    // For example, 44100 frames over 441 pixels gives 100 frames per pixel; with fewer frames
	    // than pixels it stays at 1 and stop cuts the drawing short.
	    int framesPerPixel = (int)Math.max(1.0, Math.round((double)frames/w));
	    // Amplitude 127 reaches half the inner height: with h = 100, yscale is about 0.394, so an
	    // amplitude of 127 draws from y-50 to y+50.
	    double yscale = (h/2) / 127.0;
	    int power, stop = Math.min(xmax, frames/framesPerPixel); 
	    for (int x = xmin; x < stop; x++) {
		power = (int)Math.round(yscale * sample(x*framesPerPixel, (x+1)*framesPerPixel));
		// With value at half the duration, columns whose x/stop is below 0.5 get visitedColor.
		if (((double)x/stop) < (((double)value)/waveform.getDuration())) 
		    g.setColor(visitedColor);
		else 
		    g.setColor(color);
		g.drawLine(x, y-power, x, y+power);
	    }
	}
    }

    protected int sample(int framestart, int framestop) {
	return max(framestart, framestop);
    }

    /**
     * Uses the bucket max when it exceeds 64, otherwise the result of min over the same range.
     */
    protected int toggle(int framestart, int framestop) {
	int max = max(framestart, framestop);
	return (max > 64) ? max : min(framestart, framestop);
    }

    /**
     * Starts from 0, so an empty range or only negative amplitudes yield 0.
     */
    protected int max(int framestart, int framestop) {
	int max = 0;
	for (int i = framestart; i < framestop; i++) {
	    max = Math.max(max, waveform.getAmplitude(i));
	}
	return max;
    }

    protected int min(int framestart, int framestop) {
	int max = 0;
	for (int i = framestart; i < framestop; i++) {
	    max = Math.max(max, waveform.getAmplitude(i));
	}
	return max;
    }

    /**
     * Rounded mean; an empty range gives 0.0/0, which is NaN, and Math.round turns that into 0.
     */
    protected int avg(int framestart, int framestop) {
	double sum = 0.0;
	for (int i = framestart; i < framestop; i++) {
	    sum += waveform.getAmplitude(i);
	}
	return (int)Math.round(sum / (framestop-framestart));
    }

}
