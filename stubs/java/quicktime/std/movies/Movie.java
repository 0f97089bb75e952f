// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.std.clocks.TimeBase;

public class Movie {

	private Movie() {
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}

	public TimeBase getTimeBase() throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}

	public void start() throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}

	public void stop() throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}
}
