package cmg.tools.ffs.plugins.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.State;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.xml.sax.InputSource;

/**
 * Does the engine's part in the tests, as example/RunPlugin does: the plan's properties as
 * Strings, each request as a parsed document, and terminate after each test.
 *
 * @param <P>
 *            the plug-in under test
 */
public abstract class PluginTest<P extends AbstractFramework> {

	/**
	 * An accounting request with a vendor grouped attribute (vendor type 1) that holds a nested
	 * group (sub-attribute type 5 with a child of type 6).
	 */
	protected static final String NESTED_GROUP = "<RequestData>"
			+ "<Attribute name='Vendor-Group' vendor-id='9999' type='1' datatype='string' value='group'>"
			+ "<Attribute name='Nested' type='5' datatype='string' value='nested'>"
			+ "<Attribute name='Deep' type='6' datatype='string' value='deep'/></Attribute></Attribute>"
			+ "<Attribute name='Acct-Status-Type' type='40' datatype='integer' value='1'/>"
			+ "</RequestData>";

	/** The plug-in that start initialised, terminated after the test unless the test did. */
	protected P plugin;

	/**
	 * @return a new plug-in
	 */
	protected abstract P newPlugin();

	/**
	 * Initialises a new plug-in with the plan's properties, as the plug-in under test.
	 *
	 * @param overrides
	 *            name=value pairs that replace properties of example/plan.properties
	 * @throws Exception
	 *             where init throws
	 */
	protected void start(String... overrides) throws Exception {
		P started = newPlugin();
		started.init(true, plan(overrides));
		plugin = started;
	}

	/**
	 * Terminates the plug-in that start initialised.
	 */
	@After
	public void terminate() {
		if (null != plugin) {
			plugin.terminate();
			plugin = null;
		}
	}

	/**
	 * Checks that bob's access request ends OK with an Access-Accept, and the accounting request
	 * OK.
	 *
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertAccessAcceptedAndAccountingAnswered() throws Exception {
		start();
		Result access = execExample("ACCESS", "access.xml");
		assertEquals(access.toString(), State.OK, access.getState());
		assertTrue(access.getIncommingTrafficData(), access.getIncommingTrafficData().startsWith("    [ 2,"));

		Result accounting = execExample("ACCOUNTING", "accounting.xml");
		assertEquals(accounting.toString(), State.OK, accounting.getState());
	}

	/**
	 * Checks that a request type that SimulateType doesn't cover ends as Other.
	 *
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertUncoveredRequestTypeEndsAsOther() throws Exception {
		start("SimulateType=ACCESS");
		assertEquals(State.OTHER, execExample("ACCOUNTING", "accounting.xml").getState());
	}

	/**
	 * Checks how bob's access request ends when the plug-in has a secret that the server doesn't.
	 *
	 * @param expected
	 *            the state the failed validation gives
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertWrongSecretEndsAs(State expected) throws Exception {
		start("secret=wrong");
		assertEquals(expected, execExample("ACCESS", "access.xml").getState());
	}

	/**
	 * Checks that a request that has no RequestType ends as Other.
	 *
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertRequestWithoutTypeEndsAsOther() throws Exception {
		start();
		assertEquals(State.OTHER, execExample(null, "access.xml").getState());
	}

	/**
	 * Checks that a request that can't be encoded, as its User-Password is longer than 128 octets,
	 * ends as Failed.
	 *
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertRequestThatCannotBeEncodedFails() throws Exception {
		start();
		assertEquals(State.FAILED, exec("ACCESS", "<RequestData><Attribute name='User-Password' type='2' datatype='string' value='"
				+ "x".repeat(129) + "'/></RequestData>").getState());
	}

	/**
	 * Starts the plug-in for access requests, then a second instance for accounting requests with
	 * a secret that the server doesn't have, and hands the first bob's access request.
	 *
	 * @return the first instance's result
	 * @throws Exception
	 *             where a plug-in cannot start
	 */
	protected Result execAccessBesideAnInstanceWithAnotherSecret() throws Exception {
		start("SimulateType=ACCESS");
		P accounting = newPlugin();
		accounting.init(true, plan("SimulateType=ACCOUNTING", "secret=wrong", "TimeOut=0"));
		try {
			return execExample("ACCESS", "access.xml");
		} finally {
			accounting.terminate();
		}
	}

