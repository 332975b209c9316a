// Stand-in for the Linphone SDK (org.linphone.core), which no reachable registry serves: see README.
package org.linphone.core;

/** One side of a call between two Cores. */
public class Call {

	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, End, Released
	}

	private final Core core;
	Call peer;
	private State state;

	Call(Core core) {
		this.core = core;
	}

	/** Answers a ringing call: both sides connect and their streams run. */
	public void accept() {
		if (state != State.IncomingReceived) {
			return;
		}
		setState(State.Connected, "Connected");
		peer.setState(State.Connected, "Connected");
		setState(State.StreamsRunning, "Streams running");
		peer.setState(State.StreamsRunning, "Streams running");
	}

	/** Hangs up: both sides end, then are released. */
	public void terminate() {
		end();
		if (peer != null) {
			peer.end();
		}
	}

	private void end() {
		if (core.calls.contains(this)) {
			setState(State.End, "Call terminated");
			setState(State.Released, "Call released");
		}
	}

	void setState(State state, String message) {
		this.state = state;
		if (state == State.End || state == State.Error) {
			core.calls.remove(this);
		}
		core.notifyCallState(this, state, message);
	}
}
