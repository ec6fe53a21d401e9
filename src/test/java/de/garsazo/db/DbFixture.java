package de.garsazo.db;

import de.garsazo.db.model.Person;
import de.garsazo.util.Util;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

/**
 * Each test joins a new catalog of its own through Util.createDB and DB.joinCatalog.
 */
public abstract class DbFixture {
	@Rule
	public TestName test = new TestName();

	protected String catalog;
	protected Session s;

	@Before
	public void joinNewCatalog() throws Exception {
		Util.createDB();
		catalog = ("t_" + getClass().getSimpleName() + "_" + test.getMethodName()).toLowerCase();
		DB.get().dropCatalog(catalog);
		DB.joinCatalog(catalog);
		s = DB.session();
		DB.get().getMaintenanceConnection().setCatalog(catalog);
		Person.resetHooks();
	}

	@After
	public void leave() {
		DB.leaveCatalog();
	}

	/** Joins another session to this thread in place of the current one. */
	protected static Session switchTo(Session next) {
		DB.get().leaveThread(DB.session());
		DB.get().joinThread(next);
		return next;
	}

	/** The first column of the first row, read on the maintenance connection: committed data only. */
	protected static String sql(String query) throws Exception {
		Statement st = DB.get().getMaintenanceConnection().createStatement();
		ResultSet rs = st.executeQuery(query);
		String ret = rs.next() ? rs.getString(1) : null;
		st.close();
		return ret;
	}

	protected static String table(Class c) {
		return DB.session().getTableName(c);
	}

	/** Commits, leaves and joins the catalog again, so objects come from the database. */
	protected void reopen() {
		s.commit();
		DB.leaveCatalog();
		DB.joinCatalog(catalog);
		s = DB.session();
	}
}
