package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.csv.CSVParserBase;
import org.solmerio.engine.commons.csv.CsvStringListParser;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A synchronizer processor that handles files describing the locations of objects
 * (i.e. {@link #isAbapThirdPartyPathsFile(ELanguage, String, byte[]) files describing the location of third party objects})
 * and stores their line contents in the {@link AbapThirdPartyPathsIndex}.
 * <br/>
 * The format of such a file is as follows:
 * <ul>
 * <li>The first line consists of the text {@link #OBJECT_PATHS_FORMAT_TITLE_LINE}</li>
 * <li>The second line consists of the columns names, separated by semicolons: {@link #OBJECT_PATHS_FILE_COLUMNS_HEADER}</li>
 * <li>All following lines correspond to the object type, object name and object path separated by semicolons (;).
 *     A sample line:
 *     <pre>CLAS;FOO_TEST;trunk/abap-objects/FOO/20 FOO Kernel/</pre>
 * </li>
 * </ul>
 */
@ASolmeRioProcessor
public class AbapThirdPartyPathsSynchronizer  extends SolmeRioProcessorBase {

    /** The final portion of the filename of such files. */
    public static final String OBJECT_PATHS_FORMAT_FILE_EXTENSION = ".objectpaths";

    /** The directory that such files must be in. */
    public static final String OBJECT_PATHS_DIRECTORY = "objectPaths/";

    /** Pattern for object paths File. */
    private static final Pattern OBJECT_PATHS_FILE_PATTERN = Pattern.compile(
            OBJECT_PATHS_DIRECTORY + "([^.]+)" + OBJECT_PATHS_FORMAT_FILE_EXTENSION);

    /**
     * The first line an objectPaths file must start with to be recognized.
     */
    public static final String OBJECT_PATHS_FORMAT_TITLE_LINE = "Melnevo object name to path format v1.";

    /**
     * Second line in a objectPaths file that defines the column names.
     */
    public static final String OBJECT_PATHS_FILE_COLUMNS_HEADER = "OBJTYPE;OBJNAME;PATH";

    /**
     * The delta is set together with the input index in setBasicTokenElementIndex and must be
     * present before process runs.
     */
    private KeyDelta delta;

    private BasicTokenElementIndex inputIndex;

    /**
     * The third party paths index to write to
     */
    @ASolmeRioFieldParameter(parameter = "abap-third-party-paths", attribute = "rw-index")
    public AbapThirdPartyPathsIndex thirdPartyPathsIndex;

    /** Sets the input index */
    @ASolmeRioParameter(name = "basic-token-elements", minOccurrences = 1, maxOccurrences = 1)
    public void setBasicTokenElementIndex(
            @ASolmeRioAttribute(name = "r-index") BasicTokenElementIndex inputIndex,
            @ASolmeRioAttribute(name = "delta") KeyDelta delta
    ) {
        this.delta = delta;
        this.inputIndex = inputIndex;
    }

    /**
     * Returns true if the given file looks as if it holds the contents that the .objectpaths file
     * describe. This is mainly a heuristic based on the {@link #OBJECT_PATHS_FORMAT_TITLE_LINE}.
     */
    public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, byte[] contents) {
        // The cheap checks run before the regex. A full match requires the path to be exactly
        // "objectPaths/<TYPE>.objectpaths", e.g. "objectPaths/CLAS.objectpaths".
        return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)
                && ByteArrayUtils.isPrefix(StringUtils.stringToBytes(OBJECT_PATHS_FORMAT_TITLE_LINE), contents)
                && OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
    }

    /** Alternate variant of {@link #isAbapThirdPartyPathsFile(ELanguage, String, byte[])} for String contents. */
    public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, String contents) {
        return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)
                && contents.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE)
                && OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
    }


    @Override
    public Object process() throws SolmeRioException {
        // Files are keyed by the object type taken from their file name. Paths that do not match
        // are dropped here.
        Map<EAbapObjectType, String> addedOrChangedObjectPathFiles = filterObjectPathFiles(delta.getAddedOrChangedKeysAsStrings());
        Map<EAbapObjectType, String> deletedObjectPathFiles = filterObjectPathFiles(delta.getDeletedKeysAsStrings());

        // Deletions run before additions, so a type whose file appears in both lists ends up with
        // the entries of the added file.
        thirdPartyPathsIndex.removeEntriesForObjectTypes(deletedObjectPathFiles.keySet());
        for (Map.Entry<EAbapObjectType, String> newFile : addedOrChangedObjectPathFiles.entrySet()) {
            EAbapObjectType objectPathsFileObjectType = newFile.getKey();
            String objectPathsFileUniformPath = newFile.getValue();
            processObjectPathsFile(objectPathsFileObjectType, objectPathsFileUniformPath);
        }

        return null;
    }

    /**
     * Processes an added or changed objectPaths file.
     * Adds all entries contained in that file into the {@link #thirdPartyPathsIndex third party index}.
     */
    private void processObjectPathsFile(EAbapObjectType objectPathsFileObjectType, String objectPathsFileUniformPath) throws SolmeRioException {
        // All stored keys of this type start out as deletion candidates. Each key found in the
        // file is removed from this set, so only entries dropped from the file are deleted.
        Set<String> keysToDelete = new HashSet<>(thirdPartyPathsIndex.getAllKeysForType(objectPathsFileObjectType));
        PairList<String, String> newValues = new PairList<>();

        String fileContent = inputIndex.getValue(objectPathsFileUniformPath).getText();

        // This repeats the title check from isAbapThirdPartyPathsFile. A file reaching here
        // without the title fails the assertion.
        CCSMAssert.isTrue(fileContent.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE),
                "ObjectPaths starts with wrong title " + objectPathsFileUniformPath);

        // The title line is treated as a comment so the parser takes the second line as the column
        // header.
        CsvStringListParser csvParser = new CsvStringListParser(
                new CSVParserBase.Configuration().setCommentLinePattern("^" + OBJECT_PATHS_FORMAT_TITLE_LINE));
        csvParser.parseAndWrapExceptions(new StringReader(fileContent));

        // The header must be exactly OBJTYPE, OBJNAME, PATH in that order, because the columns are
        // read by position below.
        CCSMAssert.isTrue(csvParser.getHeader().equals(Arrays.asList(OBJECT_PATHS_FILE_COLUMNS_HEADER.split(";"))),
                "ObjectPaths starts with wrong column headers " + objectPathsFileUniformPath);

        // 2 because this takes into account that there are 2 header lines and line numbers start at 1
        int currentLineNumber = 2;
        for (List<String> lineParts : csvParser) {
            // The counter is incremented before the check, so the first data line is reported as
            // line 3.
            currentLineNumber++;
            if (!sanityCheckObjectPathsFileLine(lineParts, objectPathsFileObjectType, objectPathsFileUniformPath,
                    currentLineNumber)) {
                continue;
            }

            // The key is built from the file's type, not from column 0. The sanity check
            // guarantees that the two agree.
            String key = AbapThirdPartyPathsIndex.buildKey(objectPathsFileObjectType, lineParts.get(1));
            String value = lineParts.get(2);
            // If a name appears twice, both values are added, and which one remains depends on
            // setValues.
            keysToDelete.remove(key);
            newValues.add(key, value);
        }
        // Stale keys are removed before the new values are written. Since the sets are disjoint,
        // the order does not drop any new entry.
        thirdPartyPathsIndex.removeValues(keysToDelete);
        thirdPartyPathsIndex.setValues(newValues);
    }

    private static boolean sanityCheckObjectPathsFileLine(List<String> lineParts, EAbapObjectType objectPathsFileObjectType, String objectPathsFileUniformPath, int lineNumber) {
        // A line with the wrong column count is skipped and logged instead of aborting the whole
        // file.
        if (lineParts.size() != 3) {
            LogManager.getLogger().error("Line " + lineNumber + " in " + objectPathsFileUniformPath
                    + " does not have 3 columns. Ignoring line.");
            return false;
        }

        // A line whose type differs from the file name would be stored under the wrong type, so it
        // is skipped.
        if (!objectPathsFileObjectType.name().equals(lineParts.get(0))) {
            LogManager.getLogger()
                    .error("ObjectType in line " + lineNumber + " in " + objectPathsFileUniformPath
                            + " does not match type in filename. Ignoring line.");
            return false;
        }
        return true;
    }

    /**
     * Returns a map of ABAP {@link EAbapObjectType object types} to the file path that contains the objectTypes object paths.
     * <p>
     * Ignores file paths that do not match the expected pattern for such files so that it can be used on changed and deleted keys for obtaining the respective objectPaths files.
     */
    private static Map<EAbapObjectType, String> filterObjectPathFiles(List<String> filePaths) {
        Map<EAbapObjectType, String> objectPathsFiles = new HashMap<>();
        for (String filePath : filePaths) {
            Matcher matcher = OBJECT_PATHS_FILE_PATTERN.matcher(filePath);
            if (!matcher.matches()) {
                continue;
            }
            // Group 1 is the file name without its extension. A name that is not an enum constant
            // yields null and the file is skipped.
            EAbapObjectType objectType = EnumUtils.valueOf(EAbapObjectType.class, matcher.group(1));
            if (objectType == null) {
                LogManager.getLogger().warn("Could not determine object type from filename " + filePath + ". Ignoring file.");
                continue;
            }

            // At most one file per object type is allowed in one list. A second one fails the
            // assertion instead of silently replacing the first.
            CCSMAssert.isFalse(objectPathsFiles.containsKey(objectType),
                    () -> "Two objectPathsFiles for type " + objectType + ": " + objectPathsFiles.get(objectType) + " and " + filePath);

            objectPathsFiles.put(objectType, filePath);
        }
        return objectPathsFiles;
    }


}
