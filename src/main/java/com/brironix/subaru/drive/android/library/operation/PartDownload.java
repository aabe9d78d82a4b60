/*
 * Downloads one folio part as a zip archive over HTTP into a temp file, checks the file's MD5
 * against the part's expected value, then unpacks it under the part's root folder, all as a
 * cancelable and pausable Operation. doWork records the server version on the part and persists
 * it. doProgressiveDownload then runs download, validate and extract in that order, and finally
 * marks the part installed and deletes the temp file. download resumes from the temp file's length
 * with a ranged request while the server allows it, and restarts from byte zero when it does not.
 * A single Progress object, held by the superclass under _progressLock, is changed in place
 * through each phase and published at most once per 250 ms unless it is final.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.library.operation.exceptions.PartDownloadException;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.model.Content;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.persistence.PostConstruct;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * The constructor only sets Operation flags and stores the part. The injected fields are still
 * null inside the constructor; they are filled by the inject adapter and are usable from
 * postConstruct on.
 */
public class PartDownload extends Operation<PartDownload.Progress> implements PostConstruct {

    @Inject
    NavigationController _navigationController;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    LoggingService _loggingService;
    @Inject
    DistributionService _distributionService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;

    /**
     * Supplies everything the phases work on: the temp file per key, the root folder, the expected
     * download size and MD5, and the folio used for logging. doWork refuses to run when it is
     * null.
     */
    protected FolioPart<?> _part = null;

    /**
     * Starts true so the first request asks for a range beginning at the temp file length.
     * establishConnection updates it from each response code; while it is false, every connection
     * starts at byte 0.
     */
    private boolean _serverSupportsRange = true;
    /**
     * Stays 0 until a response arrives, and doProgressiveDownload treats 0 as unknown. A fresh
     * operation therefore never skips the download because of this field.
     */
    private long _contentLength = 0;
    /**
     * Holds the bytes already in the temp file. It is seeded from the file's length, grows with
     * each chunk written, and is passed as the start offset of every request.
     */
    private long _bytesDownloaded = 0;

    /**
     * The -1 start makes the first update pass the interval check, because the current time in
     * milliseconds far exceeds 250 above it.
     */
    private long _lastProgressTime = -1;
    private static final long PUBLISH_PROGRESS_INTERVAL = 250;