	/**
	 * Checks the attributes that an accounting request's RequestData becomes: a vendor attribute,
	 * a grouped one, an address32 one, and one whose type is not a number, which is left out.
	 *
	 * @param expected
	 *            the attribute line of the outgoing traffic text
	 * @throws Exception
	 *             where the plug-in cannot start
	 */
	protected void assertRequestDataBecomes(String expected) throws Exception {
		start();
		Result result = exec("ACCOUNTING", "<RequestData>"
				+ "<Attribute name='User-Name' type='1' datatype='string' value='bob'/>"
				+ "<Attribute name='Vendor-Number' vendor-id='9999' type='2' datatype='integer' value='7'/>"
				+ "<Attribute name='Vendor-Group' vendor-id='9999' type='1' datatype='string' value='group'>"
				+ "<Attribute name='Inside' type='3' datatype='string' value='inside'/></Attribute>"
				+ "<Attribute name='NAS-IP-Address' type='4' datatype='address32' value='127.0.0.1'/>"
				+ "<Attribute name='No-Type' type='x' datatype='string' value='left out'/>"
				+ "<Attribute name='Acct-Status-Type' type='40' datatype='integer' value='1'/>"
				+ "</RequestData>");
		assertEquals(result.toString(), State.OK, result.getState());
		assertTrue(result.getOutgoingTrafficData(), result.getOutgoingTrafficData().contains(expected));
	}

	/**
	 * Checks that init throws an exception that names a missing mandatory argument.
	 *
	 * @param name
	 *            the argument to leave out
	 * @throws Exception
	 *             where the plan cannot be read
	 */
	protected void assertInitNeeds(String name) throws Exception {
		Map<String, Object> arguments = plan();
		arguments.remove(name);
		Exception e = assertThrows(Exception.class, () -> newPlugin().init(true, arguments));
		assertTrue(e.getMessage(), e.getMessage().contains(name));
	}

	private static Map<String, Object> plan(String... overrides) throws Exception {
		Properties plan = new Properties();
		try (Reader reader = new FileReader("example/plan.properties")) {
			plan.load(reader);
		}
		Map<String, Object> arguments = new HashMap<String, Object>();
		for (String name : plan.stringPropertyNames()) {
			arguments.put(name, plan.getProperty(name));
		}
		for (String override : overrides) {
			String[] pair = override.split("=", 2);
			arguments.put(pair[0], pair[1]);
		}
		return arguments;
	}

	/**
	 * Hands the plug-in one request from a file in example/, with a new Result.
	 *
	 * @param requestType
	 *            the RequestType, such as ACCESS or ACCOUNTING
	 * @param file
	 *            access.xml or accounting.xml
	 * @return the result the plug-in gives back
	 * @throws Exception
	 *             where the file cannot be read
	 */
	protected Result execExample(String requestType, String file) throws Exception {
		return exec(requestType, Files.readString(Path.of("example", file)));
	}

	/**
	 * Hands the plug-in one request with a new Result.
	 *
	 * @param requestType
	 *            the RequestType, such as ACCESS or ACCOUNTING
	 * @param requestData
	 *            the text of a RequestData document, or null for no document
	 * @return the result the plug-in gives back
	 * @throws Exception
	 *             where the text is not XML
	 */
	protected Result exec(String requestType, String requestData) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("RequestType", requestType);
		data.put("RadiusRequest", null == requestData ? null
				: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(requestData))));
		return plugin.exec(data, new Result());
	}
}
