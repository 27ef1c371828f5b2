package cmg.tools.ffs.plugins.radius;

import static org.junit.Assert.assertEquals;

import cmg.tools.ffs.engine.result.Result.State;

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
}
