/*
 * STAND-IN: the load-test engine's plug-in base class is not part of this repository. This plain
 * stand-in holds only what the plug-ins call, and logs to standard output.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;

/**
 * The base class of every plug-in that the engine loads.
 */
public abstract class AbstractFramework {

	private final String name;

	/**
	 * Creates the plug-in.
	 *
	 * @param name
	 *            the plug-in's name, shown in every log line
	 */
	public AbstractFramework(String name) {
		this.name = name;
	}

	/**
	 * Called once with the test plan's properties before any request.
	 *
	 * @param logData
	 *            whether the traffic of each request is put into its result
	 * @param arguments
	 *            the plug-in's properties
	 * @throws Exception
	 *             when the plug-in cannot start
	 */
	public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

	/**
	 * Called once per request.
	 *
	 * @param data
	 *            the request's data
	 * @param result
	 *            the result to fill
	 * @return the result
	 */
	public abstract Result exec(Map<String, Object> data, Result result);

	/**
	 * Called once after the last request.
	 */
	public abstract void terminate();

	/**
	 * @return the names of the properties that init needs
	 */
	public abstract List<String> getMandatoryArguments();

	/**
	 * Checks that the map holds every key.
	 *
	 * @param keys
	 *            the keys that must be present
	 * @param map
	 *            the map to check
	 * @throws Exception
	 *             naming the first key the map lacks
	 */
	protected void checkMapWithVector(List<String> keys, Map<String, Object> map) throws Exception {
		for (String key : keys) {
			if (!map.containsKey(key)) {
				throw new Exception("The mandatory key <" + key + "> is missing.");
			}
		}
	}

	/**
	 * @param key
	 *            the key to look up
	 * @param map
	 *            the map to look in
	 * @return the value as a String, or null when it is absent
	 */
	protected String getValueFromKey(String key, Map<String, Object> map) {
		Object value = map.get(key);
		return null == value ? null : value.toString();
	}

	/**
	 * @param e
	 *            the exception
	 * @return a readable text of the exception: its class and message
	 */
	protected String exceptionMessage(Exception e) {
		return e.toString();
	}

	/**
	 * Logs at level DEBUG.
	 *
	 * @param message
	 *            the parts of the line
	 */
	public void logDebug(Object... message) {
		log("DEBUG", message);
	}

	/**
	 * Logs at level INFO.
	 *
	 * @param message
	 *            the parts of the line
	 */
	public void logInfo(Object... message) {
		log("INFO", message);
	}

	/**
	 * Logs at level WARNING.
	 *
	 * @param message
	 *            the parts of the line
	 */
	public void logWarning(Object... message) {
		log("WARNING", message);
	}

	private void log(String level, Object[] message) {
		StringBuilder line = new StringBuilder("[" + level + "] " + name + ":");
		for (Object part : message) {
			line.append(' ').append(part);
		}
		System.out.println(line);
	}
}
