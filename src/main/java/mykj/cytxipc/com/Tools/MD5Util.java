/*
 * Hashes a string with MD5 and renders the digest as lowercase hex; MD5D hashes that hex string a
 * second time.
 */
package mykj.cytxipc.com.Tools;

import java.security.MessageDigest;

public class MD5Util {
    private static final String TAG = "MD5Util";

    public static String MD5(String str) {
		String digest = "";

		try {
            // ASCII encoding replaces non-ASCII characters before hashing; any exception leaves
            // the empty digest as the result.
            byte[] mainsrc = str.getBytes("ascii");
			MessageDigest md =
					MessageDigest.getInstance("MD5");
			md.update(mainsrc);
			StringBuffer md5StrBuff = new StringBuffer();
			byte bytes[] = md.digest();
			for (int i = 0, len = bytes.length; i < len; i++) {
				// Masking stops sign extension and each byte becomes two hex digits, giving 32
				// characters in total.
				String hashInts = String.format("%02x", bytes[i] & 0xFF);// 2个字符集16进制
				md5StrBuff.append(hashInts);
			}
            return md5StrBuff.toString();
        } catch (Exception e) {
            e.printStackTrace();
		}

        return digest;
	}

    public static String MD5D(String str)
    {
        return MD5(MD5(str));
    }
}
