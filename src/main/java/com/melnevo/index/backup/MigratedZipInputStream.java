package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Reads a backup zip and presents its entries with the names of the current file layout: the entry names are passed
 * through the name migrations of all file versions newer than the one the backup was written with.
 */
public class MigratedZipInputStream extends ZipArchiveInputStream {

	/** The file versions whose migrations are applied, oldest first. */
	private final List<EBackupZipFileVersion> newerVersions;

	/** Constructor. */
	public MigratedZipInputStream(InputStream inputStream, List<EBackupZipFileVersion> newerVersions) {
		super(inputStream);
		this.newerVersions = newerVersions;
	}

	/** {@inheritDoc} */
	@Override
	public ZipArchiveEntry getNextZipEntry() throws IOException {
		ZipArchiveEntry entry = super.getNextZipEntry();
		if (entry == null || newerVersions == null || newerVersions.isEmpty()) {
			return entry;
		}
		String name = entry.getName();
		for (EBackupZipFileVersion version : newerVersions) {
			name = version.migrateEntryName(name);
		}
		if (name.equals(entry.getName())) {
			return entry;
		}
		ZipArchiveEntry migratedEntry = new ZipArchiveEntry(name);
		migratedEntry.setMethod(entry.getMethod());
		migratedEntry.setTime(entry.getTime());
		if (entry.getSize() >= 0) {
			migratedEntry.setSize(entry.getSize());
		}
		return migratedEntry;
	}
}
