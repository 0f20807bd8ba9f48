/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the JCo destination manager. The SAP system itself is not here: its RFC functions are the ones that
 * the caller registers with {@link #registerFunction(String, Collection, IFunctionHandler)}, and a destination
 * reaches them once the registered destination data provider gives it a server to connect to.
 */
public class JCoDestinationManager {

	/** Answers the call of an RFC function: reads its import parameters and sets its export parameters. */
	public interface IFunctionHandler {

		/** Handles the call of the given function. */
		void handle(JCoFunction function) throws JCoException;
	}

	/** The handlers of the RFC functions offered by the SAP system, by function name. */
	private static final Map<String, IFunctionHandler> HANDLERS = new ConcurrentHashMap<>();

	/** The declared import parameters of the RFC functions, by function name. */
	private static final Map<String, Collection<String>> IMPORT_PARAMETERS = new ConcurrentHashMap<>();

	/** Offers the RFC function with the given name, declared import parameters and handler in the SAP system. */
	public static void registerFunction(String functionName, Collection<String> importParameters,
			IFunctionHandler handler) {
		IMPORT_PARAMETERS.put(functionName, importParameters);
		HANDLERS.put(functionName, handler);
	}

	/**
	 * Returns the destination with the given name.
	 * 
	 * @throws JCoException
	 *             if no provider gives the destination an application or message server.
	 */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		Properties properties = Environment.getDestinationProperties(destinationName);
		if (properties == null || (properties.getProperty("jco.client.ashost") == null
				&& properties.getProperty("jco.client.mshost") == null)) {
			throw new JCoException("Destination " + destinationName + " has no application or message server");
		}
		return new JCoDestination() {

			/** {@inheritDoc} */
			@Override
			public JCoRepository getRepository() {
				return functionName -> {
					if (!HANDLERS.containsKey(functionName)) {
						return null;
					}
					return new Function(functionName);
				};
			}

			/** {@inheritDoc} */
			@Override
			public void ping() {
				// reachable as soon as a server is configured
			}

			/** {@inheritDoc} */
			@Override
			public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) {
				// committed units are executed at once, so there is nothing left to confirm
			}
		};
	}

	/** Creates a background unit that executes its functions in order when committed. */
	/* package */ static JCoFunctionUnit createFunctionUnit() {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		List<JCoFunction> functions = new ArrayList<>();
		return new JCoFunctionUnit() {

			/** {@inheritDoc} */
			@Override
			public void addFunction(JCoFunction function) {
				functions.add(function);
			}

			/** {@inheritDoc} */
			@Override
			public void addQueueName(String queueName) {
				// one queue per unit; the order of the functions is kept anyway
			}

			/** {@inheritDoc} */
			@Override
			public JCoUnitIdentifier getIdentifier() {
				return () -> id;
			}

			/** {@inheritDoc} */
			@Override
			public void commit(JCoDestination destination) throws JCoException {
				for (JCoFunction function : functions) {
					function.execute(destination);
				}
			}
		};
	}

	/** A call of a registered RFC function. */
	private static class Function implements JCoFunction {

		/** The function name. */
		private final String name;

		/** The import parameters, restricted to the declared ones. */
		private final ParameterList importParameters;

		/** The export parameters. */
		private final ParameterList exportParameters = new ParameterList(null);

		/** Constructor. */
		private Function(String name) {
			this.name = name;
			importParameters = new ParameterList(IMPORT_PARAMETERS.get(name));
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			return name;
		}

		/** {@inheritDoc} */
		@Override
		public void execute(JCoDestination destination) throws JCoException {
			HANDLERS.get(name).handle(this);
		}

		/** {@inheritDoc} */
		@Override
		public JCoParameterList getImportParameterList() {
			return importParameters;
		}

		/** {@inheritDoc} */
		@Override
		public JCoParameterList getExportParameterList() {
			return exportParameters;
		}
	}

	/** Parameter values by name; only declared names may be set, unless none are declared. */
	private static class ParameterList implements JCoParameterList {

		/** The declared names, or null for any. */
		private final Collection<String> declaredNames;

		/** The values by name. */
		private final Map<String, Object> values = new LinkedHashMap<>();

		/** Constructor. */
		private ParameterList(Collection<String> declaredNames) {
			this.declaredNames = declaredNames;
		}

		/** Sets a value, failing for an undeclared name. */
		private void set(String name, Object value) {
			if (declaredNames != null && !declaredNames.contains(name)) {
				throw new IllegalArgumentException("Field " + name + " not a member of the parameter list");
			}
			values.put(name, value);
		}

		/** {@inheritDoc} */
		@Override
		public Iterator<JCoField> iterator() {
			Collection<String> names = declaredNames;
			if (names == null) {
				names = values.keySet();
			}
			return names.stream().map(name -> (JCoField) () -> name).iterator();
		}

		/** {@inheritDoc} */
		@Override
		public byte[] getByteArray(String name) {
			return (byte[]) values.get(name);
		}

		/** {@inheritDoc} */
		@Override
		public char getChar(String name) {
			String value = getString(name);
			if (value == null || value.isEmpty()) {
				return ' ';
			}
			return value.charAt(0);
		}

		/** {@inheritDoc} */
		@Override
		public int getInt(String name) {
			Object value = values.get(name);
			if (value == null) {
				return 0;
			}
			return ((Number) value).intValue();
		}

		/** {@inheritDoc} */
		@Override
		public String getString(String name) {
			Object value = values.get(name);
			if (value == null) {
				return null;
			}
			return value.toString();
		}

		/** {@inheritDoc} */
		@Override
		public void setValue(String name, String value) {
			set(name, value);
		}

		/** {@inheritDoc} */
		@Override
		public void setValue(String name, int value) {
			set(name, value);
		}

		/** {@inheritDoc} */
		@Override
		public void setValue(String name, byte[] value) {
			set(name, value);
		}
	}
}
