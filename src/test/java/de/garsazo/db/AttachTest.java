/*
 * Checks that attacheObject stores a whole reference graph, with a friend cycle and a Person held
 * inside a tag list. It also checks that releaseObject and deRegister keep later field changes out
 * of the next commit.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Person;

import org.junit.Test;

public class AttachTest extends DbFixture {

	@Test
	public void attachAndReleaseAGraph() throws Exception {
		Person a = new Person("A", 1);
		Person b = new Person("B", 2);
		a.setFriend(b);
		b.setFriend(a);
		a.getTags().add(new Person("C", 3));
		// Only a is attached, yet b must be stored through the friend field and C through the tags
		// list; reopen then commits and loads fresh.
		s.attacheObject(a);
		reopen();

		Person la = (Person) s.getObject(a.getOidString());
		Person lb = la.getFriend();
		assertEquals("B", lb.getName());
		assertEquals("C", ((Person) la.getTags().get(0)).getName());

		// After release, the changes to la and to its friend lb are not written: the ages stay 1
		// and 2, and loading b yields a new instance.
		s.releaseObject(la);
		la.setAge(10);
		lb.setAge(20);
		s.commit();
		assertEquals("1 2", sql("SELECT GROUP_CONCAT(age ORDER BY age SEPARATOR ' ') FROM " + table(Person.class) + " WHERE name IN ('A','B')"));
		assertNotSame(lb, s.getObject(b.getOidString()));

		Person again = (Person) s.getObject(b.getOidString());
		again.setAge(30);
		s.deRegister(again);
		s.commit();
		assertEquals("2", sql("SELECT age FROM " + table(Person.class) + " WHERE name='B'"));
	}
}
