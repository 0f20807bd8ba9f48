package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utils for serializing and de-serializing {@link TokenElementInfo} instances.
 * 
 * This is based on {@link DataInputStream} and {@link DataOutputStream}.
 *
 * @see TokenElementInfo
 */
public class TokenElementSerializationUtils {

	/** Dummy value for {@link #writeOffset(int, DataOutputStream, boolean)}. */
	private static final int INVALID_OFFSET = -1;

	/** Marker written in byte to indicate short number. */
	private static final int SHORT_MARKER = -2;

	/** Marker written in byte to indicate int number. */
	private static final int INT_MARKER = -3;

	/** The entity types */
	private static final EShallowEntityType[] ALL_ENTITY_TYPES = EShallowEntityType.values();

	/** Local fields for performance */
	private static final ELanguage[] ALL_LANGUAGES = ELanguage.values();

	/** Local fields for performance */
	private static final ETokenType[] ALL_TOKEN_TYPES = ETokenType.values();

	/** Serializes the given {@link TokenElementInfo} object to a byte array. */
	public static byte[] serializeTokenElementInfo(TokenElementInfo info) throws StorageException {
		// The layout written here is read back field by field in the same order by
		// readTokenElementInfo, so any change to one side must be mirrored on the other.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos)) {

			writeTokenElementInfo(info, dos);
			dos.flush();
			return bos.toByteArray();
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

	/** Writes the given object to the data stream. */
	private static void writeTokenElementInfo(TokenElementInfo info, DataOutputStream dos)
			throws IOException, StorageException {
		// writeUTF rejects strings whose modified UTF-8 form exceeds 65535 bytes; the resulting
		// IOException is rethrown as StorageException.
		dos.writeUTF(info.getUniformPath());
		// Enum ordinals are stored, so reordering ELanguage, ETokenType or EShallowEntityType
		// changes the meaning of stored data. The language is read back as a signed byte, so its
		// ordinal must stay below 128.
		dos.writeByte(info.getLanguage().ordinal());
		dos.writeUTF(info.getText());

		// we have to apply the filter deletions to the text in order to be able to
		// deserialize the tokens
		// to their original text (for tokens that are not hit by the deletions).
		String rawText = info.getText();
		// The reader applies the same deletions to the same text, so token offsets resolve against
		// identical filtered text on both sides.
		if (!info.getFilterDeletions().isEmpty()) {
			rawText = new StringOffsetTransformer(info.getFilterDeletions()).filterString(rawText);
		}

		writeSerializable(info.getFilterDeletions(), dos);
		writeSerializable(info.getDetails(), dos);

		List<IToken> preprocessedTokens = info.getPreprocessedTokens();
		writeTokens(info.getUniformPath(), rawText, preprocessedTokens, dos);

		// Elements of languages without a shallow parser have no entities and are written with none.
		UnmodifiableList<ShallowEntity> shallowEntities = info.getShallowEntitiesWithoutPreprocessorTokens();
		if (shallowEntities == null) {
			shallowEntities = CollectionUtils.emptyList();
		}
		// All entities share one token list, so each entity needs only its start and end index
		// into it.
		List<IToken> shallowEntityTokens = extractTokens(shallowEntities);

		// This must be written before the pool, because the reader rebuilds the first pool entries
		// from the decoded entity tokens.
		writeShallowEntityTokens(info.getTokens(), info.getUniformPath(), rawText, shallowEntityTokens, dos);

		Map<String, Integer> pool = writeShallowEntityStringPool(shallowEntities, shallowEntityTokens, dos);

		writeShallowEntities(shallowEntities, pool, dos);
	}

	/**
	 * Writes the shallow entity string pool of all strings that are not in the
	 * token list.
	 * 
	 * @return Returns the map of strings from the pool (including the ones from the
	 *         list).
	 */
	private static Map<String, Integer> writeShallowEntityStringPool(UnmodifiableList<ShallowEntity> shallowEntities,
			List<IToken> shallowEntityTokens, DataOutputStream dos) throws IOException {

		Map<String, Integer> pool = new HashMap<>();
		// Index 0 is reserved for null, so entities without a subtype or name encode as 0. The
		// reader also puts null at index 0.
		pool.put(null, 0);

		for (IToken token : shallowEntityTokens) {
			// Token texts get consecutive indices in order of first appearance. They are not
			// written: readEntityStringPool derives the same indices by walking the same tokens
			// with a seen-set.
			pool.putIfAbsent(token.getText(), pool.size());
		}

		List<String> remaining = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(shallowEntities)) {
			insertIntoStringPool(entity.getSubtype(), pool, remaining);
			insertIntoStringPool(entity.getName(), pool, remaining);
		}

		// Only strings that are not token texts are stored. They follow the token texts in index
		// order.
		dos.writeInt(remaining.size());
		for (String string : remaining) {
			dos.writeUTF(string);
		}

		return pool;
	}

