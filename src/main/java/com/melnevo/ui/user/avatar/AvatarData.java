package com.melnevo.ui.user.avatar;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The avatar settings of a user: the size of the uploaded image and the square that is cut out of it for the
 * thumbnails. The images themselves are stored in the {@link AvatarIndex}.
 */
@ExportToJavaScript
public class AvatarData implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user the avatar belongs to. */
	private final String username;

	/** Whether an image was uploaded. */
	private boolean hasImage = false;

	/** Width of the uploaded image. */
	private int imageWidth;

	/** Height of the uploaded image. */
	private int imageHeight;

	/** Left edge of the crop square. */
	private int cropX;

	/** Upper edge of the crop square. */
	private int cropY;

	/** Edge length of the crop square. */
	private int cropSize;

	/** Constructor for a user without avatar image. */
	public AvatarData(String username) {
		this.username = username;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #hasImage */
	public boolean hasImage() {
		return hasImage;
	}

	/**
	 * Replaces the avatar image by the given one (any format ImageIO reads). The crop square is reset to the largest
	 * centered square and all thumbnails are regenerated.
	 * 
	 * @throws IOException
	 *             if the image cannot be read.
	 */
	public void changeImage(byte[] image, AvatarIndex avatarIndex) throws IOException, StorageException {
		BufferedImage original = readImage(image);
		imageWidth = original.getWidth();
		imageHeight = original.getHeight();
		cropSize = Math.min(imageWidth, imageHeight);
		cropX = (imageWidth - cropSize) / 2;
		cropY = (imageHeight - cropSize) / 2;
		hasImage = true;
		avatarIndex.putImage(username, EAvatarSize.ORIGINAL, image);
		createThumbnails(original, avatarIndex);
	}

	/**
	 * Sets a new crop square and regenerates the thumbnails. A negative size selects the largest square; the square
	 * is moved and shrunk as needed to lie within the image. Does nothing if no image was uploaded.
	 */
	public void changeCropDimensions(Rectangle cropDimensions, AvatarIndex avatarIndex)
			throws IOException, StorageException {
		if (!hasImage) {
			return;
		}
		int maxSize = Math.min(imageWidth, imageHeight);
		int size = cropDimensions.width;
		if (size <= 0 || size > maxSize) {
			size = maxSize;
		}
		cropSize = size;
		cropX = Math.max(0, Math.min(cropDimensions.x, imageWidth - size));
		cropY = Math.max(0, Math.min(cropDimensions.y, imageHeight - size));

		byte[] image = avatarIndex.getImage(username, EAvatarSize.ORIGINAL);
		if (image == null) {
			throw new IOException("The avatar image of " + username + " is missing.");
		}
		createThumbnails(readImage(image), avatarIndex);
	}

	/** Creates and stores the thumbnails of all sizes from the crop square of the given image. */
	private void createThumbnails(BufferedImage original, AvatarIndex avatarIndex)
			throws IOException, StorageException {
		BufferedImage cropped = original.getSubimage(cropX, cropY, cropSize, cropSize);
		for (EAvatarSize size : EAvatarSize.values()) {
			if (size == EAvatarSize.ORIGINAL) {
				continue;
			}
			avatarIndex.putImage(username, size, toPng(scale(cropped, size.getEdgeLength())));
		}
	}

	/** Reads an image. */
	private static BufferedImage readImage(byte[] image) throws IOException {
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(image));
		if (result == null) {
			throw new IOException("Unsupported image format.");
		}
		return result;
	}

	/** Scales the given square image to the given edge length. */
	private static BufferedImage scale(BufferedImage image, int edgeLength) {
		BufferedImage scaled = new BufferedImage(edgeLength, edgeLength, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.drawImage(image, 0, 0, edgeLength, edgeLength, null);
		} finally {
			graphics.dispose();
		}
		return scaled;
	}

	/** Encodes the given image as PNG. */
	private static byte[] toPng(BufferedImage image) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(image, "png", output);
		return output.toByteArray();
	}
}
