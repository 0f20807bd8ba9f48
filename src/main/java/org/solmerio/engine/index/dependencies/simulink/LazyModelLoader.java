package org.solmerio.engine.index.dependencies.simulink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Loads Simulink models from the binary content index on first request and keeps them, so each model is parsed at
 * most once. Models that cannot be read are logged and remembered as missing.
 */
public class LazyModelLoader {

	/** The logger used if no {@link ILogger} is given. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The index holding the content of the model files. */
	private final BinaryElementIndex binaryElementIndex;

	/** The logger (<code>null</code> to use {@link #LOGGER}). */
	private final ILogger logger;

	/** The loaded models by uniform path (empty for models that could not be loaded). */
	private final Map<String, Optional<SimulinkModel>> models = new HashMap<>();

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this(binaryElementIndex, null);
	}

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex, ILogger logger) {
		this.binaryElementIndex = binaryElementIndex;
		this.logger = logger;
	}

	/** Returns the model stored under the uniform path, or an empty optional if there is none or it is unreadable. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		Optional<SimulinkModel> model = models.get(uniformPath);
		if (model == null) {
			model = parse(uniformPath, binaryElementIndex.getValue(uniformPath));
			models.put(uniformPath, model);
		}
		return model;
	}

	/** Loads the models of all given uniform paths that are not loaded yet, reading their content in one go. */
	public void preloadModels(List<String> uniformPaths) throws StorageException {
		List<String> missing = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			if (!models.containsKey(uniformPath)) {
				missing.add(uniformPath);
			}
		}
		List<byte[]> contents = binaryElementIndex.getValues(missing);
		for (int i = 0; i < missing.size(); i++) {
			models.put(missing.get(i), parse(missing.get(i), contents.get(i)));
		}
	}

	/** Parses the model content; returns an empty optional if the content is missing or unreadable. */
	private Optional<SimulinkModel> parse(String uniformPath, byte[] content) {
		if (content == null || content.length == 0) {
			return Optional.empty();
		}
		ILogger parseLogger = logger;
		if (parseLogger == null) {
			parseLogger = new NoOpLogger();
		}
		try {
			return Optional.ofNullable(
					SimulinkParsingAndDependencyUtils.parseModelFromData(uniformPath, content, parseLogger));
		} catch (SimulinkModelBuildingException | IOException | RuntimeException e) {
			String message = "Could not load Simulink model " + uniformPath + ": " + e.getMessage();
			if (logger != null) {
				logger.warn(message, e);
			} else {
				LOGGER.warn(message, e);
			}
			return Optional.empty();
		}
	}
}
