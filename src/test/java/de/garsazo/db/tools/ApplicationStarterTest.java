/*
 * Compiles the example into its own folder and runs demo.Main through ApplicationStarter. The
 * printed lines must show a lazily loaded friend, a query result, an update to version 2 and an
 * empty table after the delete.
 */
package de.garsazo.db.tools;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApplicationStarterTest {

	@Test
	public void runsTheExampleWithClassesEnhancedWhileLoading() throws Exception {
		Launch.javac("../example", "../../example/demo/Person.java", "../../example/demo/Main.java");
		// The returned process output is searched for each expected line, and the whole output
		// serves as the failure message.
		String out = Launch.java("../example", "de.garsazo.db.tools.ApplicationStarter", "demo.Main");
		// the friend is a hollow object: only an enhanced Person loads it on access
		assertTrue(out, out.contains("Ann (30) friend=Bob tags=[admin, author] props={city=Berlin}"));
		assertTrue(out, out.contains("query age >= 35: Bob (40) friend=Ann"));
		assertTrue(out, out.contains("updated: Ann (31) friend=Bob tags=[admin, author] props={city=Berlin}, version 2"));
		assertTrue(out, out.contains("persons left: 0"));
	}
}
