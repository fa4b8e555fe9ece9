/*
 * Holds the cookie domain, read once from config at class load.
 */
package cn.com.dravazo.core.util;

public class Constants {
	public static String cookieDomain = ProperManager.getString("cookie.domain");
}
