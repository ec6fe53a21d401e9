/*
 * Checks the insert and one update of a Person: the table name, the oid string form, the oid
 * sequence, the stored row and version, the index asked for by getIndexes, and how often each save
 * hook runs.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Person;

import org.junit.Test;

public class SaveTest extends DbFixture {

	@Test
	public void insertThenUpdateWithHooksAndIndex() throws Exception {
		Person p = new Person("Ann", 30);
		s.setObject(p);
		s.commit();

		String t = table(Person.class);
		assertEquals("de_garsazo_db_model_Person", t);
		// The oid string is the class key from class_table, a colon, and the numeric oid.
		assertEquals(sql("SELECT class_key FROM class_table WHERE className='" + Person.class.getName() + "'") + ":" + p.getOid(), p.getOidString());
		// The value stored in the oid sequence is already past the oid that was handed out.
		assertTrue(p.getOid() < Long.parseLong(sql("SELECT num FROM sequenze_table WHERE name='oid_sequence'")));
		assertEquals("Ann 30 1", sql("SELECT CONCAT_WS(' ', name, age, version) FROM " + t + " WHERE oid=" + p.getOid()));
		assertEquals(1, p.getVersion());
		assertEquals("name", sql("SELECT column_name FROM information_schema.STATISTICS WHERE table_schema='" + catalog + "' AND index_name='name_index'"));

		p.setAge(31);
		s.setObject(p);
		s.commit();
		assertEquals("Ann 31 2", sql("SELECT CONCAT_WS(' ', name, age, version) FROM " + t + " WHERE oid=" + p.getOid()));
		// onBeforeFirstSave runs only for the insert, while onBeforeSave and onAfterSave run for
		// both saves.
		assertEquals(1, Person.firstSaves);
		assertEquals(2, Person.saves);
		assertEquals(2, Person.afterSaves);
	}
}
