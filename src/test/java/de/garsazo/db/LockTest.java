/*
 * Checks object locks between two sessions of one catalog on the same thread. A held lock makes
 * lock and directUpdateLocked fail in the other session, unlock frees it, and a lock left behind
 * expires.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Person;

import org.junit.Test;

public class LockTest extends DbFixture {

	@Test
	public void lockUnlockExpiryAndLockedUpdate() throws Exception {
		Person p = new Person("Ann", 30);
		s.setObject(p);
		s.commit();
		assertTrue(s.lock(p));
		s.commit();

		Session other = switchTo(DB.get().createNewSession(catalog));
		other.setLockwaitTimeOutSec(1);
		assertFalse(other.lock(p));
		assertFalse(other.directUpdateLocked(p));
		other.commit();

		switchTo(s);
		assertTrue(s.unlock(p));
		s.commit();
		switchTo(other);
		assertTrue(other.lock(p));
		other.commit();

		// other leaves its lock behind; it expires after three times the wait
		switchTo(s);
		s.setLockwaitTimeOutSec(1);
		// With a one-second wait, three times the wait is 3 s, so sleeping 4.1 s puts other's lock
		// past expiry.
		Thread.sleep(4100);
		p.setAge(31);
		assertTrue(s.directUpdateLocked(p));
		s.commit();
		assertEquals("31", sql("SELECT age FROM " + table(Person.class) + " WHERE oid=" + p.getOid()));
		// Once the locked update commits, lock_table holds no rows.
		assertEquals("0", sql("SELECT COUNT(*) FROM lock_table"));
	}
}
