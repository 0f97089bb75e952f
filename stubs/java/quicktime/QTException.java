// Stand-in for Apple QuickTime for Java (QTJava), which does not exist on this machine:
// only the members the project calls. There is no QuickTime here, so QTSession.open()
// and every other call fail with a QTException, and the project's own fallbacks run.
package quicktime;

public class QTException extends Exception {

	public static final String NOT_AVAILABLE = "QuickTime not available";

	public QTException(String msg) {
		super(msg);
	}
}
