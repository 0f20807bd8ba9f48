package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.melnevo.commons.utils.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the mapping from tests to the methods they cover.
 *
 */
@Index(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

    /** The name of the index. */
    public static final String INDEX_NAME = "tests-to-methods";

    /** A prefix for indexing the test to methods map. */
    private static final String TEST_PREFIX = "t#";

    /** A prefix for indexing the method to tests map. */
    private static final String METHOD_PREFIX = "m#";

    /** The constant passed in method set indicating that the timestamp is not known. */
    private static final long NO_TIMESTAMP = -1L;

    /**
     * Specifies how many methods are updated at once in {@link
     * #applyOperationsToMethodsToTestsMappings(MethodToTestsMappingUpdater)}.
     */
    private static final int MAX_METHOD_CHUNKS = 100;

    /** Constructor. */
    public TestsToMethodsMapIndex(IStore store) {
        super(store);
    }

    /**
     * Appends coverage information from a test execution to the index.
     */
    public void appendCoverageInfos(long timestamp, SetMap<PartitionAndTest, MethodId> testMethodsList,
            MethodToTestsMappingUpdater changeOperations) throws StorageException {
        // This must run before the overwrite below, because it reads the previously stored method
        // sets for the same tests. Reversing the order would diff the new coverage against itself
        // and produce no operations. The collected operations are only recorded in
        // changeOperations; they are written by applyOperationsToMethodsToTestsMappings.
        calculateChangeOperations(testMethodsList, changeOperations);
        overwriteTestToMethodsMapping(timestamp, testMethodsList);
    }

    /**
     * Applies the operations to the methods to tests mapping.
     * <p>
     * The methods to tests mapping of the affected methods is read, updated and stored into the index in chunks.
     */
    public void applyOperationsToMethodsToTestsMappings(MethodToTestsMappingUpdater mappingUpdater)
            throws StorageException {
        Set<MethodId> affectedMethods = mappingUpdater.getAffectedMethods();
        Set<String> affectedPartitions = mappingUpdater.getAffectedPartitions();
        // Each chunk of up to 100 methods is read, updated and written before the next one, so
        // memory is bounded by chunk size times the number of affected partitions. For example,
        // 250 methods give chunks of 100, 100 and 50.
        Iterable<List<MethodId>> methodsToUpdateChunked = Iterables.partition(affectedMethods, MAX_METHOD_CHUNKS);
        for (List<MethodId> methodsChunk : methodsToUpdateChunked) {
            // Only the affected partitions are read. The updated mapping is written back per
            // partition it contains, so entries of other partitions are left as they are.
            Map<MethodId, PartitionedTestSet> methodToTestsMapping = getTestsCoveringMethods(methodsChunk,
                affectedPartitions);
            mappingUpdater.applyTo(methodToTestsMapping);
            storeMethodsToTestsMapping(methodToTestsMapping);
        }
    }

    /**
     * Collects information about which tests executed which methods and stores that in {@link
     * MethodToTestsMappingUpdater}.
     */
    private void calculateChangeOperations(SetMap<PartitionAndTest, MethodId> testMethodsList,
            MethodToTestsMappingUpdater changeOperations) throws StorageException {
        // The test list and the stored method sets are matched by position, so this order must be
        // kept when reading and looping.
        List<PartitionAndTest> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
        List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);
        // The method sets are diffed here with the store still holding the old coverage, which is
        // why appendCoverageInfos calls this before overwriting the test entries.
        for (int i = 0; i < testMethodsList.size(); i++) {
            MethodSet oldMethods = previouslyCoveredMethods.get(i);
            // A test with nothing stored yet is diffed against an empty set, so every method it
            // covers now counts as newly covered.
            if (oldMethods == null) {
                oldMethods = new MethodSet(NO_TIMESTAMP);
            }
            PartitionAndTest testCase = currentExecutedTests.get(i);
            MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));
            MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
            MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

            for (MethodId method : methodsNotExecutedAnymore) {
                changeOperations.markAsNoLongerCoveredByTest(method, testCase);
            }
            for (MethodId method : newlyExecutedMethods) {
                changeOperations.markAsNewlyCoveredByTest(method, testCase);
            }
        }
    }

    /** Stores the methods to tests mapping into the index. */
    private void storeMethodsToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTestsMapping)
            throws StorageException {
        PairList<byte[], byte[]> updatedEntries = new PairList<>();
        for (MethodId method : methodLocationToTestsMapping.keySet()) {
            PartitionedTestSet tests = methodLocationToTestsMapping.get(method);
            // One key is written per method and per partition present in the set. Keys of
            // partitions the set does not list are not touched.
            for (String partition : tests.getPartitions()) {
                updatedEntries.add(makeMethodKey(method, partition),
                        StorageUtils.serialize(new ArrayList<>(tests.getTestsFromPartition(partition))));
            }
        }
        store.put(updatedEntries);
    }

    /** Applies updates to the test-impact mapping. See {@link TestsToMethodsMapIndexUpdate} for details. */
    void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
            throws StorageException {
        updateMethodToTestsMapping(testsToMethodsMapIndexUpdate.methodLocationToTests,
                testsToMethodsMapIndexUpdate.replace);
        updateTestToMethodIds(testsToMethodsMapIndexUpdate);
    }

    /**
     * Removes all tests that are related to the given list of method locations.
     */
    void removeMethodLocations(Collection<MethodId> methodLocations) throws StorageException {
        // Keys are removed in every known partition, because the caller does not say in which
        // partitions the methods were covered.
        store.remove(makeMethodKeys(methodLocations, getPartitions()));
    }

    /**
     * Updates the test-impact mapping that is used when new coverage is uploaded.
     *
     * @param replace if true, the impact analysis output replaces all previous coverage information for the affected
     *                methods. When false, the returned tests are appended to the previous list of tests known to cover a
     *                given method in each partition.
     */
    private void updateMethodToTestsMapping(Map<MethodId, PartitionedTestSet> methodLocationToTests, boolean replace)
            throws StorageException {
        // Replacing writes the given sets directly. Appending reads the stored tests and merges
        // through the updater, so existing tests stay unless another update removes them.
        if (replace) {
            storeMethodsToTestsMapping(methodLocationToTests);
        } else {
            MethodToTestsMappingUpdater methodToTestsMappingUpdater = new MethodToTestsMappingUpdater();
            for (Map.Entry<MethodId, PartitionedTestSet> methodLocationToTest : methodLocationToTests.entrySet()) {
                for (PartitionAndTest partitionAndTest : methodLocationToTest.getValue()) {
                    methodToTestsMappingUpdater.markAsNewlyCoveredByTest(methodLocationToTest.getKey(), partitionAndTest);
                }
            }

            applyOperationsToMethodsToTestsMappings(methodToTestsMappingUpdater);
        }
    }

    /**
     * Updates the index to contain the given information about the coverage that tests provide via method IDs.
     */
    private void updateTestToMethodIds(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
            throws StorageException {
        PairList<String, byte[]> updatedEntries = new PairList<>();
        for (Map.Entry<PartitionAndTest, MethodSet> entry : testsToMethodsMapIndexUpdate.testToMethodLocations.entrySet()) {
            PartitionAndTest test = entry.getKey();
            MethodSet methodsCoveredByTest = entry.getValue();
            updatedEntries.add(makeTestKey(test), methodsCoveredByTest.serialize());
        }
        store.putWithStrings(updatedEntries);
        addPartitions(CollectionUtils.mapToSet(testsToMethodsMapIndexUpdate.testToMethodLocations.keySet(),
                PartitionAndTest::getPartition));
    }

    /**
     * See {@link #getTestsCoveringMethods(Collection ,Collection )}.
     */
    public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods)
            throws StorageException {
        return getTestsCoveringMethods(methods, getPartitions());
    }

    /**
     * Returns, for the given {@link MethodId}s, a map to the tests that cover them in the given partitions. Methods
     * without any stored coverage map to an empty {@link PartitionedTestSet}.
     */
    public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods,
            Collection<String> partitions) throws StorageException {
        Map<MethodId, PartitionedTestSet> result = new HashMap<>();
        List<byte[]> keys = makeMethodKeys(methods, partitions);
        List<byte[]> values = store.get(keys);
        // The store returns values aligned with the requested keys. The method and partition are
        // recovered by parsing the key rather than by position.
        CollectionUtils.forEachWithException(keys, values, (key, value) -> {
            Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
            // The entry is created before the null check, so every requested method appears in the
            // result, even without stored coverage.
            PartitionedTestSet partitionedTestSet =
                    result.computeIfAbsent(methodIdAndPartition.getFirst(), m -> new PartitionedTestSet());
            if (value == null) {
                return;
            }
            List<String> tests = (List<String>) StorageUtils.deserialize(value);
            partitionedTestSet.addAll(methodIdAndPartition.getSecond(), tests);
        });
        return result;
    }

    /** Returns the {@link PartitionedTestSet} that covers the given method. */
    public PartitionedTestSet getTestsCoveringMethod(MethodId method) throws StorageException {
        Map<MethodId, PartitionedTestSet> testsCoveringMethods = getTestsCoveringMethods(List.of(method));
        // With no partitions there are no keys and the map stays empty, so the fallback still
        // yields an empty set instead of null.
        return testsCoveringMethods.computeIfAbsent(method, k -> new PartitionedTestSet());
    }

    /**
     * Appends the given coverage information to the store, replacing all previously saved coverage information for the
     * executed tests.
     */
    private void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndTest, MethodId> testMethodsList)
            throws StorageException {
        PairList<String, byte[]> keysValues = new PairList<>();
        for (PartitionAndTest testCase : testMethodsList.getKeys()) {
            String key = makeTestKey(testCase);
            // Only the stored sets get the real timestamp. The sets used for diffing above carry
            // NO_TIMESTAMP.
            MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
            byte[] value = newMethodSet.serialize();
            keysValues.add(key, value);
        }
        store.putWithStrings(keysValues);
        // The partitions of the stored tests are recorded, as the lookups over all partitions read them.
        addPartitions(CollectionUtils.mapToSet(testMethodsList.getKeys(), PartitionAndTest::getPartition));
    }

    /**
     * Returns the {@link MethodSet}s covered by the test cases. An element is {@code null} if nothing is stored for the
     * {@link PartitionAndTest}.
     */
    List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
        // The list has one element per test, in the same order. Absent entries stay as null
        // elements so that positions still line up.
        return CollectionUtils.map(
                store.getWithStrings(makeTestKeys(tests)),
                MethodSet::deserialize);

    }

    /** Create test key in the format {@code testPartition#!#t#testUniformPath} */
    private static String makeTestKey(PartitionAndTest testCase) {
        return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
    }

    /** Create test keys in the format {@code testPartition#!#t#testUniformPath} */
    private static List<String> makeTestKeys(List<PartitionAndTest> testCases) {
        return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
    }

    /** Create method key in the format {@code m#methodId#!#partition} */
    private static byte[] makeMethodKey(MethodId method, String partition) {
        return StringUtils.stringToBytes(METHOD_PREFIX + method.toIndexKey() + "#!#" + partition);
    }

    /** Extract the method id and partition from the given method key given in the format {@code m#methodId#!#partition} */
    private static Pair<MethodId, String> splitKeyToMethodIdAndPartition(byte[] key) {
        // After the prefix is stripped, the key must split into the method path, an integer that
        // is parsed, and the partition. Any other shape fails here.
        String methodKey = StringUtils.stripPrefix(StringUtils.bytesToString(key), METHOD_PREFIX);
        String[] parts = KEY_SEPARATOR_PATTERN.split(methodKey);
        // Interning lets the many keys that repeat the same path and partition share one string
        // instance.
        MethodId methodId = MethodIdPool.getOrCreate(StringPool.intern(parts[0]), Integer.parseInt(parts[1]));
        return Pair.createPair(methodId, parts[2]);
    }

    /** Create method keys in the format {@code m#methodId#!#partition} */
    private static List<byte[]> makeMethodKeys(Collection<MethodId> methods, Collection<String> partitions) {
        List<byte[]> keys = new ArrayList<>();
        for (MethodId method : methods) {
            for (String partition : partitions) {
                keys.add(makeMethodKey(method, partition));
            }
        }
        return keys;
    }

    /**
     * Returns all tests in a given set of partitions that cover a given set of methods _in_ any of those partitions,
     * merged over all methods.
     */
    public PartitionedTestSet getAllCoveringTestsForMethodsMerged(Set<String> partitions, Set<MethodId> methods)
            throws StorageException {
        PartitionedTestSet result = new PartitionedTestSet();

        List<byte[]> keys = makeMethodKeys(methods, partitions);
        List<byte[]> values = store.get(keys);
        CollectionUtils.forEachWithException(keys, values, (key, value) -> {
            if (value == null) {
                return;
            }
            Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
            List<String> tests = (List<String>) StorageUtils.deserialize(value);
            result.addAll(methodIdAndPartition.getSecond(), tests);
        });

        return result;
    }

    /** Returns all tests in the given partitions that have actually been executed. */
    public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
        List<PartitionAndTest> result = new ArrayList<>();
        for (String partition : partitions) {
            String keyPrefix = makeKey(partition, TEST_PREFIX);
            store.scanKeys(keyPrefix, (key, value) -> {
                // The prefix already contains the partition, the key separator and the test
                // prefix, so what remains is the test uniform path.
                int offset = keyPrefix.length();
                String keyString = StringPool.intern(new String(key, offset, key.length - offset));
                PartitionAndTest partitionAndTest = new PartitionAndTest(StringPool.intern(partition), keyString);
                result.add(partitionAndTest);
            });
        }

        return result;
    }

    /**
     * Updates the index by fully removing existing index associations of the given tests.
     */
    void deleteTests(List<PartitionAndTest> testPartitionAndUniformPaths) throws StorageException {
        // The delete operations are computed first because they read the test entries that are
        // removed in the last step. Removing them first would leave the method entries still
        // pointing at the deleted tests.
        MethodToTestsMappingUpdater deleteOperations = calculateDeleteOperations(testPartitionAndUniformPaths);
        applyOperationsToMethodsToTestsMappings(deleteOperations);
        store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
    }

    /** Marks all methods covered by the given tests as no longer covered by them. */
    private MethodToTestsMappingUpdater calculateDeleteOperations(List<PartitionAndTest> testPartitionAndUniformPaths)
            throws StorageException {
        List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);

        MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();

        for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
            MethodSet oldMethods = coveredMethods.get(i);
            // Tests with nothing stored produce no operations and are only included in the key
            // removal.
            if (oldMethods == null) {
                continue;
            }
            PartitionAndTest testCase = testPartitionAndUniformPaths.get(i);
            for (MethodId method : oldMethods) {
                mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
            }
        }
        return mappingUpdater;
    }

    /**
     * For a test (given by its uniform path and resolved using the {@link PartitionAndTest} name pattern), returns the
     * {@link MethodId}s it covered in any of the given partitions.
     */
    public Set<MethodId> getMethodsCoveredBy(UniformPath pathToTest, Collection<String> partitions)
            throws StorageException {
        List<PartitionAndTest> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);

        // Coverage of the same test in several partitions is merged into one set, so a method
        // covered in two partitions is returned once.
        return getMethodsCoveredBy(testInAllPartitions)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * For a set of tests, returns those arising in any of the given partitions. For partitions in which one of the tests
     * was not executed, no corresponding {@link PartitionAndTest} is returned.
     */
    public List<PartitionAndTest> resolveTestsWithCoverage(Set<String> testPaths, Iterable<String> partitions)
            throws StorageException {
        List<PartitionAndTest> result = new ArrayList<>();
        for (String partition : partitions) {
            store.scanKeys(makeKey(partition, TEST_PREFIX), (storeKey, value) -> {
                // This offset equals the length of the prefix built by makeKey for this partition.
                // It has to change if the key layout of makeTestKey changes.
                int offset = partition.length() + "#!#".length() + TEST_PREFIX.length();
                String testUniformPath = new String(storeKey, offset, storeKey.length - offset);
                if (testPaths.contains(testUniformPath)) {
                    result.add(new PartitionAndTest(partition, testUniformPath));
                }
            });
        }
        return result;
    }

    /** Generates {@link PartitionAndTest} for all given partitions for a given test path. */
    private static List<PartitionAndTest> resolveTestInPartitions(UniformPath pathToTest,
            Collection<String> partitions) {
        return CollectionUtils.map(partitions, partition -> new PartitionAndTest(partition, pathToTest.toString()));
    }

    /**
     * Returns {@link MethodId}s covered by the test cases. An element {@linkplain List#contains(Object) contains} an
     * empty {@link Set} if nothing is covered for the {@link PartitionAndTest}.
     */
    public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndTest> testCases) throws StorageException {
        List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
        return CollectionUtils.map(methodSets, methodSet -> {
            // The null is turned into an empty set so that the result stays aligned with
            // testCases.
            if (methodSet == null) {
                return Collections.emptySet();
            }
            return methodSet.toSet();
        });
    }

    /** Reads all method IDs that have been stored in the index. */
    public Set<MethodId> getAllMethodIds() throws StorageException {
        Set<MethodId> keys = new HashSet<>();
        // A method stored in several partitions has one key per partition, but the set keeps it
        // once.
        store.scanKeys(METHOD_PREFIX, (key, value) -> keys.add(splitKeyToMethodIdAndPartition(key).getFirst()));
        return keys;
    }

    /**
     * Returns all methods that are in the index and the respective tests covering them mapped to their {@link
     * PartitionedTestSet}.
     * <p>
     * Can result in slow queries and very high memory consumption, so should only be used for testing and development.
     */
    @VisibleForTesting
    public Map<MethodId, PartitionedTestSet> getAllMethodEntries() throws StorageException {
        Map<MethodId, PartitionedTestSet> result = new HashMap<>();
        ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
            @Override
            protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
                Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
                PartitionedTestSet partitionedTestSet =
                        result.computeIfAbsent(methodIdAndPartition.getFirst(), methodId -> new PartitionedTestSet());
                partitionedTestSet.addAll(methodIdAndPartition.getSecond(),
                        (List<String>) StorageUtils.deserialize(value));
            }
        };
        // The callback cannot throw the checked exception, so it records it instead. The exception
        // is rethrown right after the scan, and this call must not be dropped.
        store.scan(METHOD_PREFIX, callback);
        callback.throwCaughtException();
        return result;
    }

    /**
     * Returns all tests that are in the index and the method ids they cover.
     * <p>
     * Can result in slow queries and very high memory consumption, so should only be used for testing and development.
     */
    @VisibleForTesting
    public Map<PartitionAndTest, MethodSet> getAllTestEntries() throws StorageException {
        Map<PartitionAndTest, MethodSet> result = new HashMap<>();
        for (String partition : getPartitions()) {
            PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makeKey(partition, TEST_PREFIX));
            for (Pair<byte[], byte[]> entry : entries) {
                int offset = partition.length() + "#!#".length() + TEST_PREFIX.length();
                String testUniformPath = new String(entry.getFirst(), offset,
                        entry.getFirst().length - offset);
                result.put(new PartitionAndTest(partition, testUniformPath),
                        MethodSet.deserialize(entry.getSecond()));
            }
        }
        return result;
    }

    /**
     * Returns those of the given tests that are in the index and the method ids they cover.
     *
     * @see #getAllTestEntries() for non-filtered result, parameter can be filtered
     */
    public Map<PartitionAndTest, MethodSet> getTestEntries(List<PartitionAndTest> tests) throws StorageException {
        Map<PartitionAndTest, MethodSet> result = new HashMap<>();
        List<String> keys = makeTestKeys(tests);
        List<byte[]> values = store.getWithStrings(keys);

        for (int i = 0; i < tests.size(); i++) {
            // Tests without a stored entry are left out of the result instead of being mapped to
            // null.
            if (values.get(i) != null) {
                result.put(tests.get(i), MethodSet.deserialize(values.get(i)));
            }
        }

        return result;
    }
}
