// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime.io;

import java.io.File;

public class QTFile extends File {

	public QTFile(File file) {
		super(file.getPath());
	}
}
