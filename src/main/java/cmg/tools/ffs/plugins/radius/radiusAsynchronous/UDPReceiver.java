package cmg.tools.ffs.plugins.radius.radiusAsynchronous;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A class listening on a DatagramSocket and filling
 * a queue with the received packets.
 *
 */
public class UDPReceiver implements Runnable {
  
  /**
   * Default receive buffer in bytes. A datagram longer than the buffer is cut to the buffer
   * length, and the extra bytes are lost.
   */
  private static final int REC_BUF_SIZE = 2096;

  private BlockingQueue<DatagramPacket> queue;

  // reloadConfig replaces this while the receiver thread reads it
  private volatile DatagramSocket radSocket;
  
  // stop() sets this from another thread
  private volatile boolean shallStop = true;
  
  private int port;

  private int timeout = 300;
  
  private int bufferSize = REC_BUF_SIZE;

  private int maxQueueSize = 10000;
  
  private Thread localThread = null;

  public UDPReceiver(int port) {
    // Uses a 100 ms receive timeout, so the field's initial 300 never applies.
    this(port, 100, REC_BUF_SIZE, 10000);
  }
      
  public UDPReceiver(int port, int timeout, int bufferSize, int maxQueueSize) {
    this.port = port;
    this.timeout = timeout;
    this.bufferSize = bufferSize;
    this.maxQueueSize = maxQueueSize;
  }
  
  /**
   * Must run before start(). run() uses both the bounded queue and the socket created here.
   */
  public void initialise() throws SocketException  {
    queue = new LinkedBlockingQueue<DatagramPacket>(this.maxQueueSize);
    reloadConfig();
  }
  
  /**
   * The old socket is closed first so that the new one can bind the same port. The timeout makes
   * receive() return from time to time so that the loop sees shallStop.
   */
  public synchronized void reloadConfig() throws SocketException {
    if (radSocket != null) {
      radSocket.close();
    }
    radSocket = new DatagramSocket(this.port);
    radSocket.setSoTimeout(this.timeout);
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    while (!shallStop) {
      // Each packet gets a fresh buffer, because a queued packet keeps using its own array.
      DatagramPacket in = new DatagramPacket(new byte[bufferSize], bufferSize);
      try {
        // Wait until a packet is received
        radSocket.receive(in);
        // Check if it is valid
        if (in.getLength() > 0) {
          // offer() does not block. When maxQueueSize packets are waiting, this packet is dropped.
          if (queue.offer(in)) {
            System.out.println("Received a datagram from " + in.getAddress().getHostAddress() + ":" + in.getPort());
          } else {
            System.out.println("UDPReceiver reached the limit of the maximum packets in the queue. One or more packets will be discarded."); 
          }
        }
      } catch (IOException e) {
        // the call timed out or the socket was closed.
      }
    }
  }

  public BlockingQueue<DatagramPacket> getQueue() {
    return queue;
  }

  public DatagramSocket getSocket() {
    return radSocket;
  }
  
  public void start() {
    // Only the first call starts a thread. localThread is never cleared, so calling start() after
    // stop() does nothing.
    if (localThread == null) {
      localThread = new Thread(this, "UDPReciever");
      shallStop = false;
      localThread.start();
    }
  }
  
  public void stop() {
    shallStop = true;
    // Closing the socket makes a blocked receive() throw, so the loop ends without waiting for the
    // timeout.
    if (radSocket != null) {
      radSocket.close();
    }
    // The port is free only once the receiver thread has left receive(), so a new receiver can
    // bind it as soon as stop() returns.
    if (localThread != null) {
      try {
        localThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
