/*
 * STAND-IN: the load-test engine's result is not part of this repository. This plain stand-in
 * keeps what the plug-ins set on it. It takes no lock of its own: the plug-ins wait on it and
 * notify it.
 */
package cmg.tools.ffs.engine.result;

/**
 * The outcome of one request.
 */
public class Result {

	/**
	 * The states a request can end in; NONE until one is marked.
	 */
	public enum State {
		NONE, OK, FAILED, OTHER, EXCEPTION, TIMEOUT
	}

	private State state = State.NONE;
	private String message;
	private long startNanos;
	private Long stopNanos;
	private String outgoingTrafficData;
	private String incommingTrafficData;

	/**
	 * Starts the time of the request.
	 */
	public void start() {
		startNanos = System.nanoTime();
	}

	/**
	 * Stops the time of the request.
	 */
	public void stop() {
		stopNanos = System.nanoTime();
	}

	/**
	 * Marks the request as succeeded.
	 */
	public void markAsOK() {
		mark(State.OK, null);
	}

	/**
	 * Marks the request as failed.
	 */
	public void markAsFailed() {
		mark(State.FAILED, null);
	}

	/**
	 * Marks the request as failed.
	 *
	 * @param message
	 *            why it failed
	 */
	public void markAsFailed(String message) {
		mark(State.FAILED, message);
	}

	/**
	 * Marks the request as ended in another way.
	 */
	public void markAsOther() {
		mark(State.OTHER, null);
	}

	/**
	 * Marks the request as ended in another way.
	 *
	 * @param message
	 *            how it ended
	 */
	public void markAsOther(String message) {
		mark(State.OTHER, message);
	}

	/**
	 * Marks the request as ended by an error in the plug-in.
	 *
	 * @param message
	 *            the error
	 */
	public void markAsException(String message) {
		mark(State.EXCEPTION, message);
	}

	/**
	 * Marks the request as timed out.
	 */
	public void markAsTimeout() {
		mark(State.TIMEOUT, null);
	}

	private void mark(State state, String message) {
		this.state = state;
		this.message = message;
	}

	/**
	 * @param data
	 *            the text of what was sent
	 */
	public void setOutgoingTrafficData(String data) {
		outgoingTrafficData = data;
	}

	/**
	 * @param data
	 *            the text of what was received
	 */
	public void setIncommingTrafficData(String data) {
		incommingTrafficData = data;
	}

	/**
	 * @return the state the last mark set
	 */
	public State getState() {
		return state;
	}

	/**
	 * @return the text of what was sent, or null
	 */
	public String getOutgoingTrafficData() {
		return outgoingTrafficData;
	}

	/**
	 * @return the text of what was received, or null
	 */
	public String getIncommingTrafficData() {
		return incommingTrafficData;
	}

	@Override
	public String toString() {
		return "Result " + state + (null == message ? "" : " (" + message + ")")
				+ (null == stopNanos ? "" : " in " + (stopNanos - startNanos) / 1000000 + " ms") + "\n  outgoing:\n"
				+ outgoingTrafficData + "\n  incoming:\n" + incommingTrafficData;
	}
}
