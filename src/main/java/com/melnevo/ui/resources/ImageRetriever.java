package com.melnevo.ui.resources;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Looks up images among the resources that belong to a context class (i.e. the resources of the bundle of that
 * class).
 */
public class ImageRetriever {

	/** The class relative to which images are looked up. */
	private final Class<?> contextClass;

	/** Constructor. */
	public ImageRetriever(Class<?> contextClass) {
		this.contextClass = contextClass;
	}

	/** Returns the image at the given resource path, if it exists. */
	public Optional<Resource> getImage(String path) {
		if (!Resource.exists(contextClass, path)) {
			return Optional.empty();
		}
		return Optional.of(Resource.of(contextClass, path));
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof ImageRetriever && ((ImageRetriever) other).contextClass == contextClass;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(contextClass);
	}
}
