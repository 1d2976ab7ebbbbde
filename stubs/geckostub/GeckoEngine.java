package geckostub;

import org.eclipse.swt.browser.Browser;
import org.mozilla.interfaces.nsIWebBrowser;

/**
 * Stand-in for the XULRunner (Gecko) engine: binds an SWT Browser to an engine page. (To be
 * written: the engine behind the org.mozilla.* stand-in interfaces.)
 */
public class GeckoEngine {

	/** The one nsIWebBrowser of an SWT Browser, made on the first call. */
	public static nsIWebBrowser getWebBrowser(Browser browser) {
		throw new UnsupportedOperationException("engine not written yet");
	}
}
