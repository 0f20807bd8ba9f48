package com.melnevo.index.repository.sap.abapsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sap.conn.jco.JCoDestinationManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the validation of the SAP system connection options. */
class SapSystemConnectionOptionsTest {

	/** Returns a direct connection to the given host with password logon. */
	private static AbapSystemDescription directConnection(String host) {
		AbapSystemDescription system = new AbapSystemDescription();
		system.jcoAshost = host;
		system.jcoUser = "USER";
		system.jcoPasswd = "secret";
		return system;
	}

	/**
	 * A connection is either direct or logon balanced, and each kind needs its own settings; SNC needs the global
	 * library; a valid connection is only accepted once the export function answers in the SAP system.
	 */
	@Test
	void validatesConnectionSettingsAndReachability() {
		assertNull(directConnection("validate.example").validate());
		AbapSystemDescription balanced = directConnection("");
		balanced.jcoR3Name = "ABC";
		balanced.jcoClient = "1";
		assertEquals("Group of SAP application servers is mandatory for logon balanced connection. \n"
				+ "SAP message server is mandatory for logon balanced connection. \n"
				+ "Instance number is superfluous for logon balanced connection. \n"
				+ "Client must be a three-digit number. ", balanced.validate());
		balanced.jcoAshost = "host";
		assertEquals("Specify either application server (for direct connection) or SAP system id (for logon balancing "
				+ "connection).", balanced.validate());

		AbapSystemDescription sncConnection = directConnection("validate.example");
		sncConnection.isSncEnabled = true;
		assertEquals("If SNC is enabled, path to SAP CryptoLib library must be specified in SAP ABAP System "
				+ "Connections - Global Settings", sncConnection.validate(new GlobalSapSystemConnectionOption()));
		JCoDestinationManager.registerFunction("/CQSE/GET_MELNEVO_EXPORT", List.of(), function -> {
		});
		assertNull(directConnection("validate.example").validate(new GlobalSapSystemConnectionOption()));
	}

	/** The global SNC library must be an existing file, if given. */
	@Test
	void requiresExistingSncLibraryFile(@TempDir Path temp) {
		GlobalSapSystemConnectionOption option = new GlobalSapSystemConnectionOption();
		assertNull(option.validate());
		option.jcoSncLibrary = temp.toString();
		assertEquals("SNC library file " + temp + " is not a file.", option.validate());
		option.jcoSncLibrary = temp.resolve("missing.so").toString();
		assertEquals("SNC library file " + option.jcoSncLibrary + " not found.", option.validate());
	}
}
