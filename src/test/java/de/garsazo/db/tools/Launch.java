package de.garsazo.db.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Compiles sources and starts java as the README does; the tests run in target/bin.
 */
final class Launch {

	static void javac(String outDir, String... sources) {
		new File(outDir).mkdirs();
		List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-cp", "../classes", "-d", outDir));
		args.addAll(Arrays.asList(sources));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	/** Runs a main class with classPath before the library's classes and jars; returns its output. */
	static String java(String classPath, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classPath + ":../classes:../lib/*"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