    /**
     * The part is only stored here; setOwner waits for postConstruct, which runs after superclass
     * setup.
     */
    public PartDownload(FolioPart<?> part) {
        super(true);

        _part = part;

        _isCancelable = true;
        _isPausable = true;

        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    @Override
    public void postConstruct() {
        // Superclass setup runs first, then the part is registered as the owner of this operation.
        super.postConstruct();
        this.setOwner(_part);
    }

    @Override
    protected void updateProgress(Progress progress) {
        long now = System.currentTimeMillis();
        // Throttles publishing. With the last publish at time T, an update at T+100 is dropped and
        // one at T+300 is published. A final progress, where extracted equals total, always
        // passes, so the end state is never lost. _lastProgressTime moves only when something is
        // published.
        if (progress.isFinal() || now - _lastProgressTime > PUBLISH_PROGRESS_INTERVAL) {
            _lastProgressTime = now;
            super.updateProgress(progress);
        }
    }

    public FolioPart<?> getPart() {
        return _part;
    }

    @Override
    public void doWork() throws Throwable {
        // Do downloading logic
        if (_part == null) {
            // Fails before any state is changed when no part was given.
            throw new IllegalStateException(
                    "setPart was never called for PartDownload");
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(),
                _part.getDownloadSize());

        // The server version is recorded as installed before any byte is fetched. cleanUp resets
        // it to -1 when an operation that did not fail is cleaned up, for example on cancel.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());

        try {
            // A database failure here is only logged, and the download still goes ahead.
            _part.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
        }

        doProgressiveDownload();
    }

    private void doProgressiveDownload() throws Throwable {
        long timer = System.currentTimeMillis();

        // Sets the resume point: an existing temp file's length becomes the byte offset of the
        // next request.
        if (_part.getTempFile(_key).exists()){
            _bytesDownloaded = (int) _part.getTempFile(_key).length();
        }
        // This persist is outside any try, so a SQLException here ends the operation.
        _part.persist();

        try {
            // Downloads only while more bytes are expected. _contentLength is 0 before any
            // response, and a download size of -1 means unknown. With 4000 bytes on disk and a
            // known size of 4000, download is skipped and the existing file goes straight to
            // validation.
            if ((_contentLength == 0 || _bytesDownloaded < _contentLength)
                    && (_part.getDownloadSize() == -1 || _bytesDownloaded < _part.getDownloadSize())) {
                download();
            }
        } catch (DistributionException e) {
            // a 416 response is ignored and the existing temp file is validated
            if (e.getResponseCode() != 416) {
                // A 416 falls through so the existing temp file is validated. Any other
                // distribution failure is reported as an incomplete download and rethrown, which
                // ends the operation before validation.
                LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
                bra.message = e.getMessage();
                _loggingService.createLogBuilder()
                        .setIssueId(_part.getFolio().getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                        .setArticleId(_part.getId())
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                        .setPayload(bra)
                        .send();
                throw e;
            }
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(),
                System.currentTimeMillis() - timer);
        timer = System.currentTimeMillis();

        try {
            // If the MD5 algorithm cannot be obtained, validation is skipped with a warning and
            // extraction still runs.
            validate();
        } catch (NoSuchAlgorithmException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e);
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(),
                System.currentTimeMillis() - timer);
        timer = System.currentTimeMillis();

        extract();

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(),
                System.currentTimeMillis() - timer);

        timer = System.currentTimeMillis();

        final long totalSize = _part.getDownloadSize();

        // All three counters are set to the full size, so this progress is final and bypasses the
        // 250 ms throttle.
        Progress progress = new Progress(_part);
        progress._bytesDownloaded = totalSize;
        progress._bytesValidated = totalSize;
        progress._bytesExtracted = totalSize;
        updateProgress(progress);

        // The part is marked installed only after extraction has finished; after that the temp
        // file is no longer needed.
        _part.setInstalled(_key, true);
        deleteTempFiles();

    }

    @Override
    public Progress getProgress() {
        // Builds the progress lazily from the temp file under the shared lock, so every caller
        // works on the same instance.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
                super.getProgress()._content = _part;
            }

