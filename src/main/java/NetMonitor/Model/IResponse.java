/*
 * Marker for a call's response; HTTPResponse adds status and headers.
 */
package NetMonitor.Model;

public interface IResponse {
}
