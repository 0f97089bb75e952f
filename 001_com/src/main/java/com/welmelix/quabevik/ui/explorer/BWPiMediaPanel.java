package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.QuicktimePanel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.QuicktimeException;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.BWPiNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

public class BWPiMediaPanel extends JPanel implements BWPiTreeListener, ImageObserver {
  
  /**
   * Target width in pixels for scaled images, and also the side of the square preferred size given
   * to movie panels.
   */
  protected static final int PREFERRED_WIDTH = 400;
  protected static final Font FONT = new Font("SansSerif",Font.PLAIN, 10);
  
  protected QuicktimePanel qtPanel;
  protected JLabel imageLabel;
  /**
   * Guards resizeImage so an image is scaled and put on the label at most once per show; preinit
   * clears it for the next asset.
   */
  protected boolean resized = false;
  
  protected Border border = new LineBorder(Colors.BLUE_GREY, 1); 
  
  public BWPiMediaPanel() {
    setLayout(new BorderLayout());
    setBackground(Colors.WHITE);
  }

  /**
   * Must run before a new viewer is built: it disposes the current movie player so it does not
   * outlive its removed component, and it resets the image state that resizeImage depends on.
   */
  protected void preinit() {
    if (qtPanel != null) {
      qtPanel.dispose();
      qtPanel = null;
    }
    imageLabel = null;
    resized = false;
    removeAll();
  }
  
  protected void postinit(JComponent c, JLabel l) {
    add(c, BorderLayout.CENTER);
    add(l, BorderLayout.SOUTH);
    // revalidate makes the layout take in components added after the panel was already on screen.
    revalidate();
  }
  
  public void assetSelected(BWPiAsset asset) {
    Resources.log(asset.toDebugString());
    // Matching is exact and case-sensitive, so "JPG" or any unlisted extension leaves the current
    // content as it was.
    String ext = asset.ext; 
    if (ext.equals("jpg") || ext.equals("jpgx") || 
        ext.equals("png") || ext.equals("pngx") || 
        ext.equals("gif")) {
      showImage(asset);
    }
    else if (ext.equals("mov") || ext.equals("movx") || 
        ext.equals("swf") || ext.equals("swfx") || 
        ext.equals("pic")) {
      showMovie(asset);
    }
    else if (ext.equals("htm") || ext.equals("html")) {
      showHtml(asset);
    }
  }
  
  public void nodeSelected(BWPiNode node) {
  }
  
  protected void showImage(BWPiAsset asset) {
    try {
      preinit();
      File dir = new File(asset.path);
      File f = new File(dir, asset.file);
      // loadAndResizeImage puts the icon on imageLabel, so the label has to exist before the image
      // is read.
      imageLabel = new JLabel();
      imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
      imageLabel.setVerticalAlignment(SwingConstants.CENTER);
      loadAndResizeImage(f);
      postinit(imageLabel, getAttribution(asset));
    } catch (IOException e) {
      Resources.logStackTrace(e);
    }
  }
  
  protected void showMovie(BWPiAsset asset) {
    try {
      preinit();
      File dir = new File(asset.path);
      File f = new File(dir, asset.file);
      QuicktimePanel qtp = new QuicktimePanel(f, new Dimension(PREFERRED_WIDTH, PREFERRED_WIDTH));
      // Kept in the field so the next preinit can dispose this player.
      qtPanel = qtp;
      postinit(qtp, getAttribution(asset));
    } catch (QuicktimeException e) {
      Resources.logStackTrace(e);
    }
  }
  
  protected void showHtml(BWPiAsset asset) {
    try {
      preinit();
      File dir = new File(asset.path);
      File f = new File(dir, asset.file);
      // The page shown is the file returned by BWPiAssetFactory.getTempHtml for the asset file,
      // not the asset file itself.
      f = BWPiAssetFactory.getTempHtml(f);
      JTextPane editorPane = new JTextPane();
      editorPane.setPage(f.toURL());
      editorPane.setEditable(false);
      // A fixed 600 by 2000 preferred size lets the surrounding scroll pane scroll through long
      // pages.
      editorPane.setPreferredSize(new Dimension(600, 2000));
      HTMLDocument doc = (HTMLDocument)editorPane.getStyledDocument();
      doc.setPreservesUnknownTags(true);
      Element root = doc.getDefaultRootElement().getElement(0);
      System.out.println(root.getName());
      for (int i = 0; i < root.getElementCount(); i++) {
        Element e = root.getElement(i);
        System.out.println(e.getName());
      }
      JScrollPane scrollPane = new JScrollPane(editorPane);
      postinit(scrollPane, getAttribution(asset));
    } catch (IOException e) {
      Resources.logStackTrace(e);
    }
  }
  
  protected JLabel getAttribution(BWPiAsset asset) {
    String attribution = getString(asset.copyright, "\u00A9 ") + getString(asset.author, " - ");
    JLabel label = new JLabel(attribution);
    label.setFont(FONT);
    label.setOpaque(false);
    label.setForeground(Colors.LIGHT_BLUE_GREY);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    return label;
  }
  
  /**
   * Returns "" for null or whitespace-only input, otherwise the prefix followed by the trimmed
   * text.
   */
  private static final String getString(String s, String prefix) {
    if (s == null || s.trim().length() == 0) return "";
    return prefix + s.trim();
  }
  
  protected void loadAndResizeImage(File f) throws IOException {
    BufferedImage image = ImageIO.read(f);
    // no registered reader could decode the file
    if (image == null) return;
    // A BufferedImage knows its width at once, so resizing happens here; imageUpdate covers images
    // whose width arrives later.
    int width = image.getWidth(this);
    if (width > 0) resizeImage(image, width);
  }
  
  public boolean imageUpdate(Image img,
                           int infoflags,
                           int x,
                           int y,
                           int width,
                           int height) {
    boolean result = true;
    // Once the width flag arrives, the image is resized and false is returned, telling the image
    // producer that no further updates are wanted.
    if ((infoflags & ImageObserver.WIDTH) > 0) {
      resizeImage(img, width);
      result = false;
    }
    return result;
  }
  
  /**
   * Synchronized because imageUpdate can be called from an image-loading thread; together with the
   * resized flag, only the first caller scales and sets the icon.
   */
  protected synchronized void resizeImage(Image source, int width) {
    if (!resized) {
      // Scales both axes by 400 / width to keep the aspect ratio: an 800-pixel image gets 0.5 and
      // becomes 400 wide, and a 200-pixel image gets 2.0 and is enlarged to 400.
      double scale = (double)PREFERRED_WIDTH / (double)width;
      AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
      AffineTransformOp transformOp = new AffineTransformOp(transform,  AffineTransformOp.TYPE_BICUBIC);
      Image result = transformOp.filter((BufferedImage)source, null);
      if (imageLabel != null) imageLabel.setIcon(new ImageIcon(result));
      resized = true;
    }
  }
}
