/*
 * Holds an object's fields in a Bundle as strings, with nested Bundles for sub-objects, plus meta
 * keys holding the class name and an int version. It converts this data to and from XML. writeXml
 * emits one "class" element per bundle, with cl/sr/ve attributes and one child element per value.
 * The String constructor feeds a pull parser into parseXml, which rebuilds the nested bundles.
 * Parse failures set a static flag shared by all instances, read with hadError() and reset only by
 * clearError(). Typed putters store text that the typed getters parse back, and lists, maps and
 * sets are spread over keys formed from a base plus a number.
 */
package unnamed;

import android.os.Bundle;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Values are stored as strings in a Bundle; key "c." holds the class name, "v." the version.
public class PackedObject {

	/**
	 * Recursive: each nested Bundle value becomes a nested element named by its key, indented one
	 * more tab per depth level.
	 */
	private static void writeXml(StringBuilder sb, Bundle bundle, String name, int depth)
	{
		StringBuilder indent = new StringBuilder(20);
		for (int i=0; i<depth; i++)
			indent.append("\t");
		String tab = indent.toString();
		tab += "\t";

		sb.append(indent)   
		.append("<").append(Elements)
		.append(" ").append(AttributeClass).append("=\"").append(bundle.getString("c.")).append("\"")
		.append(" ").append(AttributeName).append("=\"").append(name).append("\"");
		// The version attribute is written only above 1. parseXml defaults a missing attribute to
		// 1, so the version still round-trips.
		if (bundle.getInt("v.") > 1)
			sb.append(" ").append(AttributeVersion).append("=\"").append(bundle.getInt("v.")).append("\"");
		sb.append(">\n");

		// Keys are copied so the meta keys can be dropped without changing the bundle.
		Set<String> keys = new LinkedHashSet<String>(bundle.keySet());
		keys.remove("c.");
		keys.remove("v.");

		for (String key : keys)
		{
			if (key == null)
			{
				TaskerLog.warn(TAG, "ignoring null key from src " + name + " depth " + depth);
				continue;
			}

			Object object = bundle.get(key);
			if (object == null)
			{
				TaskerLog.error(TAG, "ignoring null value for key " + key + ", src " + name + " depth " + depth);
				continue;
			}
			if (object.getClass() == Bundle.class)
			{
				writeXml(sb, (Bundle)object, key, depth+1);
				continue;
			}

			String value = object.toString();
			if (value == null)
			{
				TaskerLog.error(TAG, "ignoring bad valuestring for key " + key + " depth " + depth);
				continue;
			}

			// The ampersand is replaced first so that the entities added by the next two
			// replacements are not escaped again.
			value = value.replaceAll("&", "&amp;");
			value = value.replaceAll("<", "&lt;");
			value = value.replaceAll(">", "&gt;");   

			sb   
			.append(tab).append("<").append(key).append(">")
			.append(value).append("</").append(key).append(">\n");
		}  

  	  	sb.append(indent).append("</").append(Elements).append(">\n");
	}

