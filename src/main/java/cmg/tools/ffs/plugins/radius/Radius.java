package cmg.tools.ffs.plugins.radius;

import cmg.protocols.radius.GroupAttributeIterator;
import cmg.protocols.radius.InvalidPacketException;
import cmg.protocols.radius.RadiusPacket;
import cmg.protocols.radius.RadiusPacketAttr;
import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Radius extends AbstractFramework {

	private DatagramSocket[] socket;
	private RadiusListener[] listener;

	private MessageDigest md;

	private Vector<String> mandatoryArguments;
	private Vector<String> mandatoryData;

	private Map<Integer, Result> resultQueue = new HashMap<Integer, Result>();
	private Map<Integer, RadiusPacket> requestQueue = new HashMap<Integer, RadiusPacket>();

	private int numberOfPorts = 5;
	private BlockingQueue<Integer> identifierPool = new LinkedBlockingQueue<Integer>();

	private int accountingServerPort = 1813;
	private int accessServerPort = 1812;

	private InetAddress serverAddress;
	private int globalTimeout = 5000;
	private String simulationType = "COMBINED";

	private boolean raValidation = true;

	public String secret = "secret";

	private static final String XMLRootNode = "RequestData";
	private static final String XMLAttributeNode = "Attribute";

	public boolean logInOutData = false;

	public Radius() {
		super("cmg.tools.ffs.plugins.radiusscap.Radius");

		mandatoryArguments = new Vector<String>();
		mandatoryArguments.add("secret");
		mandatoryArguments.add("IPAddress");
		mandatoryArguments.add("SimulateType");
		mandatoryArguments.add("TimeOut");
		mandatoryArguments.add("NumberOfPorts");
		mandatoryArguments.add("RaValidation");

		mandatoryData = new Vector<String>();
		mandatoryData.add("RequestType");
		mandatoryData.add("RadiusRequest");
	}

	/**
	 * Initializes the plugin from the given arguments.
	 *
	 * @param logData
	 *            the log input and output data
	 * @param arguments
	 *            the plugin arguments
	 * @throws Exception
	 */
	public void init(boolean logData, Map<String, Object> arguments) throws Exception {
		logInOutData = logData;

		// check if all mandatory arguments have been passed
		checkMapWithVector(mandatoryArguments, arguments);

		this.simulationType = (String) arguments.get("SimulateType");
		// Only the ports of the simulated type are read, and those are required; COMBINED needs
		// both. An unrecognised SimulateType leaves the defaults 1812 and 1813, and
		// isSupportedRequest then rejects every request type that differs from it.
		if (this.simulationType.compareToIgnoreCase("COMBINED") == 0) {
			this.accountingServerPort = getIntValue(arguments, "AccountingServerPort");
			this.accessServerPort = getIntValue(arguments, "AccessServerPort");
		} else if (this.simulationType.compareToIgnoreCase("ACCESS") == 0) {
			this.accessServerPort = getIntValue(arguments, "AccessServerPort");
		} else if (this.simulationType.compareToIgnoreCase("ACCOUNTING") == 0) {
			this.accountingServerPort = getIntValue(arguments, "AccountingServerPort");
		}

		// Any value other than "true", ignoring case, disables response authenticator validation.
		this.raValidation = Boolean.parseBoolean(arguments.get("RaValidation").toString());

		/*
		 * Connect to a server for the different number of ports available to
		 * send and listen
		 */
		this.serverAddress = InetAddress.getByName((String) arguments.get("IPAddress"));
		// TimeOut is in milliseconds. It bounds both identifier allocation in exec and each
		// receive on the sockets.
		this.globalTimeout = Integer.parseInt((String) arguments.get("TimeOut"));
		this.numberOfPorts = Integer.parseInt((String) arguments.get("NumberOfPorts"));
		this.md = MessageDigest.getInstance("MD5");

		// There is one socket and one listener per port. Entry i is bound to SimulatorStartPort +
		// i, and i is the port index encoded in every identifier.
		this.socket = new DatagramSocket[this.numberOfPorts];
		this.listener = new RadiusListener[this.numberOfPorts];

		int simulatorStartPort = getIntValue(arguments, "SimulatorStartPort");
		this.numberOfPorts = getIntValue(arguments, "NumberOfPorts");

		for (int i = 0; i < this.numberOfPorts; i++) {
			try {
				this.socket[i] = new DatagramSocket((simulatorStartPort + i));
			} catch (SocketException e) {
				// close the listeners, and so the sockets, of the ports already bound
				for (int j = 0; j < i; j++) {
					listener[j].close();
				}
				throw e;
			}
			logDebug("Listening on port: " + (simulatorStartPort + i));
			this.socket[i].setSoTimeout(globalTimeout); // to handle packet loss
			listener[i] = new RadiusListener(this, this.socket[i], i, // QueueNumber
			                                                          // also
			                                                          // represents
			                                                          // the
			                                                          // index
			                                                          // of the
			                                                          // Port
					this.raValidation);
		}

		// The pool size depends on numberOfPorts, so it is filled only after that value is parsed.
		prepareIdentiferPool();
		// Every packet built in exec and every response parsed in analyzePacket takes this secret.
		this.secret = arguments.get("secret").toString();
	}

	/**
	 * Exec.
	 *
	 * @param data
	 *            the data
	 * @param result
	 *            the result
	 * @return the result
	 */
	public Result exec(Map<String, Object> data, Result result) {
		// check if all mandatory data have been passed
		try {
			checkMapWithVector(this.mandatoryData, data);
		} catch (Exception e) {
			String message = exceptionMessage(e);
			logWarning(message);
			result.markAsException(message);
			return result;
		}

		// Allocate a Unique Identifier
		int uniqueIdentifier = -1;
		try {

			try {
				// -1 means all numberOfPorts * 255 identifiers are held by requests that are still
				// waiting.
				uniqueIdentifier = getNextIdentifier(this.globalTimeout);
				if (-1 == uniqueIdentifier) {
					String message = "Can not allocate a free uniqueIdentifier. Try to allocate more sockets.";
					logWarning(message);
					result.markAsException(message);
					return result;
				}
				logDebug("New Unique Identifier received for sending next packet = " + uniqueIdentifier);
			} catch (InterruptedException e1) {
				String message = exceptionMessage(e1);
				logWarning(message);
				result.markAsException(message);
				return result;
			}

			// Find out what kind of request are we dealing with!
			// Note: Accounting Request is RadiusPacket code = 4 and Access is
			// RadiusPacket Code = 1;
			String requestType = (String) data.get("RequestType");

			if (!isSupportedRequest(requestType)) {
				String reason = "This request type is not supported. Reason RequestType=" + requestType;
				logWarning(reason);
				result.markAsOther(reason);
				identifierPool.add(uniqueIdentifier);
				return result;
			}

			RadiusPacket requestRadiusPacket = null;
			/*
			 * Form the Values for the Radius Packet One value is the Packet
			 * Identifier that will be the Port location and the Port Identifier
			 * where the Packet has be sent to generate a Unique Identifier and
			 * One valued is Code that determines the type of Request
			 */
			synchronized (this.md) {
				// MessageDigest is not thread-safe, and this one instance is shared by all exec
				// calls and by response validation, so every use holds its monitor.
				requestRadiusPacket = getNewRadiusPacket(requestType, getPortIdentifier(uniqueIdentifier));
			}

			// Fill the Packet with Attributes from the XML configuration file
			Document xmlDocument = (Document) data.get("RadiusRequest");
			try {
				loadAttributesfromXML(xmlDocument, requestRadiusPacket);
			} catch (Exception e) {
				String message = "Failed to load attributes from the XML Configuration File. Reason: " + exceptionMessage(e);
				logWarning(message);
				result.markAsException(message);
				identifierPool.add(uniqueIdentifier);
				return result;
			}

			// Now Prepare the Packet For Sending
			try {
				synchronized (this.md) {
					requestRadiusPacket.prepareRequestAuthenticator(this.md);
				}
			} catch (IOException io) {
				logWarning("Failed to prepare a Request Radius Packet. [code=" + requestRadiusPacket.getCode() + ", Packet Identifier="
						+ requestRadiusPacket.getId() + "]. Reason=" + exceptionMessage(io));
			}

			if (this.logInOutData) {
				result.setOutgoingTrafficData(stringifyRadiusPacket(requestRadiusPacket));
			}

			boolean waitForCallback;

			synchronized (this) {
				// Add Result Reference Object and Request for response
				// validation in the order of the queue number
				if (!this.resultQueue.containsKey(uniqueIdentifier)) {
					// Both maps are guarded by this object's monitor, the same lock taken by the
					// synchronized getters that analyzePacket uses. An identifier that is already
					// present is left untouched and only logged.
					this.resultQueue.put(uniqueIdentifier, result);
					this.requestQueue.put(uniqueIdentifier, requestRadiusPacket);
					logDebug("Unqiue Identifier=" + uniqueIdentifier + "[Radius Packet Id=" + requestRadiusPacket.getId() + "] added to the request and result queue.");
				} else {
					logDebug("ERROR: resultQueue already has request at this number : " + uniqueIdentifier);
				}
			}

			/*
			 * Start, send and wait while holding the result's monitor, so the
			 * response handling cannot change the result before we are waiting
			 * for it.
			 */
			synchronized (result) {

				result.start();

				waitForCallback = sendPacket(requestRadiusPacket, uniqueIdentifier);

				if (waitForCallback) {
					try {
						/*
						 * Release the monitor and wait until the response
						 * handling, or a receive timeout on this port, notifies
						 * the result.
						 */
						result.wait();
						result.stop();

					} catch (Exception e) {
						logDebug("Request (uniqueIdentifier: " + uniqueIdentifier + ") interrupted.");
					}
				} else {
					result.markAsFailed("Failed to send the request having Unique Identifier=" + uniqueIdentifier);
					result.stop();
				}
			}
			/*
			 * No longer waiting for a response: remove the entries so a late
			 * response for this identifier finds nothing.
			 */
			synchronized (this) {
				this.resultQueue.remove(uniqueIdentifier);
				this.requestQueue.remove(uniqueIdentifier);
			}

			// The identifier goes back to the pool only after both map entries are removed, so a
			// later request that takes the same identifier never finds this request's entries
			// still registered.
			identifierPool.add(uniqueIdentifier);
			return result;

		} catch (Exception e) {
			String message = exceptionMessage(e);
			logWarning(message);
			result.markAsException(message);
			if (-1 != uniqueIdentifier) {
				identifierPool.add(uniqueIdentifier);
			}
		}

		return result;
	}

	/**
	 * Returns false when the packet can't be sent, so exec marks it failed and waits for no
	 * response; true otherwise.
	 */
	private boolean sendPacket(RadiusPacket requestRadiusPacket, int uniqueIdentifier) {
		/*
		 * Now send the packets: We know the Unique Identifier which also
		 * represents the Port Number Generate the Datagram Packet. Hence we
		 * know the source and Destination of the Socket.
		 */

		int serverPort = 0;
		// code 1 = Access Request, code 4 = Accounting Request
		if (requestRadiusPacket.getCode() == 1) {
			serverPort = this.accessServerPort;
		} else if (requestRadiusPacket.getCode() == 4) {
			serverPort = this.accountingServerPort;
		}

		DatagramSocket socket = null;

		try {
			// prepare packet.
			DatagramPacket dp = createDatagramPacket(requestRadiusPacket, serverPort);

			// Pick the socket that belongs to this identifier
			socket = getSocket(uniqueIdentifier);
			logDebug("SENDING RADIUS PACKET unique id=" + uniqueIdentifier + ", on port =" + socket.getLocalPort());

			if (null != socket) {
				socket.send(dp);
			}

		} catch (Exception e) {
			// Whether the socket was closed or the send failed, no response will come.
			logWarning("Failed to send [RADIUS Packet ID=" + requestRadiusPacket.getId() + "] having Unique Identifier=" + uniqueIdentifier +
			           " Reason: " + exceptionMessage(e));

			return false;
		}

		return true;
	}

	/**
	 * Terminates the plugin.
	 */
	public void terminate() {
		logInfo(
		        "Terminating. Trying to close " + listener.length + " listeners...Please wait...");
		if (listener.length > 0) {
			logDebug("listener length=" + listener.length + " while nos of ports=" + this.numberOfPorts);
			for (int i = 0; i < listener.length; i++) {
				listener[i].close();
				listener[i] = null; // drop the reference to the closed listener
			}
		}
		// After this the pool is null, so exec and getNextIdentifier can no longer be used.
		identifierPool.clear();
		listener = null;
		identifierPool = null;
		logInfo("Finished the terminate method.");
	}

	// ========================================================================

	/**
	 * Gets the result reference.
	 *
	 * @param identifierID
	 *            the identifier id
	 * @return the result reference
	 */
	public synchronized Result getResultReference(int identifierID) {
		return resultQueue.get(identifierID);
	}

	/**
	 * Gets the request radius packet reference.
	 *
	 * @param identifierID
	 *            the identifier id
	 * @return the request radius packet reference
	 */
	public synchronized RadiusPacket getRequestRadiusPacketReference(int identifierID) {
		return requestQueue.get(identifierID);
	}

	/**
	 * Gets the next identifier.
	 *
	 * @param timeout
	 *            the timeout
	 * @return the next identifier
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public int getNextIdentifier(long timeout) throws InterruptedException {

		// Waits at most timeout milliseconds; a null from poll means no identifier came free in
		// time.
		Integer nextIdentifier = identifierPool.poll(timeout, TimeUnit.MILLISECONDS);

		if (null != nextIdentifier) {
			return nextIdentifier;
		}

		return -1;
	}

	/**
	 * Gets the socket.
	 *
	 * @param identifier
	 *            the identifier
	 * @return the socket
	 * @throws Exception
	 *             the exception
	 */
	public DatagramSocket getSocket(int identifier) throws Exception {
		// This is the inverse of getUniqueIdentifier. Pool identifiers stay below numberOfPorts *
		// 255, so the index always falls inside the socket array. Example: 520 / 255 = 2.
		int portIdentifier = identifier / 255;
		logDebug("Getting Port identifier = " + portIdentifier);
		return this.socket[portIdentifier];
	}

	/**
	 * Creates the datagram packet.
	 *
	 * @param packet
	 *            the packet
	 * @return the datagram packet
	 * @throws Exception
	 *             the exception
	 */
	public DatagramPacket createDatagramPacket(RadiusPacket packet, int serverPort) throws Exception {
		return new DatagramPacket(packet.getData(), packet.getData().length, this.serverAddress, serverPort);
	}

	/**
	 * Gets the new radius packet.
	 *
	 * @param requestType
	 *            the request type
	 * @return the new radius packet
	 */
	private RadiusPacket getNewRadiusPacket(String requestType, int identifier) {
		RadiusPacket requestRadiusPacket = null;

		if (requestType.compareToIgnoreCase("ACCESS") == 0) {
			// The identifier passed in is the 0..254 packet id, not the unique identifier.
			requestRadiusPacket = new RadiusPacket(1, identifier, this.md);
			logDebug("Formed a new Access Radius Packet [code=" + requestRadiusPacket.getCode() + ", identifier=" + requestRadiusPacket.getId() + "]");
			requestRadiusPacket.setSecret(this.secret);
		} else if (requestType.compareToIgnoreCase("ACCOUNTING") == 0) {
			requestRadiusPacket = new RadiusPacket(4, identifier, this.md);
			logDebug("Formed a new Accounting Radius Packet [code=" + requestRadiusPacket.getCode() + ", identifier=" + requestRadiusPacket.getId() + "]");
			requestRadiusPacket.setSecret(this.secret);
		} else {
			logWarning("Not aware of the Request Type. Reason: Data:\"RequestType\" = " + requestType);
		}

		return requestRadiusPacket;
	}

	/**
	 * Gets the int value.
	 *
	 * @param arguments
	 *            the arguments
	 * @param key
	 *            the key
	 * @return the int value
	 * @throws Exception
	 *             the exception
	 */
	private int getIntValue(Map<String, Object> arguments, String key) throws Exception {
		try {
			// A missing key or a non-String value also fails here and is reported as the same
			// parse error.
			return Integer.parseInt((String) arguments.get(key));
		} catch (Exception e) {
			throw new Exception("Can not parse the key <" + key + "> with the value " + arguments.get(key) + " to an Integer.");
		}
	}

	/**
	 * Loads the attributes found under the single <RequestData> element into
	 * the request packet. Attributes with child elements become grouped
	 * attributes.
	 *
	 * @param XmlDocument
	 *            the xml document
	 * @param requestRadiusPacket
	 *            the request radius packet
	 * @throws Exception
	 *             the exception
	 */
	private void loadAttributesfromXML(Document XmlDocument, RadiusPacket requestRadiusPacket) throws Exception {
		if (null == XmlDocument) {
			throw new Exception("Cannot build the request. XML document is null.");
		}

		/*
		 * get the "RequestData" node. This should only ever exist once. Isolate
		 * it
		 */
		List<NodeList> rootList = getNodes(XmlDocument, null, XMLRootNode);

		if (null == rootList) {
			logWarning("The element <" + XMLRootNode + "> must exist.");
		} else if (1 != rootList.size()) {
			// getNodes returns an empty list rather than null, so a missing <RequestData> reaches
			// this branch with a count of 0.
			throw new Exception("The element <" + XMLRootNode + "> can only exist once. Right now the element count is " + rootList.size());
		} else {
			// get the attributes under <RequestData>
			NodeList rootNodeList = rootList.get(0);
			List<NodeList> attributes = getNodes(XmlDocument, rootNodeList, XMLAttributeNode);

			if (null == attributes) {
				logWarning("Did not find any " + XMLAttributeNode + " elements.");
			} else {
				for (NodeList attributeNodeList : attributes) {
					// getNodes returns child lists, and this cast relies on the child list being
					// the element node itself. The cast is outside the per-attribute try, so a
					// failing cast ends the whole load.
					Node attributeNode = (Node) attributeNodeList;
					try {
						// We first create the root of an attribute.
						RadiusPacketAttr radiusPacketAttr = addRadiusAttributeFromXML(attributeNode.getAttributes());

						/*
						 * If childNodes is not equal to zero then we have a
						 * grouped attribute to handle else we can simply add as
						 * radiusPacketAttr
						 */
						if (attributeNode.getChildNodes().getLength() > 0) {
							logDebug("We have a Grouped Attribute.");
							// Any child node counts here, including whitespace text. An element
							// with only whitespace inside becomes a grouped attribute with no
							// sub-attributes, since only element children named Attribute are
							// added.
							getGroupedAttributes(XmlDocument, radiusPacketAttr, attributeNode);
						}

						requestRadiusPacket.addAttribute(radiusPacketAttr);
					} catch (Exception e) {
						// A failure in one attribute, including one deep inside a group, drops
						// that whole top-level attribute. The remaining attributes are still
						// added.
						logWarning("Error creating attribute: " + exceptionMessage(e));
					}
				}
			}
		}
	}

	/**
	 * We have an attribute. We cycle through its grouped attributes and keep
	 * adding all grouped attributes. If we have more groups we go deeper using
	 * recursion
	 *
	 * @param XmlDocument
	 *            the xml document
	 * @param radiusPacketAttr
	 *            the radius packet attr
	 * @param attributeNode
	 *            the attribute node
	 */
	private void getGroupedAttributes(Document XmlDocument, RadiusPacketAttr radiusPacketAttr, Node attributeNode) {

		// Only direct element children of this attribute are read; deeper levels are reached
		// through recursion.
		List<NodeList> attributes = getNodes(XmlDocument, attributeNode.getChildNodes(), XMLAttributeNode);
		if (null == attributes) {
			return;
		}

		for (NodeList attributeNodeList : attributes) {
			attributeNode = (Node) attributeNodeList;
			/*
			 * check if have more grouped attributes within Grouped attributes
			 * and repeat the procedure
			 */
			if (attributeNode.getChildNodes().getLength() > 0) {
				RadiusPacketAttr innerRadiusPacketAttr = addRadiusAttributeFromXML(attributeNode.getAttributes());
				logDebug("    Added a Multiple Grouped Attribute..");
				getGroupedAttributes(XmlDocument, innerRadiusPacketAttr, attributeNode);
				// The inner attribute is filled completely before it is added to its parent.
				radiusPacketAttr.addGroupedAttr(innerRadiusPacketAttr);
			} else {
				logDebug("      Added the Grouped Attribute..");
				radiusPacketAttr.addGroupedAttr(addRadiusAttributeFromXML(attributeNode.getAttributes()));
			}
		}
	}

	/**
	 * Gets the nodes.
	 *
	 * @param document
	 *            the document
	 * @param nodelist
	 *            the nodelist
	 * @param nodename
	 *            the nodename
	 * @return the nodes
	 */
	private static List<NodeList> getNodes(Document document, NodeList nodelist, String nodename) {
		if (null == document) {
			return null;
		}

		List<NodeList> list = new ArrayList<NodeList>();

		// A null list means the document's own children, so <RequestData> has to be the document
		// element.
		if (null == nodelist) {
			// alternative --> Root
			nodelist = document.getChildNodes();
		}

		for (int i = 0; i < nodelist.getLength(); i++) {
			Node node = nodelist.item(i);

			// Text, comment and other non-element nodes are skipped. Names match case-sensitively,
			// and only direct children are examined.
			if ((Node.ELEMENT_NODE == node.getNodeType()) && (node.getNodeName().equals(nodename))) {
				NodeList childlist = node.getChildNodes();
				list.add(childlist);
			}
		}

		return list;
	}

	/**
	 * Prepare identifer pool.
	 */
	private void prepareIdentiferPool() {
		// prepare pool
		for (int i = 0; i < 255; i++) {
			for (int j = 0; j < this.numberOfPorts; j++) {
				// The unique identifier is the packet id plus the port index times 255, so each
				// port owns packet ids 0..254. With this loop order the pool hands identifiers out
				// across ports in turn: for three ports 0, 255, 510, then 1, 256, 511. Example:
				// 300 is port 1, packet id 45.
				int numberToAdd = i + (j * 255);
				this.identifierPool.add(numberToAdd);
			}
		}
	}

	// **********************************************************************************************************************************************
	/**
	 * Stringify radius packet.
	 *
	 * @param radiusPacket
	 *            the radius packet
	 * @return the string
	 */
	public String stringifyRadiusPacket(RadiusPacket radiusPacket) {
		String radiusPacketAsString;
		try {
			@SuppressWarnings("unchecked")
			Enumeration<RadiusPacketAttr> attributes = radiusPacket.getAttributes();

			radiusPacketAsString = "    [ " + radiusPacket.getCode() + "," + radiusPacket.getId() + "," +
					radiusPacket.getData().length + " ]\n";
			radiusPacketAsString = radiusPacketAsString + "    [ " + getByteString(
					radiusPacket.getAuthenticator()) + " ]\n";
			radiusPacketAsString = radiusPacketAsString + "    [ ";

			while (attributes.hasMoreElements()) {
				RadiusPacketAttr attr = attributes.nextElement();
				Object attrValue;

				try {
					// The numeric value is tried first; an attribute that cannot give one is shown
					// by its string value.
					attrValue = attr.getLongValue();
				} catch (Exception e) {
					attrValue = attr.getStringValue();
				}

				if (attr.getVendorId() != 0) {
					switch (attr.getType()) {
					// vendor attribute types that carry grouped sub-attributes
					case 1:
					case 9:
					case 10:
						radiusPacketAsString = radiusPacketAsString + "{VendorId=" + attr.getVendorId() + "," + attr.getType();
						GroupAttributeIterator iterator = attr.getSubAttributeIterator();
						while (iterator.hasMoreElements()) {
							RadiusPacketAttr groupAttr = iterator.nextElement();

							try {
								attrValue = groupAttr.getLongValue();
							} catch (Exception e) {
								attrValue = groupAttr.getStringValue();
							}

							// sub-attribute type 5 is itself grouped
							if (groupAttr.getType() == 5) {
								radiusPacketAsString = radiusPacketAsString + "( " + groupAttr.getType();
								GroupAttributeIterator innerIterator = groupAttr.getSubAttributeIterator();
								while (innerIterator.hasMoreElements()) {
									RadiusPacketAttr innerAttr = innerIterator.nextElement();
									try {
										attrValue = innerAttr.getLongValue();
									} catch (Exception e) {
										attrValue = innerAttr.getStringValue();
									}
									radiusPacketAsString = radiusPacketAsString + "( " + innerAttr.getType() + "," + attrValue.toString() + " )";
								}
							} else {
								radiusPacketAsString = radiusPacketAsString + "( " + groupAttr.getType() + "," + attrValue.toString();
							}
							radiusPacketAsString = radiusPacketAsString + " )";
						}
						break;
					default:
						radiusPacketAsString = radiusPacketAsString + "{VendorId=" + attr.getVendorId() + "," + attr.getType() + ","
								+ attrValue.toString();
					}
					radiusPacketAsString = radiusPacketAsString + "}";
				} else {
					radiusPacketAsString = radiusPacketAsString + "{" + attr.getType() + "," + attrValue.toString() + "}";
				}
			}

			radiusPacketAsString = radiusPacketAsString + " ]\n";
		} catch (Exception e) {
			// Any failure while formatting, including a null packet, yields this fixed text, so
			// logging never fails the request.
			logWarning("Not able to convert Radius Packet into String form for logging.");
			return "Not able to convert Radius Packet into String form for logging.";
		}
		return radiusPacketAsString;
	}

	/**
	 * Return a string of numbers from a byte array.
	 *
	 * @param bytes
	 *            the bytes
	 * @return the byte string
	 */
	static private String getByteString(byte[] bytes) {
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < bytes.length; ++i) {
			// Masking removes sign extension so bytes print as 0..255; the byte -1 prints as 255.
			int byteValue = bytes[i] & 0x00FF;
			strBuf.append(byteValue);
			strBuf.append(" ");
		}
		return strBuf.toString();
	}

	/**
	 * Checks if is supported request.
	 *
	 * @param requestType
	 *            the request type
	 * @return true, if is supported request
	 */
	private boolean isSupportedRequest(String requestType) {

		// COMBINED accepts every request type, including null. Otherwise the type must equal
		// SimulateType, ignoring case.
		if (this.simulationType.compareToIgnoreCase("COMBINED") == 0) {
			return true;
		}
		if (requestType != null) {
			if (requestType.compareToIgnoreCase(this.simulationType) == 0) {
				return true;
			}
		}
		return false;
	}

	// ========================================================================

	/**
	 * Gets the md.
	 *
	 * @return the md
	 */
	public MessageDigest getMd() {
		return this.md;
	}

	/**
	 * Gets the port identifier.
	 *
	 * @param UniqueIdentifier
	 *            the unique identifier
	 * @return the port identifier
	 */
	public int getPortIdentifier(int UniqueIdentifier) {
		// This is the packet id that goes into the RADIUS identifier byte. It is always 0..254
		// here, so 255 is never sent. Example: 520 % 255 = 10.
		return UniqueIdentifier % 255;
	}

	/**
	 * Gets the unique identifier.
	 *
	 * @param portLocation
	 *            the port location
	 * @param portIdentifier
	 *            the port identifier
	 * @return the unique identifier
	 */
	public synchronized int getUniqueIdentifier(int portLocation, int portIdentifier) {
		// This rebuilds the key exec registered, from the listener's port index and the id read
		// from the response. It must stay in step with getPortIdentifier and getSocket. Example:
		// port 2, id 10 gives 520.
		return (portLocation * 255 + portIdentifier);
	}

	/**
	 * Gets the mandatory arguments.
	 *
	 * @return the mandatory arguments
	 */
	public List<String> getMandatoryArguments() {
		return mandatoryArguments;
	}

	// ********************************************************************************************************************************************************************

	/**
	 * Adds the radius attribute from xml.
	 *
	 * @param XMLnodeNamedItem
	 *            the xm lnode named item
	 * @return the radius packet attr
	 */
	private RadiusPacketAttr addRadiusAttributeFromXML(NamedNodeMap XMLnodeNamedItem) {
		RadiusPacketAttr radiusPacketAttr = null;

		Node vendorNode = XMLnodeNamedItem.getNamedItem("vendor-id");

		int vendorId;

		try {
			if (vendorNode != null) {
				// vendor-id is optional. When it is absent or not a number it falls back to 0,
				// which stringifyRadiusPacket prints as a standard attribute.
				vendorId = Integer.parseInt(vendorNode.getNodeValue());
			} else {
				vendorId = 0;
			}
		} catch (NumberFormatException e) {
			logWarning("Vendor Id for the current node was not a Number ! therefore defaulting it to Zero.");
			vendorId = 0;
		} catch (DOMException e) {
			logWarning("Could not get the VendorId from the XML file structure. Defaulting it to Zero.");
			vendorId = 0;
		}

		/*
		 * another exception to worry is if the element does not exist. We do
		 * not allow that hence exeception will be thrown
		 */
		String name = XMLnodeNamedItem.getNamedItem("name").getNodeValue();

		// type must parse as a decimal integer; otherwise a NumberFormatException ends this
		// attribute.
		int type = Integer.parseInt(XMLnodeNamedItem.getNamedItem("type").getNodeValue());
		String datatype = XMLnodeNamedItem.getNamedItem("datatype").getNodeValue();

		Object value = XMLnodeNamedItem.getNamedItem("value").getNodeValue();

		logDebug("Found in XML Attribute : name=" + name + " type=" + type + " datatype=" + datatype + " vendorId=" + vendorId);

		// datatype is matched ignoring case. Any datatype other than integer or address32 is sent
		// as a string.
		if (datatype.compareToIgnoreCase("integer") == 0) {
			radiusPacketAttr = new RadiusPacketAttr(vendorId, type, Integer.parseInt(String.valueOf(value)));

		} else if (datatype.compareToIgnoreCase("address32") == 0) {

			if (value instanceof Number) {
				radiusPacketAttr = new RadiusPacketAttr(vendorId, type, ((Number) value).intValue());
			} else {
				// convert string "0.0.0.1" into bytes
				String address = String.valueOf(value);
				StringTokenizer tokenizer = new StringTokenizer(address, ".");
				byte[] addressInBytes = new byte[4];
				byte ipaddress_byte;
				int inc = 0;
				String str;
				while (tokenizer.hasMoreTokens()) {
					str = tokenizer.nextToken();
					ipaddress_byte = (byte) Integer.parseInt(str);
					addressInBytes[inc++] = ipaddress_byte;
				}
				radiusPacketAttr = new RadiusPacketAttr(vendorId, type, addressInBytes);
			}
		} else {
			// else treat it as string
			radiusPacketAttr = new RadiusPacketAttr(vendorId, type, String.valueOf(value));
		}
		return radiusPacketAttr;
	}

	/**
	 * Analyze packet. Builds the Radius response packet from the incoming
	 * data, looks up the Result and the request packet by the unique
	 * identifier (port index combined with the packet id), validates the
	 * response if required, marks the result and notifies the waiting
	 * request. Packets without a matching Result are ignored.
	 *
	 * @param packet
	 *            the packet
	 * @param ID
	 *            the id
	 */
	public void analyzePacket(DatagramPacket packet, int ID) {
		// Ensure that object is not null. If null then ignore the packet
		if (null != packet) {
			byte[] data = packet.getData();

			// The second byte of a RADIUS packet is its identifier. It is read unsigned and
			// combined with the port index ID, so a response only matches a request that was sent
			// from the same socket.
			if (0 != data.length) {
				// Now form the identifier from the packet.
				int localIdentifier = unsignedByteToInt(data[1]);

				/*
				 * This identifier combined with the Port location represents
				 * the Unique Identifier
				 */
				int uniqueIdentifier = getUniqueIdentifier(ID, localIdentifier);

				// Form the Radius Response Packet!
				RadiusPacket responseRadiusPacket = null;

				// Get the unique Result object and complete the response
				// validation
				Result result = getResultReference(uniqueIdentifier);

				// Only if Result Unique Identifier is found
				if (null != result) {

					// The response is parsed only when a request is registered under its
					// identifier. Responses for unknown or finished identifiers are dropped before
					// parsing.
					try {
						// Convert the DatagramPacket to form the Radius Packet
						responseRadiusPacket = new RadiusPacket(data);
						responseRadiusPacket.setSecret(this.secret);
					} catch (InvalidPacketException i) {
						logWarning("Not able to form Radius Packet from Incoming Packet [id=" + uniqueIdentifier + "]");
					}

					RadiusPacket requestRadiusPacket = getRequestRadiusPacketReference(uniqueIdentifier);

					// this will prevent that we change the state to something
					// else while calling result.notify()
					synchronized (result) {
						if (logInOutData) {
							result.setIncommingTrafficData(stringifyRadiusPacket(responseRadiusPacket));
						}

						// Only if request Radius Packet is not null
						if (null != requestRadiusPacket) {

							// Now validate if response matches the request
							// This has to be done only if Radius Authenticator
							// check is true
							if (this.raValidation) {
								// This is the same shared digest used in exec. Validation takes
								// its monitor so it cannot interleave with authenticator
								// preparation.
								synchronized (this.md) {
									// A response that could not be parsed fails validation.
									boolean validationStatus = null != responseRadiusPacket && responseRadiusPacket.validateResponseAuthenticator(
											this.md, requestRadiusPacket.getAuthenticator());

									if (validationStatus) {
										result.markAsOK();
									} else {
										String msg = "RADIUS Packet Response Validation Failed for Radius Packet [id=" + uniqueIdentifier + "]";
										logWarning(msg);
										result.markAsFailed(msg);
									}
								}
							} else {
								result.markAsOK();
							}
						} else {
							String msg = "RADIUS request Packet null for  [id=" + uniqueIdentifier + "]";
							logWarning(msg);
							result.markAsFailed(msg);
						}

						// Wake up the request waiting in exec for this result.
						result.notify();
					} // synchronized (result)
				} // Result Object not null
				else {
					logDebug("ERROR : Result object not found for Unique ID=" + uniqueIdentifier + " on port=" + ID +
							" Thread Name=" + Thread.currentThread().getName());
				}
			} // All Empty Packets arising we have to consume as our intent is to
				// close
			else {
				logDebug("Received a empty packet on Queue =" + ID + " meaning we close this queue.");
			}
		} // All null Packets will be ignored.
	}// End of the analyzePacket method

	// ****************************************************************************************

	/**
	 * Marks every request still registered on the given port as timed out and wakes its exec,
	 * which removes the queue entries.
	 *
	 * @param portIndex
	 *            the index of the port whose receive timed out
	 */
	public void timeoutIdentifyer(int portIndex) {
		for (int packetId = 0; packetId < 255; packetId++) {
			Result result = getResultReference(getUniqueIdentifier(portIndex, packetId));
			if (null != result) {
				synchronized (result) {
					result.markAsTimeout();
					result.notify();
				}
			}
		}
	}

	// Java bytes are signed; the packet identifier has to be read as unsigned
	/**
	 * Unsigned byte to int.
	 *
	 * @param b
	 *            the b
	 * @return the int
	 */
	private int unsignedByteToInt(byte b) {
		// Example: the byte -56 gives 200.
		return b & 0xFF;
	}

}
