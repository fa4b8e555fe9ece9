/*
 * Drives LoginInterceptor through the example app with MockMvc. The stub passport server and the
 * app context start once before all tests and are shared by them. Each test then checks a pass, a
 * login redirect or a permission redirect by URL and token.
 */
package cn.com.dravazo.passportsdk.module.login;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import example.ExampleApp;
import stubs.PassportApi;

public class LoginInterceptorTest {
	private static final String LOGIN = "http://localhost:8081/login?returnurl=";
	private static MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the stub on port 8081 with the token file; its main returns while the server
		// keeps serving.
		PassportApi.main(new String[] { "8081", "stubs/users.properties" });
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		// Supplies the servlet context that a container would otherwise give before refresh.
		context.setServletContext(new MockServletContext());
		context.register(ExampleApp.class);
		context.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void publicPathsPassWithoutCookie() throws Exception {
		mvc.perform(get("/app.js")).andExpect(status().isOk());
		mvc.perform(get("/logout")).andExpect(status().isOk());
	}

	@Test
	public void missingOrUnknownTokenGoesToLogin() throws Exception {
		mvc.perform(get("http://localhost:8080/hello"))
				.andExpect(redirectedUrl(LOGIN + "http%3A%2F%2Flocalhost%3A8080%2Fhello"));
		// A path-only request defaults to host localhost on port 80, so no port appears in the
		// encoded URL.
		mvc.perform(get("/hello").cookie(new Cookie("token", "nobody")))
				.andExpect(redirectedUrl(LOGIN + "http%3A%2F%2Flocalhost%2Fhello"));
		mvc.perform(get("/loginfo")).andExpect(status().isFound());
	}

	@Test
	public void validTokenOnPermittedUrlPasses() throws Exception {
		// The body echoes the URI. The token cookie comes back with domain localhost and an
		// 1800-second lifetime, and the Origin is echoed for CORS.
		mvc.perform(get("http://localhost:8080/hello").cookie(new Cookie("token", "alice")).header("Origin", "http://localhost:3000"))
				.andExpect(status().isOk()).andExpect(content().string("/hello"))
				.andExpect(cookie().value("token", "alice")).andExpect(cookie().domain("token", "localhost"))
				.andExpect(cookie().maxAge("token", 1800))
				.andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:3000"));
		// Another host with an unlisted Origin still passes but gets no CORS header.
		mvc.perform(get("http://app.test.example/hello").cookie(new Cookie("token", "alice")).header("Origin", "http://evil.example"))
				.andExpect(status().isOk()).andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
	}

	@Test
	public void validTokenOutsideItsListGoesToNoPermission() throws Exception {
		// The token is known but /other is not among its URLs, so returnurl is nopermission.
		mvc.perform(get("http://localhost:8080/other").cookie(new Cookie("token", "alice")))
				.andExpect(redirectedUrl(LOGIN + "nopermission"));
	}

	@Test
	public void decoratorPassesOnValidToken() throws Exception {
		mvc.perform(get("http://localhost:8080/decorator/main").cookie(new Cookie("token", "alice")))
				.andExpect(status().isOk());
	}
}
