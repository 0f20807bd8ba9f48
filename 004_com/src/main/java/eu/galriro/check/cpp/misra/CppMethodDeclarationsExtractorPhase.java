/*
 * Collects the function declarations of each file, each as a FunctionDeclaration holding its name
 * and its parameters as token lists, with one inner list per parameter in source order. extract
 * selects the declaration entities from the file's root entity and copies their split parameter
 * tokens through extractParameters, while createValue rebuilds a value from the same three parts.
 * AllDeclarationsShallUseSameSignatureCheck looks these values up by function name, then compares
 * each definition's parameter count, and each parameter position by position, with every
 * declaration found.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the names and parameters of all function declarations.
 */
public class CppMethodDeclarationsExtractorPhase implements IGlobalExtractionPhase<CppMethodDeclarationsExtractorPhase.FunctionDeclaration, ArrayList<ArrayList<IToken>>> {

	@Override
	public List<FunctionDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<FunctionDeclaration> functionDeclarations = new ArrayList<>();
		// Only entities of subtype 'function declaration' are collected, so the lookup by name in
		// the signature check yields declarations and not bodies of definitions.
		List<ShallowEntity> declarations = CheckImplementationBase.select(fileContext.getRootEntity(),
				"//METHOD[subtype('function declaration')]");


		for (ShallowEntity declaration : declarations) {
			// A value keeps only the function name as its key, not the parameter types, so
			// overloads sharing one name all appear together in the lookup.
			functionDeclarations.add(new FunctionDeclaration(fileContext.getUniformPath(),
					declaration.getName(), extractParameters(declaration)));
		}

		return functionDeclarations;
	}

	/** Enables access to the uniform paths by declared value. */
	@Override
	public boolean needsAccessUniformPathByValue() {
		return true;
	}

	/**
	 * Copies each parameter, returned as a list of IToken by
	 * LanguageFeatureParser.getSplitParameterTokens, into an ArrayList.
	 */
	private static ArrayList<ArrayList<IToken>> extractParameters(ShallowEntity entity) {
		// The concrete ArrayList types match the phase's declared additional-information type, and
		// each inner list is a new ArrayList, so the stored value holds its own list rather than
		// the one the parser returned; index i here is parameter i in the check.
		ArrayList<ArrayList<IToken>> parameters = new ArrayList<ArrayList<IToken>>();

		for (List<IToken> parameter : LanguageFeatureParser.CPP.getSplitParameterTokens(entity)) {
			parameters.add(new ArrayList<IToken>(parameter));
		}

		return parameters;
	}

	@Override
	public FunctionDeclaration createValue(String uniformPath, String value, ArrayList<ArrayList<IToken>> parameters) {
		return new FunctionDeclaration(uniformPath, value, parameters);
	}

	/**
	 * A function declaration with its uniform path and its parameter tokens
	 */
	public class FunctionDeclaration implements IExtractedValue<ArrayList<ArrayList<IToken>>> {

		private final String uniformPath;
		private final String declaredObjectName;
		private final ArrayList<ArrayList<IToken>> parameters;

		private FunctionDeclaration(String uniformPath, String declaredObjectName,
				ArrayList<ArrayList<IToken>> parameters) {
			this.uniformPath = uniformPath;
			this.declaredObjectName = declaredObjectName;
			this.parameters = parameters;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return declaredObjectName;
		}

		@Override
		public ArrayList<ArrayList<IToken>> getAdditionalInformation() {
			return parameters;
		}

	}
}
