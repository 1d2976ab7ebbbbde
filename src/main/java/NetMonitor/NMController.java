package NetMonitor;

import MozillaBrowser.MozBrowser;

/**
 * Fills the Explore window's network monitor panel. (To be written.)
 */
public class NMController {

	public NMController(MozBrowser browser) {
	}

	public void setOverwriteRequest() {
	}

	public void clearCalls() {
	}

	public void selectCall(int index) {
	}
}
