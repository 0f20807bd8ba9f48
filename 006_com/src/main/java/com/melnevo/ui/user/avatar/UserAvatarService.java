/*
 * Serves REST endpoints under api/avatars to read avatar metadata, return avatar images, upload a
 * new image and change the crop area. Each handler opens the global AvatarIndex and, where the
 * user must exist, the UserIndex. Changes follow a read-modify-write cycle: load AvatarData,
 * mutate it, then store it back with putAvatarData. Image requests fall back to bundled default
 * PNGs when the user is unknown or no image is stored for the requested size. Uploads end with a
 * 303 redirect to either the user profile editor or the admin users page.
 */
package com.melnevo.ui.user.avatar;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Used for uploading and storing avatar images.
 */
@Path("api/avatars")
public class UserAvatarService extends ApiBase {

	/** Id of the user in path parameters of this service */
	private static final String USER_PATH_PARAMETER = "user";

	/** Returns the meta information of an avatar image */
	@GET
	@Path("{user}")
	@RequiresUserPermission(EBasicPermission.VIEW)
	@Operation(summary = "Get user avatar data", description = "Returns avatar data for the user in the first path parameter.", tags = {
			"Users", "Avatars" })
	@Cache
	public AvatarData getAvatarData(
			@PathParam(USER_PATH_PARAMETER) String username)
			throws StorageException {
		AvatarIndex avatarIndex = openGlobalIndex(
				AvatarIndex.class, null);
		return avatarIndex.getAvatarData(username);
	}

	/** Returns an image file. Size is an optional parameter */
	@GET
	@Path("{user}")
	@RequiresNoPermission
	@Operation(summary = "Get user avatar image", description = "Returns the image file that serves as the avatar for the user in the first path parameter.", tags = {
			"Avatars", "Users" })
	@Cache
	@Produces("image/*")
	public Response getAvatarData(
			@PathParam(USER_PATH_PARAMETER) String username,
			@Parameter(description = "Controls the least size of the image.") @QueryParam("size") @DefaultValue("large") String avatarSize)
			throws StorageException, NotFoundException, BadRequestException {
		// This fixed name is answered with the bundled SVG logo before any index is opened or the
		// size is parsed, so even an invalid size value succeeds here.
		if ("Melnevo import".equals(username)) {
			return Response
					.ok(readImageFile("images/melnevo-logo-without-text.svg"))
					.type("image/svg+xml").build();
		}

		AvatarIndex avatarIndex = openGlobalIndex(
				AvatarIndex.class, null);

		// For an unknown user the size string is still parsed first, so an unmatched value such as
		// "huge" yields 400 rather than the default avatar.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(username);
		if (user == null) {
			return getDefaultAvatar(getAvatarSize(avatarSize));
		}

		// A known user may still have no stored image for that size; getImage handles that by
		// falling back to the default.
		return getImage(avatarIndex, username, getAvatarSize(avatarSize));
	}

	/** Uploads and saves an avatar image. */
	@POST
	@Path("{user}")
	@RequiresUserPermission(EBasicPermission.EDIT)
	@Operation(summary = "Posts user avatar image", description = "Uploads the image file given in the multipart called 'avatar' as the avatar of the user in the first path parameter.", responses = {
			@ApiResponse(responseCode = "303", description = "Redirect to admin page or user profile page") }, tags = {
					"Avatars", "Users" })
	@Consumes("multipart/form-data")
	public Response postAvatarData(
			@PathParam(USER_PATH_PARAMETER) String username,
			@Parameter(description = "Determines if user should be redirected to admin perspective after avatar upload. Otherwise user is redirected to profile editing view in User perspective") @QueryParam("redirectToAdminPage") boolean redirectToAdminPage,
			@Parameter(description = "User avatar image") @FormDataParam("avatar") InputStream uploadedImageInputStream)
			throws StorageException, BadRequestException {
		byte[] bytes;
		try {
			// The whole upload is read into memory before any validation.
			bytes = FileSystemUtils.readStreamBinary(uploadedImageInputStream);
		} catch (IOException ex) {
			throw new InternalServerErrorException(
					"Could not read uploaded image file", ex);
		}
		// A missing or empty upload is rejected with 400 before either index is opened.
		if (bytes == null || bytes.length == 0) {
			throw new BadRequestException("No valid image file upload given");
		}

		AvatarIndex avatarIndex = openGlobalIndex(
				AvatarIndex.class, null);
		try {

			UserIndex userIndex = openGlobalIndex(
					UserIndex.class, null);
			User user = userIndex.getValue(username);
			if (user == null) {
				// NotFoundException is not an IOException, so it passes through the catch below
				// unchanged.
				throw new NotFoundException("Unknown user: " + username);
			}
			// The image and thumbnails are stored before the user record is touched, so a failure
			// in setUser leaves the new avatar saved while the gravatar flag stays set.
			updateThumbnail(username, avatarIndex, bytes);
			user.setUsesGravatar(false);
			userIndex.setUser(user, getServiceInfo().getMessageBroker());
		} catch (IOException e) {
			throw new InternalServerErrorException(
					"Unable to generate avatar thumbnails.", e);
		}

		return buildRedirect(username, redirectToAdminPage);
	}

