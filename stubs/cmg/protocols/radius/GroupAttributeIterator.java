/*
 * REPLACEMENT: part of a small RADIUS codec after RFC 2865 and 2866, standing in for the RADIUS
 * packet library that the plug-ins were written against and that is not to be had.
 */
package cmg.protocols.radius;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Goes over the sub-attributes of a grouped attribute, in order.
 */
public class GroupAttributeIterator implements Enumeration<RadiusPacketAttr> {

	private final Iterator<RadiusPacketAttr> iterator;

	GroupAttributeIterator(List<RadiusPacketAttr> subAttributes) {
		iterator = subAttributes.iterator();
	}

	/**
	 * @return whether a sub-attribute is left
	 */
	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	/**
	 * @return the next sub-attribute
	 */
	@Override
	public RadiusPacketAttr nextElement() {
		return iterator.next();
	}
}
