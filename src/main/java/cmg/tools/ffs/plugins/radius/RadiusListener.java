/*
 * Runs a background loop that receives UDP datagrams and passes each, with this listener's ID, to
 * the parent for analysis, reporting receive timeouts separately. close() shuts the socket, which
 * ends the blocking receive, clears the flag and waits until the loop signals it has exited.
 */
package cmg.tools.ffs.plugins.radius;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class RadiusListener implements Runnable {

	// close() sets this from another thread
	private volatile boolean shallRun;

	/**
	 * Longer datagrams are truncated by DatagramSocket.receive.
	 */
	private static int REC_BUF_SIZE = 4096;
	private static int QUEUE_BUF_SIZE = 1000;

	private DatagramSocket socket;
	private final Object mutex = new Object();
	private Radius parent;
	private final int ID;

	public RadiusListener(Radius parent, DatagramSocket socket, int ID, boolean raValidation) {
		shallRun = true;
		this.parent = parent;
		this.socket = socket;
		this.ID = ID;

		// The thread starts inside the constructor, so run may begin before the caller holds the
		// object.
		Thread radiusListenerThread = new Thread(this, "RadiusListener_"+ID);
		radiusListenerThread.start();
	}

	public void close() throws SecurityException {
		synchronized(mutex) {

			socket.close();
			parent.logDebug(new Object[] { "Closed the socket successfully." });

			if(shallRun)
				shallRun = false;

			// wait until the receive loop has finished
			try {
				// Holding mutex since before the socket closed keeps run from reaching notify
				// until this wait releases the monitor, so the signal cannot be missed.
				mutex.wait();
				parent.logDebug(new Object[] { "Finished the close method for RadiusListener." });
			} catch (Exception e) {
				parent.logWarning(new Object[] { "Exception in the close method for RadiusListener." });
			}

		}
	}

	@Override
	public void run() {
		do {

			try {

				// A fresh array per packet keeps the next receive from overwriting data already
				// handed to analyzePacket.
				byte[] buffer = new byte[REC_BUF_SIZE];
				DatagramPacket in = new DatagramPacket(buffer, REC_BUF_SIZE);
				socket.receive(in);

				parent.analyzePacket(in, ID);

			} catch (SocketTimeoutException e) {
				parent.timeoutIdentifyer(ID);
			} catch (Exception e) {
				// a closed socket is the close() that ends the loop; any other error is logged
				if (!socket.isClosed()) {
					parent.logWarning(new Object[] { "Error while receiving message: " + e.getMessage() });
				}
			}
		} while (shallRun);

		synchronized(mutex) {
			mutex.notify();
		}

	}

}
