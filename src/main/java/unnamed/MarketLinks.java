/*
 * Builds the address of the app's market page from its package name, either as a market: link or
 * as a web link.
 */
package unnamed;

/**
 * Links to the app's page in the market.
 */
public class MarketLinks
{
	/**
	 * The market app's link when market is true, else the web page's.
	 */
	public static String marketUrl(boolean market)
	{
		return (market ? "market://details?id=" : "http://market.android.com/details?id=") + TaskerUtils.getAppPackage();
	}

	MarketLinks()
	{
	}
}
