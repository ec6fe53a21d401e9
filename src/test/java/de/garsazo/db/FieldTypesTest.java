/*
 * Round-trips two Values objects through commit and reload: one with a value in each field and one
 * left mostly empty. It then checks that lists of 250 entries, as a field or as a PersistentList,
 * land in persistent_list_items and come back in order, including nulls, repeats and a later
 * append.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Color;
import de.garsazo.db.model.Person;
import de.garsazo.db.model.Values;
import de.garsazo.util.Time;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class FieldTypesTest extends DbFixture {

	@Test
	public void eachTypeAndNullComesBack() throws Exception {
		Person ann = new Person("Ann", 30);
		Values v = new Values();
		// A quote and a backslash in the string must survive the round trip unchanged.
		v.s = "O'Brien \\ x";
		v.i = -7;
		v.l = 1L << 40;
		// NaN is checked with Float.isNaN after loading, since NaN never equals itself.
		v.f = Float.NaN;
		v.d = 2.5;
		v.b = true;
		v.c = ' ';
		v.date = new GregorianCalendar(2020, 1, 29).getTime();
		v.time = new Time("2.10:45");
		v.clazz = Person.class;
		v.color = new Color();
		v.color.value = "color #ff0000";
		// Builds 1000 't' characters by replacing the zero chars of a fresh array.
		v.note_TEXT = new String(new char[1000]).replace('\0', 't');
		// The list mixes boxed primitives, a BigDecimal with a trailing zero, a null and a
		// persistent object. The equals check below requires each element to keep its type, so 1
		// must stay an Integer and 2L a Long.
		v.list = new ArrayList(Arrays.asList("a", 1, 2L, 1.5f, 2.5, false, 'x', new BigDecimal("1.10"), null, ann));
		v.map = new HashMap();
		v.map.put("friend", ann);
		// ann is both a map value and a map key; after reload, assertSame and get(a) require the
		// key and the value to be the one loaded instance.
		v.map.put(ann, 3);
		Values nulls = new Values();
		nulls.d = Double.NaN;
		s.setObject(v);
		s.setObject(nulls);
		reopen();
		// c is set to NULL directly in the database, so that the check below sees a NULL char
		// column load as a space.
		DB.get().directExecuteSqlStatement("UPDATE " + table(Values.class) + " SET c=NULL WHERE oid=" + nulls.getOid());

		Values w = (Values) s.getObject(v.getOidString());
		assertEquals(v.s, w.s);
		assertEquals(-7, w.i);
		assertEquals(1L << 40, w.l);
		assertTrue(Float.isNaN(w.f));
		assertEquals(2.5, w.d, 0);
		assertTrue(w.b);
		assertEquals(' ', w.c);
		assertEquals(v.date, w.date);
		assertEquals(v.time, w.time);
		assertSame(Person.class, w.clazz);
		assertEquals("color #ff0000", w.color.value);
		assertEquals(v.note_TEXT, w.note_TEXT);
		Person a = (Person) w.list.get(9);
		assertEquals("Ann", a.getName());
		assertEquals(Arrays.asList("a", 1, 2L, 1.5f, 2.5, false, 'x', new BigDecimal("1.10"), null, a), w.list);
		assertSame(a, w.map.get("friend"));
		assertEquals(3, w.map.get(a));

		Values n = (Values) s.getObject(nulls.getOidString());
		assertNull(n.s);
		assertNull(n.date);
		assertNull(n.time);
		assertNull(n.clazz);
		assertNull(n.color);
		assertNull(n.note_TEXT);
		assertTrue(Double.isNaN(n.d));
		assertEquals(' ', n.c);
		assertTrue(n.list.isEmpty());
		assertTrue(n.map.isEmpty());
	}

	@Test
	public void bigListGoesToItemRows() throws Exception {
		Person[] persons = { new Person("P0", 0), new Person("P1", 1), new Person("P2", 2) };
		for (Person p : persons) {
			s.setObject(p);
		}
		Values v = new Values();
		v.list = new ArrayList();
		// Even indices hold strings. For odd i, 2 - i % 3 picks the person: i=1 gives P1, i=3
		// gives P2, i=5 gives P0.
		for (int i = 0; i < 250; i++) {
			// persons repeated and against their oid order
			v.list.add(i % 2 == 0 ? (Object) ("s" + i) : persons[2 - i % 3]);
		}
		s.setObject(v);
		reopen();

		// All 250 entries must be stored as item rows.
		assertEquals("250", sql("SELECT COUNT(*) FROM persistent_list_items"));
		List list = ((Values) s.getObject(v.getOidString())).list;
		assertEquals(250, list.size());
		for (int i = 0; i < 250; i++) {
			Object o = list.get(i);
			assertEquals(i % 2 == 0 ? "s" + i : "P" + (2 - i % 3), o instanceof Person ? ((Person) o).getName() : o);
		}
	}

	@Test
	public void bigPersistentListSavedTwiceAndIterated() throws Exception {
		// Every odd entry is null, so the nulls must keep their places among the item rows.
		PersistentList list = new PersistentList();
		for (int i = 0; i < 250; i++) {
			list.add(i % 2 == 0 ? "s" + i : null);
		}
		s.setObject(list);
		s.commit();
		// One entry is added after the first commit; saving again must give 251 rows, not a second
		// copy of the first 250.
		list.add(7);
		s.setObject(list);
		reopen();

		assertEquals("251", sql("SELECT COUNT(*) FROM persistent_list_items"));
		List back = new ArrayList();
		// The for-each loop reads through the iterator of the loaded PersistentList rather than
		// through get.
		for (Object o : (PersistentList) s.getObject(list.getOidString())) {
			back.add(o);
		}
		assertEquals(251, back.size());
		assertEquals(Arrays.asList("s0", null, 7), Arrays.asList(back.get(0), back.get(1), back.get(250)));
	}
}
