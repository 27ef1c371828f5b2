/*
 * REPLACEMENT: the RADIUS application library's request and response pair is not part of this
 * repository. This replacement holds only what the plug-ins call.
 */
package cmg.stdapp.radius;

import cmg.protocols.radius.RadiusPacket;

/**
 * A request packet, the response packet that answers it, and a state.
 */
public class RRPair {

	private RadiusPacket requestPacket;
	private RadiusPacket responsePacket;
	private int state;

	/**
	 * @return the request packet, or null
	 */
	public RadiusPacket getRequestPacket() {
		return requestPacket;
	}

	/**
	 * @param requestPacket
	 *            the request packet
	 */
	public void setRequestPacket(RadiusPacket requestPacket) {
		this.requestPacket = requestPacket;
	}

	/**
	 * @return the response packet, or null
	 */
	public RadiusPacket getResponsePacket() {
		return responsePacket;
	}

	/**
	 * @param responsePacket
	 *            the response packet
	 */
	public void setResponsePacket(RadiusPacket responsePacket) {
		this.responsePacket = responsePacket;
	}

	/**
	 * @param state
	 *            the state of the pair
	 */
	public void setState(int state) {
		this.state = state;
	}
}
