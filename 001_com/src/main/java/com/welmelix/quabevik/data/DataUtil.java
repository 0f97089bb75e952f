/*
 * Static helpers shared by the data layer. They handle id arrays (extract, remove, insert, append,
 * find), map Note subtypes to numeric type codes and back, join and split comma-separated strings
 * with trimming, and convert a visit's millisecond date in its own time zone to a CalendarDate
 * through one shared Calendar.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.DataObject;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.VoiceNote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

public class DataUtil {
  /**
   * A null input yields an empty array; otherwise each element's id is copied in order.
   */
  public static final long[] toIds(DataObject[] data) {
    if (data != null) {
      long[] ids = new long[data.length];
      for (int i = 0; i < data.length; i++) {
        ids[i] = data[i].getId();
      }
      return ids;
    } else {
      return new long[0];
    }
  }

  /**
   * List.remove(Object) drops only the first equal Long, so removing 5 from [5, 7, 5] gives [7,
   * 5]; an absent id yields a copy of the same values.
   */
  public static final long[] removeId(long[] ids, long id) {
    List list = new ArrayList();
    for (int i = 0; i < ids.length; i++) {
      list.add(new Long(ids[i]));
    }
    list.remove(new Long(id));
    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Long)list.get(i)).longValue();
    }
    return result;
  }
  
  /**
   * Example: inserting 9 after 2 in [1, 2, 3] gives [1, 2, 9, 3]. When afterWhichId is absent, the
   * original array itself is returned, not the padded copy.
   */
  public static final long[] addIdAfter(long []ids, long afterWhichId, long id) {
    long[] result = new long[ids.length+1];
    int j=0;
    boolean inserted = false;
    for (int i = 0; i < ids.length; i++) { 
      result[j++] = ids[i];
      if (ids[i] == afterWhichId) {
        result[j++] = id;
        inserted = true;
      }   
    }
    return inserted ? result : ids;
  }
  
  /**
   * Always returns a new array one longer, with id last.
   */
  public static final long[] addId(long[] ids, long id) {
    long[] result = new long[ids.length + 1];
    System.arraycopy(ids, 0, result, 0, ids.length);
    result[ids.length] = id;
    return result;
  }

  /**
   * Returns the first matching position, or -1.
   */
  public static final int indexOf(long[] ids, long id) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == id) return i;
    }
    return -1;
  }
      
  // type codes: 0 voice, 1 song, 2 text, 3 annotation
  public static final long toType(Note note) {
    // A null note or any other Note subtype falls through to 3, and toNote(3) returns null rather
    // than a note.
    if (note != null) {
      if (note instanceof SongNote) {
        return 1L;
      }
      if (note instanceof VoiceNote) {
        return 0L;
      }
      if (note instanceof TextNote) {
        return 2L;
      }
    } 
    return 3L;
  }
  
  /**
   * Inverse of toType for codes 0 to 2; any other code gives null.
   */
  public static final Note toNote(long type) {
    if (type == 1L) return new SongNote();
    if (type == 0L) return new VoiceNote();
    if (type == 2L) return new TextNote();
    return null;
  }
  
  /**
   * Values are trimmed and joined with commas, e.g. {" a", "b "} gives "a,b"; null or empty input
   * gives an empty string, and elements must not be null.
   */
  public static String stringify(String[] values) {
    StringBuffer sb = new StringBuffer();
    if (values != null) {
      if (values.length > 0) {
        sb.append(values[0].trim());
      }
      for (int i = 1; i < values.length; i++) {
        sb.append(",").append(values[i].trim());
      }
    }
    return sb.toString();
  }

  /**
   * Same joining rule as the array form; every element must be a String, or the cast throws.
   */
  public static String stringify(Enumeration enuma) {
    StringBuffer sb = new StringBuffer();
    if (enuma != null) {
      if (enuma.hasMoreElements()) {
        String val = (String)enuma.nextElement();
        sb.append(val.trim());
      }
      while (enuma.hasMoreElements()) {
        String val = (String)enuma.nextElement();
        sb.append(",").append(val.trim());
      }
    }
    return sb.toString();
  }

  public static final String[] toArray(String s) {
    return toArray(s, ",");
  }
  
  /**
   * A trailing separator is added if missing so the last field is captured. Example: "a, b,,c"
   * gives ["a", "b", "", "c"], "a,b," gives ["a", "b"], "" gives [""], and null gives an empty
   * array.
   */
  public static final String[] toArray(String s, String seperator) {
    if (s != null) {
      int i = 0, j = 0;
      if (!s.endsWith(seperator)) s += seperator;
      int len = s.length();
      List list = new ArrayList();
      while ((i < len) && (j != -1)) {
        j = s.indexOf(seperator, i);
        if (j != -1) {
          list.add(s.substring(i, j).trim());
          i = j + 1;
        }
      }
      String[] result = new String[list.size()];
      list.toArray(result);
      return result;
    }        
    return new String[0];
  }
  
  public static final CalendarDate getCalendarDate(VisitData visitData) {
    return DataUtil.toCalendarDate(visitData.getDate(), visitData.getTimeZone());
  }
  
  /**
   * setTimeZone and setTimeInMillis change the shared Calendar, so the lock keeps concurrent
   * callers from reading another caller's zone or time. TimeZone.getTimeZone falls back to GMT for
   * an unrecognised id.
   */
  public static final CalendarDate toCalendarDate(long dateInMillis, String timeZone) {
    Calendar cal = Resources.getInstance().getCalendar();
    synchronized (cal) { // exclusive use of the shared calendar
      cal.setTimeZone(TimeZone.getTimeZone(timeZone)); // deal with tz changes and different zones for diff visits
      cal.setTimeInMillis(dateInMillis);
      return CalendarDate.fromCalendar(cal);
    }
  }
        
}
