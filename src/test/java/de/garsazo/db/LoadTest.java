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
		bob.setFriend(bob);
		s.setObject(ann);
		s.setObject(cy);
		reopen();

		Person a = (Person) s.getObject(ann.getOidString());
		assertEquals("Ann", a.getName());
		assertEquals(ann.getOidString(), a.getOidString());
		assertEquals(1, s.getVersion(ann.getOidString()));

		Person b = (Person) s.getHollowObject(bob.getOidString());
		assertFalse(b.isLoaded());
		assertSame(b, a.getFriend());
		assertEquals("loaded on first field access", "Bob", b.getName());
		assertSame("self reference", b, b.getFriend());
		assertNull(((Person) s.getObject(cy.getOidString())).getFriend());
	}
}
