package de.garsazo.db.model;

import de.garsazo.db.DB;
import de.garsazo.db.Persistent;
import de.garsazo.db.Session;
import de.garsazo.util.Util;

/**
 * Saves two notes in the catalog args[0] and loads them in a new transaction; the Enhancer test
 * runs it from the Enhancer's output folder.
 */
public class NoteMain {
	public static void main(String[] args) {
		Util.createDB();
		DB.joinCatalog(args[0]);
		Note second = new Note("second", new Note("first", null));
		DB.session().setObject(second);
		DB.session().commit();
		DB.leaveCatalog();

		DB.joinCatalog(args[0]);
		Session s = DB.session();
		Note n = (Note) s.getObject(((Persistent) second).getOidString());
		System.out.println(n.getText() + " -> " + n.getNext().getText() + " in " + s.getTableName(Note.class));
		DB.leaveCatalog();
	}
}
