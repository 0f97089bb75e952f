// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime.io;

import quicktime.QTException;

public class OpenMovieFile {

	private OpenMovieFile() {
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}
}
