/* Stand-in for the DIF host's start: registry and modules, OpenSAML, Flyway migration, Jetty with the host's routes and the sign-in stand-ins. */
package stubs;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;

import com.googlecode.flyway.core.Flyway;

import pt.bratevex.dif.centralauth.ioc.CentralAuthenticationModule;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.listeners.ClientRemoteAuthListener;
import pt.bratevex.dif.oauth.listeners.ProviderAccessTokenListener;
import pt.bratevex.dif.oauth.listeners.ProviderAuthorizationListener;
import pt.bratevex.dif.oauth.remoteauth.ioc.RemoteAuthenticationModule;
import pt.bratevex.utils.config.FileConfigurations;
import stubs.cas.CasServlet;
import stubs.idp.IdpServlet;
import stubs.oauth.OAuthProviderStandIn;
import stubs.web.AuthenticationHandlerServlet;
import stubs.web.PageServlet;

public class Start {

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("dif.port", 8080)).join();
	}

	public static Server start(int port) throws Exception {
		String base = "http://localhost:" + port;
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		registry.bindHostManagers();
		registry.loadModule(new CentralAuthenticationModule());
		registry.loadModule(new RemoteAuthenticationModule());
		org.opensaml.DefaultBootstrap.bootstrap();
		System.setProperty("cas.logoutUrl", base + "/cas/logout");

		Flyway flyway = new Flyway();
		flyway.setDataSource("jdbc:h2:file:" + new File(FileConfigurations.folder(), "db").getAbsolutePath(), "sa", "");
		flyway.setLocations("migration.dif");
		flyway.migrate();

		Server server = new Server();
		ServerConnector http = new ServerConnector(server);
		http.setPort(port);
		http.setName("http");
		server.addConnector(http);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server.setHandler(contexts);

		WebAppContext web = new WebAppContext();
		web.setContextPath("/");
		web.setVirtualHosts(new String[] {"@http"});
		List<Resource> resources = new ArrayList<Resource>();
		for (URL url : Collections.list(Start.class.getClassLoader().getResources("META-INF/resources")))
			resources.add(Resource.newResource(url));
		web.setBaseResource(new ResourceCollection(resources.toArray(new Resource[0])));
		web.setParentLoaderPriority(true);
		// JSP (apache-jsp) and the JSTL tag libraries found in the container's jars
		web.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*taglibs[^/]*\\.jar$");
		web.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		web.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		web.addBean(new ServletContainerInitializersStarter(web), true);

		web.addServlet(new ServletHolder(new PageServlet()), "/page");
		web.addServlet(new ServletHolder(new ClientRemoteAuthListener()), "/remoteauth");
		web.addServlet(new ServletHolder(new ProviderAuthorizationListener()), "/oauthauthorize");
		web.addServlet(new ServletHolder(new ProviderAccessTokenListener()), "/oauthaccesstoken");
		web.addServlet(new ServletHolder(new CasServlet()), "/cas/*");
		web.addServlet(new ServletHolder(new IdpServlet()), "/idp/*");
		FilterHolder authentication = web.addFilter(AuthenticationFilter.class, "/AuthenticationHandler", EnumSet.of(DispatcherType.REQUEST));
		authentication.setInitParameter("casServerLoginUrl", base + "/cas/login");
		authentication.setInitParameter("serverName", base);
		FilterHolder validation = web.addFilter(Cas20ProxyReceivingTicketValidationFilter.class, "/AuthenticationHandler", EnumSet.of(DispatcherType.REQUEST));
		validation.setInitParameter("casServerUrlPrefix", base + "/cas");
		validation.setInitParameter("serverName", base);
		web.addServlet(new ServletHolder(new AuthenticationHandlerServlet()), "/AuthenticationHandler");
		contexts.addHandler(web);

		OAuthProviderStandIn.install(server, contexts, port);
		server.start();
		System.out.println("DIF stand-in running at " + base + "/page");
		return server;
	}
}
