/*
 * Drives a format-neutral export. It opens the output file, then calls the pluggable ExportImpl in
 * a fixed order: init with the stream, startExport, startVisitInfoExport, exportVisitInfo,
 * endVisitInfoExport, startRecordingsExport, one exportAnnotation per row, endRecordingsExport and
 * endExport. Each format therefore only writes its own markup. Visit data is pulled from the
 * DataModel and flattened into strings and ids before it reaches the impl. The model and impl
 * fields are shared state set by init, so init must run before any export call. Audio is copied
 * beside the export file when the options ask for it, and an optional listener hears of start,
 * recording count, each recording and completion.
 */
package com.welmelix.quabevik.data.export;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ExportListener;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.util.BirdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Export manager. Manages data exports for different formats.
 *
 */
public class ExportManager
{
    /**
     * Source of visits, recordings and audio streams; null until init and again after release.
     */
    protected DataModel    model;
    protected DateFormat   durationFormat = new SimpleDateFormat("k:mm:ss");
    /**
     * Format writer that receives every structural call; calling init again with another impl
     * switches the format, as main does.
     */
    protected ExportImpl   impl;

    /**
     * Default constructor
     */
    public ExportManager()
    {
    }

    /**
     * Initialize.
     */
    public void init(DataModel dm, ExportImpl eimpl)
    {
        this.model = dm;
        this.impl = eimpl;
    }

    /**
     * Release
     */
    public void release()
    {
        // Both fields are null afterwards, so any export call throws NullPointerException until
        // init runs again.
        this.model = null;
        this.impl = null;
    }

    /**
     * Export the visit to file.
     */
    public void exportVisit(File exportDir, 
            long visitId, 
            ExportOptions options, 
            ExportListener listener) throws AccessException, IOException
    {
        Resources.log("Export using " + impl.getClass().getName());
        Resources.log("Exporting visit " + visitId + " to " + exportDir + " ...");
        Resources.log("Export Options:  includeSongAudio=" + options.includeSongAudio() + " includeNotesAudio=" + options.includeNotesAudio());
        // If the directory cannot be created, the failure shows up as the FileNotFoundException
        // thrown when the stream below is opened.
        exportDir.mkdirs();
        if(listener != null)
            listener.exportStarted();
        
        // Create the export file
        Visit visit = model.getVisit(visitId);

        // If ExportUtil names the visit N and the impl's extension is csv, a null prefix gives
        // N.csv and prefix P gives P_N.csv. An existing file of that name is truncated and
        // overwritten.
        File exportFile = new File(exportDir, getFileName(impl, visit));
        FileOutputStream out = new FileOutputStream(exportFile);
        // The impl must get the stream before any start call, because every later write goes
        // through what it builds from it here.
        this.impl.init(out);

        // Start
        this.impl.startExport(visit);

        // Start the visit info
        this.impl.startVisitInfoExport(visit);
        
        // Export the visit
        exportVisitInfo(visit);
        
        // End the visit info
        this.impl.endVisitInfoExport(visit);
        
        // Export the recordings/annotations
        exportRecordings(exportDir, visit, options, listener);
        
        // End
        this.impl.endExport();
        
        // Output
        out.flush();
        // An exception from any earlier step propagates before this point, so the listener hears
        // exportComplete only after a run that reached the end.
        out.close();
        if(listener != null)
            listener.exportComplete(exportFile.getPath());
    }

    /**
     * Export all visits of the species to one file, without audio.
     */
    public void exportSpeciesVisits(File exportDir, 
            Species species, 
            ExportListener listener) throws AccessException, IOException
    {
        Resources.log("Exporting " + species + " to " + exportDir + " ...");
        exportDir.mkdirs();
        if(listener != null)
            listener.exportStarted();
        
        // Create the export file
        File exportFile = new File(exportDir, getFileName(impl, species));
        FileOutputStream out = new FileOutputStream(exportFile);
        // All visits for the species are written into this one file.
        Visit visits[] = model.getVisitsForSpecies(species.getId());
        // Both flags are false, so exportRecording never sets includeAudio: no audio files are
        // written and no row names an audio file, but every annotation still gets a row.
        ExportOptions options = new ExportOptions()
        {
            public boolean includeSongAudio() { return false; }
            public boolean includeNotesAudio() { return false; }
        };
        // The impl is initialised once for the whole file, not once per visit.
        this.impl.init(out);

        // Start
        this.impl.startExport(species, visits);

        // Each visit gets the same sequence as exportVisit except endExport, which runs once after
        // the loop. With an empty visits array, only the species header and the closing calls are
        // written.
        for(int i=0;i<visits.length;i++)
        {
            Visit visit = visits[i];
            
            // Start the visit
            this.impl.startExport(visit);

            // Start the visit info
            this.impl.startVisitInfoExport(visit);
            
            // Export the visit
            exportVisitInfo(visit);
            
            // End the visit info
            this.impl.endVisitInfoExport(visit);
            
            // Export the recordings/annotations
            exportRecordings(exportDir, visit, options, listener);
        }
        
        // End
        this.impl.endExport();
        
        // Output
        out.flush();
        out.close();
        if(listener != null)
            listener.exportComplete(exportFile.getPath());
    }

