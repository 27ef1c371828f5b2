/*
 * Sends RADIUS Access or Accounting requests built from an XML document and waits synchronously
 * for each reply, scoring the framework Result by the outcome. init() must run first: it checks
 * the mandatory arguments, opens the socket connection, stores the shared secret and prepares the
 * MD5 digest that exec() uses for request and response authenticators. exec() takes an identifier
 * from a counter shared by all instances, fills the packet from RequestData/Attribute elements,
 * records it in a table keyed by identifier, sends it, and uses that table to find the request
 * authenticator the reply is checked against.
 */
package cmg.tools.ffs.plugins.radius.radiusSynchronous;

import cmg.protocols.radius.GroupAttributeIterator;
import cmg.protocols.radius.InvalidPacketException;
import cmg.protocols.radius.RadiusPacket;
import cmg.protocols.radius.RadiusPacketAttr;
import cmg.stdapp.radius.RRPair;
import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Radius extends AbstractFramework {

	/**
	 * Created by init(); exec() sends and receives through it, and isSupportedRequest reads its
	 * typeOfSimulation.
	 */
	private RadiusSocketConnection radiusSocketConnection;

	private final static String XMLRootNode = "RequestData";

	private final static String XMLAttributeNode = "Attribute";

	/**
	 * Static, so every instance shares this counter, and atomic, so concurrent requests never get
	 * the same identifier. The first request gets identifier 1, and init() never resets it.
	 */
	private static final AtomicInteger ThreadSafeUniqueIdentifier = new AtomicInteger(1);

	/**
	 * Set by init(), for this instance alone.
	 */
	private String secret = "secret";

	private MessageDigest messageDigest;

	/**
	 * Static, and each init() assigns a new table, so every instance uses the table from the most
	 * recent init(). Entries are keyed by packet identifier and are never removed in this class.
	 */
	private static Map<Integer, RRPair> ResultTable;

	/**
	 * The argument keys that init() passes to checkMapWithVector together with the supplied map;
	 * getMandatoryArguments exposes the same list.
	 */
	private List<String> mandatoryArguments = new Vector<>();

	/**
	 * When true, exec() puts both packets in text form on the Result once a reply has been
	 * received and checked.
	 */
	private boolean shallLogDataInOut = false;

	public Radius() {
		super("cmg.tools.ffs.plugins.radius.Radius");
		mandatoryArguments.add("secret");
		mandatoryArguments.add("IPAddress");
	}

	// ----------------------------------------------------------------------------------------------------------------
	// //Initialize the Socket Connection and Message Digest
	// ----------------------------------------------------------------------------------------------------------------
	public void init(boolean shallLogDataInOut, Map<String, Object> arguments) throws Exception {
		checkMapWithVector(mandatoryArguments, arguments);
		this.shallLogDataInOut = shallLogDataInOut;

		String ipAddress = getValueFromKey("IPAddress", arguments).toString();
		secret = getValueFromKey("secret", arguments).toString();

		radiusSocketConnection = new RadiusSocketConnection(ipAddress, arguments);

		ResultTable = new Hashtable<Integer, RRPair>();

		try {
			// If MD5 is unavailable, only a warning is logged and messageDigest stays null, and
			// that null is what later packets and authenticator calls receive.
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException no) {
			logWarning("Not able to create a Radius Packet (Access) for Sending.");
		}

	}

	// ----------------------------------------------------------------------------------------------------------------
	// //Execute the Radius Simulation Instruction
	// ----------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public Result exec(Map<String, Object> data, Result result) {
		RadiusPacket requestRadiusPacket = null;
		RadiusPacket responseRadiusPacket = null;

		// RADIUS identifiers are a single byte; stop once the counter runs out
		if (ThreadSafeUniqueIdentifier.get() >= 255) {
			String msg = "Maximum limit for this Plug-in has been reached of 255 request from this socket and IP Address for RADIUS. No more request can be sent.";
			result.markAsException(msg);
			logWarning(msg);
			return result;
		}

		String requestType = getValueFromKey("RequestType", data);

		// A missing RequestType only logs a warning here; the RadiusRequest branch below then
		// marks the Result as Other because no packet was formed.
		if (requestType != null) {
			if (!isSupportedRequest(requestType)) {
				String reason = "This request type is not supported. Reason RequestType=" + requestType;
				logWarning(reason);
				result.markAsOther(reason);
				return result;
			}
			// A type can pass isSupportedRequest under COMBINED yet be neither ACCESS nor
			// ACCOUNTING, in which case this returns null and the check below rejects the request.
			requestRadiusPacket = getNewRadiusPacket(requestType);
		} else {
			logWarning(
					"No Request Found in the XML Configuration. Reason: Data:\"RequestType\" missing in the Request tag definition.");

		}

		if (data.containsKey("RadiusRequest")) {
			if (null == requestRadiusPacket) {
				// RequestType is missing, or names no type that a packet can be formed for
				result.markAsOther("No RADIUS packet formed for RequestType=" + requestType);
				return result;
			}
			Document xmlDocument = (Document) data.get("RadiusRequest");
			try {
				// Attribute errors are only logged, so the request still goes out with whatever
				// attributes were loaded.
				loadAttributesfromXML(xmlDocument, requestRadiusPacket);
			} catch (Exception e) {
				logWarning("Failed to load attributes from the XML Configuration File. Reason: " + e.getMessage());
			}
			try {
				// Runs after the attributes are added because the authenticator is kept in the
				// packet and read back later to validate the reply; for Accounting requests it is
				// an MD5 over the whole packet, attributes included.
				requestRadiusPacket.prepareRequestAuthenticator(this.messageDigest);
			} catch (IOException io) {
				logWarning("Failed to prepare a Request Radius Packet. [code=" + requestRadiusPacket.getCode()
						+ ", identifier=" + requestRadiusPacket.getId() + "]. Reason=" + io.getMessage());
				result.markAsFailed();
				return result;
			}

			RRPair rrPair = new RRPair();
			rrPair.setRequestPacket(requestRadiusPacket);

			// Registered before sending so the reply can be paired by identifier. A later request
			// with the same identifier replaces this entry.
			ResultTable.put(requestRadiusPacket.getId(), rrPair);

			logDebug("SENDING RADIUS PACKET (identifier = " + requestRadiusPacket.getId() + ", code="
					+ requestRadiusPacket.getCode() + " )");

			try {
				// Timing starts just before the send and stops once a reply arrives, so it covers
				// the round trip. On a send or receive failure, stop() is never reached.
				result.start();
				radiusSocketConnection.SendRadiusPacket(requestRadiusPacket);
			} catch (IOException io) {
				logWarning("FAILED to send RADIUS Packet [code=" + requestRadiusPacket.getCode() + ", identifier="
						+ requestRadiusPacket.getId() + "]. " + "Reason=" + io.getMessage());
				result.markAsFailed();
				return result;
			}

			try {
				responseRadiusPacket = radiusSocketConnection.ReceiveRadiusPacket(requestRadiusPacket.getCode());
				result.stop();
				responseRadiusPacket.setSecret(secret);

				logDebug("RADIUS PACKET RECEIVED (identifier = " + responseRadiusPacket.getId() + ", code = "
						+ responseRadiusPacket.getCode() + ")");
				// 16 bytes is the RADIUS authenticator length. This array is used as allocated
				// only when no stored request matches the reply.
				byte[] requestAuthenticatorForResponse = new byte[16];

				// Looked up by the reply's identifier, not the request's, so the reply is paired
				// with whichever request is stored under that identifier.
				rrPair = ResultTable.get(responseRadiusPacket.getId());

				if (rrPair != null) {
					logDebug("       >>SUCCESS in finding the Request RADIUS Packet for id=" + responseRadiusPacket.getId());
					rrPair.setResponsePacket(responseRadiusPacket);
					rrPair.setState(2);
					requestAuthenticatorForResponse = rrPair.getRequestPacket().getAuthenticator();
					ResultTable.put(responseRadiusPacket.getId(), rrPair);
				} else {
					// An unmatched reply is still recorded, without a request packet, under its
					// own identifier.
					logWarning("       >>FAILED to find the Request RADIUS Packet for id=" + responseRadiusPacket.getId());
					rrPair = new RRPair();
					rrPair.setResponsePacket(responseRadiusPacket);

					ResultTable.put(responseRadiusPacket.getId(), rrPair);
					rrPair.setState(2);
				}

				// Validation needs the matching request's authenticator. A mismatch is scored as
				// Other, not as a failure.
				if (responseRadiusPacket.validateResponseAuthenticator(this.messageDigest, requestAuthenticatorForResponse)) {
					logDebug("   >>Validated the Incoming Packet Correctly.");
					result.markAsOK();
				} else {
					logDebug("   >>FAILED to validate the Incoming Packet.");
					result.markAsOther();
				}

				if (shallLogDataInOut) {
					result.setOutgoingTrafficData(StringifyRadiusPacket(requestRadiusPacket));
					result.setIncommingTrafficData(StringifyRadiusPacket(responseRadiusPacket));
				}

			} catch (IOException io) {
				// Any IOException while receiving, a timeout included, is scored as Timeout.
				result.markAsTimeout();
				logWarning("FAILED to Receive RADIUS Response. In this thread I had just sent RADIUS Request [code="
						+ requestRadiusPacket.getCode() + ",Identifier=" + requestRadiusPacket.getId() + "]. Reason="
						+ io.getMessage());

			} catch (InvalidPacketException p) {
				String msg = "Packet received but not able to decode it.";
				result.markAsException(msg);
				logWarning(msg);
			}
		} else {
			// Reached when the data map has no RadiusRequest entry. In that case nothing is sent
			// and no identifier is consumed beyond the one a valid RequestType already took.
			result.markAsOther("No Request Response to process.");
			logWarning("No Radius Request found in the XML Configuration File. Therefore doing nothing.");
		}

		return result;
	}

	/**
	 * COMBINED accepts every type. Otherwise the type must match the simulation type, ignoring
	 * case; for example, simulation ACCOUNTING accepts "accounting" but rejects "ACCESS".
	 */
	private boolean isSupportedRequest(String requestType) {

		if (this.radiusSocketConnection.typeOfSimulation.compareToIgnoreCase("COMBINED") == 0) {
			return true;
		}
		if (requestType != null && requestType.compareToIgnoreCase(this.radiusSocketConnection.typeOfSimulation) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * RequestData must be the document element, since only the document's own children are
	 * searched, and Attribute elements must sit directly beneath it. A null document throws. A
	 * missing or repeated RequestData only logs a warning and leaves the packet without
	 * attributes.
	 */
	private void loadAttributesfromXML(Document XmlDocument, RadiusPacket requestRadiusPacket) throws Exception {

		if (null != XmlDocument) {
			List<NodeList> rootList = getNodes(XmlDocument, null, XMLRootNode);
			if (null != rootList) {
				if (1 == rootList.size()) {
					NodeList rootNodeList = rootList.get(0);

					List<NodeList> attributes = getNodes(XmlDocument, rootNodeList, XMLAttributeNode);
					if (null != attributes) {
						for (NodeList attributeNodeList : attributes) {
							// getNodes stores each Attribute element's getChildNodes() result, and
							// the code treats that list as the element itself to read its XML
							// attributes.
							Node attributeNode = (Node) attributeNodeList;
							try {
								// Any child node, including whitespace text, marks the element as
								// grouped. Only an element with no content at all is read as a
								// single attribute.
								if (0 < attributeNode.getChildNodes().getLength()) {

									// we have grouped Attributes
									logDebug("We have a Grouped Attribute.");
									// Unlike a single attribute, a grouped one requires vendor-id.
									// If it is absent, getNamedItem returns null and the catch
									// below skips this element.
									int vendorId = Integer.parseInt(
											attributeNode.getAttributes().getNamedItem("vendor-id").getNodeValue());
									String name = attributeNode.getAttributes().getNamedItem("name").getNodeValue();
									int type = Integer.parseInt(
											attributeNode.getAttributes().getNamedItem("type").getNodeValue());
									String datatype = attributeNode.getAttributes().getNamedItem("datatype")
											.getNodeValue();
									String value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();
									logDebug("Vendor Specific Attribute : vendorId=" + vendorId + " name=" + name
											+ " type=" + type + " datatype=" + datatype + " value=" + value);

									RadiusPacketAttr radiusPacketAttr;
									// An "integer" datatype parses value as an int, for example
									// value "12" gives 12. "string" keeps the text as is. Any
									// other datatype sends the value's bytes in the platform
									// default charset.
									if (datatype.compareToIgnoreCase("integer") == 0) {
										radiusPacketAttr = new RadiusPacketAttr(vendorId, type, Integer.parseInt(value));
									} else if (datatype.compareToIgnoreCase("string") == 0) {
										radiusPacketAttr = new RadiusPacketAttr(vendorId, type, value);
									} else {
										radiusPacketAttr = new RadiusPacketAttr(vendorId, type, value.getBytes());
									}

									// The sub-attributes are filled in before the parent is added
									// to the packet. An exception inside the group therefore
									// reaches the catch below, and the whole parent attribute is
									// left out.
									getGroupedAttributes(XmlDocument, radiusPacketAttr, attributeNode);
									requestRadiusPacket.addAttribute(radiusPacketAttr);

								} else {
									// else it is a single attribute
									int vendorId = 0; // default is 0
									Node vendorNode = attributeNode.getAttributes().getNamedItem("vendor-id");
									if (vendorNode != null) {
										vendorId = Integer.parseInt(vendorNode.getNodeValue());
									}
									String name = attributeNode.getAttributes().getNamedItem("name").getNodeValue();
									int type = Integer.parseInt(
											attributeNode.getAttributes().getNamedItem("type").getNodeValue());
									String datatype = attributeNode.getAttributes().getNamedItem("datatype")
											.getNodeValue();
									String value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();

									if (vendorId == 0) {
										logDebug("Standard Attribute : name=" + name + " type=" + type + " datatype="
												+ datatype + " value=" + value);
										if (datatype.compareToIgnoreCase("integer") == 0) {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, Integer.parseInt(value)));
										} else if (datatype.compareToIgnoreCase("string") == 0) {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, value));
										} else {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, value.getBytes()));
										}
									} else {
										logDebug("Vendor Specific Attribute : vendor-id=" + vendorId + " name=" + name + " type="
												+ type + " datatype=" + datatype + " value=" + value);
										if (datatype.compareToIgnoreCase("integer") == 0) {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type,
													Integer.parseInt(value)));
										} else if (datatype.compareToIgnoreCase("string") == 0) {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type, value));
										} else {
											requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type,
													value.getBytes()));
										}
									}
								}
							} catch (Exception e) {
								// Each element fails on its own: a missing XML attribute or an
								// unparsable number logs a warning, and the loop moves on to the
								// next Attribute element.
								logWarning("Error creating attribute: " + e.getMessage());
							}
						}
					} else {
						logWarning("Did not find any Attribute elements.");
					}
				} else {
					logWarning("The element <RequestData> can only exist once. Right now the element count is "
							+ rootList.size());
					for (int i = 0; i < rootList.size(); i++) {
						logDebug("Output = " + rootList.get(i).toString());
					}
				}
			} else {
				logWarning("The element <RequestData> must exist.");
			}
		} else {
			throw new Exception("Cannot build the request. XML document is null.");
		}
	}

	/**
	 * Recursively attaches the Attribute elements directly under attributeNode to
	 * radiusPacketAttr. Sub-attributes carry no vendor-id, only type, datatype and value.
	 * Exceptions are not caught here, so they reach the caller's per-element catch.
	 */
	private void getGroupedAttributes(Document XmlDocument, RadiusPacketAttr radiusPacketAttr, Node attributeNode) {

		List<NodeList> attributes = getNodes(XmlDocument, attributeNode.getChildNodes(), XMLAttributeNode);

		if (null != attributes) {
			for (NodeList attributeNodeList : attributes) {
				Node innerAttributeNode = (Node) attributeNodeList;
				// A sub-attribute with content becomes its own group: it is built, filled
				// recursively, and then added to the parent as one attribute.
				if (innerAttributeNode.getChildNodes().getLength() > 0) {
					// We have multiple sets of attributes

					int type = Integer
							.parseInt(innerAttributeNode.getAttributes().getNamedItem("type").getNodeValue());
					String datatype = innerAttributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
					String value = innerAttributeNode.getAttributes().getNamedItem("value").getNodeValue();

					RadiusPacketAttr innerRadiusPacketAttr;
					if (datatype.compareToIgnoreCase("integer") == 0) {
						innerRadiusPacketAttr = new RadiusPacketAttr(type, Integer.parseInt(value));
					} else if (datatype.compareToIgnoreCase("string") == 0) {
						innerRadiusPacketAttr = new RadiusPacketAttr(type, value);
					} else {
						innerRadiusPacketAttr = new RadiusPacketAttr(type, value.getBytes());
					}
					logDebug("    Multiple Grouped Attribute: type=" + type + " value=" + value);

					getGroupedAttributes(XmlDocument, innerRadiusPacketAttr, innerAttributeNode);
					radiusPacketAttr.addGroupedAttr(innerRadiusPacketAttr);

				} else {
					// single attribute

					int type = Integer
							.parseInt(innerAttributeNode.getAttributes().getNamedItem("type").getNodeValue());
					String datatype = innerAttributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
					String value = innerAttributeNode.getAttributes().getNamedItem("value").getNodeValue();
					logDebug("    Single Grouped Attribute: type=" + type + " value=" + value);

					if (datatype.compareToIgnoreCase("integer") == 0) {
						// A leaf sub-attribute is added by type and value directly, with the same
						// datatype rules as top-level attributes.
						radiusPacketAttr.addGroupedAttr(type, Integer.parseInt(value));
					} else if (datatype.compareToIgnoreCase("string") == 0) {
						radiusPacketAttr.addGroupedAttr(type, value);
					} else {
						radiusPacketAttr.addGroupedAttr(type, value.getBytes());
					}

				}
			}
		}
	}

	/**
	 * Returns the child lists of the elements named nodename among nodelist, or among the
	 * document's top-level children when nodelist is null. Only direct children are scanned. The
	 * result is an empty list when nothing matches, and null only when document is null.
	 */
	private static List<NodeList> getNodes(Document document, NodeList nodelist, String nodename) {
		if (null != document) {
			List<NodeList> list = new ArrayList<NodeList>();

			if (null == nodelist) {
				nodelist = document.getChildNodes();
			}

			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				if (Node.ELEMENT_NODE == node.getNodeType() && node.getNodeName().equals(nodename)) {
					NodeList childlist = node.getChildNodes();
					list.add(childlist);
				}
			}

			return list;
		} else {
			return null;
		}
	}

	/**
	 * Codes 1 and 4 are the RADIUS Access-Request and Accounting-Request codes. Each formed packet
	 * takes one identifier from the shared counter, while an unrecognised type returns null
	 * without taking one.
	 */
	private RadiusPacket getNewRadiusPacket(String requestType) {
		RadiusPacket requestRadiusPacket = null;
		if (requestType.compareToIgnoreCase("ACCESS") == 0) {
			requestRadiusPacket = new RadiusPacket(1, ThreadSafeUniqueIdentifier.getAndIncrement(), this.messageDigest);
			logDebug("Formed a new Access Radius Packet [code=" + requestRadiusPacket.getCode() + ", identifier="
					+ requestRadiusPacket.getId() + "]");
			requestRadiusPacket.setSecret(secret);
		} else if (requestType.compareToIgnoreCase("ACCOUNTING") == 0) {
			requestRadiusPacket = new RadiusPacket(4, ThreadSafeUniqueIdentifier.getAndIncrement(), this.messageDigest);
			logDebug("Formed a new Accounting Radius Packet [code=" + requestRadiusPacket.getCode() + ", identifier="
					+ requestRadiusPacket.getId() + "]");
			requestRadiusPacket.setSecret(secret);
		} else {
			logWarning("Not aware of the Request Type. Reason: Data:\"RequestType\" = " + requestType);
		}
		return requestRadiusPacket;
	}

	/**
	 * Builds three bracketed lines: code, identifier and data length; the authenticator bytes;
	 * then the attributes. For example, a standard attribute of type 4 whose getLongValue returns
	 * 7 prints as {4,7}.
	 */
	private String StringifyRadiusPacket(RadiusPacket radiusPacket) {
		try {
			Enumeration<RadiusPacketAttr> attributes = radiusPacket.getAttributes();
			String radiusPacketAsString = "    [ " + radiusPacket.getCode() + "," + radiusPacket.getId() + ","
					+ radiusPacket.getData().length + " ]\n";
			radiusPacketAsString = radiusPacketAsString + "    [ " + getByteString(radiusPacket.getAuthenticator())
					+ " ]\n";
			radiusPacketAsString = radiusPacketAsString + "    [ ";
			while (attributes.hasMoreElements()) {

				RadiusPacketAttr attr = attributes.nextElement();
				Object attrValue;
				try {
					// The numeric reading is tried first; if getLongValue throws, the value is
					// printed through getStringValue.
					attrValue = attr.getLongValue();
				} catch (Exception e) {
					attrValue = attr.getStringValue();
				}

				Object groupAttrValue;

				if (attr.getVendorId() != 0) {
					// Vendor attributes of types 1, 9 and 10 are printed as groups. For example,
					// vendor 42 type 9 with one sub-attribute (3,"x") prints as {VendorId=42,9(
					// 3,x )}.
					switch (attr.getType()) {
					case 1:
					case 9:
					case 10:
						// We have a Grouped Attribute
						radiusPacketAsString = radiusPacketAsString + "{VendorId=" + attr.getVendorId() + ","
								+ attr.getType();
						GroupAttributeIterator iterator = attr.getSubAttributeIterator();
						while (iterator.hasMoreElements()) {
							RadiusPacketAttr groupAttr = iterator.nextElement();
							try {
								groupAttrValue = groupAttr.getLongValue();
							} catch (Exception e) {
								groupAttrValue = groupAttr.getStringValue();
							}
							// A sub-attribute of type 5 is expanded one level further, with each
							// of its members printed in its own parentheses inside it.
							if (groupAttr.getType() == 5) {
								radiusPacketAsString = radiusPacketAsString + "( " + groupAttr.getType();

								GroupAttributeIterator innerIterator = groupAttr.getSubAttributeIterator();
								while (innerIterator.hasMoreElements()) {
									RadiusPacketAttr innerAttr = innerIterator.nextElement();
									try {
										groupAttrValue = innerAttr.getLongValue();
									} catch (Exception e) {
										groupAttrValue = innerAttr.getStringValue();
									}
									radiusPacketAsString = radiusPacketAsString + "( " + innerAttr.getType() + ","
											+ groupAttrValue.toString() + " )";
								}
							} else {
								radiusPacketAsString = radiusPacketAsString + "( " + groupAttr.getType() + ","
										+ groupAttrValue.toString();
							}
							radiusPacketAsString = radiusPacketAsString + " )";
						}
						break;
					default:
						// We have a Simple Attribute
						radiusPacketAsString = radiusPacketAsString + "{VendorId=" + attr.getVendorId() + ","
								+ attr.getType() + "," + attrValue.toString();
					}
					radiusPacketAsString = radiusPacketAsString + "}";
				} else {
					radiusPacketAsString = radiusPacketAsString + "{" + attr.getType() + "," + attrValue.toString()
							+ "}";

				}
			}
			radiusPacketAsString = radiusPacketAsString + " ]\n";
			return radiusPacketAsString;
		} catch (Exception e) {
			logWarning("Not able to convert Radius Packet into String form for logging.");
			return "Not able to convert Radius Packet into String form for logging.";
		}
	}

	/**
	 * Prints each byte as an unsigned decimal followed by a space. The 0xff mask turns byte -1
	 * into 255, so {1, -1} becomes "1 255 ".
	 */
	private static String getByteString(byte[] bytes) {

		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int byteValue = bytes[i] & 0xff;
			strBuf.append(byteValue).append(" ");
		}
		return strBuf.toString();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// //Termination of the Radius Simulator
	// ----------------------------------------------------------------------------------------------------------------
	public void terminate() {
		// Delegates shutdown to the connection created in init(), so init() must have run before
		// this is called.
		this.radiusSocketConnection.terminate();
		logDebug(toString() + ": Method terminate() called.");
	}

	// ----------------------------------------------------------------------------------------------------------------
	// //String representation of the Radius Simulator
	// ----------------------------------------------------------------------------------------------------------------
	public String toString() {
		return "Radius Simulator Plug-in";
	}

	public List<String> getMandatoryArguments() {
		return mandatoryArguments;
	}
}
