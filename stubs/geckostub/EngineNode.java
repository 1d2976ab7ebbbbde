package geckostub;

import java.util.Iterator;
import java.util.List;

import org.htmlunit.html.BaseFrameElement;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlOption;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.javascript.host.event.EventTarget;
import org.mozilla.interfaces.nsIDOMDocument;
import org.mozilla.interfaces.nsIDOMEventListener;
import org.mozilla.interfaces.nsIDOMEventTarget;
import org.mozilla.interfaces.nsIDOMHTMLInputElement;
import org.mozilla.interfaces.nsIDOMHTMLSelectElement;
import org.mozilla.interfaces.nsIDOMHTMLTextAreaElement;
import org.mozilla.interfaces.nsIDOMNSHTMLFrameElement;
import org.mozilla.interfaces.nsIDOMNamedNodeMap;
import org.mozilla.interfaces.nsIDOMNode;
import org.mozilla.interfaces.nsIDOMNodeList;
import org.mozilla.interfaces.nsIDOMWindow;
import org.mozilla.interfaces.nsIDOMXPathEvaluator;
import org.mozilla.interfaces.nsIDOMXPathNSResolver;
import org.mozilla.interfaces.nsIDOMXPathResult;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's DOM nodes (JavaXPCOM nsIDOMNode and the element, document, form field,
 * frame, event target and XPath interfaces the project queries): one HtmlUnit node. Element names
 * are upper case, as Gecko gave them for HTML.
 */
class EngineNode implements nsIDOMDocument, nsIDOMHTMLInputElement, nsIDOMHTMLSelectElement, nsIDOMHTMLTextAreaElement,
		nsIDOMNSHTMLFrameElement, nsIDOMEventTarget, nsIDOMXPathEvaluator, nsIDOMXPathNSResolver {

	final DomNode node;

	private EngineNode(DomNode node) {
		this.node = node;
	}

	static EngineNode wrap(DomNode node) {
		return node == null ? null : new EngineNode(node);
	}

	public nsISupports queryInterface(String iid) {
		return this;
	}

	public boolean equals(Object other) {
		return other instanceof EngineNode && ((EngineNode) other).node == node;
	}

	public int hashCode() {
		return System.identityHashCode(node);
	}

	public String getNodeName() {
		return node instanceof DomElement ? node.getNodeName().toUpperCase() : node.getNodeName();
	}

	public String getNodeValue() {
		return node.getNodeValue();
	}

	public nsIDOMNode getParentNode() {
		return wrap(node.getParentNode());
	}

	public nsIDOMNode getPreviousSibling() {
		return wrap(node.getPreviousSibling());
	}

	public nsIDOMNodeList getChildNodes() {
		return list(node.getChildNodes());
	}

	public nsIDOMNamedNodeMap getAttributes() {
		return new nsIDOMNamedNodeMap() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public nsIDOMNode getNamedItem(String name) {
				return node instanceof DomElement ? wrap(((DomElement) node).getAttributeNode(name)) : null;
			}
		};
	}

	public String getTagName() {
		return getNodeName();
	}

	public String getAttribute(String name) {
		return ((DomElement) node).getAttribute(name);
	}

	public nsIDOMNodeList getElementsByTagName(String tagName) {
		return list(((HtmlPage) node).getElementsByTagName(tagName));
	}

	public String getValue() {
		if (node instanceof HtmlSelect) {
			List<HtmlOption> selected = ((HtmlSelect) node).getSelectedOptions();
			return selected.isEmpty() ? "" : selected.get(0).getValueAttribute();
		}
		if (node instanceof HtmlTextArea)
			return ((HtmlTextArea) node).getText();
		return ((HtmlInput) node).getValue();
	}

	public boolean getChecked() {
		return ((HtmlInput) node).isChecked();
	}

	public nsIDOMWindow getContentWindow() {
		return new EngineWindow(null, ((BaseFrameElement) node).getEnclosedWindow());
	}

	public void addEventListener(String type, nsIDOMEventListener listener, boolean useCapture) {
		GeckoEngine.addEventListener((EventTarget) node.getScriptableObject(), type, listener, useCapture);
	}

	public void removeEventListener(String type, nsIDOMEventListener listener, boolean useCapture) {
		GeckoEngine.removeEventListener((EventTarget) node.getScriptableObject(), type, listener, useCapture);
	}

	public nsIDOMXPathNSResolver createNSResolver(nsIDOMNode nodeResolver) {
		return this;
	}

	public nsISupports evaluate(String expression, nsIDOMNode contextNode, nsIDOMXPathNSResolver resolver, int type, nsISupports result) {
		final Iterator<?> found = ((EngineNode) contextNode).node.getByXPath(expression).iterator();
		return new nsIDOMXPathResult() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public nsIDOMNode iterateNext() {
				return found.hasNext() ? wrap((DomNode) found.next()) : null;
			}
		};
	}

	private static nsIDOMNodeList list(final List<? extends DomNode> nodes) {
		return new nsIDOMNodeList() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public long getLength() {
				return nodes.size();
			}

			public nsIDOMNode item(long index) {
				return wrap(nodes.get((int) index));
			}
		};
	}
}
