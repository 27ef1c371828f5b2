package cmg.tools.ffs.plugins.radius.radiusAsynchronous;

import cmg.protocols.radius.GroupAttributeIterator;
import cmg.protocols.radius.InvalidPacketException;
import cmg.protocols.radius.RadiusPacket;
import cmg.protocols.radius.RadiusPacketAttr;
import cmg.stdapp.radius.RRPair;
import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class represents a plug-in for the FFS Framework. This is an implmentation for the sending of RADIUS Query.
* This Class amongst all has combined the functionality of RADIUS Sender Combined, RADIUS Sender Access & RADIUS Sender Accounting.
* In the Plug-in within its initialisation it is decided as to which functionality to support according to the value of "SimulateType"
* in the plug-in properties of the FFS XML TesPlan File,
* to run one exclusive of the other.
*
* Objects of this class are generally created, initialsed, terminated and destroyed by the FFS Engine, hence no foreseable usage from the client.
*
* Note: This Class can send multiple RADIUS packets immediately after one another based on the number of Requests sent in the FFS XML TesPlan File.
*/
public class Radius extends AbstractFramework
{

    // This instance deals with sending and receiving of datagram packets
    private UDPSender AccessSender = null;
    private UDPReceiver AccessReceiver = null;
    private UDPSender AccountingSender = null;
    private UDPReceiver AccountingReceiver = null;

    // Constants for local operation
    private static final int AccessReceiverPort = 1814;
    private static final int AccountingReceiverPort = 1815;
    /**
     * The local receiver ports above are fixed. Only these server ports can be changed, through
     * AccessServerPort and AccountingServerPort; they default to the standard RADIUS ports 1812
     * and 1813.
     */
    private int AccessServerPort = 1812;
    private int AccountingServerPort = 1813;

    // Class specific instances
    private Queue<DatagramPacket> accountingReceivedQueue;
    private Queue<DatagramPacket> accessReceivedQueue;

    private static final String XMLRootNode = "RequestData";
    private static final String XMLAttributeNode = "Attribute";

    // Identifier given to the next request packet, atomic so that concurrent requests never share one
    private static final AtomicInteger ThreadSafeUniqueIdentifier = new AtomicInteger(1);

    /**
    * Authentication Key for a RADIUS Server, with which it is configured
    */
    public String secret = "secret";

    /**
     * Set by init and shared by all instances, both for preparing requests and for validating
     * responses. It stays unset if MD5 is unavailable; only a warning is logged.
     */
    public static MessageDigest messageDigest;

    // Request and response pairs, keyed by packet identifier
    public static final Map<Integer, RRPair> ResultTable = new Hashtable<>();

    private String ipAddress;

    private int counterRequestSent = 0;
    private int counterResponseReceived = 0;
    private int counterResponsesValidated = 0;

    private String typeOfSimulation;

    /**
    * Time in milliseconds to wait for responses in terminate(), set by the "TimeOut" property.
    */
    private int globalTimeout = 5000;

    private Vector<String> mandatoryArguments = new Vector<>();

    /**
    * Constructor for the class.
    * Has no arguments and therefore created with this single constructor.
    * These arguments have to be loaded from the Data Map<string, Object> data
    */
    public Radius ()
    {
        super("cmg.tools.ffs.plugins.radius.radiusAsynchronous.Radius");
        // Only these two are checked up front. SimulateType, TimeOut and the server ports are read
        // in init without that check.
        mandatoryArguments.add("secret");
        mandatoryArguments.add("IPAddress");
    }

