/*
 * Single-method lookup that returns the LicenseStatus held for a given name.
 */
package unnamed;

public interface NamedValueLookup
{
    LicenseStatus lookup(String name);
}
