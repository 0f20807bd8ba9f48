/*
 * Collects, for each C++ file, the names of methods that the language feature parser marks as
 * noreturn, so that switch checks can count calls to them as clause exits. extract turns each such
 * method into a value that pairs the file's uniform path with the method name. createValue
 * rebuilds the same value from stored strings. The values carry an empty additional-information
 * string.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class CppNoreturnMethodExtractorPhase implements
		IGlobalExtractionPhase<CppNoreturnMethodExtractorPhase.MethodNameValue, String> {

	@Override
	public List<MethodNameValue> extract(ITokenElementContext fileContext) throws CheckException {
		// Uses the unfiltered, preprocessed view and lists methods only among the root's children,
		// not recursively.
		List<ShallowEntity> allMethods = ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(
				fileContext.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED).getChildren(), EShallowEntityType.METHOD);

		// Filters and maps in one pass: a file whose methods are f and g, with only g marked
		// noreturn, yields a single value for g.
		return CollectionUtils.filterAndMap(allMethods, CppLanguageFeatureParser::isNoreturn, entity ->
				new MethodNameValue(fileContext.getUniformPath(), entity.getName()));
	}
	
	@Override
	public MethodNameValue createValue(String uniformPath, String value, String additionalInformation) {
		// additionalInformation is dropped, since getAdditionalInformation returns an empty
		// string.
		return new MethodNameValue(uniformPath, value);
        }

	@Override
	public Set<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.CPP);
	}
	
	/** Value for extracted method name */
	public static class MethodNameValue implements IExtractedValue<String> {
		private final String methodName;
		private final String uniformPath;

		/**
		 * Private, so values come only from extract and createValue.
		 */
		private MethodNameValue(String uniformPath, String methodName) {
			this.methodName = methodName;
			this.uniformPath = uniformPath;
		}

		/** Returns uniform path of file. */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return methodName;
		}

		@Override
		public String getAdditionalInformation() {
			return "";
		}
	}
}
