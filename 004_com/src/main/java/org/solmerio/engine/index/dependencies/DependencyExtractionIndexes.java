package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;

/** Instances of {@link DependencyExtractionIndexes} bundle different indexes required for
 * dependency analysis. */
public class DependencyExtractionIndexes {

	/** Contains file information of non text elements like IEC61131-3 variables.  */
	private BinaryElementIndex binaryElementIndex;

	/** Contains the contents (i.e. tokens) of the files. */
	private TokenElementIndex contentIndex;

	/** Contains module information of Simulink models. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Contains lookup information for Simulink bus elements. */
	private SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Constructor. */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex) {
		// Only the content index is set; the binary and Simulink getters return null for instances
		// built here, so extractors must check before use.
		this.contentIndex = contentIndex;
		binaryElementIndex = null;
		simulinkModelInfoIndex = null;
		simulinkDataDictionaryIndex = null;
	}

	/** Constructor. */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex, SimulinkModelInfoIndex simulinkModelInfoIndex, SimulinkDataDictionaryIndex simulinkDataDictionaryIndex) {
		// Any argument may be null; the values are stored as given without checks.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
	}

	/** Returns the {@link BinaryElementIndex} or null if not present. */
	@SuppressWarnings("null")
	public BinaryElementIndex getBinaryElementIndex() {
		return binaryElementIndex;
	}

	/** Returns the {@link TokenElementIndex} */
	public TokenElementIndex getContentIndex() {
		// Neither constructor checks this value, so it is null only if a caller passed null.
		return contentIndex;
	}

	/** Returns the {@link SimulinkModelInfoIndex} or null if not present. */
	@SuppressWarnings("null")
	public SimulinkModelInfoIndex getSimulinkModelInfoIndex() {
		return simulinkModelInfoIndex;
	}

	/** Returns the {@link SimulinkDataDictionaryIndex} or null if not present. */
	@SuppressWarnings("null")
	public SimulinkDataDictionaryIndex getSimulinkDataDictionaryIndex() {
		return simulinkDataDictionaryIndex;
	}

}
