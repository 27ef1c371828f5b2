/*
 * Sends RADIUS requests over UDP to a server's ports 1812 and 1813, and reads the replies on local
 * sockets bound to ports 1814 and 1815. The constructor opens the access socket, the accounting
 * socket or both, depending on the "SimulateType" argument. Send and receive pick a socket by
 * packet code: 1 selects the access socket and 4 the accounting socket. After 255 sends, counted
 * across all instances, every open socket is closed and rebound to the same local port. The
 * terminate method closes whatever sockets are open.
 */
package cmg.tools.ffs.plugins.radius.radiusSynchronous;

import cmg.protocols.radius.InvalidPacketException;
import cmg.protocols.radius.RadiusPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;

public class RadiusSocketConnection {

	private DatagramSocket accountingConnection;
	
	private DatagramSocket accessConnection;

	private final String ipAddress;

	/**
	 * Read timeout in milliseconds, so a receive throws SocketTimeoutException if no reply arrives
	 * within 3 seconds.
	 */
	private static final int SocketConnectionTimeOut = 3000;
	
	/**
	 * The local ports the sockets bind to, which are also the source ports of requests, so a
	 * server's reply to the source port reaches the matching socket.
	 */
	private static final int AccessResponsePort = 1814;
	
	private static final int AccountingResponsePort = 1815;
	
	private static final int AccessRequestPort = 1812;
	
	private static final int AccountingRequestPort = 1813;
	
	/**
	 * Static, so one count is shared by every instance and is reset only when the send count
	 * triggers a reconnect.
	 */
	private static int packetSent = 0;
	
	public final String typeOfSimulation;

	public RadiusSocketConnection(final String ipAddress, Map<String, Object> arguments) throws SocketException {
		this.ipAddress = ipAddress;
		
		// A missing key and a key mapped to null both yield null here, and both fall through to
		// opening both sockets.
		Object simulateType = getValueFromKey("SimulateType", arguments);
		this.typeOfSimulation = simulateType != null ? simulateType.toString() : null;
		
		if (typeOfSimulation != null) {
			// The match ignores case, so "access" opens only port 1814; any other non-null value
			// opens both sockets.
			if(typeOfSimulation.compareToIgnoreCase("ACCESS") == 0) {
				simulateRADIUSAccess();
			}
			else if(typeOfSimulation.compareToIgnoreCase("ACCOUNTING") == 0){
				simulateRADIUSAccounting();
			}
			else{
				simulateRADIUSCombined();
			}
		} else {
			simulateRADIUSCombined();
		}
	}


	/**
	 * Sends an access request (code 1) or accounting request (code 4) to the RADIUS server.
	 * The Packet needs to be provided as an parameter
	 * @param radiusPacket RadiusPacket type
	 * @throws IOException
	 */
	public synchronized void SendRadiusPacket(RadiusPacket radiusPacket) throws IOException {
		DatagramSocket connection = null;
		int port;

		// Code 1 is Access-Request and code 4 is Accounting-Request in RADIUS; any other code is
		// rejected before anything is sent.
		if (radiusPacket.getCode() == 1) {
			connection = accessConnection;
			port = AccessRequestPort;
		}
		else if (radiusPacket.getCode() == 4) {
			connection = accountingConnection;
			port = AccountingRequestPort;
		}
		else {
			throw new IOException("ERROR: Do not know how to send this RADIUS Packet. Reason code=" + radiusPacket.getCode());
		}

		int length = radiusPacket.getData().length;
		DatagramPacket datagramPacket = new DatagramPacket(radiusPacket.getData(), length,
				InetAddress.getByName(ipAddress), port);

		// On the 256th call the count reads 255, so the sockets are rebound before sending and the
		// count starts again from 0, reaching 1 after this send.
		if (packetSent >=255) {
			System.out.println("Sent 255 Packets till no. THEREFORE RECONNECTING THE SOCKET.");
			connection.close();
			connection = reConnectToSocket(radiusPacket.getCode());
			packetSent = 0;
		}
		
		connection.send(datagramPacket);
		packetSent++;
	}
	
	/**
	 * Reopens only the sockets that are already open, so an access-only instance stays
	 * access-only; returns the access socket for code 1 and the accounting socket otherwise.
	 */
	private synchronized DatagramSocket reConnectToSocket(int Code) throws SocketException {
		if (null != accessConnection) {
			simulateRADIUSAccess();
		}
		if(null != accountingConnection) {
			simulateRADIUSAccounting();
		}
		
		if (Code == 1) {
			return accessConnection;
		}
		
		return accountingConnection;
	}
	
	
	/**
	 * Receives a packet from the RADIUS server
	 * The Packet type need to be provided as an integer
	 * @param packetType The packetType can be 1 (access request) or 4 (accounting request)
	 * @throws IOException
	 * @throws InvalidPacketException
	 */
	public synchronized RadiusPacket ReceiveRadiusPacket(int packetType) throws IOException, InvalidPacketException {
		byte[] receivedMessage = null;
		int RadiusPacketLength = 2096;
		RadiusPacket radiusPacket = null;
		byte[] byteBuffer = new byte[RadiusPacketLength];
		DatagramSocket connection = null;
		
		if (packetType == 1) {
			connection = accessConnection;
		}
		else if (packetType == 4) {
			connection = accountingConnection;	
		}
		else {
			throw new IOException("ERROR: Do not know where to receive RADIUS Packet. Reason code=" + packetType);
		}
		
		DatagramPacket packet = new DatagramPacket(byteBuffer, byteBuffer.length);
		// Blocks until a datagram arrives or the 3000 ms timeout expires.
		connection.receive(packet);
		
		// getData returns the whole 2096-byte buffer, not only the received length.
		receivedMessage = packet.getData();
		
		if (receivedMessage != null) {
			radiusPacket = new RadiusPacket(receivedMessage);
		}
		
		return radiusPacket;
	}
	
	
	private void simulateRADIUSCombined() throws SocketException {
		simulateRADIUSAccess();
		try {
			simulateRADIUSAccounting();
		} catch (SocketException e) {
			// frees the access port, which the failed constructor leaves no way to close
			accessConnection.close();
			throw e;
		}
	}

	private synchronized void simulateRADIUSAccess() throws SocketException {
		// Closing first frees the local port, so the new bind to the same port can succeed.
		if (accessConnection != null) {
			accessConnection.close();
		}
		accessConnection = new DatagramSocket(AccessResponsePort);
		accessConnection.setSoTimeout(SocketConnectionTimeOut);
	}

	private synchronized void simulateRADIUSAccounting() throws SocketException {
		if (accountingConnection != null) {
			accountingConnection.close();
		}
		accountingConnection = new DatagramSocket(AccountingResponsePort);
		accountingConnection.setSoTimeout(SocketConnectionTimeOut);
	}
	
	private Object getValueFromKey(String strToSearch, Map<String, Object> arguments) {
		Object value = null;
		if (arguments.containsKey(strToSearch)){
			value = arguments.get(strToSearch);
		}
		return value;
	}

	/**
	 * Leaves the shared packetSent count unchanged.
	 */
	public synchronized void terminate() {
		if(accessConnection != null) {
			accessConnection.close();
		}
		if(accountingConnection != null) {
			accountingConnection.close();
		}
	}
}
