/*
 * REPLACEMENT: part of a small RADIUS codec after RFC 2865 and 2866, standing in for the RADIUS
 * packet library that the plug-ins were written against and that is not to be had.
 */
package cmg.protocols.radius;

/**
 * Thrown where received octets are not a RADIUS packet.
 */
public class InvalidPacketException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            what is wrong with the octets
	 */
	public InvalidPacketException(String message) {
		super(message);
	}
}
