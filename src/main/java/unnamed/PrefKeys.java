package unnamed;

/**
 * Preference key names; changing a value orphans entries already stored under the old key.
 */
public class PrefKeys
{
	public static String keyLicenceValid = "vdd";
	public static String keyLicenceId = "idt";

	PrefKeys()	{	}
	
}
