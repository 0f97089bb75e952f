// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime.std.clocks;

import quicktime.QTException;

public class TimeBase {

	private TimeBase() {
	}

	public void setFlags(int flags) throws QTException {
		throw new QTException(QTException.NOT_AVAILABLE);
	}
}
