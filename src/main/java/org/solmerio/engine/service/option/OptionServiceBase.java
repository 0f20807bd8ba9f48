package org.solmerio.engine.service.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of services that expose the options of a registry ({@link OptionRegistryBase}) stored in an
 * {@link OptionIndexBase}. The target of a call selects what is accessed:
 * <ul>
 * <li>no target: GET returns the schema, i.e. the registered options;</li>
 * <li><code>category</code>: GET returns the values of all options of the category by name (and selector);</li>
 * <li><code>category/name</code> or <code>category/name:selector</code>: GET returns the value of the option (the
 * default value if an option without selector is unset), PUT or POST stores the value given as JSON content after
 * validating it, DELETE removes the value.</li>
 * </ul>
 */
public abstract class OptionServiceBase extends SolmeRioServiceBase {

	/** The registry of the options. */
	private final OptionRegistryBase registry;

	/** Constructor. */
	protected OptionServiceBase(OptionRegistryBase registry) {
		this.registry = registry;
	}

	/** Checks that the schema may be read. */
	protected abstract void checkSchemaPermissionsAndPreconditions(HttpQuery query)
			throws ServiceException, StorageException;

	/** Checks that the options of the category may be read. */
	protected abstract void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query)
			throws ServiceException, StorageException;

	/** Checks that the options of the category may be written. */
	protected abstract void checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query)
			throws ServiceException, StorageException;

	/** Opens the index storing the options. */
	protected abstract OptionIndexBase openOptionIndex() throws StorageException;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String target = query.getTarget();
		if (target == null || target.isEmpty()) {
			query.checkMethod(EHttpMethod.GET);
			checkSchemaPermissionsAndPreconditions(query);
			return serializeObjectToHttp(getSchema(), query);
		}
		int separatorIndex = target.indexOf('/');
		if (separatorIndex < 0) {
			query.checkMethod(EHttpMethod.GET);
			checkReadPermissionsAndPreconditions(target, query);
			return serializeObjectToHttp(registry.getOptions(target, openOptionIndex()), query);
		}
		String category = target.substring(0, separatorIndex);
		Pair<String, String> nameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(target.substring(separatorIndex + 1));
		String optionName = nameAndSelector.getFirst();
		String selector = nameAndSelector.getSecond();
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT, EHttpMethod.POST, EHttpMethod.DELETE);
		if (query.getMethod() == EHttpMethod.GET) {
			checkReadPermissionsAndPreconditions(category, query);
			return serializeObjectToHttp(getOption(category, optionName, selector, openOptionIndex(), registry),
					query);
		}
		checkWritePermissionsAndPreconditions(category, query);
		OptionIndexBase index = openOptionIndex();
		if (query.getMethod() == EHttpMethod.DELETE) {
			registry.putOption(category, optionName, selector, null, index);
			return createSuccessResult();
		}
		Class<? extends IOption> optionClass = getRegisteredOptionClass(optionName);
		IOption option = parseObjectFromHttpWithNullCheck(query, optionClass);
		String validationError = option.validate(getServiceInfo());
		if (validationError != null) {
			throw new BadRequestException("Invalid value of option " + optionName + ": " + validationError);
		}
		registry.putOption(category, optionName, selector, option, index);
		return createSuccessResult();
	}

	/** Returns the registered options: name, name shown to users, whether multi-option, whether hidden. */
	private List<Map<String, Object>> getSchema() {
		List<Map<String, Object>> schema = new ArrayList<>();
		for (String optionName : registry.getOptionNames()) {
			schema.add(Map.of("name", optionName, "displayName", registry.getDisplayName(optionName),
					"multiOption", registry.isMultiOption(optionName), "hidden", registry.isHidden(optionName)));
		}
		return schema;
	}

	/** Returns the class of the registered option, failing for unknown options. */
	private Class<? extends IOption> getRegisteredOptionClass(String optionName) throws BadRequestException {
		Class<? extends IOption> optionClass = registry.getOptionClass(optionName);
		if (optionClass == null) {
			throw new BadRequestException("Unknown option: " + optionName);
		}
		return optionClass;
	}

	/**
	 * Returns the value of the option (for the selector, which may be null). An unset option without selector
	 * yields its default value; unregistered options yield the stored value (or null).
	 */
	private static IOption getOption(String category, String optionName, String selector, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException {
		Class<? extends IOption> optionClass = registry.getOptionClass(optionName);
		if (optionClass == null) {
			optionClass = IOption.class;
		}
		return registry.getOption(category, optionName, selector, optionClass, index);
	}

	/**
	 * Returns the value of the option without selector in the given category (e.g. the project id for project
	 * options); its default value if it is unset.
	 */
	public static IOption getSingleOption(String category, String optionName, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException {
		return getOption(category, optionName, null, index, registry);
	}
}