    /**
    * Called by the FFS Engine just once before any RADIUS packet is sent.
    * This method reads the XML tag
    * <br>
    * <properties>
    * <br>
    * <property name="Name" value="Value" />
    * <br>
    * </properties>
    * corresponding to the value of the Plug-in for RADIUS Sender from the FFS XML TesPlan Configuration File.
    * The following properties are supported:
    * <br>
    * <ul>
    * <li>TimeOut
    * <li>secret
    * <li>IPAddress
    * <li>SimulateType
    * <li>AccessServerPort
    * <li>AccountingServerPort
    * </ul>
    * The following method also sets up the Access Server, Accounting Server as defined in the Plan.
    * @param shallLogDataInOut Enables for Logging of the Input Request and Output Response to the Specified Log File. (Useful in Profiling)
    * @param arguments The value for the properties to be set in the Map Table.
    * @throws Exception If a required property is missing or the receivers cannot be set up.
    */
    public void init(boolean shallLogDataInOut, Map<String, Object> arguments) throws Exception
    {
        checkMapWithVector(mandatoryArguments, arguments);
        ipAddress = getValueFromKey("IPAddress", arguments).toString();
        // Requests and responses both pick the secret up from here.
        secret = getValueFromKey("secret", arguments).toString();

        // SimulateType is not in the mandatory list. A value other than COMBINED, ACCOUNTING or
        // ACCESS creates no sockets and leaves both queues null.
        typeOfSimulation = getValueFromKey("SimulateType", arguments);

        if(typeOfSimulation.compareToIgnoreCase("COMBINED")==0)
        {
            // Creating an Access Socket and a corressponding Access UDP Sender
            AccessReceiver = new UDPReceiver(AccessReceiverPort);
            AccountingReceiver = new UDPReceiver(AccountingReceiverPort);

            // Opening the Socket needs to Initialised and start listening needs to be initiated explicitly
            AccessReceiver.initialise();
            AccessReceiver.start();
            accessReceivedQueue = AccessReceiver.getQueue();

            AccountingReceiver.initialise();
            AccountingReceiver.start();
            accountingReceivedQueue = AccountingReceiver.getQueue();

            //Sockets need to be created and stored before we can request port from it and create our senders
            AccessSender = new UDPSender(AccessReceiver.getSocket());
            AccountingSender = new UDPSender(AccountingReceiver.getSocket());
            logDebug(new Object[]{"Initializing both Access and Accounting Simulation."});
        }
        else if(typeOfSimulation.compareToIgnoreCase("ACCOUNTING")==0)
        {
            // Creating an Accounting Socket and a corressponding Sender
            AccountingReceiver = new UDPReceiver(AccountingReceiverPort);
            AccountingReceiver.initialise();
            AccountingReceiver.start();
            accountingReceivedQueue = AccountingReceiver.getQueue();

            AccountingSender = new UDPSender(AccountingReceiver.getSocket());
            logDebug(new Object[]{"Initialized only Accounting Simulation."});
        }
        else if(typeOfSimulation.compareToIgnoreCase("ACCESS")==0)
        {
            // Creating an Access Socket and a corressponding Sender
            AccessReceiver = new UDPReceiver(AccessReceiverPort);
            AccessReceiver.initialise();
            AccessReceiver.start();
            accessReceivedQueue = AccessReceiver.getQueue();

            //Sockets need to be created and stored before we can request port from it and create our senders
            AccessSender = new UDPSender(AccessReceiver.getSocket());
            logDebug(new Object[]{"Initialized only Access Simulation."});
        }

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException no)
        {
            logWarning(new Object[]{"Not able to create a Radius Packet (Access) for Sending."});
        }
        String value;
        // Get the TimeOut value
        value = (String)arguments.get("TimeOut");
        if (value != null)
            globalTimeout = Integer.parseInt(value);

        // Get the AccessServerPort value
        value = (String)arguments.get("AccessServerPort");
        if (value != null)
            AccessServerPort = Integer.parseInt(value);

