/*
 * Runs SchemaManager.main as a console tool, feeding its yes/no answer through System.in, and
 * reads the table shape back from information_schema. One test changes a table by hand and expects
 * the repairing statements in schema.txt, applied only after a 'y'. The other feeds a rename file
 * and expects the class entry and the renamed column to follow it.
 */
package de.garsazo.db.tools;

import static org.junit.Assert.*;

import de.garsazo.db.DB;
import de.garsazo.db.DbFixture;
import de.garsazo.db.model.BigOrder;
import de.garsazo.db.model.Order;
import de.garsazo.db.model.Person;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SchemaManagerTest extends DbFixture {

	private void schemaManager(String answer, String... args) {
		// The trailing newline lets main read the answer as a complete line.
		System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
		SchemaManager.main(args);
	}

	private String column(String table, String column) throws Exception {
		// The tests expect null when the column does not exist, which the dropped-age check relies
		// on.
		return sql("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='" + catalog + "' AND TABLE_NAME='" + table + "' AND COLUMN_NAME='" + column + "'");
	}

	@Test
	public void changesGoToSchemaTxtAndRunOnY() throws Exception {
		s.setObject(new Person("Ann", 30));
		s.commit();
		String t = table(Person.class);
		// Narrows name to 100 and drops age, so SchemaManager has one column to change and one to
		// add.
		DB.get().directExecuteSqlStatement("ALTER TABLE " + t + " MODIFY name VARCHAR(100), DROP COLUMN age");

		// With 'n' the statements are only written to schema.txt; the table keeps its hand-made
		// shape.
		schemaManager("n", catalog);
		String schema = new String(Files.readAllBytes(Paths.get("schema.txt")));
		assertTrue(schema, schema.contains("ALTER TABLE " + t + " CHANGE `name` `name` VARCHAR(255)"));
		assertTrue(schema, schema.contains("ALTER TABLE " + t + " ADD COLUMN `age` INT"));
		assertEquals("varchar(100)", column(t, "name"));
		assertNull(column(t, "age"));

		// The same run with 'y' applies the statements, restoring varchar(255) and adding age back
		// as int(11).
		schemaManager("y", catalog);
		assertEquals("varchar(255)", column(t, "name"));
		assertEquals("int(11)", column(t, "age"));
	}

	@Test
	public void renameClassAndFieldLines() throws Exception {
		s.setObject(new Order(7, null));
		s.commit();
		// Renames no to nr so that the field line in rename.txt has to map it back.
		DB.get().directExecuteSqlStatement("ALTER TABLE " + table(Order.class) + " CHANGE no nr INT");
		// A field line gives class, old name and new name; the class line moves Order's entry to
		// BigOrder.
		Files.write(Paths.get("rename.txt"), ("rename field " + Order.class.getName() + " nr no\n"
				+ "rename class " + Order.class.getName() + " " + BigOrder.class.getName() + "\n").getBytes());
		// finally removes rename.txt even if main throws.
		try {
			schemaManager("y", catalog, "rename.txt");
		} finally {
			Files.delete(Paths.get("rename.txt"));
		}
		// Exactly one className ending in Order may remain, and it must be BigOrder's.
		assertEquals(BigOrder.class.getName(), sql("SELECT className FROM class_table WHERE className LIKE '%Order'"));
		assertEquals("7", sql("SELECT no FROM " + table(BigOrder.class)));
	}
}
