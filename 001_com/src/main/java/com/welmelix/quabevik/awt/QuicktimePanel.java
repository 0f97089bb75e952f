/*
 * Opens a movie file through QuickTime for Java, wraps its MoviePlayer in a Swing component
 * centred in this panel, and starts playback inside the constructor. The Movie is kept for start
 * and stop. Every QTException from these calls is rethrown wrapped in a QuicktimeException. Once
 * dispose clears movie, a later start or stop throws NullPointerException, so dispose must be the
 * last call.
 */
package com.welmelix.quabevik.awt;

import com.welmelix.quabevik.util.QuicktimeException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class QuicktimePanel extends JPanel {

   protected Movie         movie;
   protected MoviePlayer   player;

   //--- CONSTRUCTORS -----------------------------------------------------
   
   public QuicktimePanel(String path)  throws QuicktimeException {
      this(new File(path), null);
   }
   
   public QuicktimePanel(File file) throws QuicktimeException {
      this(file, null);
   }
   
   public QuicktimePanel(File file, Dimension max) throws QuicktimeException {

      try {
         // A QuickTime session must be open before any QuickTime object is created.
         QTSession.open();
         OpenMovieFile omf = OpenMovieFile.asRead(new QTFile(file));
         movie = Movie.fromFile(omf);
         movie.getTimeBase().setFlags(1);
         
         player = new MoviePlayer(movie);
         
         JComponent qt = QTFactory.makeQTJComponent(player).asJComponent();
         addit(qt);         
         // Playback begins before the panel is added to any window.
         start();         
      } 
      catch (QTException e) {
         throw new QuicktimeException("Quicktime Error", e);
      }
   }
   
   //--- INTERFACE -----------------------------------------------------
   
   public void start() throws QuicktimeException {
      try {
         movie.start();
      } 
      catch (QTException e) {
         throw new QuicktimeException("Quicktime Error", e);
      }
   }
   
   public void stop() throws QuicktimeException {
      try {
         movie.stop();
      }
      catch (QTException e) {
         throw new QuicktimeException("Quicktime Error", e);
      }
   }
   
   /**
    * Exceptions from stop are ignored, including a NullPointerException after an earlier dispose,
    * so repeated calls do not throw. If stop fails, movie and player stay set, because the nulling
    * comes after it.
    */
   public void dispose() {
      try {
         stop();
         movie = null;
         player = null;
      }
      catch (Exception e) { }
   }
   
   //--- IMPLEMENTATION ----------------------------------------------------
   
   protected void addit(JComponent qt) {
      // Not opaque, so no panel background is painted around the movie.
      setOpaque(false);
      setLayout(new GridBagLayout());
      
      GridBagConstraints gbc = new GridBagConstraints();
      // With NONE fill and weights of 1, the movie keeps its preferred size and is centred in any
      // spare space, which is GridBag's default anchor.
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 1;
      gbc.weighty = 1;
      
      add(qt, gbc);
   }
            
   //--- FOR TESTS -----------------------------------------------------

   public static final void main(String args[]) {
      
      QuicktimePanel qt = null;
      
      try {
         QTSession.open();
         JFrame f = new JFrame("Player");
         f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         // Needs a file path as the first argument; without one, the resulting exception is caught
         // and printed.
         qt = new QuicktimePanel(args[0]);
         f.getContentPane().add(qt);
         
         f.pack();
         f.show();         
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         // Disposes only a panel that was built but never shown. A showing panel keeps playing
         // until the frame closes and exits the program.
         if (qt != null && !qt.isShowing()) {
            qt.dispose();
         }
      }
   }   
}