    /**
     * Get the full file name for this visit
     */
    public static String getFileName(ExportImpl impl, Visit v)
    {
        return getFileName(impl.getFilePrefix(), impl.getFileExtension(), v);
    }

    /**
     * Get the export file name.
     */
    public static String getFileName(String prefix, String ext, Visit v)
    {
        String fn = ExportUtil.getExportFileName(v) + "." + ext;
        // The prefix, when present, is joined to the name with an underscore.
        return (prefix == null ? fn : (prefix + "_" + fn));
    }

    /**
     * Get the full file name for this species
     */
    public static String getFileName(ExportImpl impl, Species s)
    {
        return getFileName(impl.getFilePrefix(), impl.getFileExtension(), s);
    }

    /**
     * Get the export file name for the species.
     */
    public static String getFileName(String prefix, String ext, Species s)
    {
        String title = s.getDescription();
        String fn = BirdUtil.makeId(title) + "Sightings." + ext;
        // For a null prefix the result is id_NSightings.ext, where id is getBWPiId and N is makeId
        // of the description; with prefix P it is id_P_NSightings.ext.
        return (prefix == null ? s.getBWPiId() + "_" + fn : s.getBWPiId() + "_" + prefix + "_" + fn);
    }

    /**
     * Export the visit info.
     */
    protected void exportVisitInfo(Visit visit) throws IOException
    {
        String    displayDate   = Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone());
        // 0 stands for a visit with no location.
        long      locId         = (visit.getLocation() == null ? 0 : visit.getLocation().getId());
        String    locationPath  = BirdUtil.getShortPath(model, visit.getLocation());
        // A missing weather value is passed on as null, and HtmlExportImpl then omits the weather
        // row.
        String    weather       = (visit.getWeather() != null ? visit.getWeather().getDescription() : null);
        String    observers     = visit.getObservers();
        String    comments      = visit.getComments();
        RecordingsSummary summary = visit.getRecordingsSummary();