	/** Writes the string into the supplied data structures if it is new. */
	private static void insertIntoStringPool(String name, Map<String, Integer> pool, List<String> remaining) {
		if (pool.containsKey(name)) {
			return;
		}

		remaining.add(name);
		pool.put(name, pool.size());
	}

	/**
	 * Writes the supplied tokens.
	 * <p>
	 * A token whose text matches the given text at the token's offset is encoded
	 * by its length only; otherwise its text is stored explicitly.
	 */
	private static void writeTokens(String uniformPath, String rawText, List<IToken> preprocessedTokens,
			DataOutputStream dos) throws IOException {
		// The flag is stored explicitly because the reader cannot derive it before the tokens are
		// read.
		boolean useShort = canUseShortOffsets(preprocessedTokens);
		dos.writeBoolean(useShort);

		dos.writeInt(preprocessedTokens.size());
		for (IToken token : preprocessedTokens) {
			writeToken(token, uniformPath, rawText, dos, useShort);
		}
	}

	/** Writes the given token. */
	private static void writeToken(IToken token, String uniformPath, String rawText, DataOutputStream dos,
			boolean useShort) throws IOException, AssertionError {
		dos.writeByte(token.getLanguage().ordinal());
		dos.writeShort(token.getType().ordinal());
		writeOffset(token.getOffset(), dos, useShort);
		writeOffset(token.getLineNumber(), dos, useShort);

		// Tokens matching the filtered text are stored by length only and restored by substring on
		// read. For example, the token "foo" at offset 10 is stored as length 3.
		int expectedEnd = token.getOffset() + token.getText().length();
		String expectedText = null;
		if (expectedEnd <= rawText.length()) {
			expectedText = rawText.substring(token.getOffset(), expectedEnd);
		}
		if (token.getText().equals(expectedText)) {
			writeOffset(token.getText().length(), dos, useShort);
		} else {
			// text differs, probably from a macro expansion, so we store it
			// explicitly
			writeOffset(INVALID_OFFSET, dos, useShort);

			dos.writeUTF(token.getText());
		}

		// The reader always sets the origin to the uniform path, so only macro tokens may have
		// another origin.
		if (!token.getOriginId().equals("##macro##")) {
			CCSMAssert.isTrue(token.getOriginId().equals(uniformPath),
					() -> "Token origin should match uniform path (" + uniformPath + ") but is " + token.getOriginId()
							+ "!");
		}
	}

	/**
	 * Writes the tokens occurring in the shallow entity list, based on the scanner
	 * tokens.
	 * <p>
	 * Runs of consecutive scanner tokens are stored as start/end index ranges into
	 * the scanner tokens. Tokens that are not scanner tokens are stored directly,
	 * preceded by {@link #INVALID_OFFSET}.
	 */
	private static void writeShallowEntityTokens(List<IToken> scannerTokens, String uniformPath, String rawText,
			List<IToken> shallowEntityTokens, DataOutputStream dos) throws IOException {
		// The reader recomputes this flag from its own scanner tokens, so both lists must end at
		// the same offset.
		boolean useShort = canUseShortOffsets(scannerTokens);
		// The count is the number of tokens, not the number of ranges. The reader loops until it
		// has that many tokens.
		writeOffset(shallowEntityTokens.size(), dos, useShort);

		// we build up a index mapping tokens back to their index in the scanner tokens
		Map<IToken, Integer> tokenToIndex = new IdentityHashMap<>();
		for (int i = 0; i < scannerTokens.size(); i++) {
			tokenToIndex.put(scannerTokens.get(i), i);
		}

		// we remember a start and an end range
		int start = 0;
		int end = -1;

		// we now iterate over all token. In case the token is a scanner token, we
		// expand the range, otherwise we store the old range.
		for (IToken token : shallowEntityTokens) {
			Integer index = tokenToIndex.get(token);
			if (index != null) {
				// Example: scanner indices 3,4,5, then a non-scanner token X, then 7 are written
				// as 3,5, -1,X, 7,7. Scanner indices are never negative, so -1 cannot be mistaken
				// for a range start.
				if (index == (end + 1)) {
					// simply extend existing range
					end++;
				} else {
					flushStartEnd(start, end, dos, useShort);
					start = end = index;
				}
			} else {
				// non scanner token...we always store this directly
				flushStartEnd(start, end, dos, useShort);
				// Marks the range as already flushed, so it is not written again.
				end = -1;
				writeOffset(INVALID_OFFSET, dos, useShort);
				writeToken(token, uniformPath, rawText, dos, useShort);
			}
		}

		flushStartEnd(start, end, dos, useShort);
	}

