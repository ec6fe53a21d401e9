package demo;

import de.garsazo.db.DB;
import de.garsazo.db.Query;
import de.garsazo.db.Session;
import de.garsazo.util.Util;

import java.util.Iterator;

/**
 * The library's example: save, reload, query, update and delete persons in the catalog "example".
 * Start it through ApplicationStarter from a folder named bin, as the README shows.
 */
public class Main {
	public static void main(String[] args) {
		Util.createDB();
		DB.joinCatalog("example");
		Session s = DB.session();

		Person ann = new Person("Ann", 30);
		Person bob = new Person("Bob", 40);
		ann.setFriend(bob);
		bob.setFriend(ann);
		ann.getTags().add("admin");
		ann.getTags().add("author");
		ann.getProps().put("city", "Berlin");
		s.setObject(ann);
		s.setObject(bob);
		s.commit();
		String annOid = ann.getOidString();

		// a new transaction: the objects come from the database again
		DB.leaveCatalog();
		DB.joinCatalog("example");
		s = DB.session();

		Person loaded = (Person) s.getObject(annOid);
		System.out.println("loaded " + annOid + ": " + loaded);

		for (Iterator it = s.getObjects(new Query(Person.class, "age", Query.GE, 35)); it.hasNext();) {
			System.out.println("query age >= 35: " + it.next());
		}

		loaded.setAge(31);
		s.setObject(loaded);
		s.commit();
		System.out.println("updated: " + s.getObject(annOid) + ", version " + s.getVersion(annOid));

		s.delete(Person.class);
		s.commit();
		System.out.println("deleted, persons left: " + s.getObjectCount(Person.class));

		DB.leaveCatalog();
		DB.get().disconnect();
	}
}
