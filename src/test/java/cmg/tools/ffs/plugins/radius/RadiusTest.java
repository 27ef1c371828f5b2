package cmg.tools.ffs.plugins.radius;

import static org.junit.Assert.assertEquals;

import cmg.tools.ffs.engine.result.Result.State;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * The multi-port plug-in against the FreeRADIUS server on this machine.
 */
public class RadiusTest extends PluginTest<Radius> {

	@Override
	protected Radius newPlugin() {
		return new Radius();
	}

	@Test
	public void accessIsAcceptedAndAccountingAnswered() throws Exception {
		assertAccessAcceptedAndAccountingAnswered();
	}

	@Test
	public void requestTypeThatSimulateTypeDoesNotCoverEndsAsOther() throws Exception {
		assertUncoveredRequestTypeEndsAsOther();
	}

	@Test
	public void missingMandatoryArgumentMakesInitThrowWithItsName() throws Exception {
		assertInitNeeds("RaValidation");
	}

	@Test
	public void replyToWrongSecretFails() throws Exception {
		assertWrongSecretEndsAs(State.FAILED);
	}

	@Test
	public void requestDataBecomesAttributesWithAddress32AsNumber() throws Exception {
		assertRequestDataBecomes("[ {1,bob}{VendorId=9999,2,7}{VendorId=9999,1( 3,inside )}{4,2130706433}{40,1} ]");
	}

	@Test(timeout = 10000)
	public void requestWhoseReplyNeverComesTimesOut() throws Exception {
		// FreeRADIUS drops an accounting request whose authenticator doesn't match its secret.
		start("secret=wrong", "TimeOut=1000");
		assertEquals(State.TIMEOUT, execExample("ACCOUNTING", "accounting.xml").getState());
	}

	@Test(timeout = 10000)
	public void requestsThatEndEarlyGiveTheirIdentifierBack() throws Exception {
		// One port has 255 identifiers, and each request takes one.
		start("NumberOfPorts=1", "SimulateType=ACCESS", "TimeOut=1000");
		for (int i = 0; i < 255; i++) {
			// a type that SimulateType doesn't cover, then no document to load the attributes from
			exec(i % 2 == 0 ? "ACCOUNTING" : "ACCESS", null);
		}
		assertEquals(State.OK, execExample("ACCESS", "access.xml").getState());
		terminate();

		start("NumberOfPorts=1", "TimeOut=1000");
		for (int i = 0; i < 255; i++) {
			// no packet for an unknown type: an exception
			assertEquals(State.EXCEPTION, execExample("OTHER", "access.xml").getState());
		}
		assertEquals(State.OK, execExample("ACCESS", "access.xml").getState());
	}

	@Test(timeout = 10000)
	public void requestThatCannotBeSentFails() throws Exception {
		// No datagram can be sent to port 0.
		start("AccessServerPort=0", "TimeOut=1000");
		assertEquals(State.FAILED, execExample("ACCESS", "access.xml").getState());
	}

	@Test(timeout = 10000)
	public void replyThatCannotBeReadFails() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			start("AccessServerPort=" + server.getLocalPort(), "TimeOut=1000");
			new Thread(() -> {
				try {
					DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
					server.receive(request);
					// an Access-Accept with the request's identifier, whose header gives a length of 0
					byte[] reply = { 2, request.getData()[1], 0, 0 };
					server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			assertEquals(State.FAILED, execExample("ACCESS", "access.xml").getState());
		}
	}
}