            return super.getProgress();
        }
    }

    @Override
    protected void cleanUp() {
        // Unless the operation failed, the installed version is cleared and the temp file removed.
        // A failed operation keeps its temp file, and a later run resumes from that file's length.
        if (!getState().equals(OperationState.FAILED)) {
            _part.setInstalledVersion(_key, -1);
            deleteTempFiles();
        }
    }

    private HttpURLConnection establishConnection() throws DistributionException,
            IOException {

        // Without range support a reconnect must fetch the whole file, so the offset is reset
        // before the connection is requested.
        if (!_serverSupportsRange) {
            _bytesDownloaded = 0;
        }

        // _bytesDownloaded is handed to the service as the start byte for the request it builds.
        HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);
        connection.connect();

        int responseCode = connection.getResponseCode();

        // A non-success code is logged with the URL and status, then raised as a
        // DistributionException carrying the code. doProgressiveDownload lets only 416 pass.
        if (!HttpUtils.isHttpSuccessful(responseCode)) {
            LoggingService.ClientEventPayload signedUrlRequestFailedPayload = new LoggingService.ClientEventPayload();
            signedUrlRequestFailedPayload.requestUrl = connection.getURL().toExternalForm();
            signedUrlRequestFailedPayload.httpStatusCode = Integer.toString(responseCode);
            _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setExternalErrorCode(signedUrlRequestFailedPayload.httpStatusCode)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .setPayload(signedUrlRequestFailedPayload)
                    .send();
            throw new DistributionException(
                    ViewerExceptionCode.BAD_RESPONSE,
                    "Failed to download " + _part, null,
                    connection.getURL(), responseCode);
        }

        String type = connection.getContentType();
        // Only the two zip media types are accepted. The substring match also allows parameters
        // that follow the type.
        boolean hasCorrectType = (type.contains("application/vnd.adobe.article+zip") ||
                type.contains("application/vnd.adobe.folio+zip"));

        if (!hasCorrectType) {
            throw new DistributionException(
                    ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE,
                    "Failed to download " + _part + " because contentType was: " + connection.getContentType(),
                    null,
                    connection.getURL(),
                    responseCode);
        }

        _contentLength = connection.getContentLength();
        // The response code decides range support. If the server ignored the range, the offset
        // drops to 0, so download truncates the temp file instead of appending to it.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);
        if (!_serverSupportsRange && _bytesDownloaded != 0) {
            _bytesDownloaded = 0;
        }

        return connection;
    }

    private void download() throws DistributionException, PartDownloadException {
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;

        try {
            try {
                connection = establishConnection();
                is = connection.getInputStream();
            } catch (IOException e) {
                throw new PartDownloadException(
                        ViewerExceptionCode.NETWORK_UNAVAILABLE,
                        "There was a problem establishing a connection to the server for download of "
                                + _part, e);
            }

            try {
                // Appends when resuming from a positive offset and truncates otherwise, so a
                // restart from byte 0 overwrites the old bytes.
                if (_bytesDownloaded > 0) {
                    os = _streamFactory.createFileOutputStream(_part.getTempFile(_key), true);
                } else {
                    os = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                }
            } catch (IOException e) {
                LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
                bra.message = e.getMessage();
                _loggingService.createLogBuilder()
                        .setIssueId(_part.getFolio().getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                        .setArticleId(_part.getId())
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                        .setPayload(bra)
                        .send();
                throw new PartDownloadException(
                        ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "There was a problem opening the temp file for download of "
                                + _part, e);
            }

            // Reads in 10 KiB chunks; after each chunk the progress is updated and interruption is
            // checked.
            byte[] buffer = new byte[1024 * 10];
            int bytesRead = 0;

            do {
                try {
                    bytesRead = is.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    try {
                        os.write(buffer, 0, bytesRead);
                    } catch (IOException e) {
                        LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
                        bra.message = e.getMessage();
                        _loggingService.createLogBuilder()
                                .setIssueId(_part.getFolio().getId())
                                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                                .setArticleId(_part.getId())
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                .setPayload(bra)
                                .send();
                        throw new PartDownloadException(
                                ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                                "Failed during writing of downloaded content from "
                                        + _part, e);
                    }
                    // Grows by the bytes actually written: 4096 already on disk plus a 10240-byte
                    // read gives 14336.
                    _bytesDownloaded = _bytesDownloaded + bytesRead;

                    // update changes the shared Progress in place; a separate instance is created
                    // only if getProgress returns null.
                    Progress progress = getProgress() != null ? getProgress() : new Progress(_part);
                    progress = progress.update(_bytesDownloaded, null, null);
                    updateProgress(progress);

                    synchronized (this) {
                        // Interruption is checked after every chunk while this object's monitor is
                        // held.
                        if (wasInterrupted()) {
                            try {
                                // The current connection is dropped in any case. Without range
                                // support the temp file is reopened in truncate mode, because the
                                // next request starts again at byte 0.
                                is.close();
                                connection.disconnect();
                                if (!_serverSupportsRange) {
                                    os.close();
                                    os = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                                }
                            } catch (IOException e) {
                            }

                            // When paused, the thread blocks until resumed, then reconnects from
                            // the current _bytesDownloaded and keeps reading in the same loop.
                            if (isPaused()) {
                                try {
                                    waitForResume();
                                } catch (InterruptedException e) {
                                    // An interrupt during the wait ends the operation: a cancel
                                    // cleans up and throws CancellationException, and anything
                                    // else becomes a suspension.
                                    if (isCancelled()) {
                                        cleanUp();
                                        throw new CancellationException();
                                    } else {
                                        throw new SuspensionException();
                                    }
                                }

                                try {
                                    connection = establishConnection();
                                    is = connection.getInputStream();
                                } catch (IOException e) {
                                    throw new PartDownloadException(
                                            ViewerExceptionCode.NETWORK_UNAVAILABLE,
                                            "There was a problem establishing a connection to the server for download of "
                                                    + _part, e);
                                }

                            } else {
                                // When interrupted but not paused, a cancel cleans up and anything
                                // else suspends. Both leave through an exception, so the finally
                                // block still closes the streams.
                                if (isCancelled()) {
                                    cleanUp();
                                    throw new CancellationException();
                                } else {
                                    throw new SuspensionException();
                                }
                            }

                        }
                    }
                } catch (IOException e) {
                    // Read and reconnect I/O errors land here and are reported as network
                    // failures. Write errors do not, because they are already rethrown as
                    // PartDownloadException.
                    LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
                    bra.message = e.getMessage();

                    _loggingService.createLogBuilder()
                            .setIssueId(_part.getFolio().getId())
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(_part.getId())
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                            .setPayload(bra)
                            .send();

                    throw new PartDownloadException(
                            ViewerExceptionCode.NETWORK_UNAVAILABLE,
                            "Failed during download of " + _part, e);
                }

            } while (bytesRead != -1);

            // After a normal end of stream the downloaded count is raised to the total; with 9000
            // of 10000 counted, progress jumps to 10000. Cancelled and suspended runs are left as
            // they are.
            Progress progress = getProgress();
            if (progress != null && progress._bytesDownloaded < progress._totalBytes
                    && !isCancelled() && !isSuspended()) {
                progress = progress.update(progress._totalBytes, null, null);
                updateProgress(progress);
            }
        } finally {
            // The streams and the connection are released on every exit, including cancel and
            // suspension; close errors are ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                    // nope nothing, move along
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hashes the whole temp file with MD5 in 10 KiB chunks, checking for interruption after each
     * chunk, then compares the lowercase hex digest with the part's expected value.
     */
    private void validate() throws NoSuchAlgorithmException,
            PartDownloadException, InterruptedException {

        InputStream is = null;
        MessageDigest md5 = _streamFactory.getMD5Digest();

        try {
            File tempFile = _part.getTempFile(_key);
            is = _streamFactory.createFileInputStream(tempFile);

            byte[] buffer = new byte[1024 * 10];
            int bytesRead = 0;

            do {
                int totalBytesRead = 0;
                // A read of 0 adds nothing to the digest; the loop ends only when read returns -1.
                if ((totalBytesRead = is.read(buffer)) > 0) {
                    // update the digest
                    md5.update(buffer, 0, totalBytesRead);
                    // check whether the operation was interrupted
                    checkForInterruption();
                }

                bytesRead = totalBytesRead;
            } while (bytesRead != -1);

            // Validation progress is not advanced per chunk; it jumps straight to the total here.
            if (getProgress()._bytesValidated < getProgress()._totalBytes) {
                Progress progress = getProgress().update(null, getProgress()._totalBytes, null);
                updateProgress(progress);
            }

        } catch (IOException e) {

            LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
            bra.message = e.getMessage();
            _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                    .setPayload(bra)
                    .send();

            throw new PartDownloadException(
                    ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "There was a problem accessing the local temp file for "
                            + _part, e);
        } finally {
            // The same top-up is repeated on every exit, so validation progress reaches the total
            // even after a read failure.
            if (getProgress()._bytesValidated < getProgress()._totalBytes) {
                Progress progress = getProgress().update(null, getProgress()._totalBytes,
                        null);
                updateProgress(progress);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // md5 compare
        byte[] digest = md5.digest();
        md5.reset();
        // Each byte becomes two lowercase hex digits, so a 16-byte MD5 gives a 32-character
        // string. Negative bytes print unsigned: -1 becomes ff and 10 becomes 0a.
        StringBuilder sbVal = new StringBuilder(2 * digest.length);
        Formatter formatter = new Formatter(sbVal);
        for (byte b : digest) {
            formatter.format("%02x", b);
        }

        String md5Value = sbVal.toString();
        formatter.close();

        // Stage folios skip the comparison. On a mismatch the temp file is deleted, so the next
        // attempt finds nothing to resume from, and INVALID_MD5 is thrown.
        if (!_part.getFolio().isStage() && !md5Value.equals(_part.getMd5())) {
            _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH)
                    .send();

            try {
                _part.getTempFile(_key).delete();
            } catch (IOException e) {
                // deleting the temp file is best effort
            }
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                    "MD5 check failed for " + _part.getId());
        }

    }

    /**
     * Unzips the temp file entry by entry into the part's root folder. Any entry whose path leaves
     * that folder is rejected, and interruption is checked before each entry and after each
     * written chunk.
     */
    private void extract() throws PartDownloadException, InterruptedException {

        OutputStream os = null;
        ZipInputStream zis = null;
        StreamFactory.MonitoredInputStream mis = null;
        try {
            mis = _streamFactory.createMonitoredFileInputStream(_part.getTempFile(_key), 10 * 1024);
            zis = _streamFactory.createZipInputStream(mis);

            byte[] buffer = new byte[1024 * 10];
            int bytesRead;
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                String name = ze.getName();
                // Entries named Folio.xml, in any letter case, get their stream closed and cleared
                // right after writing. Other entries are closed by the plain close below. An error
                // in either close leads to the IOException handler.
                boolean isFolioXml = name.equalsIgnoreCase("Folio.xml");
                checkForInterruption();
                // The entry name is appended as it is to the root path. A name containing ".."
                // segments can resolve outside the root, and the canonical check below rejects it
                // with a ZipException.
                File outFile = _fileUtils.createFile(_part.getRoot().getAbsolutePath() + File.separator + name);
                if (!isInsideFolder(_part.getRoot(), outFile)) {
                    throw new ZipException("Archive entry resolves outside of the target folder: " + name);
                }

                // Any existing file at the path is deleted before writing, so each entry fully
                // replaces earlier content.
                if (!ze.isDirectory()) {
                    // create a directory if need be
                    outFile.getParentFile().mkdirs();
                    // remove any existing file first
                    outFile.delete();
                    // open an output stream for writing
                    try {
                        os = _streamFactory.createFileOutputStream(outFile, false, 10 * 1024);
                    } catch (IOException e) {
                        // the output file could not be opened on storage
                        _loggingService.createLogBuilder()
                                .setIssueId(_part.getFolio().getId())
                                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                                .setArticleId(_part.getId())
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                .send();
                        throw new PartDownloadException(
                                ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                "Problem writing " + _part + " to SD storage location.", e);
                    }
                    checkForInterruption();
                    // write out the contents of the entry to the disk
                    while ((bytesRead = zis.read(buffer)) != -1) {
                        try {
                            os.write(buffer, 0, bytesRead);
                        } catch (IOException e) {
                            // cannot write for some reason
                            _loggingService.createLogBuilder()
                                    .setIssueId(_part.getFolio().getId())
                                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                                    .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                                    .setArticleId(_part.getId())
                                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                    .send();
                            throw new PartDownloadException(
                                    ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                    "There was a problem writing " + _part + " to SD storage.", e);
                        }
                        // Checked after every chunk, so a cancel stops extraction in the middle of
                        // an entry.
                        checkForInterruption();
                    }
                    if (isFolioXml) {
                        os.close();
                        os = null;
                    }
                    if (os != null) {
                        os.close();
                    }
                } else if (!outFile.exists()) {
                    // A directory entry creates its folder only when the folder is absent; file
                    // entries create their own parent folders before writing.
                    outFile.mkdirs();
                }
                zis.closeEntry();
            }
            // The finally block closes these streams again for exit paths that skip these lines,
            // ignoring errors.
            zis.close();

            mis.close();
        } catch (ZipException e) {
            // the archive could not be read
            _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                    .send();
            // ZipException is caught before the general IOException. Corrupt archives and escaping
            // entries therefore get EXTRACTION_EXCEPTION, while other I/O errors get
            // SD_FILESYSTEM_ERROR.
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                    "There was a problem extracting " + _part, e);
        } catch (IOException e) {
            // handling all IOExceptions the same log and event wise
            LoggingService.ClientEventPayload bra = new LoggingService.ClientEventPayload();
            bra.message = e.getMessage();
            _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                    .send();
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                    "There was a problem extracting " + _part, e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (mis != null) {
                try {
                    mis.close();
                } catch (IOException e) {
                }
            }
            // Extraction progress is raised to the total on every exit, which makes the progress
            // final and lets it through the throttle.
            if (getProgress()._bytesExtracted < getProgress()._totalBytes) {
                Progress progress = getProgress().update(null, null, getProgress()._totalBytes);
                updateProgress(progress);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and counts the folder
     * itself as inside. For the root /data/p, /data/p/a.html passes, while /data/pX/a.html fails
     * because the required prefix is /data/p/.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(folderPath)) {
            return true;
        }
        // A separator is added only when the path does not already end with one, so a root of /
        // keeps the prefix /.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Deletion errors are logged and never thrown, so cleanup never replaces the operation's own
     * result or exception.
     */
    private void deleteTempFiles() {
        try {
            _part.getTempFile(_key).delete();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Rebuilds progress from the temp file: the downloaded count is the file's length, where a
     * missing file gives 0, and validation and extraction restart at 0. If the temp file cannot be
     * resolved, no progress is set.
     */
    private void resetProgress() {
        File tempFile = null;

        try {
            tempFile = _part.getTempFile(_key);
        } catch (IOException e) {
            DpsLog.e(
                    DpsLogCategory.DOWNLOAD,
                    "There was a problem reading the temp progress file for this foliodownload: [%s]",
                    this, e);
        }

        if (tempFile != null) {
            Progress progress = new Progress(_part);
            progress._bytesDownloaded = tempFile.length();
            progress._bytesValidated = 0;
            progress._bytesExtracted = 0;
            setProgress(progress);
        }
    }

    /**
     * Tracks three phase counters against one total. The public constructor takes the total from
     * the content's download size.
     */
    public static class Progress {

        protected long _bytesDownloaded = 0;
        protected long _bytesValidated = 0;
        protected long _bytesExtracted = 0;

        protected long _totalBytes;
        protected Content<?> _content;

        public Progress(Content<?> content) {
            _totalBytes = content.getDownloadSize();
            _content = content;
        }

        protected Progress(long totalBytes, Content<?> content) {
            _totalBytes = totalBytes;
            _content = content;
        }

        public Content<?> getContent() {
            return _content;
        }

        public long getTotalBytes() {
            return _totalBytes;
        }

        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        public long getBytesValidated() {
            return _bytesValidated;
        }

        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        /**
         * Only the extraction count decides this. With a total of 5000, 5000 downloaded and 0
         * extracted is not final.
         */
        public boolean isFinal() {
            return _totalBytes == _bytesExtracted;
        }

        /**
         * Updates the given non-null counters in place and returns this instance.
         */
        public Progress update(Long bytesDownloaded, Long bytesValidated, Long bytesExtracted) {
            // No copy is made, so every holder of this instance sees the new counters at once.
            Progress progress = this;
            progress._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded : progress._bytesDownloaded;
            progress._bytesValidated = bytesValidated != null ? bytesValidated : progress._bytesValidated;
            progress._bytesExtracted = bytesExtracted != null ? bytesExtracted : progress._bytesExtracted;

            return progress;
        }

        @Override
        public Progress clone() {
            // The total is read again from the content's download size rather than copied from
            // _totalBytes; the three counters are copied.
            Progress progress = new Progress(_content);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;

            return progress;
        }
    }
}
