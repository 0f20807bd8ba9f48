/*
 * Parses a token element's text as a Simulink model and walks its block tree recursively. For each
 * block that has a source block, it records the library named by that source's first path segment,
 * at a location built from the block's id. A library is kept only if third-party dependencies are
 * enabled or it is a known type. A parse failure is logged and leaves the dependencies empty.
 */
package org.solmerio.engine.index.dependencies.simulink;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Extracts the dependencies of a Simulink model on the libraries whose blocks it uses (the first part of the blocks'
 * source block, e.g. <code>lib</code> of <code>lib/Gain</code>).
 */
public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		try {
			// The token text is re-encoded as UTF-8 bytes because the parser takes raw data; its
			// own messages go to a no-op logger, so only a thrown failure reaches the warning
			// below.
			SimulinkModel model = SimulinkParsingAndDependencyUtils.parseModelFromData(uniformPath,
					tokenElementInfo.getText().getBytes(StandardCharsets.UTF_8), new NoOpLogger());
			if (model != null) {
				collectLibraryDependencies(model, dependencies);
			}
		} catch (SimulinkModelBuildingException | IOException e) {
			logger.warn("Could not parse Simulink model " + uniformPath, e);
		}
		// Exactly one entry is returned even when parsing failed or gave a null model, and it then
		// holds no dependencies.
		return List.of(new TypeDependencies(uniformPath, dependencies));
	}

	/** Adds the libraries of the blocks below the given one. */
	private void collectLibraryDependencies(SimulinkBlock block, ListMap<String, ElementLocation> dependencies) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			String sourceBlock = subBlock.getSourceBlock();
			if (sourceBlock != null) {
				String library = StringUtils.getFirstPart(sourceBlock, '/');
				if (settings.includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(library)) {
					dependencies.add(library, new QualifiedNameLocation(subBlock.getId(), uniformPath, uniformPath));
				}
			}
			// Recursion enters every sub-block, whether or not it had a source block, so library
			// blocks nested in subsystems are found at any depth.
			collectLibraryDependencies(subBlock, dependencies);
		}
	}
}
