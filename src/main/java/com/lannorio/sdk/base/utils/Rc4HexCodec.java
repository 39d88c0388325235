/*
 * Encrypts a string with RC4 under defaultKey and renders each resulting char as lowercase hex.
 * There is no hex decoding here, though running rc4 again with the same key would restore the
 * original chars.
 */
package com.lannorio.sdk.base.utils;

/**
 * This class provides some utility functions.
 * It uses RC4 encryption algorithm to encrypt/decrypt a string and uses hex code to encode/decode a string
 * 
 */
public class Rc4HexCodec {
	private final static String defaultKey = "RC4_KEY_PLACEHOLDER";  
  
	public static String encryptToHex(String data) {  
		return toHex(rc4(data , defaultKey));
	}


	/**
	 * Each char becomes at least two hex digits, e.g. "A" (65) gives "41"; the result is built by
	 * repeated string concatenation.
	 */
	public static String toHex(String data) {  
		String result = "";  
		for (int i = 0; i < data.length(); i++) {  
			result += String.format("%02x", (int) data.charAt(i));  
		}  
		return result;  
	}  


	private static String rc4(String data, String key) {  
		short x = 0;  
		short y = 0;  
		int[] box = new int[256];
		int temp_swap;  
		int temp;  
		int i;  
		byte[] key_t = new byte[256];

		// init  
		for (i = 0; i < 256; i++) {  
			box[i] = i;  
		}  
		// The key repeats cyclically to fill all 256 slots.
		for (i = 0; i < 256; i++) {  
			key_t[i] = (byte) key.charAt(i % key.length());
		}
		// init key
		int j = 0;
		// Key scheduling swaps box entries driven by the key bytes, leaving box as a key-dependent
		// permutation of 0 to 255.
		for (i = 0; i < 256; i++) {  
			j = (j + box[i] + key_t[i]) % 256;
			temp = box[i];
			box[i] = box[j];
			box[j] = temp;
		}  

		// output  
		char[] cipher = new char[data.toCharArray().length];  
		short plain;  
		// Each step advances x and y, swaps their entries, and XORs the entry at their sum with
		// one input char, so the output length always equals the input length.
		for (i = 0; i < data.toCharArray().length; i++) {  
			x = (short) ((x + 1) % 256);  
			y = (short) ((y + box[x]) % 256);  
			temp_swap = box[x];  
			box[x] = box[y];  
			box[y] = temp_swap;

			temp = (box[x] + box[y]) % 256;
			plain = (short)data.toCharArray()[i];
			cipher[i] = (char)(((char)box[temp]) ^ plain);
		}  

		return new String(cipher);
	}  

}
