/*
 * Checks that a class which only implements PersistentMarker is a Persistent after enhancing. It
 * can then be saved, loaded lazily, found by a query with a * wildcard, updated and deleted.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.db.model.Note;

import org.junit.Test;

public class MarkerTest extends DbFixture {

	@Test
	public void markerClassIsSavedLoadedQueriedDeleted() throws Exception {
		assertTrue("enhanced", Persistent.class.isAssignableFrom(Note.class));
		Note first = new Note("first", null);
		Note second = new Note("second", first);
		s.setObject(second);
		reopen();

		Note n = (Note) s.getObject(((Persistent) second).getOidString());
		assertEquals("second", n.getText());
		assertEquals("loaded on access", "first", n.getNext().getText());
		assertSame(n, s.getObject(new Query(Note.class, "text", Query.EQ, "sec*")));

		n.setText("changed");
		s.setObject(n);
		reopen();
		// One committed update raised the version from 1 to 2.
		assertEquals(2, s.getObject(((Persistent) second).getOidString()).getVersion());

		s.delete(n);
		s.commit();
		// Only n is deleted; first, which was saved through the next reference, remains.
		assertEquals(1, s.getObjectCount(Note.class));
	}
}
