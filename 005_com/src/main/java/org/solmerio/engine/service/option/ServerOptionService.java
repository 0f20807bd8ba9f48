/*
 * Serves server-wide options through the option service base, with the server option registry
 * supplying the option definitions and the global server option index as storage. Schema, read and
 * write requests each first pass a permission check, which in ServicePermissions delegates to
 * checkAdmin and so needs the admin permission. Read and write requests also reject any category
 * other than "server" before that check.
 */
package org.solmerio.engine.service.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Exposes the server options.
 */
@ASolmeRioService(id = "options", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Exposes the server settings as IOptions. "
		+ "The category for this option service must be 'server'.")
public class ServerOptionService extends OptionServiceBase {

	/** Constructor */
	public ServerOptionService() {
		super(ServerOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query)
			throws ServiceException, StorageException {
		// Schema requests take no category argument, so only the admin check applies here.
		getPermissions().checkAccessServerOptions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(
			String optionCategory, HttpQuery query) throws ServiceException,
			StorageException {
		// The category is checked before the permissions, so a wrong category raises an
		// InternalServiceException even for a user without the admin permission.
		checkCategory(optionCategory);
		getPermissions().checkAccessServerOptions();
	}

	/** Checks the category */
	private static void checkCategory(String optionCategory)
			throws InternalServiceException {
		// The comparison is case-sensitive, so a category of "Server" is rejected.
		if (!optionCategory.equals("server")) {
			throw new InternalServiceException(
					"Invalid category name given. Expected: server, but was: "
							+ optionCategory);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void checkWritePermissionsAndPreconditions(String optionCategory,
			HttpQuery query) throws ServiceException, StorageException {
		// Writes are checked in the same order as reads: category first, then the admin
		// permission.
		checkCategory(optionCategory);
		getPermissions().checkAccessServerOptions();
	}

	/** Open the server option index. */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		return openGlobalIndex(ServerOptionIndex.class, null);
	}

}
