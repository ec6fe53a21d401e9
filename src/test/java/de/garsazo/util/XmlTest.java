/*
 * Tests XmlElement parsing and path lookup, reading XML from a file through BindingCfg, and
 * storing XmlModel objects through the session inherited from DbFixture. Paths are dot-separated,
 * and a path starting with '.' need not begin at the root name. findUnmarkedChild marks each
 * element it returns, so repeated calls step through the matches until resetMarkedFlag clears the
 * marks.
 */
package de.garsazo.util;

import static org.junit.Assert.*;

import de.garsazo.db.DbFixture;
import de.garsazo.db.binding.BindingCfg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XmlTest extends DbFixture {
	/**
	 * Two b elements share a path, and the escaped ampersand checks that text is decoded on
	 * reading and encoded again on output.
	 */
	private static final String XML = "<root><a><b>1</b><b>2</b></a><name>Smith &amp; Sons</name></root>";

	@Test
	public void parseFindWriteAndReadBack() throws Exception {
		XmlElement root = new XmlElement(XML);
		assertEquals("1", root.findUnmarkedChild("root.a.b").getText());
		assertEquals("the next unmarked match", "2", root.findUnmarkedChild(".a.b").getText());
		// Both b elements are marked now, so the lookup finds nothing.
		assertNull(root.findUnmarkedChild("root.a.b"));
		root.resetMarkedFlag();
		assertEquals("1", root.findUnmarkedChild("root.a.b").getText());
		List all = new ArrayList();
		root.getAllElements(all, ".b");
		assertEquals(2, all.size());
		assertEquals("Smith & Sons", root.getChildText("root.name"));
		assertEquals(XML, root.asXmlString());
		// Output must equal the input, &amp; included, and reparsing that output must give the
		// same string.
		assertEquals(XML, new XmlElement(root.asXmlString()).asXmlString());

		Files.write(Paths.get("attributes.xml"), "<root id=\"7\"><item name=\"n1\">t</item></root>".getBytes());
		BindingCfg cfg = new BindingCfg(new File("attributes.xml"));
		// The file is deleted before the checks, so cfg must already hold the parsed content,
		// attributes included.
		Files.delete(Paths.get("attributes.xml"));
		assertEquals("<root id=\"7\"><item name=\"n1\">t</item></root>", cfg.asXmlString());
		assertEquals("t", new XmlModel(cfg).copy().getString("root.item"));
	}

	@Test
	public void modelStoredEditedAndIterated() throws Exception {
		XmlModel m = new XmlModel(XML);
		s.setObject(m);
		reopen();
		XmlModel loaded = (XmlModel) s.getObject(m.getOidString());
		assertEquals("Smith & Sons", loaded.getString("root.name"));
		// Only the first b changes, as the iterator below sees [changed, 2].
		loaded.setString("root.a.b", "changed");
		s.setObject(loaded);
		reopen();
		loaded = (XmlModel) s.getObject(m.getOidString());
		assertEquals("changed", loaded.getString("root.a.b"));

		final List<String> seen = new ArrayList<String>();
		// Constructing the subclass calls execute for each matching element in document order; the
		// closing check shows that text set through b reaches loaded.
		new XmlModelIterator(loaded, "root.a.b") {
			public void execute(XmlModel b) {
				seen.add(b.getXmlRoot().getText());
				b.getXmlRoot().setText("x");
			}
		};
		assertEquals("[changed, 2]", seen.toString());
		assertEquals("edits reach the model", "<root><a><b>x</b><b>x</b></a><name>Smith &amp; Sons</name></root>", loaded.getXmlRoot().asXmlString());
	}
}