        // Get the AccountingServerPort value
        value = (String)arguments.get("AccountingServerPort");
        if (value != null)
            AccountingServerPort = Integer.parseInt(value);
    }

    /**
    * Sends a Radius Packet with the necessary RADIUS Attributes as defined in the
    * FFS XML TesPlan Configuration File
    * under the root node of the request data in the XML file (<RequestData></RequestData> node).
    * It supports two modes for sending RADIUS packets i.e. either Access Packet or Accounting Packet by parsing the value of the
    * "RequestType" data of the request, e.g.
    * <br>
    * <request type="Client" name="RequestName">
    * <br>
    * <description><![CDATA[<RequestData><Attribute value="admin" name="User-Name" type="1"/></RequestData>]]></description>
    * <br>
    * </request>
    * <br>
    * Each value in Radius Packet is described with individual instance of XML Tag <Attribute>,
    * with the "value" being the corresponding Attribute in the RADIUS Packet. The tag has the following attributes, each describing each RADIUS Attribute type.
    * <br>
    * <ul>
    * <li> vendor-id : denotes the vendorid in the RADIUS Attribute
    * <li> type : denotes the type in the RADIUS Attribute
    * <li> datatype : denotes the value type in the RADIUS Attribute, which can be one either "integer" or "String"
    * <li> value : denotes the actual value of the RADIUS Attribute
    * </ul>
    * @param data The value of the RADIUS Packet and its attributes which needs to be sent.
    * @param result The result in which the send timing and status are recorded.
    * @return The same result object that was passed in.
    */
    public Result exec(Map<String, Object> data, Result result)
    {
        RadiusPacket requestRadiusPacket = null;

        // Check if the Request is valid i.e. is there and is of a supported type.
        String requestType = getValueFromKey("RequestType", data);

        // RADIUS identifiers are one octet, and each packet takes the next value of the static
        // counter, starting at 1. So at most 254 requests (ids 1 to 254) go out per JVM. init
        // never resets the counter, and this early return leaves the result unmarked.
        if(ThreadSafeUniqueIdentifier.get() >= 255)
        {
            String msg = "Maximum limit for this Plug-in has been reached of 255 request from this socket and IP Address for RADIUS.";
            logWarning(new Object[]{msg});
            return result;
        }

        if(requestType != null)
        {
            // Reject request types not covered by this simulation
            if(isSupportedRequest(requestType) == false)
            {
                String reason = "This request type is not supported. Reason RequestType="+requestType;
                logWarning(new Object[]{reason});
                result.markAsOther(reason);
                return result;
            }

            requestRadiusPacket = getNewRadiusPacket(requestType);
        }else{
            logWarning(new Object[]{"No Request Found in the XML Configuration. Reason: Data:\"RequestType\" missing in the Request tag definition."});
        }

        // Init request Radius Packet with the Request Attributes
        if(data.containsKey("RadiusRequest")==true)
        {
            if(requestRadiusPacket == null)
            {
                // RequestType is missing, or names no type that a packet can be formed for
                result.markAsOther("No RADIUS packet formed for RequestType="+requestType);
                return result;
            }
            Document xmlDocument = (Document) data.get("RadiusRequest");
            try{
                // Loading errors are only logged. The packet is still authenticated and sent with
                // whatever attributes were added before the error.
                loadAttributesfromXML(xmlDocument, requestRadiusPacket);
            }catch(Exception e)
	        {
                logWarning(new Object[]{"ERROR: "+e.getMessage()});
            }

            try {
                // Calculate Request Authenticator
                requestRadiusPacket.prepareRequestAuthenticator(messageDigest);
            } catch (IOException io)
            {
                logWarning(new Object[]{"FAILED to prepare a Request Radius Packet. [code="+requestRadiusPacket.getCode()+", identifier="+requestRadiusPacket.getId()+"]. Reason="+io.getMessage()});
                result.markAsFailed();
                return result;
            }

            RRPair rrPair = new RRPair ();
            rrPair.setRequestPacket(requestRadiusPacket);

            // Sending the new RadiusPacket
            logDebug(new Object[]{"SENDING RADIUS PACKET (identifier = "+requestRadiusPacket.getId()+", code="+requestRadiusPacket.getCode()+" )"});

            try {
                // start and stop bracket only the send. The round trip is not timed, because
                // responses are matched later in terminate.
                result.start();
                // Code 1 goes to the access server port and code 4 to the accounting port. A
                // packet with any other code is not sent but is still added to the table.
                if (requestRadiusPacket.getCode()==1)
                {
                    AccessSender.sendPacket(InetAddress.getByName(ipAddress), AccessServerPort, requestRadiusPacket.getData());
                } else if (requestRadiusPacket.getCode()==4) {
                    AccountingSender.sendPacket(InetAddress.getByName(ipAddress), AccountingServerPort, requestRadiusPacket.getData());
                }

                result.stop();
                // Putting the pointers of the request packet in table
                addToResultTable(requestRadiusPacket.getId(), rrPair);
            } catch (IOException io) {
                logWarning(new Object[]{"FAILED to send RADIUS Packet [code="+requestRadiusPacket.getCode()+", identifier="+requestRadiusPacket.getId()+"]. Reason="+io.getMessage()});
                result.markAsFailed();
            }
        }else{
            result.markAsOther("No Request Response to process.");
            logWarning(new Object[]{"No Radius Request found in the XML Configuration File. Therefore doing nothing."});
        }

        return result;
    }

    /**
    * Validates the incoming responses based on the Request made corresponding to them using the "identifier" in the packet.
    * This is a Non-Blocking call and will not wait for all the responses to come in.
    * @param responseRadiusPacket The received response packet to match and validate.
    */
    private void receivingLogic (RadiusPacket responseRadiusPacket)
    {
        RRPair rrPair = ResultTable.get(responseRadiusPacket.getId());
        // The shared secret is set on the response before validation reads it.
        responseRadiusPacket.setSecret(secret);

        logDebug(new Object[]{"RADIUS PACKET RECEIVED (identifier = "+responseRadiusPacket.getId()+", code = "+responseRadiusPacket.getCode()+")"});

        if(rrPair != null)
        {
            // Request was found in the Map
            logDebug(new Object[]{"       >>SUCCESS in finding the Request RADIUS Packet for id="+responseRadiusPacket.getId()});
            rrPair.setResponsePacket(responseRadiusPacket);

            // The response authenticator is checked against the authenticator of the matching
            // request, so the request packet must still be in the table when the response is
            // processed.
            byte[] requestAuthenticatorForResponse = rrPair.getRequestPacket().getAuthenticator();

            //Validate Packet using my auth & teir auth
            if(responseRadiusPacket.validateResponseAuthenticator(messageDigest, requestAuthenticatorForResponse) == true)
            {
                //Success Radius packet Validated
                logDebug(new Object[]{"   >>Validated the Incoming Packet Correctly."});
                counterResponsesValidated++;
            }else{
                //Log both packets as the response could be malformed or not a proper packet
                logDebug(new Object[]{"   >>FAILED to validate the Incoming Packet."});
                logInfo("--------Sent Packet Was------->");
                logInfo(StringifyRadiusPacket(rrPair.getRequestPacket()));
                logInfo("<--------Received Packet is-------");
                logInfo(StringifyRadiusPacket(responseRadiusPacket));
            }
        }else{
            //Package send was not found in the Map
            logWarning(new Object[]{"       >>FAILED to find the Request RADIUS Packet for id="+responseRadiusPacket.getId()});
            // A response with no matching request is still stored, with a null request packet.
            // displayRADIUSResult does not count it as sent, but it is part of the received total.
            rrPair = new RRPair ();
            rrPair.setResponsePacket(responseRadiusPacket);
        }

        //Store Processed result so that it is not processed again
        ResultTable.put(responseRadiusPacket.getId(), rrPair);
    }

    /**
    * To parse the XML and create the RADIUS Attributes to be loaded on the RADIUS Packet.
    * This also supports Vendor Specific Attributes as well as Grouped Attributes of RADIUS.
    *
    * @param XmlDocument The object value of the whole XML, which needs to be read.
    * @param requestRadiusPacket The Radius packet on which the attributes needs to be loaded.
    * @throws Exception If the XML document is null.
    */
    private void loadAttributesfromXML(Document XmlDocument, RadiusPacket requestRadiusPacket) throws Exception
    {
        if(null == XmlDocument)
            throw new Exception("Cannot build the request. XML document is null.");

        NodeList rootNodeList;

        // Searching the document's own child nodes means <RequestData> must be the document
        // element. getNodes returns null only for a null document, which is excluded above.
        List<NodeList> rootList = getNodes(XmlDocument,null,XMLRootNode);
        if(null == rootList)
        {
            logWarning(new Object[]{"The element <"+XMLRootNode+"> must exist."});
            return;
        }else if(1 != rootList.size())
        {
            logWarning(new Object[]{"The element <"+XMLRootNode+"> can only exist once. Right now the element count is "+rootList.size()});
            for(int i=0; i<rootList.size(); i++)
            {
                logDebug(new Object[]{"Output = "+rootList.get(i).toString()});
            }

            return;
        }else{
            // Exactly one root element is present
            rootNodeList = rootList.get(0);
        }

        // Only direct <Attribute> children of <RequestData> are found here. Deeper ones are read
        // by getGroupedAttributes.
        List<NodeList> attributes =  getNodes(XmlDocument,rootNodeList,XMLAttributeNode);
        if(null == attributes)
        {
            logWarning(new Object[]{"Didn\ufffdt find any "+XMLAttributeNode+" elements."});
            return;
        }else{

            for(NodeList attributeNodeList:attributes)
            {
                Node attributeNode = (Node)attributeNodeList;
                try{
                    // Any child node, including whitespace text between tags, sends the element
                    // down the grouped branch. Only an element with no children at all is a plain
                    // attribute.
                    if(0 >= attributeNode.getChildNodes().getLength()) //Not Multi-layer Attribute
                    {
                        int vendorId;
                        String name;
                        String datatype;
                        int type;
                        String value;

                        //Trying to read the attribute "vendor-id"
                        Node vendorNode = attributeNode.getAttributes().getNamedItem("vendor-id");
                        // vendor-id is optional here, and 0 means a standard attribute. name,
                        // type, datatype and value are required. If one is missing, getNamedItem
                        // returns null, the NullPointerException is caught below, and only this
                        // attribute is skipped.
                        if(vendorNode != null)
                            vendorId = Integer.parseInt(vendorNode.getNodeValue());
                        else
                            vendorId = 0;

                        name = attributeNode.getAttributes().getNamedItem("name").getNodeValue();
                        type = Integer.parseInt(attributeNode.getAttributes().getNamedItem("type").getNodeValue());
                        datatype = attributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
                        value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();

                        if(vendorId == 0)
                        {
                            logDebug(new Object[]{"Standard Attribute : name="+name+" type="+type+" datatype="+datatype+" value="+value});

                            //check if is a Integer or String-Type
                            if(datatype.compareToIgnoreCase("integer") == 0){
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, Integer.parseInt(value)));
                            }else if(datatype.compareToIgnoreCase("string") == 0){
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, value));
                            }else{
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(type, value.getBytes()));
                            }

                        }else{
                            logDebug(new Object[]{"Vendor Specific Attribute : vendor-id="+vendorId+" name="+name+" type="+type+" datatype="+datatype+" value="+value});
                            //check if is a Integer or String-Type
                            if(datatype.compareToIgnoreCase("integer") == 0){
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type, Integer.parseInt(value)));
                            }else if(datatype.compareToIgnoreCase("string") == 0){
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type, value));
                            }else{
                                requestRadiusPacket.addAttribute(new RadiusPacketAttr(vendorId, type, value.getBytes()));
                            }
                        }
                    }else{
                        // We have a Multi-layer (Grouped) Attribute
                        logDebug(new Object[]{"We have a Grouped Attribute."});

                        // Groped Attribute need to be handled recurssively
                        int vendorId;
                        String name;
                        String datatype;
                        int type;
                        String value;

                        // In the grouped branch vendor-id is required. If it or any other
                        // attribute is missing, the catch below skips the whole grouped attribute.
                        vendorId = Integer.parseInt(attributeNode.getAttributes().getNamedItem("vendor-id").getNodeValue());
                        name = attributeNode.getAttributes().getNamedItem("name").getNodeValue();
                        type = Integer.parseInt(attributeNode.getAttributes().getNamedItem("type").getNodeValue());
                        datatype = attributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
                        value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();

                        logDebug(new Object[]{"Vendor Specific Attribute : vendorId="+vendorId+" name="+name+" type="+type+" datatype="+datatype+" value="+value});

                        RadiusPacketAttr radiusPacketAttr = null;

                        // Decide on Data Type
                        if(datatype.compareToIgnoreCase("integer") == 0){
                            radiusPacketAttr = new RadiusPacketAttr(vendorId, type, Integer.parseInt(value));
                        }else if(datatype.compareToIgnoreCase("string") == 0){
                            radiusPacketAttr = new RadiusPacketAttr(vendorId, type, value);
                        }else{
                            radiusPacketAttr = new RadiusPacketAttr(vendorId, type, value.getBytes());
                        }
                        // The children are attached before the group is added to the packet. An
                        // exception while reading a child propagates to the catch below, and the
                        // group is then left out entirely.
                        getGroupedAttributes(XmlDocument, radiusPacketAttr, attributeNode);
                        requestRadiusPacket.addAttribute(radiusPacketAttr);
                    }
                }catch(Exception e)
                {
                    logWarning(new Object[]{"Error creating attribute: "+e.getMessage()});
                }
            }
        }
    }


    /**
    * This retrieves the elements of a given name from the XML.
    * @param document The XML Document object, which needs to be queried using nodeName.
    * @param nodelist The nodes to search, or null to search the children of the document.
    * @param nodename The name of the elements to look for.
    * @return The child node lists of the elements found with the XML tag mentioned in "nodename"
    */
    private static List<NodeList> getNodes(Document document,NodeList nodelist,String nodename)
    {
        if(null == document)
        {
            return null;
        }
        if(null == nodelist)
        {
            nodelist = document.getChildNodes();
        }

        List<NodeList>  list = new ArrayList<>();
        for(int i=0;i<nodelist.getLength();i++)
        {
            Node node = nodelist.item(i);
            // Node type 1 is an element node, so text, comments and whitespace are ignored. Only
            // the immediate children of the given list are checked. When nothing matches, an empty
            // list comes back, never null.
            if(Node.ELEMENT_NODE == node.getNodeType())
            {
                if(node.getNodeName().equals(nodename))
                {
                    NodeList childlist = node.getChildNodes();
                    list.add(childlist);
                }
            }
        }
        return list;
    }

    /**
     * Builds a request for "ACCESS" (code 1) or "ACCOUNTING" (code 4), matched case-insensitively.
     * The post-increment gives the first packet identifier 1, and the counter moves only when a
     * packet is formed. Any other type returns null.
     */
    private RadiusPacket getNewRadiusPacket(String requestType)
    {
        RadiusPacket requestRadiusPacket = null;

        if(requestType.compareToIgnoreCase("ACCESS") == 0)
        {
            requestRadiusPacket = new RadiusPacket(1, ThreadSafeUniqueIdentifier.getAndIncrement(), messageDigest);
            logDebug(new Object[]{"Formed a new Access Radius Packet [code="+requestRadiusPacket.getCode()+", identifier="+requestRadiusPacket.getId()+"]"});
            requestRadiusPacket.setSecret(secret);
        }else if(requestType.compareToIgnoreCase("ACCOUNTING") == 0){
            requestRadiusPacket = new RadiusPacket(4, ThreadSafeUniqueIdentifier.getAndIncrement(), messageDigest);
            logDebug(new Object[]{"Formed a new Accounting Radius Packet [code="+requestRadiusPacket.getCode()+", identifier="+requestRadiusPacket.getId()+"]"});
            requestRadiusPacket.setSecret(secret);
        }else{
            logWarning(new Object[]{"Not aware of the Request Type. Reason: Data:\"RequestType\" = "+requestType});
        }

        return requestRadiusPacket;
    }

    /**
     * Renders a packet on three lines: code, identifier and data length; then the authenticator
     * bytes; then the attributes. Each value is read as a long, falling back to a string. Any
     * exception, including one from a null packet, yields the fixed fallback text and a warning.
     */
    private String StringifyRadiusPacket(RadiusPacket radiusPacket)
    {
        try{
            Enumeration<RadiusPacketAttr> attributes = radiusPacket.getAttributes();
            String radiusPacketAsString = "    [ "+radiusPacket.getCode()+","+radiusPacket.getId()+","+radiusPacket.getData().length+" ]\n";
            radiusPacketAsString += "    [ "+Radius.getByteString(radiusPacket.getAuthenticator())+" ]\n";

            radiusPacketAsString += "    [ ";

            while (attributes.hasMoreElements())
            {
                RadiusPacketAttr attr = attributes.nextElement();
                Object attrValue;
                try{
                    attrValue = attr.getLongValue();
                }catch (Exception e)
                {
                    attrValue = attr.getStringValue();
                }

                if(attr.getVendorId() != 0)
                {
                    switch(attr.getType())
                    {
                        case 1:
                        case 9:
                        case 10:
                            // Has subattributes
                            radiusPacketAsString += "{VendorId="+attr.getVendorId()+","+attr.getType();
                            GroupAttributeIterator iterator = attr.getSubAttributeIterator();
                            RadiusPacketAttr groupAttr;
                            Object groupAttrValue;

                            while(iterator.hasMoreElements())
                            {
                                groupAttr = iterator.nextElement();
                                try{
                                    groupAttrValue = groupAttr.getLongValue();
                                }catch (Exception e)
                                {
                                    groupAttrValue = groupAttr.getStringValue();
                                }

                                if(groupAttr.getType() == 5)
                                {
                                    radiusPacketAsString += "( "+groupAttr.getType();
                                    GroupAttributeIterator innerIterator = groupAttr.getSubAttributeIterator();
                                    while(innerIterator.hasMoreElements())
                                    {
                                        RadiusPacketAttr innerAttr = innerIterator.nextElement();
                                        try{
                                            groupAttrValue = innerAttr.getLongValue();
                                        }catch (Exception e)
                                        {
                                            groupAttrValue = innerAttr.getStringValue();
                                        }
                                        radiusPacketAsString += "( "+innerAttr.getType()+","+groupAttrValue.toString()+" )";
                                    }
                                }else{
                                    radiusPacketAsString += "( "+groupAttr.getType()+","+groupAttrValue.toString();
                                }
                                radiusPacketAsString += " )";
                            }
                            break;
                        default:
                            radiusPacketAsString += "{VendorId="+attr.getVendorId()+","+attr.getType()+","+attrValue.toString();
                            break;
                    }
                    radiusPacketAsString +="}";
                }else{
                    radiusPacketAsString += "{"+attr.getType()+","+attrValue.toString()+"}";
                }
            }
            radiusPacketAsString += " ]\n";

            return radiusPacketAsString;

        }catch (Exception e)
        {
            logWarning(new Object[]{"Not able to convert Radius Packet into String form for logging."});
            return "Not able to convert Radius Packet into String form for logging.";
        }
    }

    /**
     * Writes each byte as an unsigned decimal followed by a space. For example, the bytes 0x01 and
     * 0xFF give "1 255 ", since the mask turns -1 into 255.
     */
    private static String getByteString(byte[] bytes)
    {
        StringBuilder strBuf = new StringBuilder();
	    // build the data as space separated values
        int byteValue;
	    for (int i=0; i < bytes.length; i++) {
            // convert byte to an unsigned integer.
            byteValue = bytes[i] & 0xff;
            strBuf.append(byteValue);
            strBuf.append(" ");
	    }
        return strBuf.toString();
    }

    /**
    * Waits for the time set by the "TimeOut" property, after which it will display the result on the Log and stop the receivers.
    */
    public void terminate()
    {
        //  all requests have been sent!
        // Lets wait for all the responses to come!
        try{
            // The full timeout is always slept, however soon the responses arrive. Zero or a
            // negative value skips the wait.
            if(globalTimeout > 0)
            {
                Thread.sleep(globalTimeout);
            }
        }catch(InterruptedException i)
        {
            logWarning(new Object[]{"Could not execute sleep to wait for all responses to come in."});
        }

        // Count the received responses and stop listening.
        if(accessReceivedQueue != null)
        {
            // The access count is assigned and the accounting count is added, so this block must
            // run before the accounting one. The sizes are read before updateResultFromQueue
            // drains the queues, and they include packets that later fail to parse.
            counterResponseReceived = accessReceivedQueue.size();
            AccessReceiver.stop();
        }

        // Update the Result
        updateResultFromQueue(accessReceivedQueue);

        if(accountingReceivedQueue != null)
        {
            counterResponseReceived += accountingReceivedQueue.size();
            AccountingReceiver.stop();
        }

        // Update the Result
        updateResultFromQueue(accountingReceivedQueue);

        displayRADIUSResult();
        logDebug(new Object[]{this.toString() + ": Method terminate() called."});
    }

    /**
     * The sent total is counted here from table entries holding a request. It covers every entry
     * in the static table, including entries from earlier runs in the same JVM. Timeouts are sent
     * minus received, so 10 sent and 8 received reports 2. Failed validations are received minus
     * validated.
     */
    private void displayRADIUSResult()
    {
        logDebug(new Object[]{"RADIUS TEST Results"});

        logInfo("#########################################");
        for(RRPair rrPair : Radius.ResultTable.values())
        {
            logDebug(new Object[]{"       ----Sent RADIUS Packet---->>"});
            if(rrPair.getRequestPacket() != null)
            {
                logDebug(new Object[]{StringifyRadiusPacket(rrPair.getRequestPacket())});
                counterRequestSent++;
            }

            logDebug(new Object[]{"       <<----Received RADIUS Packet----"});
            if(rrPair.getResponsePacket() != null)
            {
                logDebug(new Object[]{StringifyRadiusPacket(rrPair.getResponsePacket())});
            }
        }
        logInfo("#########################################");
        logInfo("Overall Result");
        logInfo("Total Request Sent ="+counterRequestSent);
        logInfo("Total Request TimeOuts="+(counterRequestSent-counterResponseReceived));
        logInfo("Total Responses Received ="+counterResponseReceived);
        logInfo("       (Total Responses Validated ="+counterResponsesValidated+")");
        logInfo("       (Total Responses Validation Failed ="+(counterResponseReceived-counterResponsesValidated)+")");
        logInfo("#########################################");
    }

    /**
    * @return The Object of the class in String, used for debugging and logging.
    */
    @Override
    public String toString()
    {
        return "Radius Sender Simulator";
    }

    /**
     * Processes only as many packets as the queue held on entry, so packets arriving during the
     * loop stay in the queue. A packet that cannot be parsed is logged and dropped.
     */
    private void updateResultFromQueue(Queue<DatagramPacket> queue)
    {
        if(queue == null)
        {
            return;
        }

        int queueSize = queue.size();
        DatagramPacket packet;

        for(int i=0; i<queueSize; i++)
        {
            packet = queue.remove();
            try
            {
                RadiusPacket radiusPacket = new RadiusPacket(packet.getData());
                // Process each Incoming Packet (or Response)
                receivingLogic(radiusPacket);
            }catch(InvalidPacketException io)
            {
                logWarning(new Object[]{"Not able to read the Access Queue. Reason:"+io.getMessage()});
            }
        }
    }

    /**
     * Reads the <Attribute> children of a grouped element. Leaf children are added to
     * radiusPacketAttr by type alone; no vendor-id is read for them.
     */
    private void getGroupedAttributes(Document XmlDocument, RadiusPacketAttr radiusPacketAttr, Node attributeNode)
    {
        List<NodeList> attributes =  getNodes(XmlDocument, attributeNode.getChildNodes(),XMLAttributeNode);
        if(null == attributes)
        {
            return;
        }else{
            for(NodeList attributeNodeList:attributes)
            {
                attributeNode = (Node)attributeNodeList;

                if(attributeNode.getChildNodes().getLength() > 0) //#MULTI-Level (Grouped) Attribute Found
                {
                    int type;
                    String value;
                    String datatype;

                    type = Integer.parseInt(attributeNode.getAttributes().getNamedItem("type").getNodeValue());
                    datatype = attributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
                    value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();

                    RadiusPacketAttr innerRadiusPacketAttr;
                    //check if is a Integer or String-Type
                    if(datatype.compareToIgnoreCase("integer") == 0){
                        innerRadiusPacketAttr = new RadiusPacketAttr(type, Integer.parseInt(value));
                    }else if(datatype.compareToIgnoreCase("string") == 0){
                        innerRadiusPacketAttr = new RadiusPacketAttr(type, value);
                    }else{
                        innerRadiusPacketAttr = new RadiusPacketAttr(type, value.getBytes());
                    }

                    logDebug(new Object[]{"    Multiple Grouped Attribute: type="+type+" value="+value});

                    getGroupedAttributes(XmlDocument, innerRadiusPacketAttr, attributeNode);
                    radiusPacketAttr.addGroupedAttr(innerRadiusPacketAttr);
                }else{
                    int type;
                    String value;
                    String datatype;

                    type = Integer.parseInt(attributeNode.getAttributes().getNamedItem("type").getNodeValue());
                    datatype = attributeNode.getAttributes().getNamedItem("datatype").getNodeValue();
                    value = attributeNode.getAttributes().getNamedItem("value").getNodeValue();

                    logDebug(new Object[]{"    Single Grouped Attribute: type="+type+" value="+value});

                    //check if is a Integer or String-Type
                    if(datatype.compareToIgnoreCase("integer") == 0){
                        radiusPacketAttr.addGroupedAttr(type, Integer.parseInt(value));
                    }else if(datatype.compareToIgnoreCase("string") == 0){
                        radiusPacketAttr.addGroupedAttr(type, value);
                    }else{
                        radiusPacketAttr.addGroupedAttr(type, value.getBytes());
                    }
                }
            }
        }
    }

    /**
     * COMBINED accepts every request type. Otherwise the type must equal SimulateType, ignoring
     * case, and null is rejected.
     */
    private boolean isSupportedRequest(String requestType)
    {
        if(typeOfSimulation.compareToIgnoreCase("COMBINED")==0)
        {
            // We have no checks and support all
            return true;
        }else{
            // We have specific checks and check if this is supported or not.
            if(requestType!=null && requestType.compareToIgnoreCase(typeOfSimulation)==0)
            {
                //Supported
                return true;
            }else{
                // Not Supported
                return false;
            }
        }
    }

    /**
    * Provides support for checking if we have result for a particular Request or not.
    * @param key The Identifier of the sent request.
    * @return The request and response pair stored for the identifier, or null.
    */
    public static synchronized Object getFromResultTable(int key)
    {
        // This method locks the class while addToResultTable locks the instance, so the two do not
        // exclude each other. Each call still goes through the Hashtable's own synchronized
        // methods.
        return ResultTable.get(key);
    }

    /**
    * This method creates a new entry in the Result Table that is to be returned to the client.
    * @param key The Identifier of the sent request.
    * @param value The Class of the RADIUS Packet Request and Response Pair.
    */
    public synchronized void addToResultTable(int key, RRPair value)
    {
        ResultTable.put(key, value);
    }

    public List<String> getMandatoryArguments()
    {
        // Returns the instance's own vector rather than a copy, so changes made by the caller
        // alter what init checks.
        return mandatoryArguments;
    }

}
