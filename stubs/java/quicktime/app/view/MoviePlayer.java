// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {

	public MoviePlayer(Movie movie) throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}
}
