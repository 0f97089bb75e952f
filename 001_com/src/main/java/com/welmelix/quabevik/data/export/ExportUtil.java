/*
 * Static helpers shared by ExportManager and the format writers. They build file and directory
 * names from a visit's title, or its location and date, and format dates, times and durations.
 * They also copy audio streams to disk and turn ratings and summaries into text. Every date
 * formatter is made per call and set to the visit's own time zone, so times read as they were at
 * the visit rather than in the JVM's zone. Localized labels and date patterns come from Resources
 * by key.
 */
package com.welmelix.quabevik.data.export;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExportUtil
{
    /**
     * Millisecond sizes of an hour, a minute and a second, used by formatDuration to split a
     * millisecond count.
     */
    public static long MILLIS_PER_HR = 60 * 60 * 1000;
    public static long MILLIS_PER_MIN = 60 * 1000;
    public static long MILLIS_PER_SEC = 1000;

    /**
     * Get the date formatter. This uses the visit timezone to determine
     * the date.
     */
    public static DateFormat getDateFormat(Visit visit) 
    {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state. The
        // pattern is a localized resource.
        DateFormat df = new SimpleDateFormat(getString("ExportUtil.DateFormat"));
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        df.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
        return df;
    }

    /**
     * Get the time formatter. This uses the visit timezone to determine
     * the time.
     */
    public static DateFormat getTimeFormat(Visit visit) 
    {
        DateFormat df = new SimpleDateFormat(getString("ExportUtil.TimeFormat"));
        df.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
        return df;
    }

    /**
     * Get the safe date formatter. This uses the visit timezone to
     * determine the date and is safe for filenames.
     */
    protected static DateFormat getSafeDateFormat(Visit visit)
    {
        // Eight digits, year then month then day, with no separators, so the result can go
        // straight into a file name.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
        return df;
    }

    /**
     * Get the safe time formatter. This uses the visit timezone to
     * determine the time and is safe for filenames.
     */
    protected static DateFormat getSafeTimeFormat(Visit visit) 
    {
        // The k pattern is hour 1–24, so a time of 00:05:09 formats as 240509.
        DateFormat df = new SimpleDateFormat("kkmmss");
        df.setTimeZone(TimeZone.getTimeZone(visit.getTimeZone()));
        return df;
    }

    /**
     * Get the export directory.
     */
    public static File getExportDirectory(File dir, Visit visit)
    {
        // The directory gets the same base name as the visit's export file, without an extension.
        File subdir = new File(dir, getExportFileName(visit));
        return subdir;
    }

    /**
     * Get the export file.
     */
    public static File getExportFile(File dir, String ext, Visit visit)
    {
        return getExportFile(dir, ext, visit, false);
    }

    /**
     * Get the export file. Unless overwrite is set, a numbered name is
     * chosen that does not exist yet.
     */
    public static File getExportFile(File dir, String ext, Visit visit, boolean overwrite)
    {
        // Unless overwrite is set, taken names are skipped: if N.csv exists, N-1.csv is tried,
        // then N-2.csv, and so on until a free name is found.
        String fn = getExportFileName(visit);
        File f = new File(dir, fn + "." + ext);
        if(!overwrite)
        {
            int i = 1;
            while(f.exists())
            {
                f = new File(dir, fn + "-" + i + "." + ext);
                i++;
            }
        }
        return f;
    }

    /**
     * Get the export file name.
     */
    public static String getExportFileName(Visit visit)
    {
        String title = visit.getTitle();
        // A null or empty title falls back to the location description (or the unknown label) plus
        // an underscore and the visit date in yyyyMMdd form. Either result goes through makeId.
        if(title == null || title.equals(""))
        {
            String loc = visit.getLocation() == null ? getString("ExportUtil.Unknown") : visit.getLocation().getDescription();
            DateFormat df = getSafeDateFormat(visit);
            String date = df.format(new Date(visit.getDate()));
            return BirdUtil.makeId(loc + "_" + date);
        }
        else
            return BirdUtil.makeId(title);
    }

    /**
     * Turn a number into a stars string
     */
    public static String toStars(int i)
    {
        // The valid range is 0 to 5. For example, 3 gives substring(2), which is three stars. A
        // value above 5 or below 0 throws StringIndexOutOfBoundsException.
        return (i == 0 ? "" : "*****".substring(5 - i));
    }

    /**
     * Get the summary string
     */
    public static String getVisitSummary(Visit visit)
    {
        RecordingsSummary rs = visit.getRecordingsSummary();
        return toString(rs);
    }
    
    /**
     * Get the summary string
     */
    public static String toString(RecordingsSummary rs)
    {
        // A summary with 4 song and 2 voice recordings gives "4 <song label>, 2 <note label>",
        // using the localized labels.
        return ((rs.getSong()) + " " + getString("ExportUtil.Song") + ", " + 
                (rs.getVoice()) + " " + getString("ExportUtil.Note"));
    }

    /**
     * Get the recording filename
     */
    public static File getRecordingFile(File dir, Visit visit, Recording r)
    {
        return getRecordingFile(dir, visit, r, ".mp3");
    }
    
    /**
     * Get the recording filename
     */
    public static File getRecordingFile(File dir, Visit visit, Recording r, String ext)
    {
        r.getAnnotations();
        // The date part comes from the visit and the time part from the recording start, giving
        // names of the form yyyyMMdd_kkmmss.mp3.
        String time = getSafeTimeFormat(visit).format(r.getStartDate());
        DateFormat df = getSafeDateFormat(visit);
        String date = df.format(new Date(visit.getDate()));
        return new File(dir, date + "_" + time + ext);
    }

    /**
     * Make a name for the annotation
     */
    protected static String makeName(Annotation not)
    {
        // Priority order is the species description, then the comment, then the unknown label.
        String name = getString("ExportUtil.Unknown");
        if(not.getSpecies() != null && not.getSpecies().getDescription() != null)
            name = not.getSpecies().getDescription();
        else if(not.getComment() != null)
            name = not.getComment();
        return BirdUtil.makeId(name);
    }

    /**
     * Make a name for the annotations
     */
    protected static String makeName(Annotation annotations[])
    {
        String UNKNOWN = getString("ExportUtil.Unknown");
        String name = UNKNOWN;
        // The loop stops at the first annotation whose derived name differs from the unknown
        // label. An empty array leaves the unknown label.
        for(int i=0;i<annotations.length && name.equals(UNKNOWN);i++)
            name = makeName(annotations[i]);
        return BirdUtil.makeId(name);
    }

    /**
     * Make the name unique within the directory
     */
    protected static String makeUnique(File dir, String name, String ext, String uniquifier)
    {
        // Tries name, then name-u, name-u-a and name-u-b (u being the uniquifier). If all four
        // exist, name-u-c is returned without checking it. The result carries no extension.
        String unique = name;
        File f = new File(dir, unique + "." + ext);
        if(f.exists())
        {
            unique = name + "-" + uniquifier;
            f = new File(dir, unique + "." + ext);
            if(f.exists())
            {
                unique = name + "-" + uniquifier + "-a";
                f = new File(dir, unique + "." + ext);
                if(f.exists())
                {
                    unique = name + "-" + uniquifier + "-b";
                    f = new File(dir, unique + "." + ext);
                    if(f.exists())
                    {
                        unique = name + "-" + uniquifier + "-c";
                    }
                }
            }
        }
        return unique;
    }

    /**
     * Export the recording
     */
    public static void exportRecording(File f, InputStream in) throws AccessException, IOException
    {
        // Overwrites f and closes the input stream as well, so the caller must not reuse in
        // afterwards.
        OutputStream out = new FileOutputStream(f);
        IOUtil.copy(in, out);
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Format the duration
     */
    public static String formatDuration(long duration)
    {
        // For example, 3723456 ms gives 1 hour, then 2 minutes, 3 seconds and 456 ms left over,
        // formatted as 1:02:03.456. Without hours, 65007 becomes 1:05.007.
        long remainder = duration;
        long hrs = remainder / MILLIS_PER_HR;
        remainder -= hrs * MILLIS_PER_HR;
        long mins = remainder / MILLIS_PER_MIN;
        remainder -= mins * MILLIS_PER_MIN;
        long secs = remainder / MILLIS_PER_SEC;
        remainder -= secs * MILLIS_PER_SEC;
        
        StringBuffer b = new StringBuffer();
        if(hrs > 0) 
        { 
            b.append(hrs).append(":"); 
            if(mins > 9)
                b.append(mins).append(":");
            else
                b.append("0").append(mins).append(":");
        }
        else
            b.append(mins).append(":");

        if(secs > 9)
            b.append(secs).append(".");
        else
            b.append("0").append(secs).append(".");

        // The leftover milliseconds are padded to three digits, so 7 prints as 007 and 45 as 045.
        if(remainder > 99)
            b.append(remainder);
        else if(remainder > 9)
            b.append("0").append(remainder);
        else
            b.append("00").append(remainder);

        return b.toString();
    }

    /**
     * Quote the string.
     */
    public static String quote(String s)
    {
        // Inner double quotes become single quotes, so He said "hi" turns into "He said 'hi'". A
        // null argument throws NullPointerException.
        return "\"" + s.replace('"', '\'') + "\"";
    }

    private static final String getString(String key) { return Resources.getInstance().getString(key); }
}
