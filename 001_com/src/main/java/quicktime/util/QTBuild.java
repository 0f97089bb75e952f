/*
 * Holds the library's fixed version numbers, formats them into a bracketed tag, and checks builds
 * against a fixed cutoff date, though isValid returns early while the stage is "g".
 */
package quicktime.util;

import java.util.Calendar;

import quicktime.QTSession;

public final class QTBuild {
	public static final int version=6;
	public static final int subVersion=1;	
	public static final int qualifyingSubVersion=3;
	public static final int build=1;
	public static final String buildStage="g";
	
	public static final int getVersion() { return version; } 
	public static final int getSubVersion() { return subVersion; }
	public static final int getQualifyingSubVersion() {return qualifyingSubVersion;}

	
       /**
        * Delegates to isValid, so it throws under the same conditions.
        */
       public static final void expired() { 
	   isValid(); 
       }
	
	public static final void isValid() {
	    /* a final build never expires */
	    if("g".equals(buildStage)) {
		return;
	    }

	    Calendar cal = Calendar.getInstance();
	    cal.set(2005, Calendar.OCTOBER, 15);
	    Calendar now = Calendar.getInstance();	    
	    
	    // OS code 4 skips the cutoff; elsewhere a later time prints a message and throws
	    // SecurityException.
	    if (!QTSession.isCurrentOS(4) && now.after(cal)) {		
		System.err.println("This version of QTJava has expired");
		throw new SecurityException("QTJava has expired.");
	    }	    
	}
	
	private QTBuild() {
	}
	
	public static String info() {
		String buildNo = Integer.toString(build);
		// With the constants shown this yields [QTJava:6.1.3g1].
		return "[QTJava:"+version+"."+subVersion+"."+qualifyingSubVersion+buildStage+buildNo+"]";
	}
	
}
