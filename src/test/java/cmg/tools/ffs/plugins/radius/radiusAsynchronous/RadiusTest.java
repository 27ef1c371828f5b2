/*
 * Runs the shared PluginTest checks against the asynchronous Radius plug-in, and checks what it
 * reports only in the summary it prints on terminate. Tests that read that summary terminate the
 * plug-in themselves through terminateAndReadLog, which captures System.out around the call and
 * then searches the captured text for counts or packet lines.
 */
package cmg.tools.ffs.plugins.radius.radiusAsynchronous;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.plugins.radius.PluginTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * The asynchronous plug-in against the FreeRADIUS server on this machine.
 */
public class RadiusTest extends PluginTest<Radius> {

	/**
	 * Each count is matched together with the line break after it, so that "=2" cannot also match
	 * a larger count such as "=20".
	 */
	private static final String EOL = System.lineSeparator();

	@Override
	protected Radius newPlugin() {
		return new Radius();
	}

	/**
	 * The table is static, and its summary counts every entry from earlier runs in this JVM.
	 */
	@Before
	public void forgetEarlierRuns() {
		Radius.ResultTable.clear();
	}

	/**
	 * Terminates the plug-in as the engine does, and returns what it logged then.
	 */
	private String terminateAndReadLog() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// PluginTest.terminate sets plugin to null, so the @After call that follows finds
			// nothing left to terminate.
			terminate();
		} finally {
			// Restored in finally, so a throwing terminate does not leave later output going into
			// the buffer.
			System.setOut(out);
		}
		out.print(log);
		return log.toString();
	}

	@Test
	public void summaryCountsTheRepliesToBothRequests() throws Exception {
		start();
		execExample("ACCESS", "access.xml");
		execExample("ACCOUNTING", "accounting.xml");
		String summary = terminateAndReadLog();
		assertTrue(summary, summary.contains("Total Request Sent =2" + EOL));
		assertTrue(summary, summary.contains("Total Responses Received =2" + EOL));
		assertTrue(summary, summary.contains("(Total Responses Validated =2)" + EOL));
	}

	@Test
	public void requestTypeThatSimulateTypeDoesNotCoverEndsAsOther() throws Exception {
		assertUncoveredRequestTypeEndsAsOther();
	}

	@Test
	public void missingMandatoryArgumentMakesInitThrowWithItsName() throws Exception {
		assertInitNeeds("secret");
	}

	@Test
	public void summaryShowsTheSentPacketWithItsNestedGroup() throws Exception {
		start();
		exec("ACCOUNTING", NESTED_GROUP);
		String summary = terminateAndReadLog();
		// \R matches any line break: the line after the sent-packet marker holds packet code 4,
		// and two lines further on the vendor group shows type 1 holding 5 holding 6.
		assertTrue(summary, Pattern.compile("Sent RADIUS Packet---->>\\R.*\\[ 4,.*\\R.*\\R.*\\{VendorId=9999,1\\( 5\\( 6,")
				.matcher(summary).find());
	}

	@Test
	public void requestWithoutRequestTypeEndsAsOther() throws Exception {
		assertRequestWithoutTypeEndsAsOther();
	}

	@Test
	public void requestThatCannotBeEncodedFails() throws Exception {
		assertRequestThatCannotBeEncodedFails();
	}

	@Test
	public void summaryOfAnUnansweredRequestWarnsOfNothing() throws Exception {
		// FreeRADIUS drops an accounting request whose authenticator doesn't match its secret.
		start("secret=wrong", "TimeOut=1000");
		execExample("ACCOUNTING", "accounting.xml");
		String summary = terminateAndReadLog();
		assertTrue(summary, summary.contains("Total Request TimeOuts=1" + EOL));
		assertFalse(summary, summary.contains("[WARNING]"));
	}

	@Test
	public void eachInstanceValidatesWithItsOwnSecret() throws Exception {
		execAccessBesideAnInstanceWithAnotherSecret();
		String summary = terminateAndReadLog();
		// Only the first instance is handed a request, so a count of 1 means its reply was
		// validated with its own secret.
		assertTrue(summary, summary.contains("(Total Responses Validated =1)" + EOL));
	}
}
