package org.solmerio.engine.core.driver.specification;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.driver.error.DriverException;

/**
 * Loads the specifications of processors (their classes) by name and caches them. One loader is
 * shared by the components of a process.
 */
public class SpecificationLoader {

	/** The processor classes loaded so far, by class name. */
	private final Map<String, Class<? extends ISolmeRioProcessor>> processorClasses = new HashMap<>();

	/**
	 * Returns the processor class with the given fully qualified name.
	 *
	 * @throws DriverException
	 *             if there is no such class or it is no processor
	 */
	public synchronized Class<? extends ISolmeRioProcessor> getProcessorClass(String className)
			throws DriverException {
		Class<? extends ISolmeRioProcessor> processorClass = processorClasses.get(className);
		if (processorClass != null) {
			return processorClass;
		}
		Class<?> loadedClass;
		try {
			loadedClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new DriverException("Processor class not found: " + className);
		}
		if (!ISolmeRioProcessor.class.isAssignableFrom(loadedClass)) {
			throw new DriverException("Class is no processor: " + className);
		}
		processorClass = loadedClass.asSubclass(ISolmeRioProcessor.class);
		processorClasses.put(className, processorClass);
		return processorClass;
	}
}
