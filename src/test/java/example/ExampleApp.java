// Example host: the shortest Spring MVC web app that registers LoginInterceptor, on embedded Jetty at port 8080.
// Every GET that the interceptor lets through answers with its URI. Start: mvn test-compile exec:java
package example;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import cn.com.dravazo.passportsdk.module.login.LoginInterceptor;

/**
 * One class is both the MVC configuration and the controller, so registering it alone builds the
 * app, as the test does.
 */
@Configuration
@EnableWebMvc
@Controller
public class ExampleApp implements WebMvcConfigurer {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Without path patterns the interceptor runs before every request; when it returns false,
		// page is never reached.
		registry.addInterceptor(new LoginInterceptor());
	}

	@GetMapping("/**")
	@ResponseBody
	public String page(HttpServletRequest request) {
		return request.getRequestURI();
	}

	public static void main(String[] args) throws Exception {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(ExampleApp.class);
		ServletContextHandler handler = new ServletContextHandler();
		// Mapped at /, the DispatcherServlet handles every path and refreshes the context itself
		// on init.
		handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
		Server server = new Server(8080);
		server.setHandler(handler);
		server.start();
		// join blocks main until the server stops.
		server.join();
	}
}
