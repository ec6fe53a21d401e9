/*
 * Checks that a stored Person lands in the table and column named by mapping.xml, with the type,
 * nullability and default that file declares, once system.ini turns the mapping file on. Class
 * setup writes both files before any test and deletes them after the last one, so they exist in
 * the working directory only while this class runs.
 */
package de.garsazo.db.tools;

import static org.junit.Assert.*;

import de.garsazo.db.DbFixture;
import de.garsazo.db.Query;
import de.garsazo.db.model.Person;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (see the pom): the settings and the mapping file are read once.
 */
public class MappingFileTest extends DbFixture {

	@BeforeClass
	public static void writeSettings() throws Exception {
		Files.write(Paths.get("system.ini"), "mapping.file.use = true\n".getBytes());
		// Maps the Java field age to column years as int, length 3, NOT NULL, default 18; the
		// schema check in the test expects exactly these attributes back.
		Files.write(Paths.get("mapping.xml"), ("<mapping>\n"
				+ "  <class name=\"" + Person.class.getName() + "\" table=\"people\">\n"
				+ "    <field name=\"age\" column=\"years\" length=\"3\" default=\"18\" nullAllowed=\"false\" type=\"int\"/>\n"
				+ "  </class>\n"
				+ "</mapping>\n").getBytes());
	}

	@AfterClass
	public static void removeSettings() throws Exception {
		// Files.delete throws if a file is missing, so a setup that failed to write also fails
		// here.
		Files.delete(Paths.get("system.ini"));
		Files.delete(Paths.get("mapping.xml"));
	}

	@Test
	public void tableAndColumnComeFromTheMappingFile() throws Exception {
		Person p = new Person("Ann", 30);
		s.setObject(p);
		reopen();
		assertEquals("people", table(Person.class));
		// CONCAT_WS joins type, nullability and default with spaces, so length 3, nullAllowed
		// false and default 18 must read as 'int(3) NO 18'.
		assertEquals("int(3) NO 18", sql("SELECT CONCAT_WS(' ', COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='" + catalog + "' AND TABLE_NAME='people' AND COLUMN_NAME='years'"));
		assertEquals(30, ((Person) s.getObject(p.getOidString())).getAge());
		// The query names the Java field age, not the column years, so a match shows the mapping
		// is applied to queries as well as to loads by oid.
		assertEquals("Ann", ((Person) s.getObject(new Query(Person.class, "age", Query.EQ, 30))).getName());
	}
}
