/*
 * Holds one string value and packs it under "val", encrypted with StreamCrypt when toBundleWith
 * asks for it; the PackedObject constructor decrypts when told to.
 */
package unnamed;

public class StringArg extends SignatureChecker implements BundleSource {
	
	String value = "";
	
	public StringArg() { }
	public StringArg(String val) { value = val; }

	/**
	 * A null bundle, a missing "val", or a null decryption result each leave the value as the
	 * empty string.
	 */
	public StringArg(PackedObject stringArg, boolean decrypt) {
		super(stringArg);
		if (stringArg == null) 
			value = "";
		else {
			value = stringArg.getString("val");
			if (value != null && decrypt) {
				ensureKey();
				
				value = StreamCrypt.decryptString("!(%)(DJJJ!!", value);
			}
			if (value == null) value = "";
		}
	}

	private PackedObject buildBundle(int flags, boolean shouldEncrypt) {

		PackedObject ret = new PackedObject(getTypeName(), 1);

		String strVal;
		if (shouldEncrypt) {
			ensureKey();
			strVal = StreamCrypt.encryptString("!(%)(DJJJ!!", value);
		} else
			strVal = value;

		ret.putString("val", strVal);
		return ret;
	}

	/**
	 * Calls TaskerData.isValid() only when StreamCrypt has no key under this name.
	 */
	private void ensureKey() {
		if (! StreamCrypt.hasKey("!(%)(DJJJ!!")) {
			TaskerData.isValid();
		}
	}

	public PackedObject toBundleWith(int flags, boolean shouldEncrypt) {
		return buildBundle(flags, shouldEncrypt);
	}

	public String getTypeName() { return "StringArg"; }

	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * Never encrypts; only toBundleWith with shouldEncrypt true does.
	 */
	@Override
	public PackedObject toBundle(int flags) {
		return buildBundle(flags, false);
	}
	public String getValue() {
		return value;
	}
	public String asString() { return value; }

}
