/*
 * Decides whether a class, given by its slash-separated internal name, belongs to an excluded
 * package. It tests the name against a fixed set of prefixes filled once in the static
 * initializer, and isIgnored returns true on the first prefix the name starts with.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.HashSet;
import java.util.Iterator;

/**
 * 忽略包的配置
 */
public class IgnoredPackages {
	/**
	 * Prefixes use '/' as separator, matching JVM internal names such as java/lang/String rather
	 * than dotted names.
	 */
	static HashSet ignoredPrefixes = new HashSet();

	static {
		// Unlike the other entries this prefix has no package path, so it matches only top-level
		// class names that begin with these characters.
		ignoredPrefixes.add("Serializer_");
		ignoredPrefixes.add("org/pelnolor/apm/");
		ignoredPrefixes.add("com/sun/");
		ignoredPrefixes.add("sun/");
		ignoredPrefixes.add("java/");
		ignoredPrefixes.add("javax/");
		ignoredPrefixes.add("org/w3c/");
		ignoredPrefixes.add("org/omg/");
		ignoredPrefixes.add("org/xml/");
		ignoredPrefixes.add("net/sf/cglib/");
		ignoredPrefixes.add("org/objectweb/asm/");
		ignoredPrefixes.add("aj/org/objectweb/asm/");
		ignoredPrefixes.add("ov/org/objectweb/asm/");
		ignoredPrefixes.add("org/aspectj/");
		ignoredPrefixes.add("org/apache/log4j/");
		ignoredPrefixes.add("org/apache/jsp/");
		ignoredPrefixes.add("org/apache/catalina/");
		ignoredPrefixes.add("org/apache/coyote/");
		ignoredPrefixes.add("org/apache/tomcat/");
		ignoredPrefixes.add("org/apache/naming/");
		ignoredPrefixes.add("org/apache/commons/");
		ignoredPrefixes.add("org/apache/el/");
		ignoredPrefixes.add("org/apache/juli/");
		ignoredPrefixes.add("org/apache/jasper/");
		ignoredPrefixes.add("org/springframework/");
		ignoredPrefixes.add("com/mysql/");
		ignoredPrefixes.add("zmq/");
		ignoredPrefixes.add("org/zeromq/");
		// This prefix has no trailing slash, so it also matches packages such as "org/pelnolor/dcx/".
		ignoredPrefixes.add("org/pelnolor/dc");
		ignoredPrefixes.add("org/slf4j/");
		ignoredPrefixes.add("org/eclipse/");
		ignoredPrefixes.add("org/jboss/");
		ignoredPrefixes.add("org/codehaus/");
		ignoredPrefixes.add("com/opensymphony/");
		ignoredPrefixes.add("org/tuckey/");
		ignoredPrefixes.add("org/apache/struts2/");
		ignoredPrefixes.add("com/mchange/v2/c3p0/");
		ignoredPrefixes.add("ognl/");
		ignoredPrefixes.add("org/apache/cxf/");
		ignoredPrefixes.add("org/apache/ibatis/");
		ignoredPrefixes.add("freemarker/");
		ignoredPrefixes.add("org/apache/velocity/");
		ignoredPrefixes.add("org/hibernate/");
		// This prefix already falls under "org/pelnolor/apm/", so it matters only if that entry is
		// removed.
		ignoredPrefixes.add("org/pelnolor/apm/agent/deps/com/alibaba/fastjson/");
		ignoredPrefixes.add("com/thoughtworks/xstream/");
		ignoredPrefixes.add("org/testng/");
		ignoredPrefixes.add("org/apache/xml/");
		ignoredPrefixes.add("org/apache/xpath/");
		ignoredPrefixes.add("org/apache/ws/");
		ignoredPrefixes.add("com/alibaba/fastjson/");
	}

	public static boolean isIgnored(String fullClassName) {
		// HashSet iteration order is unspecified, but the result does not depend on it, since any
		// one matching prefix is enough.
		Iterator iter = ignoredPrefixes.iterator();
		while (iter.hasNext()) {
			String element = (String) iter.next();
			// Matching is case-sensitive, and a null name throws NullPointerException here because
			// the set is never empty.
			if (fullClassName.startsWith(element)) {
				return true;
			}
		}
		// An empty name matches no prefix and ends here.
		return false;
	}
}
