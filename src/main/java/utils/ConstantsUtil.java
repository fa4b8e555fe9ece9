/*
 * Base URLs and the cookie domain are set once when the class initializes. LoginInterceptor
 * appends segments directly, as in passportDomain + "login".
 */
package utils;

import cn.com.dravazo.core.util.Constants;
import cn.com.dravazo.core.util.ProperManager;

public class ConstantsUtil {

 	public static String testPassportDomain = "http://cms.passport.test.example/";
 	public static String testPassportapiDomain = "http://api.passport.test.example/";
	public static String passportDomain = ProperManager.getString("sso.passportDomain.url");
	public static String cookiedomain = Constants.cookieDomain;
	public  static final String passportapiDomain = ProperManager.getString("sso.domain.url");




}
