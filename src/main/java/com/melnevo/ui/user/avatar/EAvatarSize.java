package com.melnevo.ui.user.avatar;

/** The sizes in which avatar images are provided. */
public enum EAvatarSize {

	/** Small square thumbnail. */
	SMALL(32),

	/** Medium square thumbnail. */
	MEDIUM(64),

	/** Large square thumbnail. */
	LARGE(128),

	/** The uploaded image as it is. */
	ORIGINAL(-1);

	/** The edge length in pixels, or -1 for the original image. */
	private final int edgeLength;

	/** Constructor. */
	EAvatarSize(int edgeLength) {
		this.edgeLength = edgeLength;
	}

	/** @see #edgeLength */
	public int getEdgeLength() {
		return edgeLength;
	}
}
