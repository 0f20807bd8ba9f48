package com.melnevo.ui.user.avatar;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index storing the avatar data of users and the avatar images in all sizes. */
@Index(name = AvatarIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "avatars";

	/** Prefix of the keys of the avatar data. */
	private static final String DATA_PREFIX = "data/";

	/** Prefix of the keys of the images. */
	private static final String IMAGE_PREFIX = "image/";

	/** Constructor. */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/** Returns the avatar data of the given user (empty data if the user has no avatar yet). */
	public AvatarData getAvatarData(String username) throws StorageException {
		byte[] bytes = store.getWithString(DATA_PREFIX + username);
		if (bytes == null) {
			return new AvatarData(username);
		}
		try {
			return SerializationUtils.deserialize(bytes);
		} catch (SerializationException e) {
			throw new StorageException("Could not read avatar data of " + username, e);
		}
	}

	/** Stores the given avatar data. */
	public void putAvatarData(AvatarData avatarData) throws StorageException {
		store.putWithString(DATA_PREFIX + avatarData.getUsername(), SerializationUtils.serialize(avatarData));
	}

	/** Returns the avatar image of the given user in the given size, or <code>null</code> if there is none. */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {
		return store.getWithString(getImageKey(username, size));
	}

	/** Stores the avatar image of the given user in the given size. */
	public void putImage(String username, EAvatarSize size, byte[] image) throws StorageException {
		store.putWithString(getImageKey(username, size), image);
	}

	/** Returns the key of an image. */
	private static String getImageKey(String username, EAvatarSize size) {
		return IMAGE_PREFIX + size.name() + "/" + username;
	}
}
