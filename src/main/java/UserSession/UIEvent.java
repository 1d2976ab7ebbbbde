package UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One recorded user event of a session, with the form values present when it started. Saved inside
 * the session .dat file.
 */
public class UIEvent implements Serializable {

	/**
	 * No serialVersionUID is declared, so changing this class changes the default one, and .dat
	 * files saved earlier no longer read back.
	 */
	private String name;
	private String xpath;
	private String tag;
	private String type;
	private String action;
	private String text;
	private List<UIPrecondition> preconditions = new ArrayList<UIPrecondition>();

	public UIEvent(String name, String xpath, String tag, String type, String action, String text) {
		this.name = name;
		this.xpath = xpath;
		this.tag = tag;
		this.type = type;
		this.action = action;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the list itself, not a copy: changes made to it reach the event.
	 */
	public List<UIPrecondition> getPreconditions() {
		return preconditions;
	}

	// An event recorded before any precondition was read keeps its empty list.
	public void setPreconditions(List<UIPrecondition> preconditions) {
		// null is ignored and the current list is kept.
		if (preconditions != null)
			this.preconditions = preconditions;
	}
}
