/*
 * Keeps the JCo connection properties for each configurationId and serves them to JCo as its
 * registered destination data provider. setPropertiesFromSystemDescription rewrites one
 * configuration's properties. It chooses between a direct application server and a message server,
 * and between password and SNC logon. Whenever it sets keys for one variant it removes the keys of
 * the other, so that values from an earlier call on the same configurationId do not mix with the
 * new ones.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.ext.Environment;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;

import org.solmerio.engine.abap.util.JcoDestinationDataProviderBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Provider of ABAP system JCo properties */
public class JcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/**
	 * Created lazily by getInstance.
	 */
	private static JcoDestinationDataProvider instance;

	/** Singleton pattern. */
	private JcoDestinationDataProvider() {
		// avoid instance creation
	}

	/** Returns the singleton instance. */
	public static JcoDestinationDataProvider getInstance() {
		// The instance is registered with the JCo Environment once, when it is created. Later
		// calls return the same registered object.
		if (instance == null) {
			instance = new JcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * Sets the properties according to this system description. This method is
	 * responsible for adding or removing SNC properties.
	 */
	public void setPropertiesFromSystemDescription(String configurationId,
			AbapSystemDescription systemDescription, GlobalSapSystemConnectionOption globalSapOption) throws RepositoryException {
		// A direct connection uses sysnr and ashost. The message-server keys r3name, group, mshost
		// and msserv are removed, and the else branch does the reverse.
		if (systemDescription.isDirectConnection()) {
			setProperty(configurationId, "jco.client.sysnr", systemDescription.jcoSysnr);
			setProperty(configurationId, "jco.client.ashost", systemDescription.jcoAshost);

			removeProperty(configurationId, "jco.client.r3name");
			removeProperty(configurationId, "jco.client.group");
			removeProperty(configurationId, "jco.client.mshost");
			removeProperty(configurationId, "jco.client.msserv");

		} else {
			setProperty(configurationId, "jco.client.r3name", systemDescription.jcoR3Name);
			setProperty(configurationId, "jco.client.group", systemDescription.jcoGroup);
			setProperty(configurationId, "jco.client.mshost", systemDescription.jcoMshost);
			setProperty(configurationId, "jco.client.msserv", systemDescription.jcoMsserv);

			removeProperty(configurationId, "jco.client.sysnr");
			removeProperty(configurationId, "jco.client.ashost");
		}

		setProperty(configurationId, "jco.client.saprouter", systemDescription.jcoSaprouter);
		setProperty(configurationId, "jco.client.client", systemDescription.jcoClient);

		// Password logon sets user and passwd and removes any x509cert. Without password logon
		// these keys are changed only by the SNC single sign-on branch.
		if (systemDescription.isPasswordLogon()) {
			setProperty(configurationId, "jco.client.passwd", systemDescription.jcoPasswd);
			setProperty(configurationId, "jco.client.user", systemDescription.jcoUser);
			removeProperty(configurationId, "jco.client.x509cert");
		}

		// When SNC is off, only snc_mode is set, to "0".
		if (systemDescription.isSncEnabled) {
			setSncProperties(configurationId, systemDescription, globalSapOption);
		} else {
			setProperty(configurationId, "jco.client.snc_mode", "0");
		}
	}

	/**
	 * Sets the properties that make the connection an SNC connection.
	 */
	private void setSncProperties(String configurationId, AbapSystemDescription systemDescription,
			GlobalSapSystemConnectionOption globalSapOption) throws RepositoryException {
		// SNC is switched on with snc_mode "1" and a fixed snc_qop of "3". The own and partner
		// names come from the system description.
		setProperty(configurationId, "jco.client.snc_mode", "1");
		setProperty(configurationId, "jco.client.snc_qop", "3");
		setProperty(configurationId, "jco.client.snc_myname", systemDescription.jcoSncMyname);
		setProperty(configurationId, "jco.client.snc_partnername", systemDescription.jcoSncPartnername);

		// The library path comes from the global option, so every configuration uses the same SNC
		// library.
		setProperty(configurationId, "jco.client.snc_lib", globalSapOption.jcoSncLibrary);

		// With single sign-on, the X.509 certificate replaces the user and password, so those two
		// keys are removed. A failure to read the certificate is rethrown as RepositoryException.
		if (systemDescription.isSsoEnabledForSnc) {
			setProperty(configurationId, "jco.client.snc_sso", "1");
			try {
				String x509CertificateString = systemDescription.getX509CertificateString();
				setProperty(configurationId, "jco.client.x509cert", x509CertificateString);
				removeProperty(configurationId, "jco.client.passwd");
				removeProperty(configurationId, "jco.client.user");
			} catch (IOException e) {
				throw new RepositoryException("Cannot read X.509 certificate file", e);
			}
		} else {
			setProperty(configurationId, "jco.client.snc_sso", "0");
		}
	}

}
