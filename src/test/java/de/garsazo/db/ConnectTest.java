/*
 * Exercises the thread-bound session lifecycle: the DB singleton, joining and leaving a catalog, a
 * pool that keeps one session per catalog, and creating and dropping another catalog whose table
 * is read back over the maintenance connection.
 */
package de.garsazo.db;

import static org.junit.Assert.*;

import de.garsazo.util.Util;

import org.junit.Test;

public class ConnectTest extends DbFixture {

	@Test
	public void joinLeaveAndCatalogs() throws Exception {
		assertSame(DB.get(), Util.createDB());
		assertEquals(catalog, sql("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME='" + catalog + "'"));
		assertSame(s, DB.session());

		// After leaving, DB.session throws DBException until the thread joins a catalog again,
		// which hands back the same pooled session s.
		DB.leaveCatalog();
		try {
			DB.session();
			fail("no session after leaveCatalog");
		} catch (DBException e) {
		}
		DB.joinCatalog(catalog);
		assertSame("the pooled session is taken again", s, DB.session());

		DB.leaveCatalog();
		// A second session for the same catalog is joined and left; because the pool already holds
		// s, its connection ends up closed.
		Session other = DB.get().createNewSession(catalog);
		DB.get().joinThread(other);
		DB.leaveCatalog();
		assertTrue("the pool keeps one session per catalog", other.getConnection().isClosed());
		DB.joinCatalog(catalog);
		assertSame(s, DB.session());

		DB.get().createCatalog("t_connect_extra");
		DB.get().directExecuteSqlStatement("CREATE TABLE t_connect_extra.x (a INT)");
		assertEquals("x", sql("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA='t_connect_extra'"));
		DB.get().dropCatalog("t_connect_extra");
		assertNull(sql("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME='t_connect_extra'"));
	}
}
