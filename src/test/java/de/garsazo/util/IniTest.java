/*
 * Checks how Ini reads and updates system.ini. Values are read with trailing comments stripped and
 * hex accepted. A key that is missing returns its default and is appended after a NEW ENTRIES
 * marker with ??? as its value. setProperty rewrites existing lines in place and puts new keys
 * above the marker. Each test writes a fresh file with CRLF line ends and deletes it afterwards.
 */
package de.garsazo.util;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs in a JVM of its own (see the pom): Ini reads bin/system.ini once per key.
 */
public class IniTest {

	@Before
	public void writeIni() throws Exception {
		// CRLF line ends and an inline comment let the test check that rewritten lines keep the
		// file's form.
		Files.write(Paths.get("system.ini"), "# settings\r\ntest.name = fromfile # a comment\r\ntest.hex = 0x1F\r\n".getBytes());
	}

	@After
	public void removeIni() throws Exception {
		Files.delete(Paths.get("system.ini"));
	}

	@Test
	public void readsValuesAndAddsMissingKeys() throws Exception {
		assertEquals("fromfile", Ini.getString("test.name", "def", "a name"));
		// 0x1F is read as hex, giving 31.
		assertEquals(31, Ini.getInt("test.hex", 0, "hex"));
		// A missing key returns the default, but the file records ??? rather than the default
		// value.
		assertEquals(7, Ini.getInt("test.count", 7, "how many"));
		assertTrue(Ini.getBoolen("test.flag", true, "a flag"));

		String ini = new String(Files.readAllBytes(Paths.get("system.ini")));
		int marker = ini.indexOf("# NEW ENTRIES");
		assertTrue(ini, ini.startsWith("# settings\r\ntest.name = fromfile # a comment\r\ntest.hex = 0x1F\r\n"));
		assertTrue(ini, marker > 0 && ini.endsWith("eof\r\n"));
		assertTrue(ini, ini.indexOf("test.count = ???") > marker);
		assertTrue(ini, ini.indexOf("test.flag = ???") > marker);
		// Keys already present in the file are not appended again.
		assertEquals(ini, -1, ini.indexOf("test.name", marker));

		Ini.setProperty("test.name", "changed");
		Ini.setProperty("test.set", "new");
		assertEquals("changed", Ini.getString("test.name", "def", "a name"));
		ini = new String(Files.readAllBytes(Paths.get("system.ini")));
		marker = ini.indexOf("# NEW ENTRIES");
		// The changed value replaces the old one and keeps its trailing comment.
		assertTrue(ini, ini.startsWith("# settings\r\ntest.name = changed # a comment\r\ntest.hex = 0x1F\r\n"));
		assertTrue(ini, ini.indexOf("test.set = new") > 0 && ini.indexOf("test.set = new") < marker);
	}
}
