/*
 * Objects that can write themselves into a PackedObject, with flags passed in to control how.
 */
package unnamed;

/**
 * Writes an object to a PackedObject; the PackedObject constructors read it back.
 */
public interface BundleSource {
	public PackedObject toBundle(int flags);
}
