package com.melnevo.ui.base;

import com.melnevo.ui.EMelnevoPerspective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registry of all perspectives of the web UI, in the order in which they are shown. */
public class MelnevoPerspectiveRegistry {

	/** The singleton instance. */
	private static final MelnevoPerspectiveRegistry INSTANCE = new MelnevoPerspectiveRegistry();

	/** The perspectives. */
	private final List<MelnevoPerspectiveDescriptor> perspectives;

	/** Constructor. */
	private MelnevoPerspectiveRegistry() {
		List<MelnevoPerspectiveDescriptor> descriptors = new ArrayList<>();
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			descriptors.add(perspective.getPerspectiveDescriptor());
		}
		perspectives = Collections.unmodifiableList(descriptors);
	}

	/** Returns the singleton instance. */
	public static MelnevoPerspectiveRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns all perspectives. */
	public List<MelnevoPerspectiveDescriptor> getPerspectives() {
		return perspectives;
	}
}