        impl.exportVisitInfo(visit.getId(), displayDate, locId, locationPath, weather, observers, comments, summary);
    }

    /**
     * Export the recordings and annotations.
     */
    protected void exportRecordings(File dir, Visit visit, ExportOptions options, ExportListener listener) throws AccessException, IOException
    {
        String columns[] = impl.getColumns();
        Recording recordings[] = visit.getRecordings();
        // The count includes gap recordings, which exportRecording later skips without a row or a
        // recordingExported call.
        if(listener != null)
            listener.recordingCount(recordings.length);

        impl.startRecordingsExport(visit, recordings, columns);
        // Row numbers start at 1 and advance by the rows each recording reports. For example,
        // recordings with 2, 0 and 3 annotations get rows 1–2 and 3–5. A species export restarts
        // at 1 for every visit.
        int rowNum = 1;
        for(int i=0;i<recordings.length;i++)
        {
            Recording r = recordings[i];
            
            // Export the recording
            rowNum += exportRecording(dir, visit, recordings[i], rowNum, options, listener);
        }
        impl.endRecordingsExport();
    }

    /**
     * Export the recording and annotations. Returns the number of rows written.
     */
    protected int exportRecording(File dir, 
            Visit visit, 
            Recording rec, 
            int rowNum, 
            ExportOptions options, 
            ExportListener listener) throws AccessException, IOException
    {
        // A gap recording produces no row, no audio and no listener call.
        if(!rec.isGap())
        {
            Annotation annotations[] = rec.getAnnotations();
            File recFile = ExportUtil.getRecordingFile(dir, visit, rec);
            // With includeSongAudio true and includeNotesAudio false, a song recording gets its
            // audio but a voice recording does not.
            boolean includeAudio = ((rec.isSong() && options.includeSongAudio()) || (rec.isVoice() && options.includeNotesAudio()));
            
            if(annotations == null || annotations.length == 0)
            {
                if(includeAudio)
                {
                    // Make the first row an empty annotation with the audio file
                    exportAnnotation(recFile, visit, rec, null, rowNum, includeAudio, true);
                    // One placeholder row was written. This path returns before the listener call,
                    // so recordingExported is not raised for this recording.
                    return 1;
                }
            }
            else
            {
                // Only the first row has createAudio set, so the audio file is copied once. Every
                // row still carries the audio file name when includeAudio is true.
                for(int i=0;i<annotations.length;i++)
                {
                    // Export the first annotation as the audio file
                    if(i == 0 && includeAudio)
                        exportAnnotation(recFile, visit, rec, annotations[i], rowNum, includeAudio, true);
                    else
                        exportAnnotation(recFile, visit, rec, annotations[i], rowNum, includeAudio, false);
                    // This only moves the local row number; the caller advances its own counter
                    // from the returned count.
                    rowNum++;
                }
            }
            
            if(listener != null)
                listener.recordingExported(recFile.getPath());

            return (annotations == null ? 0 : annotations.length);
        }
        else
            return 0;
    }

    /**
     * Export the recording and annotation; when createAudio is set the
     * audio file is written as well.
     */
    protected void exportAnnotation(File   recFile, 
            Visit visit, 
            Recording rec, 
            Annotation notation, 
            int rowNum, 
            boolean includeAudio, 
            boolean createAudio) throws AccessException, IOException
    {
        String time         = formatTime(visit, rec);
        long   rawTime      = rec.getStartDate().getTime();
        // With no annotation (the audio-only placeholder row), the rating and species id are 0 and
        // the text fields are empty strings.
        int    rating       = (notation == null ? 0 : notation.getStars());
        long   speciesId    = ((notation == null || notation.getSpecies() == null) ? 0 : notation.getSpecies().getId());
        String species      = ((notation == null || notation.getSpecies() == null || notation.getSpecies().getDescription() == null) ? "" : notation.getSpecies().getDescription());
        String quantity     = ((notation == null || notation.getQuantity() == null) ? "" : notation.getQuantity());
        String comments     = ((notation == null || notation.getComment() == null) ? "" : notation.getComment());
        String type         = getType(rec.getNote());
        // Divides by 100, rounds, then divides by 10, leaving one decimal of duration/1000. For
        // example, 12345 becomes 123.45, then 123, then 12.3.
        String duration     = String.valueOf(Math.round(((double)rec.getDuration()/100.0))/10.0);
        // Only the bare file name is passed, so it resolves relative to the export file, which
        // sits in the same directory.
        String audioFileName = (includeAudio ? recFile.getName() : null);

        // Write the annotation
        impl.exportAnnotation(rec.getId(),
                (notation == null ? 
                        0 : 
                        notation.getId()),
                rowNum,
                time,
                rawTime,
                rating, 
                speciesId,
                species,
                quantity,
                comments,
                type,
                duration,
                audioFileName);

        // Write the audio
        if(createAudio)
        {
            // The audio is read from the model by recording id. ExportUtil.exportRecording closes
            // this stream.
            InputStream in = this.model.getInputStream(rec.getId());
            ExportUtil.exportRecording(recFile, in);
        }
    }

    /**
     *  Format the time label.
     */
    protected String formatTime(Visit visit, Recording rec)
    {
        // Date and time are both rendered in the visit's time zone and joined with a single space.
        return ExportUtil.getDateFormat(visit).format(rec.getStartDate()) + 
                    " " + 
                    ExportUtil.getTimeFormat(visit).format(rec.getStartDate());
    }

    /**
     * Get the display type.
     */
    public final String getType(Note n)
    {
        // Maps the note kind to a localized label. A null note, or any class not tested here,
        // gives an empty string.
        if(n == null)
            return "";
        else if(n instanceof VoiceNote)
            return getString("ExportUtil.Note");
        else if(n instanceof SongNote)
            return getString("ExportUtil.Song");
        else if(n instanceof TextNote)
            return getString("ExportUtil.Info");
        else
            return "";
    }

    private final String getString(String key) { return Resources.getInstance().getString(key); }

    /**
     * Command-line driver. args[0] is the export directory and args[1] the visit id. It writes the
     * same visit with the Excel, HTML, CSV and XML writers in turn, with all audio included, and
     * prints each listener event to standard output.
     */
    public static final void main(String args[])
    {
        try
        {
            DataAccessBridge dab = new DataAccessBridge(null, false);
            ExportManager em = new ExportManager();
            ExcelExportImpl eei = new ExcelExportImpl();
            HtmlExportImpl hei = new HtmlExportImpl();
            CsvExportImpl cei = new CsvExportImpl();
            XmlExportImpl xei = new XmlExportImpl();

            ExportOptions eo = new ExportOptions()
            {
                public boolean includeSongAudio() { return true; }
                public boolean includeNotesAudio() { return true; }
            };
            
            ExportListener l = new ExportListener()
            {
                public void exportStarted() { System.out.println("Export started"); }
                public void recordingCount(int count) { System.out.println(count + " recordings found"); }
                public void recordingExported(String path) { System.out.println("Exporting " + path); }
                public void exportComplete(String path) { System.out.println("Export completed to " + path); }
            };
            
            // Each init swaps the writer while keeping the same model. The audio files are
            // rewritten to the same paths on every run, because their names do not depend on the
            // writer.
            em.init(dab, eei);
            em.exportVisit(new File(args[0]), Long.parseLong(args[1]), eo, l);
            em.init(dab, hei);
            em.exportVisit(new File(args[0]), Long.parseLong(args[1]), eo, l);
            em.init(dab, cei);
            em.exportVisit(new File(args[0]), Long.parseLong(args[1]), eo, l);
            em.init(dab, xei);
            em.exportVisit(new File(args[0]), Long.parseLong(args[1]), eo, l);
        }
        catch(Exception e)
        {
            // A missing or non-numeric argument also ends here as a printed stack trace.
            e.printStackTrace();
        }
    }
}
