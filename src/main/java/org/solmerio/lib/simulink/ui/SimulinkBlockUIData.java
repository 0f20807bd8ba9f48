package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.datahandler.BlockLayoutData;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The UI data of a Simulink block. For the shown system, the data contains its direct sub blocks and the lines
 * between them; sub blocks are described without their own content.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The type of the block. */
	@JsonProperty("type")
	private final String type;

	/** The layout of the block. */
	@JsonProperty("layout")
	private final BlockLayoutData layout;

	/** The layout of the name label. */
	@JsonProperty("label")
	private final LabelLayoutData label;

	/** The text shown on the block (may be <code>null</code>). */
	@JsonProperty("labelOnBlock")
	private final SimulinkLabelOnBlockData labelOnBlock;

	/** Whether the block has content that can be opened (sub blocks or a Stateflow chart). */
	@JsonProperty("hasContent")
	private final boolean hasContent;

	/** The library reference of the block, or <code>null</code> if the block is not linked to a library. */
	@JsonProperty("reference")
	private final ReferenceUiData reference;

	/** The sub blocks (only for the shown system). */
	@JsonProperty("subBlocks")
	private final List<SimulinkBlockUIData> subBlocks = new ArrayList<>();

	/** The lines between the sub blocks as [source block ID, source port, destination block ID, destination port]. */
	@JsonProperty("lines")
	private final List<List<String>> lines = new ArrayList<>();

	/**
	 * Creates the UI data of the block as the shown system, including its sub blocks and lines.
	 *
	 * @param opaqueLibraries
	 *            matches the "SourceBlock" paths of library blocks whose content is not shown
	 */
	public SimulinkBlockUIData(SimulinkBlock block, IModelResolver modelResolver, Predicate<String> opaqueLibraries) {
		this(block, modelResolver, opaqueLibraries, true);
	}

	/** Constructor. Sub blocks and lines are only added if <code>withContent</code> is set. */
	private SimulinkBlockUIData(SimulinkBlock block, IModelResolver modelResolver, Predicate<String> opaqueLibraries,
			boolean withContent) {
		super(block.getId(), block.getName());
		this.type = block.getType();
		this.layout = new BlockLayoutData(block);
		this.label = new LabelLayoutData(block);
		this.labelOnBlock = SimulinkLabelOnBlockData.create(block);
		this.reference = createReference(block, modelResolver, opaqueLibraries);
		boolean opaque = reference != null && reference.opaque;
		this.hasContent = !opaque && (block.hasSubBlocks() || block instanceof StateflowBlock);
		if (!withContent || opaque) {
			return;
		}
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			subBlocks.add(new SimulinkBlockUIData(subBlock, modelResolver, opaqueLibraries, false));
			for (SimulinkLine line : subBlock.getOutLines()) {
				if (!line.hasUnconnectedEndpoint()) {
					lines.add(List.of(line.getSrcPort().getBlock().getId(), line.getSrcPort().getIndex(),
							line.getDstPort().getBlock().getId(), line.getDstPort().getIndex()));
				}
			}
		}
	}

	/** Creates the reference data for blocks linked to a library, otherwise returns <code>null</code>. */
	private static ReferenceUiData createReference(SimulinkBlock block, IModelResolver modelResolver,
			Predicate<String> opaqueLibraries) {
		String sourceBlock = block.getSourceBlock();
		if (sourceBlock == null || sourceBlock.isEmpty()) {
			return null;
		}
		List<String> names = SimulinkUtils.splitSimulinkId(sourceBlock);
		String modelPath = modelResolver.resolveModelPath(names.get(0), sourceBlock);
		return new ReferenceUiData(sourceBlock, modelPath, opaqueLibraries.test(sourceBlock));
	}

	/** Resolves the uniform path of the model that contains a referenced library block. */
	public interface IModelResolver {

		/**
		 * Returns the uniform path of the model with the given name that contains the given block (full block path),
		 * or <code>null</code> if it is unknown.
		 */
		String resolveModelPath(String modelName, String containedBlock);
	}

	/** The reference of a block to the library block it is linked to. */
	public static class ReferenceUiData {

		/** The path of the library block (parameter "SourceBlock"). */
		@JsonProperty("sourceBlock")
		private final String sourceBlock;

		/** The uniform path of the library model, or <code>null</code> if it is unknown. */
		@JsonProperty("modelPath")
		private final String modelPath;

		/** Whether the library is opaque, i.e. its content is not shown. */
		@JsonProperty("opaque")
		private final boolean opaque;

		/** Constructor. */
		public ReferenceUiData(String sourceBlock, String modelPath, boolean opaque) {
			this.sourceBlock = sourceBlock;
			this.modelPath = modelPath;
			this.opaque = opaque;
		}
	}
}
