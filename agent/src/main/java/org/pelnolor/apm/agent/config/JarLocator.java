/*
 * Finds the agent jar's URL and reads entries from it. findAgentJar first scans the system class
 * loader's jar URLs, preferring any path containing apm-all over apm-agent. It accepts a jar only
 * if it holds the Agent class entry; otherwise it falls back to the Agent class's code source. The
 * other methods build on that URL to list matching entries, open the jar or return its directory.
 */
package org.pelnolor.apm.agent.config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pelnolor.apm.agent.Agent;

/**
 * Locate the Agent Jar on the Classpath
 * 
 */
public class JarLocator {

	/**
	 * Matches the agent class entry path, e.g. "org/pelnolor/apm/agent/Agent.class"; searchJarEntries
	 * applies it with matches(), so the whole entry name must match.
	 */
	private static final Pattern AGENT_CLASS_PATTERN = Pattern.compile(Agent.class.getName().replace('.', '/')
            + ".class");

	public static URL findAgentJar() {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		// On runtimes whose system loader is not a URLClassLoader, both scans are skipped and only
		// the code-source fallback runs.
		if (loader instanceof URLClassLoader) {
			URLClassLoader urlLoader = (URLClassLoader) loader;
			URL[] urls = urlLoader.getURLs();

			for (URL url : urls) {
				String file = url.getFile();
				if (!file.endsWith(".jar") || (file.indexOf("apm-all") == -1)) {
					continue;
				}
				Collection results = searchJarEntries(url, AGENT_CLASS_PATTERN);
				if (!results.isEmpty()) {
					return url;
				}
			}

			for (URL url : urls) {
				String file = url.getFile();
				if (!file.endsWith(".jar") || (file.indexOf("apm-agent") == -1)) {
					continue;
				}
				Collection results = searchJarEntries(url, AGENT_CLASS_PATTERN);
				if (!results.isEmpty()) {
					return url;
				}
			}
		}

		// try use protectionDomain
		ProtectionDomain protectionDomain = Agent.class.getProtectionDomain();
		CodeSource codeSource = protectionDomain.getCodeSource();
		if (codeSource == null) {
			// A bootstrap-defined Agent has no code source; the system resource
			// "jar:file:/x/apm-agent.jar!/org/..." still names the jar.
			String path = ClassLoader.getSystemResource(AGENT_CLASS_PATTERN.pattern()).getPath();
			try {
				return new URL(path.substring(0, path.indexOf("!/")));
			} catch (IOException e) {
				return null;
			}
		}
		return codeSource.getLocation();
	}

	public static Collection searchAgentJar(Pattern pattern) {
		// If no jar is found, openJar returns null and the resulting error inside searchJarEntries
		// yields an empty list.
		return searchJarEntries(findAgentJar(), pattern);
	}

	private static Collection searchJarEntries(URL url, Pattern pattern) {
		JarFile jar = null;
		try {
			jar = openJar(url);

			Collection list = new ArrayList();
			Enumeration entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();
				Matcher matcher = pattern.matcher(entry.getName());
				if (matcher.matches()) {
					list.add(entry.getName());
				}
			}
			return list;
		} catch (Exception e) {
			System.err.println("Unable to search the agent jar for " + pattern.pattern());
			return Collections.emptyList();
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public static File getAgentDir() {
		URL agentJarPath = findAgentJar();
		if (agentJarPath != null) {
			File agentJarFile = new File(getJarPath(agentJarPath));
			// Returns null when no jar URL is found or the decoded path does not exist as a file.
			return (agentJarFile.exists()) ? agentJarFile.getParentFile() : null;
		}
		return null;
	}

	public static JarFile openJar(URL location) {
		if (location != null) {
			try {
				String fileName = getJarPath(location);
				return new JarFile(fileName);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	private static String getJarPath(URL location) {
		if (location != null) {
			try {
				// Check to escape the '+'
				String file = location.getFile().replace("+", "%2B");
				return URLDecoder.decode(file, "UTF-8");
			} catch (IOException e) {
			}
		}
		return null;
	}

}