	/**
	 * Updates the crop dimensions of the given user.
	 */
	@PUT
	@Path("{user}")
	@RequiresUserPermission(EBasicPermission.EDIT)
	@Operation(summary = "Puts new crop dimensions for user avatar", description = "Tries to set new crop dimensions for the avatar of the user in the first path parameter.", tags = {
			"Avatars", "Users" })
	public AvatarData putAvatarData(
			@PathParam(USER_PATH_PARAMETER) String username,
			@Parameter(description = "Controls the size of the crop that is being cut out of the avatar image.") @QueryParam("avatarSize") @DefaultValue("-1") int size,
			@Parameter(description = "Controls the x offset of the crop that is being cut out of the avatar image.") @QueryParam("avatarOffsetX") int offsetX,
			@Parameter(description = "Controls the y offset of the crop that is being cut out of the avatar image.") @QueryParam("avatarOffsetY") int offsetY)
			throws StorageException {
		// The crop is always square. If avatarSize is absent it defaults to -1, and absent offsets
		// bind to 0 as primitive ints.
		Rectangle cropDimensions = new Rectangle(offsetX, offsetY, size, size);
		AvatarIndex avatarIndex = openGlobalIndex(
				AvatarIndex.class, null);
		AvatarData avatarData = avatarIndex.getAvatarData(username);

		try {
			// The same AvatarData instance that is mutated here is returned, so the response
			// reflects the new crop.
			updateCropDimensions(avatarData, avatarIndex, cropDimensions);
		} catch (IOException e) {
			throw new InternalServerErrorException(
					"Unable to regenerate avatar thumbnails", e);
		}
		return avatarData;
	}

	/**
	 * Changes the crop dimensions of the given avatar data and saves the image
	 * and thumbnails.
	 */
	/* package */ void updateCropDimensions(AvatarData avatarData,
			AvatarIndex avatarIndex, Rectangle cropDimensions)
			throws StorageException, IOException {
		// The mutation alone is not persisted; the following putAvatarData writes the changed data
		// back to the index.
		avatarData.changeCropDimensions(cropDimensions, avatarIndex);
		avatarIndex.putAvatarData(avatarData);
	}

	/** Builds the redirect after avatar upload. */
	private Response buildRedirect(String username,
			boolean redirectToAdminPage) {
		// The argument list starts with only the username. The user-perspective "edit" link is
		// built from it first, and only the admin branch adds action=show.
		PairList<String, String> arguments = PairList.from("username",
				username);
		String redirectTarget = EMelnevoPerspective.USER
				.createLink("edit", arguments);
		if (redirectToAdminPage) {
			arguments.add("action", "show");
			redirectTarget = EMelnevoPerspective.ADMIN.createLink("users",
					arguments);
		}
		// seeOther produces a 303 response whose URI is prefixed with the configured server URL
		// prefix.
		return Response
				.seeOther(
						createRedirectUri(
								redirectTarget,
								getServiceInfo().getServerConfiguration()
										.getUrlPrefix()))
				.build();
	}

	/** Update the avatar data. */
	/* package */static void updateThumbnail(String username,
			AvatarIndex avatarIndex, byte[] avatarPicture)
			throws IOException, StorageException {
		// Read-modify-write: changeImage receives the index, but the result is only stored by
		// putAvatarData.
		AvatarData avatarData = avatarIndex.getAvatarData(username);
		avatarData.changeImage(avatarPicture, avatarIndex);
		avatarIndex.putAvatarData(avatarData);
	}

	/** Converts the given string to an avatar size. */
	private static EAvatarSize getAvatarSize(String size)
			throws BadRequestException {
		// Matching ignores case, so "large", "LARGE" and "Large" all resolve to the same constant;
		// a null result means no constant matched and becomes a 400.
		EAvatarSize result = EnumUtils.valueOfIgnoreCase(EAvatarSize.class,
				size);

		if (result == null) {
			throw new BadRequestException("Invalid size given: " + size);
		}
		return result;
	}

	/**
	 * Returns the image for the given size / if it is available.
	 */
	private static Response getImage(AvatarIndex avatarIndex,
			String username, EAvatarSize size) throws StorageException {
		byte[] image = avatarIndex.getImage(username, size);

		// A null image means nothing is stored for this user and size.
		if (image != null) {
			return Response.ok(image).type("image/*").build();
		}
		return getDefaultAvatar(size);
	}

	/** Returns a response for the default avatar for the given size. */
	private static Response getDefaultAvatar(EAvatarSize size) {
		// Both ORIGINAL and null are served the large default file.
		if (size == null || size == EAvatarSize.ORIGINAL) {
			size = EAvatarSize.LARGE;
		}

		// The file name comes from the lowercased constant name; for example, LARGE resolves to
		// images/default_avatar_large.png.
		String sizeName = size.name().toLowerCase();
		return Response.ok(readImageFile("images/default_avatar_" + sizeName + ".png")).type("image/png").build();
	}

	/** Returns the bytes of the image file at the given path. */
	private static byte[] readImageFile(String path) {
		// The path is resolved relative to BundleContext's class resources; a missing file becomes
		// a 500 rather than a 404.
		if (!Resource.exists(BundleContext.class, path)) {
			throw new InternalServerErrorException(
					"Could not locate default avatar");
		}

		try {
			return Resource.of(BundleContext.class, path)
					.getAsByteArray();
		} catch (ResourceException e) {
			throw new InternalServerErrorException(
					"Failed to read default avatar", e);
		}
	}

}
