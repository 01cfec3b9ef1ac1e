package unnamed;

/**
* Error conditions reported by a license check.
*/
public enum LicenseErrorCode {
    INVALID_PACKAGE_NAME,

    NON_MATCHING_UID,

    NOT_MARKET_MANAGED,

    CHECK_IN_PROGRESS,

    INVALID_PUBLIC_KEY,

     MISSING_PERMISSION,
}
