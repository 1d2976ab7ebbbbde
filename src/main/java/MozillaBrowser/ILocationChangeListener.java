/*
 * Callback that MozBrowser runs for every listener whenever a page load completes.
 */
package MozillaBrowser;

public interface ILocationChangeListener {
	public void notifyLocationChange();
}
