/*
 * REPLACEMENT: part of a small RADIUS codec after RFC 2865 and 2866, standing in for the RADIUS
 * packet library that the plug-ins were written against and that is not to be had.
 */
package cmg.protocols.radius;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RADIUS attribute. A vendor id other than 0 makes it a Vendor-Specific attribute (type 26). An
 * attribute that has sub-attributes sends them, each as type, length, value, as its value.
 */
public class RadiusPacketAttr {

	private static final int VENDOR_SPECIFIC = 26;

	private final int vendorId;
	private final int type;
	private final byte[] value;
	private final List<RadiusPacketAttr> subAttributes = new ArrayList<RadiusPacketAttr>();

	/**
	 * @param type
	 *            the attribute type
	 * @param value
	 *            the value, sent as 4 octets big-endian
	 */
	public RadiusPacketAttr(int type, int value) {
		this(0, type, value);
	}

	/**
	 * @param type
	 *            the attribute type
	 * @param value
	 *            the value, sent as its UTF-8 octets
	 */
	public RadiusPacketAttr(int type, String value) {
		this(0, type, value);
	}

	/**
	 * @param type
	 *            the attribute type
	 * @param value
	 *            the value's octets
	 */
	public RadiusPacketAttr(int type, byte[] value) {
		this(0, type, value);
	}

	/**
	 * @param vendorId
	 *            the vendor id, 0 for a standard attribute
	 * @param type
	 *            the attribute type, or the vendor type
	 * @param value
	 *            the value, sent as 4 octets big-endian
	 */
	public RadiusPacketAttr(int vendorId, int type, int value) {
		this(vendorId, type, ByteBuffer.allocate(4).putInt(value).array());
	}

	/**
	 * @param vendorId
	 *            the vendor id, 0 for a standard attribute
	 * @param type
	 *            the attribute type, or the vendor type
	 * @param value
	 *            the value, sent as its UTF-8 octets
	 */
	public RadiusPacketAttr(int vendorId, int type, String value) {
		this(vendorId, type, value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param vendorId
	 *            the vendor id, 0 for a standard attribute
	 * @param type
	 *            the attribute type, or the vendor type
	 * @param value
	 *            the value's octets
	 */
	public RadiusPacketAttr(int vendorId, int type, byte[] value) {
		this.vendorId = vendorId;
		this.type = type;
		this.value = value;
	}

	/**
	 * Adds a sub-attribute.
	 *
	 * @param type
	 *            its type
	 * @param value
	 *            its value, as 4 octets big-endian
	 */
	public void addGroupedAttr(int type, int value) {
		addGroupedAttr(new RadiusPacketAttr(type, value));
	}

	/**
	 * Adds a sub-attribute.
	 *
	 * @param type
	 *            its type
	 * @param value
	 *            its value, as UTF-8 octets
	 */
	public void addGroupedAttr(int type, String value) {
		addGroupedAttr(new RadiusPacketAttr(type, value));
	}

	/**
	 * Adds a sub-attribute.
	 *
	 * @param type
	 *            its type
	 * @param value
	 *            its value's octets
	 */
	public void addGroupedAttr(int type, byte[] value) {
		addGroupedAttr(new RadiusPacketAttr(type, value));
	}

	/**
	 * Adds a sub-attribute, which may have sub-attributes of its own.
	 *
	 * @param attribute
	 *            the sub-attribute; its vendor id is not sent
	 */
	public void addGroupedAttr(RadiusPacketAttr attribute) {
		subAttributes.add(attribute);
	}

	/**
	 * @return the sub-attributes, read from the value as type, length, value triples
	 * @throws IllegalStateException
	 *             where a sub-attribute runs past the value
	 */
	public GroupAttributeIterator getSubAttributeIterator() {
		byte[] data = sentValue();
		List<RadiusPacketAttr> read = read(data, 0, data.length);
		if (null == read) {
			throw new IllegalStateException("A sub-attribute runs past the value of attribute " + type + ".");
		}
		return new GroupAttributeIterator(read);
	}

	/**
	 * @return the attribute type, or the vendor type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the vendor id, 0 for a standard attribute
	 */
	public int getVendorId() {
		return vendorId;
	}

	/**
	 * @return the value read as UTF-8
	 */
	public String getStringValue() {
		return new String(sentValue(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the value read as an unsigned number
	 * @throws NumberFormatException
	 *             where the value is not exactly 4 octets
	 */
	public long getLongValue() {
		byte[] data = sentValue();
		if (4 != data.length) {
			throw new NumberFormatException("The value of attribute " + type + " has " + data.length + " octets, not 4.");
		}
		return ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
	}

	/**
	 * @return the value as it is sent: the encoded sub-attributes where there are any
	 * @throws IOException
	 *             where a sub-attribute's value is too long for its length octet
	 */
	byte[] getValue() throws IOException {
		if (subAttributes.isEmpty()) {
			return value;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RadiusPacketAttr subAttribute : subAttributes) {
			write(out, subAttribute.type, subAttribute.getValue());
		}
		return out.toByteArray();
	}

	private byte[] sentValue() {
		try {
			return getValue();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the attribute as it goes into a packet, a vendor attribute inside a Vendor-Specific
	 * one.
	 */
	void encode(ByteArrayOutputStream out) throws IOException {
		if (0 == vendorId) {
			write(out, type, getValue());
			return;
		}
		ByteArrayOutputStream vendor = new ByteArrayOutputStream();
		vendor.write(ByteBuffer.allocate(4).putInt(vendorId).array());
		write(vendor, type, getValue());
		write(out, VENDOR_SPECIFIC, vendor.toByteArray());
	}

	/**
	 * Writes type, length and value.
	 *
	 * @throws IOException
	 *             where the value does not fit in 253 octets
	 */
	static void write(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
		if (value.length > 253) {
			throw new IOException("The value of attribute " + type + " has " + value.length + " octets, more than 253.");
		}
		out.write(type);
		out.write(value.length + 2);
		out.write(value);
	}

	/**
	 * Reads the type, length, value triples in data from octet from up to octet to.
	 *
	 * @return the attributes, or null where one runs past octet to
	 */
	static List<RadiusPacketAttr> read(byte[] data, int from, int to) {
		List<RadiusPacketAttr> attributes = new ArrayList<RadiusPacketAttr>();
		while (from < to) {
			int length = from + 1 < to ? data[from + 1] & 0xFF : 0;
			if (length < 2 || from + length > to) {
				return null;
			}
			attributes.add(new RadiusPacketAttr(data[from] & 0xFF, Arrays.copyOfRange(data, from + 2, from + length)));
			from += length;
		}
		return attributes;
	}

	/**
	 * @return the vendor attributes that a received Vendor-Specific attribute holds, or this
	 *         attribute alone where it is no such one
	 */
	List<RadiusPacketAttr> unpackVendorSpecific() {
		List<RadiusPacketAttr> inner = VENDOR_SPECIFIC == type && value.length > 4 ? read(value, 4, value.length) : null;
		if (null == inner) {
			return List.of(this);
		}
		int vendor = ByteBuffer.wrap(value).getInt();
		List<RadiusPacketAttr> unpacked = new ArrayList<RadiusPacketAttr>();
		for (RadiusPacketAttr attribute : inner) {
			unpacked.add(new RadiusPacketAttr(vendor, attribute.type, attribute.value));
		}
		return unpacked;
	}
}
