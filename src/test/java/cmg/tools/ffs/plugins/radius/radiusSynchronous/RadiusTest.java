/*
 * Runs the shared PluginTest checks against the synchronous Radius plug-in, whose traffic text
 * comes back in each Result, so these tests assert on the Result alone and need no captured log.
 */
package cmg.tools.ffs.plugins.radius.radiusSynchronous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.State;
import cmg.tools.ffs.plugins.radius.PluginTest;

import org.junit.Test;

/**
 * The synchronous plug-in against the FreeRADIUS server on this machine.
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
		assertInitNeeds("IPAddress");
	}

	@Test
	public void replyToWrongSecretEndsAsOther() throws Exception {
		// Here a reply that fails validation ends as OTHER, whereas the multi-port plug-in gives
		// FAILED.
		assertWrongSecretEndsAs(State.OTHER);
	}

	@Test
	public void requestDataBecomesAttributesWithAddress32AsText() throws Exception {
		// The address32 value stays as dotted text, whereas the multi-port plug-in turns it into
		// 2130706433.
		assertRequestDataBecomes("[ {1,bob}{VendorId=9999,2,7}{VendorId=9999,1( 3,inside )}{4,127.0.0.1}{40,1} ]");
	}

	@Test
	public void nestedGroupIsSent() throws Exception {
		start();
		Result result = exec("ACCOUNTING", NESTED_GROUP);
		assertTrue(result.toString(), result.getOutgoingTrafficData().contains("{VendorId=9999,1( 5( 6,"));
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
	public void eachInstanceSignsWithItsOwnSecret() throws Exception {
		// OK shows that this instance signed with its own secret even though a second instance was
		// initialised with a wrong one.
		assertEquals(State.OK, execAccessBesideAnInstanceWithAnotherSecret().getState());
	}
}
