/*
 * Names preference keys. keyLicenceValid and VALIDATION_DATE share one string, as do keyLicenceId
 * and INSTALL_DATE.
 */
package unnamed;

public class PrefKeys
{
	public static String keyLicenceValid = "vdd";
	public static String keyLicenceId = "idt";
	public static final String VALIDATION_DATE = "vdd";
	public static final String INSTALL_DATE = "idt";

	PrefKeys()	{	}
	
}
