/*
 * Tests RemoteServersDataSyncConf.build against chosen properties text. Each call writes the text
 * to a new temp dir and loads the class in a fresh class loader whose first URL is that dir. The
 * resource lookup therefore finds that file first, and the class's static state starts anew. The
 * tests check how topic names get the sync_ prefix and that an unknown field fails the whole
 * build.
 */
package com.mob.datasync.srv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RemoteServersDataSyncConfTest {

	/**
	 * RemoteServersDataSyncConf.build() of the given file text, run in a fresh class loader that
	 * finds that file first, as the configs' text.
	 */
	private static String build(String properties) throws Throwable {
		// A new directory is made per call, so no test sees another's file.
		Path dir = Files.createTempDirectory("remote-conf");
		Files.write(dir.resolve("remote-servers-datasync.properties"), properties.getBytes("UTF-8"));
		List<URL> urls = new ArrayList<URL>();
		urls.add(dir.toUri().toURL());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// The parent is the system loader's parent, so application classes are not delegated. This
		// loader defines RemoteServersDataSyncConf afresh.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
			Class<?> cls = loader.loadClass(RemoteServersDataSyncConf.class.getName());
			// The class from this loader is distinct from the one compiled against, so it is
			// reached by reflection.
			Method build = cls.getDeclaredMethod("build");
			Method getCliConfigs = cls.getDeclaredMethod("getCliConfigs");
			build.setAccessible(true);
			getCliConfigs.setAccessible(true);
			// log4j loads its appenders through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			// build is static, so it is invoked with a null receiver. The test compares the
			// toString text of getCliConfigs on its result.
			return getCliConfigs.invoke(build.invoke(null)).toString();
		} catch (InvocationTargetException e) {
			// Unwraps the exception so callers see build's own RuntimeException.
			throw e.getCause();
		} finally {
			// Restored even on failure, so later tests do not load through a closed loader.
			Thread.currentThread().setContextClassLoader(RemoteServersDataSyncConfTest.class.getClassLoader());
		}
	}

	@Test
	public void topicsGetTheSyncPrefixAndAnEmptyListStaysEmpty() throws Throwable {
		// x's topics a,b become sync_a,sync_b. y's empty topics value stays empty, and its unset
		// fields show as null.
		String configs = build("x.servers=h:1\nx.topics=a,b\nx.groupid=g\ny.topics=\n");
		assertTrue(configs, configs.contains("[name=x, servers=h:1, topics=sync_a,sync_b, groupid=g]"));
		assertTrue(configs, configs.contains("[name=y, servers=null, topics=, groupid=null]"));
	}

	@Test
	public void anUnknownFieldFailsTheWholeBuild() throws Throwable {
		try {
			// port is not a client config field.
			build("x.servers=h:1\nx.port=1\n");
			fail();
		} catch (RuntimeException e) {
			assertEquals("remote-servers-datasync.properties field error", e.getMessage());
		}
	}
}
