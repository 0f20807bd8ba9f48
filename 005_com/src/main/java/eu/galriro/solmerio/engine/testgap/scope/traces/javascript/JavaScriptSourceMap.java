package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Model class for the data in a .map file with generated JavaScript source mappings.
 */
public class JavaScriptSourceMap implements Serializable {

	/** ID required by {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Version of the source map */
	private final int version;
	/**
	 * The name of the generated code file.
	 * file and sources are always relative to the name of the .map file
	 */
	private final String file;
	/**
	 * An array of original sources encoded as URLs.
	 * They could be files retrieved from the webserver, invented paths for inline sources or random names
	 * if sourceRoot is not null, source is handled relative to that
	 */
	private final List<String> sources;
	/** null if not defined, if not null all filenames in {@link #sources} are relative to this */
	private final String sourceRoot;
	/** list of identifier names that are mapped in {@link #mappings}*/
	private final List<String> names;
	/**
	 * Encoded mappings 
	 * Each source information is encoded as Base64VLQ,
	 * the encoding is: source index,source line,source column,name index
	 * all columns are defined as offsets from the previous, they have the type of VLQ signed.
	 * Each line is separated by a ; in the string. The beginning of all lines except for the first is offset
	 * to the previous line by the length of the part before the semicolon.
	 */
	private final String mappings;
	/** Optional field, which does not come from the map file, but from the preprocessing */
	@Nullable
	private List<List<Base64DecodedSegment>> decodedMapping;
	
	/** Package-private constructor. */
	JavaScriptSourceMap(int version, String file, List<String> sources, String sourceRoot,
			List<String> names, String mappings) {
		// Lists are stored as passed, not copied, and the getters hand out these same instances.
		this.version = version;
		this.file = file;
		this.sources = sources;
		this.sourceRoot = sourceRoot;
		this.names = names;
		this.mappings = mappings;
	}

	public String getFile() {
		return file;
	}

	public List<String> getSources() {
		return sources;
	}

	public String getMappings() {
		return mappings;
	}

	/**
	 * Null until setDecodedMapping has been called, since it is not filled by the constructor.
	 */
	public List<List<Base64DecodedSegment>> getDecodedMapping() {
		return decodedMapping;
	}
	
	/**
	 * Sets the decoded mappings of the JavaScript file
	 */
	public void setDecodedMapping(List<List<Base64DecodedSegment>> decodedMapping) {
		// Replaces any previously set value.
		this.decodedMapping = decodedMapping;
	}
}
