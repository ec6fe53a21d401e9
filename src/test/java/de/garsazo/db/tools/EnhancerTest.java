/*
 * Compiles some model classes and runs the Enhancer on them, checking which classes are written
 * and what the generated mapping holds. NoteMain, run from the output folder, must load its
 * reference lazily. A second run, with system.ini pointing at a copy of the mapping, must read the
 * schema from the file.
 */
package de.garsazo.db.tools;

import static org.junit.Assert.*;

import de.garsazo.db.DB;
import de.garsazo.db.DbFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class EnhancerTest extends DbFixture {

	@Test
	public void enhancesMarkedClassesAndWritesTheMapping() throws Exception {
		String model = "../../src/test/java/de/garsazo/db/model/";
		// a marked class under a class that is not persistent
		Files.write(Paths.get("../Memo.java"), ("package de.garsazo.db.model; public class Memo extends NoteMain implements"
				+ " de.garsazo.db.PersistentMarker { String text; String getText() { return text; } }").getBytes());
		// inDir relative without a leading dot, outDir not there yet
		Launch.javac("enhancer/in", model + "Note.java", model + "NoteMain.java", model + "Person.java", "../Memo.java");
		String log = Launch.java("enhancer/in", "de.garsazo.db.tools.Enhancer", "inDir", "enhancer/in", "outDir", "../enhancer/out", "verbose", "1");
		// Note, Person and Memo are the marked classes, which makes three written; NoteMain is not
		// marked.
		assertTrue(log, log.contains("wrote    3 classes") && log.contains("errors   0"));
		assertTrue(new File("../enhancer/out/de/garsazo/db/model/Note.class").exists());
		assertFalse("not marked, not written", new File("../enhancer/out/de/garsazo/db/model/NoteMain.class").exists());
		String mapping = new String(Files.readAllBytes(Paths.get("../enhancer/out/mapping_generated.xml")));
		assertTrue(mapping, mapping.contains("<class name=\"de.garsazo.db.model.Person\""));

		// from the output folder the reference loads lazily
		String run = Launch.java("../enhancer/out:enhancer/in", "de.garsazo.db.model.NoteMain", catalog);
		// The output folder comes first on the classpath, so the enhanced Note is loaded ahead of
		// the plain one in enhancer/in.
		assertTrue(run, run.contains("second -> first in de_garsazo_db_model_Note"));

		Files.copy(Paths.get("../enhancer/out/mapping_generated.xml"), Paths.get("mapping.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get("system.ini"), "mapping.file.use = true\n".getBytes());
		// The second catalog is dropped first, so this run starts with no tables.
		DB.get().dropCatalog(catalog + "_m");
		// system.ini and mapping.xml are deleted in finally so that later runs do not pick up the
		// mapping setting.
		try {
			run = Launch.java("../enhancer/out:enhancer/in", "de.garsazo.db.model.NoteMain", catalog + "_m");
		} finally {
			Files.delete(Paths.get("system.ini"));
			Files.delete(Paths.get("mapping.xml"));
		}
		assertTrue(run, run.contains("reading schema mapping file"));
		// With the mapping file, the table name comes back in lower case.
		assertTrue(run, run.contains("second -> first in de_garsazo_db_model_note"));
	}
}
