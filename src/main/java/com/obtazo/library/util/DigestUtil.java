/*
 * Computes the MD5 of a string's UTF-8 bytes or of a file's contents and hex-encodes the 16-byte
 * result; any failure returns null.
 */
package com.obtazo.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5摘要, 结果为32位小写十六进制
 */
public final class DigestUtil {

	private DigestUtil() {
	}

	public static String getMD5Str(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return 文件的MD5, 读取失败为null
	 */
	public static String getMd5ByFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			// Reads 8 KB at a time, so memory use does not grow with file size.
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf removes sign extension. For byte -1, the high nibble is (-1 >> 4) &
			// 0xf = 15 and the low nibble is 15, printed as ff.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