	/**
	 * Consumes events until the end tag of the enclosing class element and returns true there, so
	 * a recursive call hands control back to the parent's loop. Attribute positions 0, 1 and 2 are
	 * read as class, name and version, in the order writeXml writes them.
	 */
	public boolean parseXml(XmlPullParser p, Bundle bundle)
	{
		try {
			int eventType = p.getEventType();
			boolean usedText = false;
			String name = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG) { 
					if ((p.getName().equals(Elements)))
					{

						Bundle subBundle = new Bundle();     
						subBundle.putString("c.", p.getAttributeValue(0));	
						int version = 1;
						String versionString;
						if (p.getAttributeCount() > 2)
						{
							versionString = p.getAttributeValue(2);
							version = new Integer(versionString);
						}
						subBundle.putInt("v.", version);
						String bundleName = p.getAttributeValue(1); 


						// Steps past the start tag so the recursive call does not meet the same
						// class element again and recurse without end.
						p.next();
						boolean status = parseXml(p, subBundle);
						// subBundle is now populated
						if (!status)
							return false;

						// An empty name marks the root element written by toXmlString. The root
						// replaces this object's bundle instead of being nested.
						if (bundleName.length() == 0)
						{
							this.bundle = subBundle;
						}
						else
						{               
							bundle.putBundle(bundleName, subBundle);                                
						}
					}	
					else
					{
						name = p.getName();
						usedText = false;
					}
				}
				else if(eventType == XmlPullParser.END_TAG) { 
					if (p.getName().equals(Elements))
						return true;
					else
					{
						// A field element with no text event, such as <x></x>, is stored as an
						// empty string, so empty values survive a round trip.
						if (name != null && !usedText)
						{
							bundle.putString(name, "");
						}
						name = null;
					}
				}
				else if(eventType == XmlPullParser.TEXT) { 
					// Indentation text between elements arrives while name is null and is ignored.
					if (name != null)
					{
						bundle.putString(name, p.getText()); 
						usedText = true;
					}
				} 
				eventType = p.next();
			}
		}
		catch (java.io.IOException e)
		{
			TaskerLog.error(TAG, "parse string: IOException: " + e.toString());
			return false;
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			TaskerLog.error(TAG, "parse string: XML exception: " + e.toString());
			return false;
		}
		return true;
	}

	// statics

	public static boolean hadError()
	{
		return loadFailed;
	}

	public static void clearError()
	{
		loadFailed = false;
	}

	// static state
	private static boolean loadFailed = false;
	// static config
	private static final String TAG = "PackedObject";
	public static Pattern ampersandPattern = Pattern.compile("&");
	private static final String AttributeVersion = "ve";
	private static final String AttributeClass = "cl";
	private static final String AttributeName = "sr";
	private static final String Elements = "class";

	public static void clearMeta(Bundle bundle)
	{
		bundle.remove("c.");
		bundle.remove("v.");
	}

	/**
	 * For example, ("item", 3) gives "item3". putList uses this to build its keys.
	 */
	public static String indexedKey(String k, int i) { return (k + new Integer(i).toString()); }

	public int getVersion() { return version; }
	public void setVersion(int v) { version = v; }

	public Bundle getBundleData()
	{
		return bundle;
	}

	public boolean getBooleanOr(String key, boolean defaultValue)
	{
		// Stored text is parsed with Boolean(String), so "true" in any case gives true and
		// anything else gives false.
		if (bundle.containsKey(key))
			return new Boolean(bundle.getString(key));
		else
			return defaultValue;
	}

	public String getString(String key)
	{
		return bundle.getString(key);
	}

	public int getInt(String key, int defaultValue)
	{
		if (bundle.containsKey(key))
			return new Integer(bundle.getString(key));
		else
			return defaultValue;
	}

	/**
	 * This method, getLong and getDouble return -1 when the key is absent, so a stored -1 cannot
	 * be told apart from a missing key.
	 */
	public int getIntOrDefault(String key)
	{
		if (bundle.containsKey(key))
			return new Integer(bundle.getString(key));
		else
			return -1;
	}
	
	public long getLong(String key)
	{
		if (bundle.containsKey(key))
			return new Long(bundle.getString(key));
		else
			return -1;
	}

	public float getFloat(String key, float defaultValue)
	{
		if (bundle.containsKey(key))
			return new Float(bundle.getString(key));
		else
			return defaultValue;
	}

	public double getDouble(String key)
	{
		if (bundle.containsKey(key))
			return new Double(bundle.getString(key));
		else
			return -1;
	}

	/**
	 * Reads key0, key1 and so on until the first missing index. This matches putSet, which writes
	 * consecutive indices from 0. For example, {5, 9} stored under "s" is read back from "s0" and
	 * "s1".
	 */
	public Set getIntSet(String key)
	{
		Set intSet = new HashSet();

		boolean finished = false;
		for (int i=0; !finished; i++)
		{
			String thisKey = key + i;
			if (bundle.containsKey(thisKey))
				intSet.add(new Integer(bundle.getString(thisKey)));
			else
				finished = true;
		}
		return intSet;
	}

	/**
	 * The child takes this object's version field, not the version stored in its own bundle.
	 */
	public PackedObject getPacked(String key)
	{
		Bundle b = bundle.getBundle(key);
		if (b == null)
			return null;
		else
		{
			PackedObject po = new PackedObject(b);
			po.setVersion(getVersion());
			return po;
		}
	}

	public Bundle getBundle(String key)
	{
		return bundle.getBundle(key);
	}

	public boolean getBoolean(String key)
	{
		if (bundle.containsKey(key))
			return new Boolean(bundle.getString(key));
		else
			return false;
	}

	public String getClassName()
	{
		return bundle.getString("c.");
	}

	public boolean isClass(String name)
	{
		// Assumes the class-name key is present.
		return (bundle.getString("c.").equals(name));
	}

	public Set keys()
	{
		Set<String> k = new LinkedHashSet<String>(bundle.keySet());
		k.remove("c.");
		k.remove("v.");
		return k;
	}

	/**
	 * The root is written with an empty name, which parseXml uses to recognise it when reading
	 * back.
	 */
	public String toXmlString()
	{
		if (bundle == null)
		{
			TaskerLog.error(TAG, "toXMLString: null bundle");
			return null;
		}
		try
		{

			StringBuilder sb = new StringBuilder(8192);
			writeXml(sb, bundle, "", 0);


			return sb.toString();
		}
		catch (Exception e)
		{
			TaskerLog.error(TAG, "toXMLString:" + e.toString());
			return null;
		}
	}

	public boolean containsKey(String key)
	{
		return bundle.containsKey(key);
	}

	public void remove(String key)
	{
		bundle.remove(key);
	}

	/**
	 * Package-visible. When parsing, parseXml replaces it with the root bundle.
	 */
	Bundle bundle;
	/**
	 * Kept separately from the bundle's version key. The constructors never set it, so only
	 * setVersion and getPacked do.
	 */
	private int version;

	public PackedObject(Bundle b)
	{
		bundle = b;
	}
	public PackedObject(String name, int version)
	{
		bundle = new Bundle();
		bundle.putString("c.", name);
		// The version is stored as an int, unlike other values, because writeXml reads it with
		// getInt.
		bundle.putInt("v.", version);
	}
	public PackedObject(String xmlData)
	{
		bundle = new Bundle();
		boolean failed = false;
		try{
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(true);

			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(xmlData));
			// On failure, the static flag stays set for every instance until clearError() is
			// called.
			if (!parseXml(p, bundle))
				loadFailed = failed = true;
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			TaskerLog.error(TAG, "constructor: " + e.toString());
			loadFailed = failed = true;
		}

		// A failed parse leaves an empty bundle rather than partial data.
		if (failed)
			bundle.clear();
	}	

	public void putDouble(String key, double value)
	{
		bundle.putString(key, Double.toString(value));
	}    

	public void putLong(String key, long value)
	{
		bundle.putString(key, Long.toString(value));
	}

	public void putBundle(String key, Bundle value)
	{
		bundle.putBundle(key, value);
	}	

	public void putPacked(String key, PackedObject value)
	{
		bundle.putBundle(key, value.getBundleData());
	}

	public void putString(String key, String value)
	{
		bundle.putString(key, value);
	}	

	public void putFloat(String key, float value)
	{
		bundle.putString(key, Float.toString(value));
	}

	public void putInt(String key, int value)
	{
		bundle.putString(key, Integer.toString(value));
	}

	public void putList(String base, List l, int version)
	{
		for (int i=0; i<l.size(); i++)
		{
			// Every element must be a BundleSource. Each is stored as a nested bundle under base
			// plus its index.
			Bundle b = ((BundleSource)l.get(i)).toBundle(version).getBundleData();
			bundle.putBundle(indexedKey(base, i), b);
		}		
	}

	public void putMap(String base, Map l, int version)
	{
		Iterator<Map.Entry<Integer,BundleSource>> it = l.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, BundleSource> thisEntry = it.next();
			int key = thisEntry.getKey();
			Bundle outBundle = thisEntry.getValue().toBundle(version).getBundleData();
			// Map keys must be Integers and values BundleSources. Each entry is stored under base
			// plus its key.
			bundle.putBundle(base + Integer.toString(key), outBundle);
		}
	}

	public void putSet(String key, Set values)
	{
		Iterator<Integer> it = values.iterator();
		int i=0;
		while(it.hasNext())	
		{	
			// Elements must be Integers. The index follows the set's iteration order, so the
			// original order is not kept for unordered sets.
			bundle.putString(key + i, Integer.toString(it.next()));
			i++;
		}
	}	

	public void putBoolean(String key, boolean value)
	{
		bundle.putString(key, Boolean.toString(value));
	}

	public String toString()
	{
		return bundle.toString();
	}
}
