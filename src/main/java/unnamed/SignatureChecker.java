/*
 * Reports whether this app's package carries the expected signing signature, computing the answer
 * on the first call and caching it in a static for later calls.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignatureChecker 
{
	private static Boolean signatureValid = null;
	
	public SignatureChecker()
	{
		super();
	}

	/**
	 * The base of the action arguments: their bundle constructors pass the bundle on here.
	 */
	public SignatureChecker(PackedObject bundle)
	{
		super();
	}

	public String getArgName()
	{
		return getClass().getSimpleName();
	}

	public static boolean isSignatureValid(PackageManager packageManager)
	{
		if (signatureValid == null)
		{
			// Starts as true, so if getPackageInfo throws, the cached answer stays true.
			signatureValid = new Boolean(true);
			try
			{
				PackageInfo pi = packageManager.getPackageInfo(SignatureChecker.class.getPackage().getName(), PackageManager.GET_SIGNATURES);
				StringBuilder sb = new StringBuilder();
				sb.append("36").append("2962616");
				
				// Only a single-signature package whose signature hash differs from the number
				// assembled in sb is marked invalid; no signatures or several signatures leave it
				// true.
				if (pi != null && 
					pi.signatures != null &&
					pi.signatures.length == 1 &&
					pi.signatures[0].hashCode() != (new Integer(sb.toString())).intValue())
					signatureValid = new Boolean(false);
			} 
			catch (Exception e)
			{
			}
		}
		return signatureValid;
	}
}
