package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;

/**
 * Transport container for all Indexes required by IDependencyExtractor.
 */
public class DependencyExtractionIndexes {

	/**
	 * Index with contents of all files.
	 */
	public final TokenElementIndex contentIndex;

	/** Index containing information about all binary files */
	public final BinaryElementIndex binaryElementIndex;

	/**
	 * contains all relevant data from a simulink model
	 */
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Contains the data from a simulink Data Dictionary
	 */
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index that contains the variable write dependencies. */
	public final VariableWriteDependencyIndex variableWriteIndex;

	/**
	 * Index that contains all folders classified as ABAP third party
	 * libraries
	 */
	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/**
	 * Creates a DependencyExtractionIndex
	 */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex,
			SimulinkDataDictionaryIndex simulinkDataDictionaryIndex, VariableWriteDependencyIndex variableWriteIndex,
			AbapThirdPartyPathsIndex thirdPartyPathsIndex) {
		// Values are stored as given. A null argument stays null in its field.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		// The parameter thirdPartyPathsIndex is stored in abapThirdPartyPathsIndex.
		this.abapThirdPartyPathsIndex = thirdPartyPathsIndex;
	}
}
