/*
 * Converts between bytes and standard Base64 text using the A-Z, a-z, 0-9, '+', '/' alphabet with
 * '=' padding. The static block builds the encoding alphabet and a 128-entry reverse table before
 * any call. decode rejects input whose length is not a multiple of four or that holds characters
 * outside the alphabet, and encode always pads its output to a multiple of four characters.
 */
package unnamed;

public class Base64
{
	final static private char[] alphabet = new char[64];
	
	private static byte[] decodeTable;

	static
	{
		int j = 0;
		for (char c = 'A'; c <= 'Z'; c++) alphabet[j++] = c;
		for (char c = 'a'; c <= 'z'; c++) alphabet[j++] = c;
		for (char c = '0'; c <= '9'; c++) alphabet[j++] = c;
		alphabet[j++] = '+';
		alphabet[j++] = '/';
		
		// ASCII codes outside the alphabet map to -1, so decode can reject them with one sign
		// test.
		decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++) decodeTable[i] = -1;
        for (int i = 0; i < 64; i++) decodeTable[alphabet[i]] = (byte)i;
	}

	public static String encodeString(String s) 
	{ 
		// getBytes uses the platform default charset.
		return new String(encode(s.getBytes())); 
	}
	
	public static byte[] decodeString(String s) 
	{
		return decode(s.toCharArray()); 
	}

	public static byte[] decode(char[] in) {
        int iLen = in.length;
        if (iLen%4 != 0) throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
        while (iLen > 0 && in[iLen-1] == '=') iLen--;
        // Length after trailing '=' are removed: "TWE=" gives iLen 3 and oLen 9/4 = 2 bytes.
        int oLen = (iLen*3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A missing last character reads as 'A', value 0; its bits only feed bytes past oLen,
            // which are not written.
            int i2 = ip < iLen ? in[ip++] : 'A';
            int i3 = ip < iLen ? in[ip++] : 'A';
            // Checked before indexing decodeTable, which has only 128 entries.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte)o0;
            if (op<oLen) out[op++] = (byte)o1;
            if (op<oLen) out[op++] = (byte)o2;
        }
        return out;
    }
	
	public static char[] encode(byte[] in)
	{ 
		return encode(in, in.length); 
	}
		
	public static char[] encode(byte[] in, int iLen) {
        // Example: two input bytes give oDataLen 10/3 = 3 and oLen 4, so the fourth character
        // becomes '='.
        int oDataLen = (iLen*4+2)/3;       // output length without padding
        int oLen = ((iLen+2)/3)*4;         // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            out[op] = op < oDataLen ? alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ? alphabet[o3] : '=';
            op++;
        }
        return out;
    }

}
