/*
 * The three outcomes a license result carries: licensed, not licensed, or retry.
 */
package unnamed;

public enum LicenseStatus {
	LICENSED,
	NOT_LICENSED,
	RETRY
}
