/*
 * Covers each delete form of Session: by object, oid string, query, list, class and bulk query. It
 * also checks that the list item rows go away when a saved list is emptied.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Employee;
import de.garsazo.db.model.Person;

import java.util.Arrays;

import org.junit.Test;

public class DeleteTest extends DbFixture {

	@Test
	public void eachDeleteForm() throws Exception {
		Person[] p = new Person[5];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Person("P" + i, i);
			s.setObject(p[i]);
		}
		s.setObject(new Employee("E", 9, "x"));
		s.commit();

		// Four of the five persons go, one by each form, but the delete hook counts only 2, for
		// p[0] and p[3], the objects handed in directly.
		s.delete(p[0]);
		s.delete(p[1].getOidString());
		s.delete(new Query(Person.class, "name", Query.EQ, "P2"));
		s.deleteObjects(Arrays.asList(p[3]));
		s.commit();
		assertEquals(2, s.getObjectCount(Person.class));
		assertEquals("hooks of the objects handed in", 2, Person.deletes);

		// After the first round, P4 and the Employee E are left. Deleting Employee.class removes
		// only E, leaving P4, and deleteBulk then empties the table.
		s.delete(Employee.class);
		s.commit();
		assertEquals("P4", ((Person) s.getObjects(Person.class).next()).getName());
		s.deleteBulk(new Query(Person.class));
		s.commit();
		assertEquals("0", sql("SELECT COUNT(*) FROM " + table(Person.class)));
	}

	@Test
	public void listRowsGoWithTheList() throws Exception {
		Person p = new Person("Ann", 30);
		for (int i = 0; i < 250; i++) {
			p.getTags().add("t" + i);
		}
		s.setObject(p);
		s.commit();
		assertEquals("250", sql("SELECT COUNT(*) FROM persistent_list_items"));

		// Clearing the tags and saving again must drop all 250 item rows and leave no
		// PersistentList object behind.
		p.getTags().clear();
		s.setObject(p);
		s.commit();
		assertEquals("0", sql("SELECT COUNT(*) FROM persistent_list_items"));
		assertEquals(0, s.getObjectCount(PersistentList.class));
	}
}
