/*
 * Pulls single fields out of spec strings. parts[0] is read as a name or as an integer base,
 * parts[1] as a value or limit, and a third part as an offset or as a ? marker that makes
 * isKnownFlag false.
 */
package unnamed;

public class ValueSpecParser
{
	// values are colon-separated; an empty string yields the defaults
	public static int parseValue(String v)
	{ 
		int value;
		if (v.equals(""))
		{
			value = 1;
		}
		else
		{
			String[] parts = v.split(":");
			// A spec with no colon has no parts[1], so this throws ArrayIndexOutOfBoundsException.
			// For example, "a:5" gives 5.
			value = new Integer(parts[1]).intValue();
		}
		return value;
	}
	public static String parseName(String v)
	{
		String name;
		if (v.equals(""))
		{
			name = "t";
		}
		else
		{
			String[] parts = v.split(":");
			name = parts[0];
		}
		return name;
	}
	public static int parseLimit(String v)
	{ 
		int limit;
		if (v.equals(""))
		{
			limit = Integer.MAX_VALUE;
		}
		else
		{
			String[] parts = v.split(":");
			limit = new Integer(parts[1]).intValue();
		}
		return limit;
	}
	public static int parseOffset(String v)
	{ 
		int offset;
		if (v.equals(""))
		{
			offset = Integer.MIN_VALUE;
		}
		else
		{
			String[] parts = v.split(":");
			if (parts.length > 2)
			{
				offset = new Integer(parts[2]);
			}
			else
			{
				// With only two parts the offset falls back to the integer in parts[0]. For
				// example, "10:3" gives 10 and "10:3:4" gives 4.
				offset = parseBase(v);
			}
		}
		return offset;
	}
	public static int parseBase(String v)
	{ 
		int base;
		if (v.equals(""))
		{
			base = Integer.MIN_VALUE;
		}
		else
		{
			String[] parts = v.split(":");
			base = new Integer(parts[0]);
		}
		return base;
	}
	public static boolean isKnownFlag(String v)
	{ 
		boolean knownFlag = true;
		if (!v.equals(""))
		{
			String[] parts = v.split(":");
			if (parts.length >= 3 && parts[2].equals("?"))	
				knownFlag = false;
		}
		return knownFlag;
	}

}
