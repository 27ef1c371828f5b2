import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Does the load-test engine's part for one plug-in: creates it, initialises it with the
 * properties of a test plan, hands it each request and terminates it.
 */
public class RunPlugin {

	/**
	 * Runs a plug-in.
	 *
	 * @param args
	 *            the plug-in class, its .properties file, then TYPE=file.xml for each request
	 * @throws Exception
	 *             where the plug-in cannot be created or initialised, or a file cannot be read
	 */
	public static void main(String[] args) throws Exception {
		AbstractFramework plugin = (AbstractFramework) Class.forName(args[0]).getDeclaredConstructor().newInstance();

		Properties plan = new Properties();
		try (Reader reader = new FileReader(args[1])) {
			plan.load(reader);
		}
		// The engine passes every property as a String.
		Map<String, Object> arguments = new HashMap<String, Object>();
		for (String name : plan.stringPropertyNames()) {
			arguments.put(name, plan.getProperty(name));
		}
		plugin.init(true, arguments);

		for (int i = 2; i < args.length; i++) {
			String[] request = args[i].split("=", 2);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("RequestType", request[0]);
			data.put("RadiusRequest", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(request[1])));
			System.out.println(plugin.exec(data, new Result()));
		}

		plugin.terminate();
	}
}
