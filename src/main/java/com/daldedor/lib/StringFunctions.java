package com.daldedor.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringFunctions {

	/**
	 * Convert a number of bytes to their human-readable form, e.g. 1k, 5MB, etc.
	 * @param intBytes The number.
	 * @return The human-readable result.
	 */
	public static String humanReadableByteCount(long intBytes) {
		return humanReadableByteCount(intBytes, false);
	}

	/**
	 * Convert a number of bytes to their human-readable form, e.g. 1k, 5MB, etc.
	 * Uses base 1000 for kB, MB etc. (SI) and 1024 for KiB, MiB etc. (binary)
	 * @param intBytes The number.
	 * @param blnSI TRUE for SI (kB, MB etc.), FALSE for binary (KiB, MiB etc.)
	 * @return The human-readable result.
	 */
	public static String humanReadableByteCount(long intBytes, boolean blnSI) {
		final int intBase = blnSI ? 1000 : 1024;
		if (intBytes < intBase) {
			// Under base unit: return value:
			return intBytes + " B";
		} else {
			// exp is the largest power of the base not above intBytes. A long stays below 1024^7,
			// so exp is at most 6, within the six prefix letters. Example: 1536 binary gives "1.5
			// KiB"; 1500 SI gives "1.5 kB".
			final int exp = (int) (Math.log(intBytes) / Math.log(intBase));
			final String strPre = (blnSI ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (blnSI ? "" : "i");
			return String.format("%.1f %sB", intBytes / Math.pow(intBase, exp), strPre);
		}
	}

	/**
	 * Returns the ordinal for an integer (i.e. 1=1st, 3=3rd, 7th etc.)
	 * @param intInteger The integer to calculate the ordinal for.
	 * @return The ordinal for the integer.
	 */
	public static String getOrdinalForInt (int intInteger) {
		String strOrdinal;

		//11-19 special cases:
		if (intInteger % 100 - intInteger % 10 == 10) {
			strOrdinal = "th";
		} else {
			switch (intInteger % 10) {
			case 1:
				strOrdinal = "st";
				break;
			case 2:
				strOrdinal = "nd";
				break;
			case 3:
				strOrdinal = "rd";
				break;
			default:
				strOrdinal = "th";
				break;
			}
		}

		return strOrdinal;
	}

	/**
	 * Replace the last occurrence of <var>strNeedle</var> with <var>strReplacement</var> in <var>strHaystack</var>
	 */
	public static String replaceLast(String strHaystack, String strNeedle, String strReplacement) {
		// An empty needle matches at the end, so the replacement is appended.
		int intPos = strHaystack.lastIndexOf(strNeedle);
		if (intPos > -1) {
			strHaystack = strHaystack.substring(0, intPos) + strReplacement + strHaystack.substring(intPos + strNeedle.length(),strHaystack.length());
		}
		return strHaystack;
	}

	/**
	 * Computes the hex digest of a string with the given algorithm, or returns the input if the algorithm isn't available
	 */
	public static String digest(String in, String strAlgorithm) {
		MessageDigest objMD;

		try {
			// If the algorithm is unavailable, the input itself is returned unhashed.
			objMD = MessageDigest.getInstance(strAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			return in;
		}

		// getBytes uses the platform default charset, so non-ASCII input may hash differently
		// between platforms.
		byte[] arrInputData = in.getBytes();
		objMD.update(arrInputData, 0, arrInputData.length);
		in = byteArrayToHex(objMD.digest()); // convert the byte to hex format

		return in;
	}

	public static String MD5(String in) {
		return digest(in, "MD5");
	}

	public static String SHA512(String in) {
		return digest(in, "SHA-512");
	}

	public static String SHA256(String in) {
		return digest(in, "SHA-256");
	}

	private static String byteArrayToHex(byte[] arrBytes) {
		String strOut = "";
		char[] arrIntToHex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

		for (int i = 0; i < arrBytes.length; i++) {
			// Byte -> integer conversion:
			final int intUnsigned = (arrBytes[i] + 256) & 0xFF;
			// Append intToHex result:
			strOut += arrIntToHex[(intUnsigned >> 4) & 0x0F] + "" + arrIntToHex[intUnsigned & 0x0F];
		}

		return strOut;
	}
}
