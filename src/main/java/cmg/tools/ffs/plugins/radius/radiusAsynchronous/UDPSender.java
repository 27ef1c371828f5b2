/*
 * Sends byte arrays as single datagrams through a DatagramSocket that the caller supplies,
 * printing each destination to standard output. Nothing here opens, binds or closes the socket, so
 * its lifetime stays with the caller.
 */
package cmg.tools.ffs.plugins.radius.radiusAsynchronous;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A class sending datagram packets through
 * a given DatagramSocket.
 *
 */
public class UDPSender {
  
  private DatagramSocket sendSocket;

  public UDPSender(DatagramSocket socket) {
    sendSocket = socket;
  }
  
  public final void sendPacket(final InetAddress host, int port, final byte []data) throws IOException {
    // The whole array becomes the payload, so the caller must pass an array sized exactly to the
    // message.
    DatagramPacket out = new DatagramPacket(data, data.length, host, port);
    System.out.println("Sending packet to destination : "+ host.getHostAddress() + ':' + port);
    sendSocket.send(out);
  }
  
  /**
   * Reports the socket's local address and port when bound, which helps tell senders apart in
   * logs.
   */
  public String toString() {
    if (this.sendSocket != null) {
      if (this.sendSocket.isBound()) {
        return "UDPSender bound to : " + this.sendSocket.getLocalAddress().getHostAddress() + ":" + this.sendSocket.getLocalPort();
      } else {
        return getClass().getName() + " unbound socket.";
      }
    }
    return "Not fully initialized.";
  }
}
