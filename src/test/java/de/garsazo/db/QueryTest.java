/*
 * Stores a small graph through persons() and checks query results against it. The cases cover
 * comparison operators, LIKE and * wildcards, subclass matches, and/or/negate, ordering and
 * limits, raw WHERE text, rejected input and single-result lookup. They also cover reference
 * paths, dates, persistent values as operands and ordered oid iteration. The names helpers turn
 * results into name lists, sorted unless the query fixes the order.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.BigOrder;
import de.garsazo.db.model.Employee;
import de.garsazo.db.model.Order;
import de.garsazo.db.model.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class QueryTest extends DbFixture {
	/**
	 * GregorianCalendar counts months from zero, so month 0 is January.
	 */
	private static final Date BORN = new GregorianCalendar(2000, 0, 2).getTime();

	private Person ann;
	private Person bob;

	/** Ann 30 (born BORN) and Cy 50 are friends of Bob 40; Bob is Ann's; Eve 35 is an Employee. */
	private void persons() {
		ann = new Person("Ann", 30);
		bob = new Person("Bob", 40);
		Person cy = new Person("Cy", 50);
		Employee eve = new Employee("Eve", 35, "sales");
		ann.setBorn(BORN);
		ann.setFriend(bob);
		bob.setFriend(ann);
		cy.setFriend(bob);
		eve.setFriend(bob);
		s.setObject(ann);
		s.setObject(cy);
		s.setObject(eve);
		// Bob is stored only through the friend fields; reopen commits and reloads, so the queries
		// run against stored rows.
		reopen();
	}

	/** The names found, in the order found, or sorted. */
	private static List<String> names(Iterator it, boolean sorted) {
		List<String> ret = new ArrayList<String>();
		while (it.hasNext()) {
			ret.add(((Person) it.next()).getName());
		}
		// Sorting makes a check independent of row order; callers pass false only where the query
		// itself orders the rows.
		if (sorted) {
			Collections.sort(ret);
		}
		return ret;
	}

	private List<String> names(Query q) {
		return names(s.getObjects(q), true);
	}

	private static List<String> list(String... names) {
		return Arrays.asList(names);
	}

	@Test
	public void operatorsWildcardAndSubclasses() {
		persons();
		assertEquals(list("Bob"), names(new Query(Person.class, "name", Query.EQ, "Bob")));
		// Eve is an Employee and still matches a Person query, so subclass rows are included.
		assertEquals(list("Ann", "Eve"), names(new Query(Person.class, "age", Query.LE, 35)));
		assertEquals(list("Bob", "Cy", "Eve"), names(new Query(Person.class, "age", Query.GE, 35)));
		assertEquals(list("Ann"), names(new Query(Person.class, "age", Query.LT, 35)));
		assertEquals(list("Cy"), names(new Query(Person.class, "age", Query.GT, 40)));
		assertEquals(list("Cy"), names(new Query(Person.class, "name", Query.LIKE, "%y")));
		// With EQ, * acts as a wildcard: *n* matches Ann and E* matches Eve, and the or gives
		// both.
		assertEquals(list("Ann", "Eve"), names(new Query(Person.class, "name", Query.EQ, "*n*").or(new Query(Person.class, "name", Query.EQ, "E*"))));
		assertEquals(list("Eve"), names(new Query(Employee.class)));
		// The count includes Eve from the Employee subclass: Ann, Bob, Cy and Eve make 4.
		assertEquals(4, s.getObjectCount(Person.class));
	}

	@Test
	public void andOrNegateOrderLimitAndWhereClause() {
		persons();
		Query between = new Query(Person.class, "age", Query.GE, 35).and(new Query(Person.class, "age", Query.LE, 45));
		assertEquals(list("Bob", "Eve"), names(between));
		assertEquals("rendered alike each time", between.toString(), between.toString());
		assertEquals(list("Ann", "Cy"), names(new Query(Person.class, "name", Query.EQ, "Ann").or(new Query(Person.class, "name", Query.EQ, "Cy"))));
		assertEquals(list("Bob", "Cy", "Eve"), names(new Query(Person.class, "name", Query.EQ, "Ann").negate()));
		// age >= 36 leaves Bob 40 and Cy 50; age DESC puts Cy first, and limit 2 keeps both.
		assertEquals(list("Cy", "Bob"), names(s.getObjects(new Query(Person.class, "age", Query.GE, 36).orderByColumn("age DESC").limit(2)), false));
		// When the second argument starts with WHERE it serves as the clause itself: age > 36
		// ORDER BY name gives Bob, then Cy.
		assertEquals(list("Bob", "Cy"), names(s.getObjects(new Query(Person.class, " WHERE age > 36 ORDER BY name")), false));
		// Each value has a quote followed by SQL text, and the Query constructor must throw
		// DBException on it.
		for (String bad : new String[] { "x'; DROP TABLE class_table", "x' --" }) {
			try {
				new Query(Person.class, "name", Query.EQ, bad);
				fail(bad);
			} catch (DBException e) {
			}
		}
		try {
			// Both Bob and Cy match, so getObject must throw; it returns null when nothing
			// matches.
			s.getObject(new Query(Person.class, "age", Query.GT, 36));
			fail("more than one");
		} catch (DBException e) {
		}
		assertEquals("Bob", ((Person) s.getObject(new Query(Person.class, "name", Query.EQ, "Bob"))).getName());
		assertNull(s.getObject(new Query(Person.class, "name", Query.EQ, "Nobody")));
	}

	@Test
	public void pathsDatesAndPersistentValues() {
		persons();
		// friend->name follows the reference, the {class} form names the referenced class, and
		// comparing friend with a loaded Person matches by reference; each of the three gives Ann,
		// Cy and Eve.
		assertEquals(list("Ann", "Cy", "Eve"), names(new Query(Person.class, "friend->name", Query.EQ, "Bob")));
		assertEquals(list("Ann", "Cy", "Eve"), names(new Query(Person.class, "friend{" + Person.class.getName() + "}->name", Query.EQ, "Bob")));
		assertEquals(list("Ann", "Cy", "Eve"), names(new Query(Person.class, "friend", Query.EQ, s.getObject(bob.getOidString()))));
		assertEquals(list("Ann"), names(new Query(Person.class, "born", Query.EQ, BORN)));
		// LE against a later date also matches Ann; the others have no born value.
		assertEquals(list("Ann"), names(new Query(Person.class, "born", Query.LE, new GregorianCalendar(2000, 11, 31).getTime())));

		Person a = (Person) s.getObject(ann.getOidString());
		Person b = (Person) s.getObject(bob.getOidString());
		s.setObject(new Order(1, a));
		s.setObject(new Order(2, b));
		// BigOrder extends Order, so the Order query for Ann's orders finds numbers 1 and 3.
		s.setObject(new BigOrder(3, a));
		s.setObject(new BigOrder(4, b));
		reopen();
		Query q = new Query(Order.class, "customer->name", Query.EQ, "Ann");
		// The query runs twice, so the count and the iteration must give the same result when the
		// same Query is reused.
		for (int i = 0; i < 2; i++) {
			assertEquals(2, s.getObjectCount(q));
			List<Integer> nos = new ArrayList<Integer>();
			for (Iterator it = s.getObjects(q); it.hasNext();) {
				nos.add(((Order) it.next()).getNo());
			}
			Collections.sort(nos);
			assertEquals(Arrays.asList(1, 3), nos);
		}
	}

	@Test
	public void orderedOidIteratorLoadsInBlocks() {
		for (int i = 0; i < 150; i++) {
			s.setObject(new Person("P" + i, i));
		}
		reopen();
		// 150 persons ordered by age descending must come back P149 down to P0, with size 150 and
		// no extra element at the end.
		OidIterator it = s.getOidIterator(new Query(Person.class).orderByColumn("age DESC"));
		assertEquals(150, it.size());
		for (int i = 149; i >= 0; i--) {
			assertEquals("P" + i, ((Person) it.next()).getName());
		}
		assertFalse(it.hasNext());
	}
}
