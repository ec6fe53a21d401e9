/*
 * Checks transaction behaviour. A version conflict makes commit throw and undoes the whole commit,
 * and rollback and rollback_fast discard changes. Leaving a catalog drops uncommitted direct
 * updates, and another session can still save objects after a discarded insert.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Note;
import de.garsazo.db.model.Order;
import de.garsazo.db.model.Person;

import org.junit.Test;

public class TransactionTest extends DbFixture {

	private String age(Person p) throws Exception {
		return sql("SELECT age FROM " + table(Person.class) + " WHERE oid=" + p.getOid());
	}

	@Test
	public void concurrentUpdateUndoesTheCommit() throws Exception {
		Person a = new Person("A", 1);
		Person b = new Person("B", 2);
		s.setObject(a);
		s.setObject(b);
		reopen();
		Person a1 = (Person) s.getObject(a.getOidString());
		Person b1 = (Person) s.getObject(b.getOidString());

		Session other = switchTo(DB.get().createNewSession(catalog));
		Person b2 = (Person) other.getObject(b.getOidString());
		b2.setAge(20);
		other.setObject(b2);
		// other commits a new version of b first, so the later commit of b1 in s finds a stale
		// version.
		other.commit();

		switchTo(s);
		a1.setAge(10);
		b1.setAge(30);
		// The whole commit fails, so a1's change is undone too: A stays 1 and B keeps other's 20.
		try {
			s.commit();
			fail("b was modified before");
		} catch (DBException e) {
			assertTrue(e.hasCode(DBException.OBJECT_MODIFIED));
		}
		// The commit after the failure throws nothing, and a1's 10 is not written by it.
		s.commit();
		assertEquals("1", age(a));
		assertEquals("20", age(b));
	}

	@Test
	public void rollbackRollbackFastAndLeaveDiscardChanges() throws Exception {
		Person p = new Person("Ann", 30);
		s.setObject(p);
		s.commit();

		p.setAge(31);
		s.setObject(p);
		s.rollback();
		// rollback discards the unsaved 31, so p reads 30 again.
		s.commit();
		assertEquals("reloaded", 30, p.getAge());

		p.setAge(32);
		s.directUpdate(p);
		s.rollback_fast();
		s.commit();
		p.setAge(33);
		s.directUpdate(p);
		// Leaving without a commit drops the direct update to 33, and 32 went with rollback_fast,
		// so the row still holds 30.
		DB.leaveCatalog();
		DB.joinCatalog(catalog);
		assertEquals("30", age(p));
	}

	@Test
	public void rollbackForgetsOidBlockAndClassKeys() throws Exception {
		// Order 1 is saved but never committed before the catalog is left.
		s.setObject(new Order(1, null));
		DB.leaveCatalog();
		DB.joinCatalog(catalog);
		Order kept = new Order(2, null);
		s.setObject(kept);
		s.commit();

		Session other = switchTo(DB.get().createNewSession(catalog));
		// other saves a Note and two Orders of its own; afterwards kept must still load with
		// number 2, and there must be 3 Orders.
		other.setObject(new Note("takes the next class key", null));
		other.setObject(new Order(3, null));
		other.setObject(new Order(4, null));
		other.commit();
		assertEquals(3, other.getObjectCount(Order.class));
		assertEquals(2, ((Order) other.getObject(kept.getOidString())).getNo());
	}
}
