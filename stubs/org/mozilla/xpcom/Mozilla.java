package org.mozilla.xpcom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.mozilla.interfaces.nsIComponentManager;
import org.mozilla.interfaces.nsIServiceManager;
import org.mozilla.interfaces.nsISupports;

/**
 * Stand-in for XULRunner's JavaXPCOM entry class Mozilla: the services and components the project
 * asks for by contract id or class id, registered by the stand-in engine.
 */
public class Mozilla {

	private static final Mozilla instance = new Mozilla();

	private final Map<String, nsISupports> services = new HashMap<String, nsISupports>();
	private final Map<String, Supplier<nsISupports>> components = new HashMap<String, Supplier<nsISupports>>();

	public static Mozilla getInstance() {
		return instance;
	}

	/** Each object answers for itself: the stand-in's objects implement every interface they are asked for. */
	public static nsISupports queryInterface(nsISupports object, String iid) {
		return object;
	}

	public synchronized void registerService(String contractID, nsISupports service) {
		services.put(contractID, service);
	}

	public synchronized void registerComponent(String cid, Supplier<nsISupports> factory) {
		components.put(cid, factory);
	}

	public nsIServiceManager getServiceManager() {
		return new nsIServiceManager() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			// The iid is ignored and the registered object comes back as is, where XPCOM queries
			// it for that interface.
			public nsISupports getServiceByContractID(String contractID, String iid) {
				synchronized (Mozilla.this) {
					nsISupports service = services.get(contractID);
					if (service == null)
						throw new XPCOMException("No service " + contractID);
					return service;
				}
			}
		};
	}

	public nsIComponentManager getComponentManager() {
		return new nsIComponentManager() {
			public nsISupports queryInterface(String iid) {
				return this;
			}

			public nsISupports createInstance(String cid, nsISupports outer, String iid) {
				synchronized (Mozilla.this) {
					Supplier<nsISupports> factory = components.get(cid);
					if (factory == null)
						throw new XPCOMException("No component " + cid);
					return factory.get();
				}
			}
		};
	}
}
