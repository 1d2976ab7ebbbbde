/*
 * One form field's recorded state, which DriverController's replay script restores before
 * dispatching an event. The xpath and tag find the field; the value is written back, compared with
 * "true" for checkboxes and radios and not written for file inputs.
 */
package UserSession;

import java.io.Serializable;

/**
 * The value of one form field (input, select or textarea) when an event started.
 */
public class UIPrecondition implements Serializable {

	private String xpath;
	private String tag;
	private String type;
	/**
	 * The replay script reads the field's live type attribute, not the type stored here.
	 */
	private String value;

	public UIPrecondition(String xpath, String tag, String type, String value) {
		this.xpath = xpath;
		this.tag = tag;
		this.type = type;
		this.value = value;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
