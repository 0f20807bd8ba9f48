package com.melnevo.index.testimpact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The set of methods covered by a test, with the time the coverage was recorded.
 */
public class MethodSet implements Iterable<MethodId> {

	/** The time the coverage was recorded. */
	private final long timestamp;

	/** The methods. */
	private final Set<MethodId> methods;

	/** Creates an empty set. */
	public MethodSet(long timestamp) {
		this(timestamp, new HashSet<>());
	}

	/** Creates a set of the given methods. */
	public MethodSet(long timestamp, Collection<MethodId> methods) {
		this.timestamp = timestamp;
		this.methods = new HashSet<>(methods);
	}

	/** Returns the time the coverage was recorded. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether the set is empty. */
	public boolean isEmpty() {
		return methods.isEmpty();
	}

	/** Returns a copy of the methods as a set. */
	public Set<MethodId> toSet() {
		return new HashSet<>(methods);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<MethodId> iterator() {
		return methods.iterator();
	}

	/**
	 * Replaces each method by the result of the given function, e.g. to translate method ids to a new revision.
	 * Methods for which the function returns {@code null} are removed.
	 */
	public void transform(Function<MethodId, MethodId> function) {
		List<MethodId> transformed = new ArrayList<>(methods.size());
		for (MethodId method : methods) {
			MethodId newMethod = function.apply(method);
			if (newMethod != null) {
				transformed.add(newMethod);
			}
		}
		methods.clear();
		methods.addAll(transformed);
	}

	/** Returns the methods of the first set that are not in the second, with the timestamp of the first. */
	public static MethodSet getRelativeComplement(MethodSet first, MethodSet second) {
		MethodSet result = new MethodSet(first.timestamp, first.methods);
		result.methods.removeAll(second.methods);
		return result;
	}

	/** Returns the union of the given sets, with the newer of their timestamps. */
	public static MethodSet merge(MethodSet first, MethodSet second) {
		MethodSet result = new MethodSet(Math.max(first.timestamp, second.timestamp), first.methods);
		result.methods.addAll(second.methods);
		return result;
	}

	/**
	 * Serializes the set: the timestamp, the distinct paths and then each method as index of its path and local id.
	 */
	public byte[] serialize() {
		Map<String, Integer> pathIndexes = new HashMap<>();
		List<String> paths = new ArrayList<>();
		for (MethodId method : methods) {
			pathIndexes.computeIfAbsent(method.getUniformPath(), path -> {
				paths.add(path);
				return paths.size() - 1;
			});
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeLong(timestamp);
			out.writeInt(paths.size());
			for (String path : paths) {
				out.writeUTF(path);
			}
			out.writeInt(methods.size());
			for (MethodId method : methods) {
				out.writeInt(pathIndexes.get(method.getUniformPath()));
				out.writeInt(method.getLocalId());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Writing to memory failed", e);
		}
		return bytes.toByteArray();
	}

	/** Deserializes a set written by {@link #serialize()}; {@code null} for {@code null}. */
	public static MethodSet deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			long timestamp = in.readLong();
			int pathCount = in.readInt();
			List<String> paths = new ArrayList<>(pathCount);
			for (int i = 0; i < pathCount; i++) {
				paths.add(in.readUTF());
			}
			int methodCount = in.readInt();
			List<MethodId> methods = new ArrayList<>(methodCount);
			for (int i = 0; i < methodCount; i++) {
				String path = paths.get(in.readInt());
				methods.add(MethodIdPool.getOrCreate(path, in.readInt()));
			}
			return new MethodSet(timestamp, methods);
		} catch (IOException e) {
			throw new UncheckedIOException("Corrupt method set data", e);
		}
	}
}
