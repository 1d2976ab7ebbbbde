package garriLor;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The Start Session window. (To be written: only the static members its callers use stand here.)
 */
public class gui {

	private static Display display = Display.getDefault();
	public static final Color COLOR_WHITE = new Color(display, 255, 255, 255);
	public static final Color COLOR_GREEN = new Color(display, 0, 255, 0);
	public static final Color COLOR_YELLOW = new Color(display, 255, 255, 35);
	public static final Color CYAN = new Color(display, 0, 160, 224);

	public static Browser browser;

	public static void addScriptFile(String[] line) {
	}

	public static void setTotalJs(String total) {
	}

	public static void addjsScript(String name) {
	}

	public static void setBodyScript(String body) {
	}

	public static void updateDriverLog(String text) {
	}

	public static void setnumEvents(String num) {
	}

	public static void setSequenceName(String name) {
	}

	public static String getSequenceName() {
		return "";
	}

	public static void setSessionName(String name) {
	}

	public static void addTagItem(String[] line) {
	}

	public static void setSemaphore(boolean busy) {
	}

	public static void addSequenceItem(Color color, String[] line) {
	}

	public static void addSessionItem(Color color, String[] line) {
	}

	public static void addSessionSequenceItem(Color color, String[] line) {
	}

	public static void addSessionEventItem(Color color, String[] line) {
	}

	public static void setProgressBarParams(int max, int value) {
	}

	public static void setNumSelEvents(String num) {
	}

	public static void setNumSelSquencesEvents(String num) {
	}

	public static void setNumSelSessionsEvents(String num) {
	}
}
