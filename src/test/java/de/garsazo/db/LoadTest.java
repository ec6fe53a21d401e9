/*
 * Checks loading by oid string, by query and by oid iterator, each firing onAfterLoad once. It
 * also checks that references arrive as hollow objects that load on first access, and that saving
 * a loaded object leaves its untouched hollow friend's row as it was.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Person;

import org.junit.Test;

public class LoadTest extends DbFixture {

	@Test
	public void loadByOidStringAndLazyReferences() throws Exception {
		Person ann = new Person("Ann", 30);
		Person bob = new Person("Bob", 40);
		Person cy = new Person("Cy", 50);
		ann.setFriend(bob);
		// bob refers to himself, so the friend of the loaded b must be b itself.
		bob.setFriend(bob);
		s.setObject(ann);
		s.setObject(cy);
		s.setObject(new Person("Dan", 60));
		reopen();
		// The counters are reset after reopen, so only the three loads below are counted.
		Person.resetHooks();

		Person a = (Person) s.getObject(ann.getOidString());
		s.getObjects(new Query(Person.class, "name", Query.EQ, "Cy"));
		s.getOidIterator(new Query(Person.class, "name", Query.EQ, "Dan")).next();
		assertEquals("onAfterLoad once for each", 3, Person.loads);
		assertEquals("Ann", a.getName());
		assertEquals(ann.getOidString(), a.getOidString());
		assertEquals(1, s.getVersion(ann.getOidString()));

		// getHollowObject returns Bob without his fields loaded, and it is the same instance as
		// a's friend.
		Person b = (Person) s.getHollowObject(bob.getOidString());
		assertFalse(b.isLoaded());
		assertSame(b, a.getFriend());
		assertEquals("loaded on first field access", "Bob", b.getName());
		assertSame("self reference", b, b.getFriend());
		assertNull(((Person) s.getObject(cy.getOidString())).getFriend());
	}

	@Test
	public void untouchedHollowReferenceIsNotSaved() throws Exception {
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		s.setObject(ann);
		reopen();

		Person a = (Person) s.getObject(ann.getOidString());
		a.setAge(31);
		s.setObject(a);
		s.commit();
		// Bob's version staying 1 shows that the hollow friend was not written when Ann was saved.
		assertEquals("Bob 40 1", sql("SELECT CONCAT_WS(' ', name, age, version) FROM " + table(Person.class) + " WHERE name='Bob'"));
		assertEquals("31", sql("SELECT age FROM " + table(Person.class) + " WHERE name='Ann'"));
	}
}
