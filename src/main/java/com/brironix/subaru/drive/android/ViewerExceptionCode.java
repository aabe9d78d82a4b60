package com.brironix.subaru.drive.android;

/**
 * Defines error codes to be used as part of the {@link ViewerException}.
 * <p>
 * Error codes fall into the following ranges.
 * <ul>
 * <li>1000-1199: Issues with host or connection. Unrecoverable.</li>
 * <li>1200-1399: DRM errors with a server. Recoverable in some instances.</li>
 * <li>1400-1599: Client request errors, invalid formatting, etc. Recoverable
 * in some instances.</li>
 * <li>1600-1799: Response data format errors. Recoverable in some instances.</li>
 * <li>1800-1999: Response stream errors. Unrecoverable.</li>
 * <li>2000-2199: State error.</li>
 * <li>2200-2399: Validation error.</li>
 * <li>2400-2599: Storage error.</li>
 * <li>2600-2799: Filesystem error.</li>
 * <li>2800-2999: Purchasing error.</li>
 * </ul>
 */
public enum ViewerExceptionCode {
    /* 1000-1199: Issues with host or connection. Unrecoverable. */
    NETWORK_UNAVAILABLE(1000),

    /* 1200-1399: DRM errors with a server. Recoverable in some instances. */
    UNKNOWN_ERROR(1200),
    /**
     * Codes in each range go up by 10, leaving gaps; a new code should go in its category's range.
     */
    INVALID_TICKET(1210),

    /* 1400-1599: Client request errors, invalid formatting, etc. Recoverable in some instances. */
    INVALID_ARGUMENTS(1400),
    NOT_FOUND(1410),
    SERVICE_UNAVAILABLE(1420),
    UNAUTHORIZED(1430),
    INVALID_PURCHASE(1440),
    INVALID_BROKER(1450),
    STORE_DOWN(1460),
    PUBLICATION_CONFIGURATION(1470),
    VERIFICATION_FAILED(1480),
    INVALID_CREDENTIALS(1490),

    /* 1600-1799: Response data format errors. Recoverable in some instances. */
    BAD_RESPONSE(1600),
    UNEXPECTED_CONTENT_TYPE(1610),

    /* 1800-1999: Response stream errors. Unrecoverable. */
    INTERNAL_SERVER_ERROR(1800),
    PARSE_ERROR(1810),

    /* 2000-2199: State error. */
    DOUBLE_COMPLETION(2000),
    INVALID_OPERATION_STATE(2010),

    /* 2200-2399: Validation error. */
    APP_VERSION_NOT_SUPPORTED(2200),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    DOWNLOAD_VERIFICATION_FAILED(2220),
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    SD_FILESYSTEM_ERROR(2250),
    EXTERNAL_STORAGE_ERROR(2260),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    /* 2400-2599: Storage error. */
    NO_FREE_DISK_SPACE(2400),
    FULFILLMENT_ERROR(2410),
    ENTITLEMENT_ERROR(2420),

    /* 2600-2799: Filesystem error. */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    EXTRACTION_EXCEPTION(2610),
    INVALID_MD5(2620),

    /* 2800-2999: Purchasing error. */
    PURCHASING_EXCEPTION(2800);

    /**
     * Numeric code from the ranges above; toString and name() give the constant name, not this
     * number.
     */
    private final int _code;

    ViewerExceptionCode(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
