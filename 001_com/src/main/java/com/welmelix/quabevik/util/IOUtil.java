package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides commonly-needed io functionality.  Similar to a utility class in commons-io
 */
public class IOUtil {
    
    /**
     * Copy from input stream to output stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Both streams stay open for the caller.
        byte[] buffer = new byte[1024];
        for (int len = in.read(buffer); len >= 0; len = in.read(buffer))
        {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /**
     * Copies a file from a reader to a writer, line by line.
     */
    public static void copy(BufferedReader in, PrintWriter out) throws IOException {
        // Line endings become the writer's separator, and a last line without one gets one.
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            out.println(line);
        }
    }
    
    /**
     * Copy from reader to writer.
     */
    public static void copy(Reader in, Writer out) throws IOException {
        // Copies one character at a time. Neither side is flushed or closed.
        for (int c = in.read(); c != -1; c = in.read())
        {
            out.write(c);
        }
    }

    /**
     * Copy from file to file.
     */
    public static void copy(File from, File to) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
        InputStream in = new BufferedInputStream(new FileInputStream(from));
        copy(in, out);
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Caches a file from remote to local
     */
    public static void cache(String remoteDir, String file, String localDir) throws IOException {
        try {
            // A slash is added only when remoteDir lacks one, so "dir" and "a.txt" give
            // "dir/a.txt".
            String uri = remoteDir.endsWith("/")?remoteDir+file:remoteDir+"/"+file;
            URL url = new URL(uri);
        InputStream in = url.openStream();
        // The local file keeps the remote name and replaces any existing one.
        File f = new File(new File(localDir), file);
        OutputStream out = new FileOutputStream(f);
        IOUtil.copy(in, out);
        out.close();
        in.close();
        Resources.log("cached "+uri+" to "+f.getAbsolutePath());
        } catch (MalformedURLException e) {
            throw new IOException("Malformed URL: "+remoteDir+file);
        }        
    }
    
    /**
     * Caches the file if the remote file is newer, or if there is no local file.
     */
    public static void cacheIfNewer(String remoteDir, String file,
            String localDir) throws IOException {
        String uri = remoteDir.endsWith("/")?
                     remoteDir+file:
                     remoteDir+"/"+file;
        Resources.log("Checking "+uri);
        String path = localDir+File.separator+file;
        // This is 0 when the remote time cannot be read. An existing local file then counts as up
        // to date.
        long remote = getLastModified(uri);
        File f = new File(path);
        Resources.log("Remote last modified: "+remote+
                " local last modified: "+f.lastModified());
        // A missing local file always triggers a download.
        if (f.exists() && remote <= f.lastModified()) {
            Resources.log("Local copy up to date "+path);
        } else {
            Resources.log("Found newer at "+uri);
            cache(remoteDir, file, localDir); 
        }
    }

    /**
     * Caches the file from remote only if not there in local dir
     */
    public static void cacheIfNotFound(String remoteDir, String file, String localDir) throws IOException {
        String uri = remoteDir.endsWith("/")?remoteDir+file:remoteDir+"/"+file;
        String path = localDir+File.separator+file;
        File f = new File(path);
        // Only local existence is checked. The remote side is contacted only when downloading.
        if (!f.exists()) {
            Resources.log("Found newer at "+uri);
            cache(remoteDir, file, localDir);
        } else {
            Resources.log("Local copy found "+path);
        }        
    }
    
    /**
     * Gets the last modified date of the specified remote file, or 0 if it's not found.
     */
    public static long getLastModified(String uri) {
        try {
	        URL url = new URL(uri);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        // HEAD fetches headers only. getInputStream sends the request and throws
	        // FileNotFoundException on a 404.
	        connection.setRequestMethod("HEAD");
	        connection.getInputStream();
	        // Gives 0 when the header is missing or cannot be parsed.
	        return connection.getHeaderFieldDate("Last-Modified", 0);
        } catch (FileNotFoundException e) {
            Resources.log("File not found:  "+uri);
            return 0;
        } catch (IOException e) {
            Resources.log("Error getting last modified for "+uri+":  "+e.getMessage());
            return 0;
        }
        
    }

    /**
     * Unzips the specified file into the same directory.
     */
    public static void unzip(File archive) throws IOException {
        ZipExtractor zippy = new ZipExtractor(archive);
        zippy.extract();
    }

    /**
     * Read stream fully, return as string.
     */
    public static String readFullyAsString(URL url) throws IOException {
        InputStream in = url.openStream();
        String s = readFullyAsString(in);
        in.close();
        return s;
    }
    
    /**
     * Reads stream fully, returns as a string.  IO exceptions ignored.
     */
    public static String readFullyAsString(InputStream in) {
        StringBuffer b = new StringBuffer();
        try {
	        // Decodes with the platform default charset. On an IO error, the text read so far is
	        // returned.
	        Reader r = new InputStreamReader(in);
	        for (int i = r.read(); i != -1; i = r.read()) {
	            b.append((char)i);
	        }
	        // The caller's stream is closed here on success.
	        in.close();
        } catch (IOException e) {
        }
        return b.toString();
    }
    
    /**
     * Executes a command same as Runtime.exec(), but reads stdout and stderr into
     * output and error strings.
     */
    public static ExecutableResults execute(String... cmd)
    throws IOException {
        try {
            // Both pipes are drained on their own threads, so the child cannot block on one full
            // buffer while the other is read.
            Process p = Runtime.getRuntime().exec(cmd);
            final ExecutableResults results = new ExecutableResults();
            
            final InputStream out = p.getInputStream();
            final InputStream err = p.getErrorStream();
            
            Thread t1 = new Thread(new Runnable() { public void run() {
                results.setOutput(IOUtil.readFullyAsString(out));
            }});

            Thread t2 = new Thread(new Runnable() { public void run() {
                results.setErrput(IOUtil.readFullyAsString(err));
            }});
            
            t1.start();
            t2.start();
            
            // Joined before waitFor, so the exit code is read after both streams reach their end.
            t1.join();
            t2.join();
            
            results.setReturnCode(p.waitFor());
            
            return results;
        } catch (InterruptedException e) {
            return new ExecutableResults(-1, "", e.getMessage());
        }
    }
    
}
