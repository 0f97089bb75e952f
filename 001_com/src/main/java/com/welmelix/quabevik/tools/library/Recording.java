/*
 * A leaf library node for one recording, carrying its announcement source name, description,
 * recordist, repeat count and announcement location. It round-trips these through XML attributes
 * and derives announcement and recording file paths from its source name and id. It also renders
 * itself as PDF markup and as HTML; under a Species parent, its siblings are joined into one
 * comma-separated line.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.StringUtil;

import java.io.File;

import org.w3c.dom.NamedNodeMap;

public class Recording extends LibraryNode {
  
  protected String description;
  protected String announcementSrc;
  protected String recordist;
  /**
   * -1 when unset; setAttributes also uses -1 when the repeat attribute is missing.
   */
  protected int repeat = -1;
  /**
   * Written to XML only when above 0, and read back as 0 when absent.
   */
  protected long announcementLocation = 0;
  
  public Recording() {}
  
  public Recording(Recording r) {
    super(r);
    // Copies through the getters, so a subclass that overrides them controls what is copied.
    description = r.getDescription();
    announcementSrc = r.getAnnouncementSrc();
    recordist = r.getRecordist();
    repeat = r.getRepeat();
    announcementLocation = r.getAnnouncementLocation();
  }

  public Recording(String id, String title, String announcementSrc, String src, 
      String description, String recordist, int repeat) {
    super(id, title, src);
    this.announcementSrc = announcementSrc;
    this.description = description;
    this.recordist = recordist;
    this.repeat = repeat;
  }
  
  public Announcement toAnnouncement() {
    // The announcement source is passed as both the first and the third argument.
    return new Announcement(getAnnouncementSrc(), getTitle(), getAnnouncementSrc());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAnnouncementSrc() {
    return announcementSrc;
  }

  public void setAnnouncementSrc(String announcementSrc) {
    this.announcementSrc = announcementSrc;
  }

  public String getRecordist() {
    return recordist;
  }

  public void setRecordist(String recordist) {
    this.recordist = recordist;
  }
  
  public int getRepeat() {
    return repeat;
  }  
    
  public long getAnnouncementLocation() {
    return announcementLocation;
  }

  public void setAnnouncementLocation(long announcementLocation) {
    this.announcementLocation = announcementLocation;
  }

  public File getAnnouncementFile(File announcementsRoot, String postfix) {
    // For example, source a12 with postfix .raw gives a12.raw under announcementsRoot.
    return new File(announcementsRoot, getAnnouncementSrc() + postfix);
  }
  
  public File getRecordingFile(File recordingsRoot) {
    // Named after the id, not the announcement source.
    return new File(recordingsRoot, getId() + ".mp3");  
  } 

  protected boolean isGrouping() {
    return false;
  }

  protected String getXmlTag() {
    return "recording";
  }

  protected void appendAttributes(StringBuffer b) {
    super.appendAttributes(b);
    appendAttribute(b, "announcement", announcementSrc);
    appendAttribute(b, "description", StringUtil.xmlEncode(description));
    appendAttribute(b, "recordist", recordist);
    appendAttribute(b, "repeat", String.valueOf(repeat));
    if (announcementLocation > 0) {
      appendAttribute(b, "announcement-location", String.valueOf(announcementLocation));
    }
  }

  protected void appendAttributeHtml(StringBuffer b) {
    
    super.appendAttributeHtml(b);
    String descLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Description");
    String recLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Recordist");
    b.append(getAttributeHtml(descLabel, description));
    b.append(getAttributeHtml(recLabel, recordist));
  }

  protected void setAttributes(NamedNodeMap m) {

    super.setAttributes(m);
    String rpeat = getAttribute(m, "repeat");
    // Integer.parseInt throws NumberFormatException on non-numeric text, as Long.parseLong does
    // below.
    repeat = (rpeat == null) ? -1 : Integer.parseInt(rpeat);
    description = getAttribute(m, "description");
    announcementSrc = getAttribute(m, "announcement");
    recordist = getAttribute(m, "recordist");
    String aloc = getAttribute(m, "announcement-location");
    announcementLocation = (aloc == null) ? 0 : Long.parseLong(aloc);
  }

  protected void appendDisplayString(StringBuffer b) {
    
    super.appendDisplayString(b);
    b.append(getAttributeDisplayString("announcement", announcementSrc));
    b.append(getAttributeDisplayString("description", description));
    b.append(getAttributeDisplayString("recordist", recordist));
    b.append(getAttributeDisplayString("repeat", String.valueOf(repeat)));
  }
  
  protected int getSplitPoint() {
    return -1;
  }
  
  public String getTemplateComment() {
    return "Recording Description";
  }
  
  protected String getTranslationId() {
    // Keeps only the text after the last hyphen, so sp-3-7 gives 7; an id with no hyphen is
    // returned whole.
    int i = id.lastIndexOf("-");
    return i == -1 ? id : id.substring(i + 1);    
  }  
  
  protected void appendThisPdf(StringBuffer b) {
    int level = getLevel();
    LibraryNode parent = (LibraryNode) getParent();
    // For recordings A, B and C at level 3 under a Species, the siblings together emit
    // <$[Description Italic Black>- A, B, C<$]Description Italic Black> followed by two CRLFs,
    // each adding its own part.
    if (level == 3 && parent instanceof Species) {
      if (getPreviousSibling() == null) {
        b.append("<$[Description Italic Black>- ");
      }
      b.append(getTitle());
      if (getNextSibling() == null) {
        b.append("<$]Description Italic Black>");
        b.append("\r\n\r\n");
      } else {
        b.append(", ");
      }
    } else {
      super.appendThisPdf(b);
    }
  }
  
  protected void appendThisHtml(StringBuffer b) {
    getLevel();
    LibraryNode parent = (LibraryNode) getParent();
    // Unlike the PDF path this ignores the level: siblings A, B and C append " - A", ", B" and ",
    // C", and only the last one adds a line break.
    if (parent instanceof Species) {
      if (getPreviousSibling() == null) {
        HtmlHelper.append(b, 4, false, " - " + getTitle());
      } else {
        HtmlHelper.append(b, 4, false, ", " + getTitle());
      }
      if (getNextSibling() == null) {
        HtmlHelper.br(b);
      }
    } else {
      super.appendThisHtml(b);
    }
  }

}
