package com.melnevo.ui.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.build.compiler.CompilationException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the compilation of the standalone JavaScript compiler: the folders it passes to the manager. */
class JavaScriptStandaloneCompilerTest {

	/**
	 * The files of the sources folder are compiled into the single script in the JavaScript cache, keeping the code
	 * that the provided namespaces reach (a namespace named in a comment is none), with the source map that maps it to
	 * them; code with errors fails with a {@link CompilationException}.
	 */
	@Test
	void compilesSourcesFolder(@TempDir Path directory) throws Exception {
		Path sources = Files.createDirectories(directory.resolve("src-js/util"));
		Files.writeString(sources.resolve("strings.js"), "goog.provide('demo.strings');\n"
				+ "/**\n * Upper-cases the text (a comment such as goog.provide('demo.other') provides nothing).\n * @param {string} text\n"
				+ " * @return {string}\n */\n"
				+ "demo.strings.upper = function(text) { return text.toUpperCase(); };\n");
		Files.writeString(directory.resolve("src-js/main.js"), "goog.provide('demo.Main');\n"
				+ "goog.require('demo.strings');\n/** Starts. */\nwindow['start'] = function() { window.alert(demo.strings.upper('hi')); };\n");
		File cache = directory.resolve("resources/js-cache").toFile();
		CompilationPathParameters parameters = new CompilationPathParameters(directory.resolve("src-js").toFile(),
				directory.resolve("resources/generated-typedefs").toFile(), directory.resolve("resources").toFile(), cache);

		new JavaScriptManager(parameters).runCompiler();

		assertEquals("window.start=function(){window.alert(\"HI\")};",
				Files.readString(cache.toPath().resolve("scripts/melnevo.js")));
		JsonNode sourceMap = new ObjectMapper().readTree(cache.toPath().resolve("scripts/melnevo.js.map").toFile());
		assertEquals("melnevo.js", sourceMap.get("file").asText());
		assertEquals("[\"main.js\",\"util/strings.js\"]", sourceMap.get("sources").toString());
		assertEquals("AAGAA,MAAA,MAAA,CAAkB,QAAQ,EAAG,CAAEA,MAAAC,MAAA,CCGc,IDHd,CAAF;",
				sourceMap.get("mappings").asText());

		Files.writeString(sources.resolve("strings.js"), "goog.provide('demo.strings');\ndemo.strings.upper = missing;\n");
		ExecutionException exception = assertThrows(ExecutionException.class,
				() -> new JavaScriptManager(parameters).runCompiler());
		assertInstanceOf(CompilationException.class, exception.getCause());
	}
}
