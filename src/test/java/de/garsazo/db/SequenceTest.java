/*
 * Checks named sequences: creating one, taking next values with and without a step, raising the
 * value, and asking for one that does not exist.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import org.junit.Test;

public class SequenceTest extends DbFixture {

	@Test
	public void createNextAndRaise() {
		assertTrue(s.createSequenze("sq", 10));
		// From 10, next gives 11 and a step of 4 gives 15. Creating again with the lower start 5
		// returns false and keeps the value; start 100 raises it, so next gives 101.
		assertFalse(s.createSequenze("sq", 5));
		assertEquals(11, s.getSequenzeNext("sq"));
		assertEquals(15, s.getSequenzeNext("sq", 4));
		assertTrue(s.createSequenze("sq", 100));
		assertEquals(101, s.getSequenzeNext("sq"));
		try {
			s.getSequenzeNext("missing");
			fail("not created");
		} catch (DBException e) {
		}
	}
}
