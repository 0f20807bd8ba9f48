package eu.galriro.check.framework.scanner;

/**
 * Creates the {@link IScanner scanners} for the languages.
 */
public final class ScannerFactory {

	/** No instances. */
	private ScannerFactory() {
	}

	/**
	 * Creates a scanner for the given text.
	 * 
	 * @param originId
	 *            the origin id that the tokens get, usually the uniform path
	 */
	public static IScanner newScanner(ELanguage language, String text, String originId) {
		return new TextScanner(language, text, originId);
	}
}
