package com.melnevo.ui.base;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.EJavaScriptLibrary;
import com.melnevo.ui.resources.FontService;
import com.melnevo.ui.resources.MelnevoCssService;
import com.melnevo.ui.service.JavaScriptLibraryService;
import com.melnevo.ui.service.JavaScriptPerspectiveStartService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Base class for Melnevo "pages" with Javascript. The main "page" itself looks like this: <pre>
 * {@code
 *   <html>
 *   <head>
 *     <title>Melnevo</title>
 *     <script type="text/javascript">[... some melnevo specific stuff ...]</script>
 *     <script type="text/javascript" src="javascript/out443965205/clients457804773.js"></script>
 *     <script type="text/javascript" src="javascript/out443965205/startclients541259392.js"></script>
 *   </head>
 *
 *   <body>
 *     <noscript>Please enable JavaScript to run Melnevo</noscript>
 *   </body>
 *   </html>
 * }
 * </pre>
 */
public abstract class MelnevoPageWithJavascriptBase extends FileBasedJavaScriptModuleBase implements
		ISolmeRioService {

	/** Contains information about this server. */
	protected ISolmeRioServiceInfo info;

	/**
	 * Returns the path for the Closure entrypoint. If the path starts with a "/", the filename is appended, others the
	 * "javascript" directory is used as parent path. Ex: "js/client/foo.js" will be located under
	 * "<UI>/javascript/js/client/foo.js", whereas "/js/client/foo.js" will be located under
	 * "<UI>/js/client/foo.js".
	 */
	protected abstract String getJavaScriptEntryPoint();

	/**
	 * Returns the resource name for creating the Javascript file.
	 */
	protected abstract String getResourceName();

	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		// Always returns a value, so the get() in addHead cannot fail unless a subclass overrides
		// this. The third argument is an empty array.
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint(), new String[0]));
	}

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();
	}

	@Override
	public void init(ISolmeRioServiceInfo info) {
		// info is null until init runs.
		this.info = info;
	}

	/** Inserts the code of the header. */
	protected void addHead(HTMLWriter writer) throws InternalServiceException {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");

		// Stops users from zooming the page in mobile browsers.
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.NAME, "viewport", EHTMLAttribute.CONTENT,
				"width=device-width, user-scalable=no");

		writer.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");

		addFontLinks(writer);

		// The CSS file name gets the "melnevo_" prefix. For example, "abc.css" becomes the href
		// "melnevo_abc.css".
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "stylesheet", EHTMLAttribute.TYPE, "text/css",
				EHTMLAttribute.HREF, "melnevo_" + MelnevoCssService.getFileName());

		// Required for correct Closure libraries operation
		writer.addRawNewLine();
		// This script must come before any Closure script so the flag is set when they load. It
		// stops Closure from loading its dependency file.
		writer.openElement(EHTMLElement.SCRIPT, EHTMLAttribute.TYPE, "text/javascript");
		writer.addText("window['CLOSURE_NO_DEPS']=true;");
		writer.closeElement(EHTMLElement.SCRIPT);

		// Libraries are written before the page scripts, so the browser runs them first.
		addJavaScriptLibraries(writer);

		try {
			// get() relies on getJavaScriptCompilation returning a value. An override that returns
			// empty would throw here.
			String scriptName = getJavaScriptCompilation().get().getScriptName();
			String scriptFileName = BundleContext.getInstance().getJavaScriptManager().getMelnevoResourcePath(
					scriptName);
			writer.addExternalJavaScript("javascripts/" + scriptFileName);
		} catch (SolmeRioException e) {
			// A failed resource path lookup is rethrown as an internal service error.
			throw new InternalServiceException(e);
		}
		// The per-page start script comes after the compiled page script.
		writer.addExternalJavaScript(
				"javascripts/" + JavaScriptPerspectiveStartService.getScriptNameForPage(getResourceName()));

		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "shortcut icon", EHTMLAttribute.HREF,
				"favicon.ico", EHTMLAttribute.TYPE, EMimeType.ICON.getType());

		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "icon", EHTMLAttribute.HREF, "favicon.ico",
				EHTMLAttribute.TYPE, EMimeType.ICON.getType());

		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "mask-icon", EHTMLAttribute.HREF,
				"safari_pinned_tab_icon.svg", EHTMLAttribute.TYPE, EMimeType.SVG.getType(), EHTMLAttribute.COLOR, "#FD7B34");
	}

	private static void addFontLinks(HTMLWriter writer) {
		for (Map.Entry<String, EMimeType> fontPathAndType : FontService.getMainFonts().entrySet()) {
			// Browsers fetch font preloads in CORS mode, so crossorigin "anonymous" is needed or
			// the preloaded font is not reused.
			writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "preload", EHTMLAttribute.HREF,
					fontPathAndType.getKey(), EHTMLAttribute.AS, "font", EHTMLAttribute.TYPE,
					fontPathAndType.getValue().getType(), EHTMLAttribute.CROSSORIGIN, "anonymous");
		}
	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());
		writer.addStdHeader();

		writer.openElement(EHTMLElement.HTML);

		writer.openElement(EHTMLElement.HEAD);
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);

		writer.openElement(EHTMLElement.BODY);
		writer.addClosedTextElement(EHTMLElement.NOSCRIPT, "Please enable JavaScript to run Melnevo");
		writer.closeElement(EHTMLElement.BODY);

		writer.closeElement(EHTMLElement.HTML);

		// Closed before stringWriter is read, so everything written is included in the result.
		writer.close();
		return new HttpResult(EMimeType.HTML, stringWriter.toString());
	}

	/** Adds the JavaScript libraries that are included for every page. */
	private static void addJavaScriptLibraries(HTMLWriter writer) {
		for (EJavaScriptLibrary library : EJavaScriptLibrary.values()) {
			// Only libraries flagged includeForEveryPage are added, in enum order and then in file
			// order.
			if (library.includeForEveryPage) {
				for (String fileName : library.getFileNames()) {
					writer.addExternalJavaScript(JavaScriptLibraryService.getResourcePath(fileName));
				}
			}
		}
	}

}
