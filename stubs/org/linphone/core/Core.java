// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SIP user agent. The Cores made in one process form one SIP network: an account registered on
 * one Core can be called from the others. Events that wait on the network come on iterate().
 */
public class Core {

	/** The network's registrar: the Core that last registered each user@domain. */
	private static final Map<String, Core> sRegistrar = new HashMap<>();

	private final List<CoreListenerStub> listeners = new ArrayList<>();
	private final List<Runnable> pending = new ArrayList<>();
	final List<Call> calls = new ArrayList<>();
	private ProxyConfig defaultProxyConfig;
	private Object videoWindow;
	private Object previewWindow;

	public void start() {
	}

	public void iterate() {
		List<Runnable> due = new ArrayList<>(pending);
		pending.clear();
		for (Runnable event : due) {
			event.run();
		}
	}

	public void addListener(CoreListenerStub listener) {
		listeners.add(listener);
	}

	public void removeListener(CoreListenerStub listener) {
		listeners.remove(listener);
	}

	public AccountCreator createAccountCreator(String xmlrpcUrl) {
		return new AccountCreator();
	}

	public ProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	/** Registers the account: Progress now, then Ok, or Failed when the registrar asks for a password. */
	public void setDefaultProxyConfig(final ProxyConfig cfg) {
		defaultProxyConfig = cfg;
		if (cfg == null) {
			return;
		}
		setRegistrationState(cfg, RegistrationState.Progress, "Registration in progress");
		pending.add(new Runnable() {
			public void run() {
				if (cfg.password == null || cfg.password.isEmpty()) {
					setRegistrationState(cfg, RegistrationState.Failed, "Unauthorized");
				} else {
					sRegistrar.put(cfg.identity.uri(), Core.this);
					setRegistrationState(cfg, RegistrationState.Ok, "Registration successful");
				}
			}
		});
	}

	private void setRegistrationState(ProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		for (CoreListenerStub listener : new ArrayList<>(listeners)) {
			listener.onRegistrationStateChanged(this, cfg, state, message);
		}
	}

	/** "sip:user@domain" or "user@domain"; a bare user takes the default account's domain. */
	public Address interpretUrl(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		if (url.startsWith("sip:")) {
			url = url.substring(4);
		}
		int at = url.indexOf('@');
		if (at >= 0) {
			return new Address(url.substring(0, at), url.substring(at + 1));
		}
		return defaultProxyConfig == null ? null : new Address(url, defaultProxyConfig.identity.domain);
	}

	public CallParams createCallParams(Call call) {
		return new CallParams();
	}

	public int getCallsNb() {
		return calls.size();
	}

	public Call getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	/**
	 * Calls the address: it rings on the Core that registered it, and the caller hears it ringing;
	 * or it fails with "Not Found".
	 */
	public Call inviteAddressWithParams(Address address, CallParams params) {
		final Call call = new Call(this);
		calls.add(call);
		call.setState(Call.State.OutgoingInit, "Starting outgoing call");
		call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
		Core callee = sRegistrar.get(address.uri());
		if (callee == null) {
			pending.add(new Runnable() {
				public void run() {
					if (calls.contains(call)) {
						call.setState(Call.State.Error, "Not Found");
						call.setState(Call.State.Released, "Call released");
					}
				}
			});
		} else {
			Call incoming = new Call(callee);
			call.peer = incoming;
			incoming.peer = call;
			callee.calls.add(incoming);
			incoming.setState(Call.State.IncomingReceived, "Incoming call");
			call.setState(Call.State.OutgoingRinging, "Remote ringing");
		}
		return call;
	}

	public void terminateAllCalls() {
		for (Call call : new ArrayList<>(calls)) {
			call.terminate();
		}
	}

	public void setNativeVideoWindowId(Object windowId) {
		videoWindow = windowId;
	}

	public Object getNativeVideoWindowId() {
		return videoWindow;
	}

	public void setNativePreviewWindowId(Object windowId) {
		previewWindow = windowId;
	}

	public Object getNativePreviewWindowId() {
		return previewWindow;
	}

	void notifyCallState(Call call, Call.State state, String message) {
		for (CoreListenerStub listener : new ArrayList<>(listeners)) {
			listener.onCallStateChanged(this, call, state, message);
		}
	}
}
