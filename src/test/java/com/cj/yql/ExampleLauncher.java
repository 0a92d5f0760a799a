package com.cj.yql;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.sun.net.httpserver.HttpServer;

import yql.YqlServer;

/**
 * Starts the example: the YQL stand-in on port 8089, which the JVM's proxy settings point at,
 * and embedded Tomcat on port 8080 with example/ as the web app. The tests start it the same
 * way on free ports.
 */
public class ExampleLauncher {
	public static HttpServer yql;

	public static Tomcat start(int port, int yqlPort, String webapp) throws Exception {
		yql = YqlServer.start(yqlPort);
		System.setProperty("proxyHost", "localhost");
		System.setProperty("proxyPort", "" + yql.getAddress().getPort());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addWebapp("", new File(webapp).getAbsolutePath());
		// the built classes stand as WEB-INF/classes, and their META-INF/yql.tld is found as in a jar
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
				new File("target/classes").getAbsolutePath(), "/"));
		context.setResources(resources);
		((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(8080, 8089, "example").getServer().await();
	}
}