	/** Writes start and end */
	private static void flushStartEnd(int start, int end, DataOutputStream dos, boolean useShort) throws IOException {
		// An empty range, with end below start, writes nothing.
		if (end < start) {
			// yet nothing stored here
			return;
		}

		writeOffset(start, dos, useShort);
		writeOffset(end, dos, useShort);
	}

	/** Extracts all tokens in the shallow entities. */
	private static List<IToken> extractTokens(List<ShallowEntity> shallowEntities) {
		if (shallowEntities.isEmpty()) {
			return Collections.emptyList();
		}

		List<IToken> tokens = shallowEntities.get(0).getAllTokens();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(shallowEntities)) {
			// Reference equality is checked, so every entity must hold the very same list
			// instance.
			CCSMAssert.isTrue(entity.getAllTokens() == tokens, "Expected all token lists to be same!");
		}
		return tokens;
	}

	/** Recursively writes all shallow entities. */
	private static void writeShallowEntities(List<ShallowEntity> shallowEntities, Map<String, Integer> pool,
			DataOutputStream dos) throws IOException {

		writeSmallNumber(shallowEntities.size(), dos);
		for (ShallowEntity entity : shallowEntities) {
			writeShallowEntity(entity, pool, dos);
		}
	}

	/** Writes the given entity along with all children. */
	private static void writeShallowEntity(ShallowEntity entity, Map<String, Integer> pool, DataOutputStream dos)
			throws IOException {
		dos.writeByte(entity.getType().ordinal());

		// Strings in pool can be written with two bytes it the pool is small...
		if (pool.size() < Short.MAX_VALUE) {
			dos.writeShort(pool.get(entity.getSubtype()));
			dos.writeShort(pool.get(entity.getName()));
		} else {
			dos.writeInt(pool.get(entity.getSubtype()));
			dos.writeInt(pool.get(entity.getName()));
		}

		// tokens can be written with two bytes if there are not to much tokens for the
		// element
		if (entity.getAllTokens().size() < Short.MAX_VALUE) {
			dos.writeShort(entity.getStartTokenIndex());
			dos.writeShort(entity.getEndTokenIndex());
		} else {
			dos.writeInt(entity.getStartTokenIndex());
			dos.writeInt(entity.getEndTokenIndex());
		}

		// we combine two bits into one byte
		int bits = 0;
		if (entity.isCompleted()) {
			bits |= 1;
		}
		if (entity.isContinued()) {
			bits |= 2;
		}
		dos.writeByte(bits);

		writeShallowEntities(entity.getChildren(), pool, dos);
	}

	/** Writes an object using serialization. */
	private static void writeSerializable(Serializable serializable, DataOutputStream dos)
			throws StorageException, IOException {
		byte[] data = StorageUtils.serialize(serializable);
		// The length prefix lets the reader allocate and read exactly this many bytes.
		dos.writeInt(data.length);
		dos.write(data);
	}

	/**
	 * Returns <code>true</code> if the given token list can use short values for
	 * offsets (i.e. because the last token ends before {@link Short#MAX_VALUE}).
	 */
	private static boolean canUseShortOffsets(List<IToken> origientalTokens) {
		// Only the last token is checked, so the decision assumes tokens are ordered by offset.
		// Line numbers and lengths are written with the same width.
		return origientalTokens.isEmpty() || CollectionUtils.getLast(origientalTokens).getEndOffset() < Short.MAX_VALUE;
	}

	/**
	 * Writes the given offset, which may be stored as short value.
	 * 
	 * If a short value is used, the given value must be small enough.
	 */
	private static void writeOffset(int offset, DataOutputStream dos, boolean useShort) throws IOException {
		if (useShort) {
			// Short.MAX_VALUE itself is accepted here, while canUseShortOffsets requires the end
			// offset to be strictly below it.
			CCSMAssert.isTrue(offset <= Short.MAX_VALUE, "Expected short offset to fit into short data type!");
			dos.writeShort(offset);
		} else {
			dos.writeInt(offset);
		}
	}

	/**
	 * Writes a number using a single byte if it is small, otherwise 3 or 5 bytes.
	 * It assumes negative numbers are rare.
	 */
	private static void writeSmallNumber(int number, DataOutputStream dos) throws IOException {
		// The comparison is strict: 126 takes one byte, while 127 takes 3 bytes (SHORT_MARKER,
		// then a short). Counts of 32767 or more take 5 bytes.
		if (number < Byte.MAX_VALUE) {
			dos.writeByte(number);
		} else if (number < Short.MAX_VALUE) {
			// The markers are negative, so a list count can never be confused with them.
			dos.writeByte(SHORT_MARKER);
			dos.writeShort(number);
		} else {
			dos.writeByte(INT_MARKER);
			dos.writeInt(number);
		}
	}

	/**
	 * De-Serializes the given byte array back to a {@link TokenElementInfo} object.
	 */
	public static TokenElementInfo deserializeTokenElementInfo(byte[] data) throws StorageException {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {

			return readTokenElementInfo(din);
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

	/** Reads the {@link TokenElementInfo} from the data stream. */
	private static TokenElementInfo readTokenElementInfo(DataInputStream din) throws IOException, StorageException {
		String uniformPath = din.readUTF();
		// Ordinals are read as signed bytes and shorts and used directly as array indices.
		ELanguage language = ALL_LANGUAGES[din.readByte()];
		String text = din.readUTF();
		@SuppressWarnings("unchecked")
		List<Deletion> filterDeletions = (List<Deletion>) readSerializable(din);
		@SuppressWarnings("unchecked")
		Collection<TokenElementDetailBase> details = (Collection<TokenElementDetailBase>) readSerializable(din);

		// Only the filtered text is used to restore tokens. The unfiltered text is what goes into
		// the result.
		String filteredText = text;
		if (!filterDeletions.isEmpty()) {
			filteredText = new StringOffsetTransformer(filterDeletions).filterString(text);
		}

		List<IToken> preprocessedTokens = readTokens(uniformPath, filteredText, din);
		List<IToken> entityTokens = readShallowEntityTokens(preprocessedTokens, uniformPath, filteredText, din);
		List<String> pool = readEntityStringPool(entityTokens, din);
		List<ShallowEntity> preprocessedShallowEntities = readShallowEntities(din, entityTokens, pool);
		if (!ShallowParserFactory.supportsLanguage(language)) {
			preprocessedShallowEntities = null;
		}

		return new TokenElementInfo(uniformPath, language, text, filterDeletions, details, preprocessedTokens,
				preprocessedShallowEntities);
	}

	/** Reads the entity string pool */
	private static List<String> readEntityStringPool(List<IToken> entityTokens, DataInputStream din)
			throws IOException {

		List<String> pool = new ArrayList<>();
		pool.add(null);

		Set<String> seen = new HashSet<>();
		seen.add(null);

		for (IToken token : entityTokens) {
			if (seen.add(token.getText())) {
				pool.add(token.getText());
			}
		}

		int count = din.readInt();
		for (int i = 0; i < count; i++) {
			pool.add(din.readUTF());
		}

		return pool;
	}

	/** Reads a list of shallow entities and their children. */
	private static List<ShallowEntity> readShallowEntities(DataInputStream din, List<IToken> tokens, List<String> pool)
			throws IOException {

		List<ShallowEntity> entities = new ArrayList<>();

		int count = readSmallNumber(din);

		for (int i = 0; i < count; i++) {
			entities.add(readShallowEntity(din, tokens, pool));
		}

		return entities;
	}

	/**
	 * Reads a single shallow entity and all of its children.
	 */
	private static ShallowEntity readShallowEntity(DataInputStream din, List<IToken> tokens, List<String> pool)
			throws IOException {
		EShallowEntityType type = ALL_ENTITY_TYPES[din.readByte()];
		String subtype;
		String name;

		// The size comparison matches the writer because this list has one entry per map key.
		if (pool.size() < Short.MAX_VALUE) {
			subtype = pool.get(din.readShort());
			name = pool.get(din.readShort());
		} else {
			subtype = pool.get(din.readInt());
			name = pool.get(din.readInt());
		}

		int startTokenIndex;
		int endTokenIndex;

		if (tokens.size() < Short.MAX_VALUE) {
			startTokenIndex = din.readShort();
			endTokenIndex = din.readShort();
		} else {
			startTokenIndex = din.readInt();
			endTokenIndex = din.readInt();
		}

		int bits = din.readByte();
		boolean completed = (bits & 1) != 0;
		boolean continued = (bits & 2) != 0;

		List<ShallowEntity> children = readShallowEntities(din, tokens, pool);

		return new ShallowEntity(type, subtype, name, tokens, startTokenIndex, endTokenIndex, completed, continued,
				children);
	}

	/** Reads the token list for shallow entities */
	private static List<IToken> readShallowEntityTokens(List<IToken> scannerTokens, String uniformPath,
			String filteredText, DataInputStream din) throws IOException {

		boolean useShort = canUseShortOffsets(scannerTokens);
		int count = readOffset(din, useShort);

		List<IToken> tokens = new ArrayList<>();

		while (tokens.size() < count) {
			int index = readOffset(din, useShort);

			if (index == INVALID_OFFSET) {
				tokens.add(readToken(uniformPath, filteredText, din, useShort));
			} else {
				// The end index is inclusive, hence the +1 for subList.
				tokens.addAll(scannerTokens.subList(index, readOffset(din, useShort) + 1));
			}
		}

		return tokens;
	}

	/**
	 * Reads the token list from the data stream. The supplied text can differ from
	 * the one that was used during serialization.
	 */
	private static List<IToken> readTokens(String uniformPath, String filteredText, DataInputStream din)
			throws IOException {
		List<IToken> tokens = new ArrayList<>();
		boolean useShort = din.readBoolean();
		int count = din.readInt();

		for (int i = 0; i < count; i++) {
			tokens.add(readToken(uniformPath, filteredText, din, useShort));
		}

		return tokens;
	}

	/** Reads a single token. */
	private static IToken readToken(String uniformPath, String filteredText, DataInputStream din, boolean useShort)
			throws IOException {
		ELanguage language = ALL_LANGUAGES[din.readByte()];
		ETokenType type = ALL_TOKEN_TYPES[din.readShort()];
		int offset = readOffset(din, useShort);
		int lineNumber = readOffset(din, useShort);
		int length = readOffset(din, useShort);

		String text;
		// -1 marks explicitly stored text, written when the token text did not match the filtered
		// text.
		if (length == INVALID_OFFSET) {
			text = din.readUTF();
		} else {
			text = filteredText.substring(offset, offset + length);
		}

		// The origin is always the uniform path, including for tokens written with the macro
		// origin.
		return language.createToken(type, offset, lineNumber, text, uniformPath);
	}

	/**
	 * Reads a single offset.
	 * 
	 * @see #writeOffset(int, DataOutputStream, boolean)
	 */
	private static int readOffset(DataInputStream din, boolean useShort) throws IOException {
		if (useShort) {
			return din.readShort();
		}
		return din.readInt();
	}

	/** Reads an object from the data stream using serialization. */
	private static Object readSerializable(DataInputStream din) throws EOFException, IOException, StorageException {
		int length = din.readInt();
		byte[] data = new byte[length];
		FileSystemUtils.safeRead(din, data);
		return StorageUtils.deserialize(data);
	}

	/**
	 * Reads a number written by {@link #writeSmallNumber(int, DataOutputStream)}.
	 */
	private static int readSmallNumber(DataInputStream din) throws IOException {
		int value = din.readByte();
		if (value == INT_MARKER) {
			return din.readInt();
		} else if (value == SHORT_MARKER) {
			return din.readShort();
		} else {
			return value;
		}
	}
}
