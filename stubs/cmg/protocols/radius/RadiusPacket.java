/*
 * REPLACEMENT: part of a small RADIUS codec after RFC 2865 and 2866, standing in for the RADIUS
 * packet library that the plug-ins were written against and that is not to be had.
 */
package cmg.protocols.radius;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A RADIUS packet: a request that is built and encoded, or a received packet that is read.
 */
public class RadiusPacket {

	private static final int ACCESS_REQUEST = 1;
	private static final int USER_PASSWORD = 2;
	private static final int HEADER_LENGTH = 20;
	private static final int MAX_LENGTH = 4096;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final int code;
	private final int identifier;
	private byte[] authenticator = new byte[16];
	private final List<RadiusPacketAttr> attributes = new ArrayList<RadiusPacketAttr>();
	private String secret;
	private byte[] data;

	/**
	 * Starts a request. An Access-Request gets 16 unpredictable octets as its Request
	 * Authenticator; any other code gets its authenticator in prepareRequestAuthenticator.
	 *
	 * @param code
	 *            the packet code
	 * @param identifier
	 *            the packet identifier, 0 to 255
	 * @param md
	 *            not needed here: the octets come from a SecureRandom
	 */
	public RadiusPacket(int code, int identifier, MessageDigest md) {
		this.code = code;
		this.identifier = identifier;
		if (ACCESS_REQUEST == code) {
			RANDOM.nextBytes(authenticator);
		}
	}

	/**
	 * Reads a received packet. Its length comes from its header; the octets after it are ignored.
	 *
	 * @param data
	 *            the received octets
	 * @throws InvalidPacketException
	 *             on fewer than 20 octets, a header length out of range, or an attribute that runs
	 *             past it
	 */
	public RadiusPacket(byte[] data) throws InvalidPacketException {
		if (data.length < HEADER_LENGTH) {
			throw new InvalidPacketException("A RADIUS packet has at least 20 octets, not " + data.length + ".");
		}
		int length = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
		if (length < HEADER_LENGTH || length > MAX_LENGTH || length > data.length) {
			throw new InvalidPacketException("The header length " + length + " is out of range for " + data.length + " octets.");
		}
		List<RadiusPacketAttr> read = RadiusPacketAttr.read(data, HEADER_LENGTH, length);
		if (null == read) {
			throw new InvalidPacketException("An attribute runs past the packet length " + length + ".");
		}
		for (RadiusPacketAttr attribute : read) {
			attributes.addAll(attribute.unpackVendorSpecific());
		}
		this.code = data[0] & 0xFF;
		this.identifier = data[1] & 0xFF;
		this.authenticator = Arrays.copyOfRange(data, 4, HEADER_LENGTH);
		this.data = Arrays.copyOf(data, length);
	}

	/**
	 * @param secret
	 *            the secret shared with the server
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * @param attribute
	 *            the attribute to add after the others
	 */
	public void addAttribute(RadiusPacketAttr attribute) {
		attributes.add(attribute);
	}

	/**
	 * @return the packet code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the packet identifier
	 */
	public int getId() {
		return identifier;
	}

	/**
	 * @return the 16 octets of the authenticator
	 */
	public byte[] getAuthenticator() {
		return authenticator.clone();
	}

	/**
	 * @return the attributes, in order
	 */
	public Enumeration<RadiusPacketAttr> getAttributes() {
		return Collections.enumeration(attributes);
	}

	/**
	 * @return the encoded packet: as received, or as prepareRequestAuthenticator made it
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Encodes the request. An Access-Request has its User-Password hidden with the secret (RFC
	 * 2865, section 5.2); any other code gets MD5(code, identifier, length, 16 zero octets,
	 * attributes, secret) as its authenticator (RFC 2866, section 3).
	 *
	 * @param md
	 *            an MD5 digest
	 * @throws IOException
	 *             where a value is too long for its attribute or the packet is over 4096 octets
	 */
	public void prepareRequestAuthenticator(MessageDigest md) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (RadiusPacketAttr attribute : attributes) {
			if (ACCESS_REQUEST == code && USER_PASSWORD == attribute.getType() && 0 == attribute.getVendorId()) {
				RadiusPacketAttr.write(body, USER_PASSWORD, hidePassword(md, attribute.getValue()));
			} else {
				attribute.encode(body);
			}
		}
		int length = HEADER_LENGTH + body.size();
		if (length > MAX_LENGTH) {
			throw new IOException("The packet has " + length + " octets, more than 4096.");
		}
		byte[] header = { (byte) code, (byte) identifier, (byte) (length >> 8), (byte) length };
		if (ACCESS_REQUEST != code) {
			authenticator = digest(md, header, new byte[16], body.toByteArray());
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header);
		packet.write(authenticator);
		body.writeTo(packet);
		data = packet.toByteArray();
	}

	/**
	 * @param md
	 *            an MD5 digest
	 * @param requestAuthenticator
	 *            the authenticator of the request this packet answers
	 * @return whether the authenticator is MD5(code, identifier, length, request authenticator,
	 *         attributes, secret)
	 */
	public boolean validateResponseAuthenticator(MessageDigest md, byte[] requestAuthenticator) {
		byte[] expected = digest(md, Arrays.copyOf(data, 4), requestAuthenticator,
				Arrays.copyOfRange(data, HEADER_LENGTH, data.length));
		return MessageDigest.isEqual(expected, authenticator);
	}

	private byte[] digest(MessageDigest md, byte[] header, byte[] requestAuthenticator, byte[] attributes) {
		md.reset();
		md.update(header);
		md.update(requestAuthenticator);
		md.update(attributes);
		md.update(secret.getBytes(StandardCharsets.UTF_8));
		return md.digest();
	}

	/**
	 * Pads the password to a multiple of 16 octets and XORs each block with MD5(secret, previous
	 * block), where the first previous block is the Request Authenticator.
	 */
	private byte[] hidePassword(MessageDigest md, byte[] password) throws IOException {
		if (password.length > 128) {
			throw new IOException("The User-Password has " + password.length + " octets, more than 128.");
		}
		byte[] hidden = Arrays.copyOf(password, Math.max(16, (password.length + 15) / 16 * 16));
		byte[] previous = authenticator;
		for (int block = 0; block < hidden.length; block += 16) {
			md.reset();
			md.update(secret.getBytes(StandardCharsets.UTF_8));
			md.update(previous);
			byte[] mask = md.digest();
			for (int i = 0; i < 16; i++) {
				hidden[block + i] ^= mask[i];
			}
			previous = Arrays.copyOfRange(hidden, block, block + 16);
		}
		return hidden;
	}
}
