/*
 * Guards Spring MVC requests with a "token" cookie that is checked against a remote passport API.
 * preHandle lets static resources and the login, logout and checkPermission paths through, adds
 * CORS headers, and rebuilds the request URL as a return address. It redirects to the passport
 * login page when the token is missing or rejected by checkToken. Otherwise it renews the cookie
 * and asks hasPermisson about the host and URI. Both remote checks accept only a response body of
 * exactly "true", and any exception counts as failure.
 */
package cn.com.dravazo.passportsdk.module.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import utils.ConstantsUtil;
import utils.HttpsUtil;

public class LoginInterceptor extends HandlerInterceptorAdapter { 
	private String passportBaseUrl  = ConstantsUtil.passportDomain;
	private String passportapiBaseUrl = ConstantsUtil.passportapiDomain;
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Override  
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {  
		StringBuilder returnurl = new StringBuilder();
		boolean hasLocalhostFlag=false;
        String cookieDomain = ConstantsUtil.cookiedomain;
		String path = requestPath(request);
		// Substring tests, so "/app/res/a" or "/app/user/login" skips every check below, including
		// CORS headers.
		if(path.indexOf("/res/")>=0 || path.endsWith(".js")
				|| path.endsWith(".png") || path.endsWith(".css")
				|| path.endsWith(".jpg") || path.endsWith(".jpeg")
				|| path.endsWith("/login") || path.endsWith("/logout") || path.endsWith("/checkPermission")){
        	return true;
        }else{
			String origin = request.getHeader("Origin");
			if(origin != null && origin.matches("https?://([\\w-]+\\.)*" + cookieDomain.replaceFirst("^\\.", "").replace(".", "\\.") + "(:\\d+)?")){
				response.addHeader("Access-Control-Allow-Credentials", "true");
				response.addHeader("Access-Control-Allow-Origin", origin);
			}
	     	// Sent on every request that reaches this branch, whether or not the origin matched.
	     	response.addHeader("Access-Control-Allow-Methods", "POST,GET,DELETE,PUT,OPTIONS");
	     	response.addHeader("Access-Control-Allow-Headers", "X-Requested-With,Content-Type,Accept");
			// A match at index 0 cannot happen, because the URL starts with the scheme.
			hasLocalhostFlag = request.getRequestURL().indexOf("localhost") > 0;
        	returnurl.append(request.getScheme());  
        	returnurl.append("://");  
        	returnurl.append(request.getServerName());  
        	if (request.getServerPort() != 80) {  
            	returnurl.append(":");  
            	returnurl.append(request.getServerPort());  
        	}
			returnurl.append(request.getRequestURI());
			String cookieTicket = "";
	        Cookie[] cookies = request.getCookies();
			if (cookies!=null){
				for(Cookie cookie:cookies){
					// When several cookies are named "token", the last one wins.
					if("token".equals(cookie.getName()))cookieTicket =  cookie.getValue();
				}
			}
	        if(cookieTicket==null || "".equals(cookieTicket)){
				sendRedirect(response, passportBaseUrl+"login",returnurl.toString());
				return false;
	        }else{
				boolean isEffectiveToken = checkToken(cookieTicket);
		    	if(isEffectiveToken){
		    		 // Reissuing the cookie with a 1800-second max age pushes its expiry 30
		    		 // minutes past each validated request.
		    		 Cookie cookie = new Cookie("token", cookieTicket);  
		    		 cookie.setDomain(cookieDomain);  
		    		 cookie.setPath("/");  
		    		 cookie.setMaxAge(30*60);  
		    		 response.addCookie(cookie);  
		    		 boolean isEffectiveUrl = false;
						// A token-valid path with "decorator" after its first character skips the
						// permission call.
						if(path.indexOf("decorator")>0){

							return true;
						}else {
							// Only localhost requests include the port, as in
							// "localhost:8080/app/list"; others send "shop.example.com/app/list".
							if (hasLocalhostFlag) {

								isEffectiveUrl = hasPermisson(cookieTicket, request.getServerName() + ":" + request.getServerPort() + request.getRequestURI());
							} else {
								isEffectiveUrl = hasPermisson(cookieTicket, request.getServerName() + request.getRequestURI());
							}
						}

						if(isEffectiveUrl){
							return true;
						}else{
							// The literal "nopermission" becomes the returnurl parameter instead
							// of the page address.
							sendRedirect(response, passportBaseUrl+"login", "nopermission");
							return false;
						}
		    	}else{
		    		sendRedirect(response, passportBaseUrl+"login", returnurl.toString());
		    		return false;
		    	}
	        }//else
        }//else
    }
     
	@Override  
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,  
            ModelAndView modelAndView) throws Exception {  
        System.out.println("===========HandlerInterceptor1 postHandle");  
    }
    
	@Override  
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)  
            throws Exception {  
        System.out.println("===========HandlerInterceptor1 afterCompletion");  
    }

	/**
	 * Returns true only if the passport API replies "true". Errors are printed and give false, so
	 * an unreachable API sends users to login.
	 */
	public boolean checkToken(Object token) {
		boolean rev = false;
		try {
			String url = passportapiBaseUrl+"user/checkToken";
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", token);
			String result = HttpsUtil.doPost(url, null, map);
			if (result != null && "true".equals(result)) {
				rev = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rev;
	}

	/**
	 * Posts the token and the URL, and returns false on any reply other than "true" or on an
	 * exception.
	 */
	public boolean hasPermisson(Object token,Object sendUrl) {
		boolean rev = false;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", token);
			map.put("url", sendUrl);
			logger.info("checkPermission之前 sendUrl ="+sendUrl);
			String url = passportapiBaseUrl+"user/checkPermission";
			String result = HttpsUtil.doPost(url, null, map);
			logger.info("checkPermission之后 result="+result);
			if (result != null && "true".equals(result)) {
				rev = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.info("checkPermission之时发生异常");
		}
		return rev;
	}
	
	/**
	 * A null or empty returnurl gives a bare redirect. Otherwise it is URL-encoded into the
	 * returnurl query parameter.
	 */
	public void sendRedirect(HttpServletResponse response,String url,String returnurl) throws IOException{
		if(returnurl != null && !returnurl.equals("")) {
			response.sendRedirect(url + "?returnurl=" + encode(returnurl));
		} else {
			response.sendRedirect(url);
		}
	}
	
	/**
	 * Joins context path, servlet path and path info, skipping nulls, so "/app", "/user" and
	 * "/list" give "/app/user/list".
	 */
	private static String requestPath(HttpServletRequest request) {
		StringBuilder path = new StringBuilder();
		if (request.getContextPath() != null) {
			path.append(request.getContextPath());
		}
		if (request.getServletPath() != null) {
			path.append(request.getServletPath());
		}
		if (request.getPathInfo() != null) {
			path.append(request.getPathInfo());
		}
		return path.toString();
	}
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the catch branch is not reached in
	 * practice.
	 */
	public static String encode(String url)
	{
		try {
			return URLEncoder.encode( url, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return "Issue while encoding" +e.getMessage();
		}
	}
	
	
}
