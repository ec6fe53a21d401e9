/*
 * Checks that a session pool of size one closes a surplus session on leave, and that an
 * unreferenced session can be collected. It also checks that disconnect closes the pooled session,
 * an unpooled one and the maintenance connection.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;

import org.junit.Test;

public class DisconnectTest extends DbFixture {

	@Test
	public void poolAndDisconnect() throws Exception {
		DB.get().setSessionPoolSize(1);
		DB.leaveCatalog();
		DB.joinCatalog(catalog + "_2");
		Session second = DB.session();
		DB.leaveCatalog();
		assertTrue("the full pool closes it", second.getConnection().isClosed());

		// The session is held only weakly; the loop polls up to 100 times, 10 ms apart, for the
		// collector to clear it.
		WeakReference<Session> gone = new WeakReference<Session>(DB.get().createNewSession(catalog));
		for (int i = 0; i < 100 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(gone.get());
		Session open = DB.get().createNewSession(catalog);
		DB.joinCatalog(catalog);
		assertSame("pooled", s, DB.session());

		DB.get().disconnect();
		assertTrue(s.getConnection().isClosed());
		assertTrue(open.getConnection().isClosed());
		assertTrue(DB.get().getMaintenanceConnection().isClosed());
	}
}
