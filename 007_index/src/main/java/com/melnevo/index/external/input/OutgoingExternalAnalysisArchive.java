/*
 * Packs the raw reports of one upload session into an in-memory zip and records its backend path
 * and byte size for upload to an external storage backend. The constructor does all the work. It
 * builds the path from the storage prefix, project mapping id, branch, commit timestamp and
 * partition. It then writes every report as a zip entry through a byte-counting stream into a byte
 * array. The fields never change afterwards, and each getDataStream call returns a fresh stream
 * over the same bytes, so the content can be read repeatedly.
 */
package com.melnevo.index.external.input;

import com.google.common.io.CountingOutputStream;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the contents of an external analysis upload session that are to be
 * uploaded to {@link ExternalStorageBackend}.
 */
public class OutgoingExternalAnalysisArchive {

    /** The path to upload to on the backend. */
    private final String targetPath;

    /**
     * The contents of the archive that should be uploaded under
     * {@link #targetPath}.
     */
    private final byte[] content;

    /** The size of the uploaded content in bytes. */
    private final long dataSize;

    /** Create an outgoing archive. */
    public OutgoingExternalAnalysisArchive(ExternalAnalysisSessionInfo session,
                                           ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend,
                                           Collection<ExternalAnalysisImportInfoReport> reports) throws IOException {
        this.targetPath = getTargetPath(session, projectConfiguration, externalStorageBackend);

        try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
            // The size is taken from the counting wrapper, which sees exactly the bytes the array
            // receives. writeArchive closes the zip stream, writing its central directory, before
            // the count is read, so the count covers the finished archive.
            this.dataSize = writeWithByteCounter(contentStream, stream -> writeArchive(reports, stream));
            this.content = contentStream.toByteArray();
        }
    }

    /** @see #content */
    public InputStream getDataStream() {
        return new ByteArrayInputStream(this.content);
    }

    /** @see #dataSize */
    public long getDataSize() {
        return this.dataSize;
    }

    /** @see #targetPath */
    public String getTargetPath() {
        return this.targetPath;
    }

    private static String getTargetPath(ExternalAnalysisSessionInfo session,
                                        ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend) {
        // Example: prefix "ext", branch "master", timestamp 1000 and partition "sap-coverage" give
        // "ext/<mapping
        // id>/__branches__/master/__timestamps__/1000/__partitions__/sap-coverage.zip", which then
        // gets a leading slash. Sessions that share branch, timestamp and partition map to the
        // same path.
        String targetPath = String.join("/", externalStorageBackend.uploadPathPrefix(),
                projectConfiguration.getExternalStorageProjectMappingId().toString(), "__branches__",
                session.getCommit().getBranchName(), "__timestamps__", Long.toString(session.getCommit().getTimestamp()),
                "__partitions__", session.getPartition() + ".zip");
        return StringUtils.ensureStartsWith(targetPath, "/");
    }

    private static long writeWithByteCounter(OutputStream content,
                                             CollectionUtils.ConsumerWithException<OutputStream, IOException> writeStream) throws IOException {
        try (CountingOutputStream counter = new CountingOutputStream(content)) {
            writeStream.accept(counter);
            return counter.getCount();
        }
    }

    private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reports, OutputStream stream)
            throws IOException {
        try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
            for (ExternalAnalysisImportInfoReport report : reports) {
                // Entry names combine format and uniform path, for example
                // "TESTWISE_COVERAGE/SAP-Testwise-Coverage", so reports are grouped into one
                // folder per format inside the archive.
                ZipFileUtils.writeZipEntry(archive,
                        String.join("/", report.getReportFormat(), report.getReportUniformPath()), report.getData());
            }
        }
    }
}
