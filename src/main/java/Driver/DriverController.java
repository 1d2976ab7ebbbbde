package Driver;

import UserSession.UIEvent;
import UserSession.UserSession_2;

import java.util.List;

/**
 * Replays recorded events in the Start Session window's browser. (To be written.)
 */
public class DriverController {

	public static void setSessionsToRun(List<UserSession_2> sessions) {
	}

	public static void setEventsToRun(List<UIEvent> events) {
	}

	public static void StartSessions() {
	}

	public static void StartEvents() {
	}

	public static Boolean doNextEvent() {
		return false;
	}

	public static boolean isRunning() {
		return false;
	}

	public static boolean isDriverBySemaphore() {
		return false;
	}

	public static void nextEvent() {
	}
}
