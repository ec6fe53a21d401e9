/*
 * Unit tests for the string, time, tree, weak-list and logging helpers, with no database involved.
 * Each test pins down edge cases: empty tokens, missing delimiters, clamped times, null sources,
 * detached subtrees and collected references.
 */
package de.garsazo.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.junit.Test;

public class HelpersTest {

	/**
	 * Brackets each element so that empty strings show as [] and can still be counted.
	 */
	private static String all(Iterator it) {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			sb.append('[').append(it.next()).append(']');
		}
		return sb.toString();
	}

	@Test
	public void strTokenizerKeepsEmptyTokens() {
		// Empty tokens between and after delimiters are kept, unlike java.util.StringTokenizer, so
		// 'a,,b,' gives four tokens.
		StrTokenizer st = new StrTokenizer("a,,b,", ",");
		assertEquals(4, st.countTokens());
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreTokens()) {
			sb.append('[').append(st.nextToken()).append(']');
		}
		assertEquals("[a][][b][]", sb.toString());
		// Several delimiters of different lengths can be given at once.
		StrTokenizer multi = new StrTokenizer("a->b;c", new String[] { "->", ";" });
		assertEquals("a", multi.nextToken());
		assertEquals("b", multi.nextToken());
		assertEquals("c", multi.nextToken());
		// Reading past the last token must throw some RuntimeException; the exact type is not
		// pinned.
		try {
			multi.nextToken();
			fail("read past the last token");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void stringDivider() {
		// Splits at the first occurrence of the delimiter, which ends up in neither part.
		StringDivider forward = new StringDivider("http://host:80/x", "://");
		assertEquals("http", forward.pre());
		assertEquals("host:80/x", forward.post());
		// With true the split is at the last '.', giving package and simple name.
		StringDivider backward = new StringDivider("de.garsazo.util.Time", ".", true);
		assertEquals("de.garsazo.util", backward.pre());
		assertEquals("Time", backward.post());
		// Without the delimiter ok() is false and both parts are empty.
		StringDivider missing = new StringDivider("abc", "x");
		assertFalse(missing.ok());
		assertEquals("", missing.pre() + missing.post());
		// '///' counts 2 only if overlapping matches at 0 and 1 are both counted.
		assertEquals(2, new StringDivider("///", "//").countDelimiter());
	}

	@Test
	public void universalIterator() {
		assertEquals("[a][][b]", all(new UniversalIterator("a,,b", ",")));
		// The true flag trims each token, so ' a ' becomes 'a'.
		assertEquals("[a][b]", all(new UniversalIterator(" a , b", ",", true)));
		// An int argument cuts fixed-size chunks: seven characters in threes give abc, def and a
		// short last g.
		assertEquals("[abc][def][g]", all(new UniversalIterator("abcdefg", 3)));
		assertEquals("[1][2]", all(new UniversalIterator(new int[] { 1, 2 })));
		assertEquals("[x][y]", all(new UniversalIterator(null, new char[] { 'x', 'y' })));
		// A null String source yields an empty iteration rather than an exception.
		assertEquals("", all(new UniversalIterator((String) null)));
		// A Map is iterated as its entries, whose toString is key=value.
		assertEquals("[k=v]", all(new UniversalIterator(Collections.singletonMap("k", "v"))));
		assertArrayEquals(new String[] { "p", "q" }, new UniversalIterator(Arrays.asList("p", "q")).asArray(new String[0]));
		try {
			new UniversalIterator(new Object[] { "o" }).remove();
			fail("arrays cannot remove");
		} catch (UnsupportedOperationException e) {
		}
	}

	@Test
	public void timeParsesClampsAndCalculates() {
		// Hours.minutes with optional :seconds, printed with two digits each.
		assertEquals("02.10:45", new Time("2.10:45").toString());
		assertEquals("00.10", new Time("0.10").toString());
		// Out-of-range hours and minutes clamp to 23.59 instead of wrapping into the next day.
		assertEquals("23.59", new Time("25.70").toString());
		// 9045 seconds is 2 h 30 min 45 s and must come back unchanged.
		assertEquals(9045, new Time(9045).getTimeInSec());
		// Results below zero clamp to 00.00, and past the end of the day to 23.59:59.
		assertEquals("00.00", new Time("1.00").sub(new Time("2.00")).toString());
		assertEquals("23.59:59", new Time("20.00").add(new Time("5.00")).toString());
		assertTrue(new Time("1.00").less(new Time("1.01")));
		// '7.5' reads as 5 minutes, not 50, so it equals 7.05.
		assertEquals(new Time("7.05"), new Time("7.5"));
		try {
			new Time("12:30");
			fail("':' only separates seconds");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void utilConversions() {
		assertEquals("3.14", Util.formatDouble(3.14159, 2));
		assertEquals("0.33", Util.formatDouble(1 / 3.0, 2));
		assertEquals("abc", Util.firstCharToLower("Abc"));
		assertEquals("1abc", Util.firstCharToLower("1abc"));
		assertEquals(" x", Util.firstCharToLower(" x"));
		assertEquals("getName", Util.getMethodeName("get", "name"));
		// GregorianCalendar months count from 0, so 11 is December.
		java.util.Date d = new GregorianCalendar(2021, 11, 24).getTime();
		assertEquals("20211224", Util.asDBString(d));
		assertEquals(d, Util.fromDBString("20211224"));
		// Text that is not a date gives null instead of throwing.
		assertNull(Util.fromDBString("no date"));
		assertEquals("24.12.2021", Util.asString(d));
		assertEquals("24.12.2021:15.04.05", Util.asString(new GregorianCalendar(2021, 11, 24, 15, 4, 5).getTime(), Util.DATE_TIME_FORMAT));
		assertEquals(Arrays.asList("a", "", "b"), Util.asList("a;;b", ";"));
		// A zero fractional part still counts as whole.
		assertTrue(Util.isGanzzahl("12.00"));
		assertFalse(Util.isGanzzahl("12.5"));
		// The start marker, the end marker and everything between them are removed.
		assertEquals("int", Util.removeSequenze("int(11)", "(", ")"));
		assertEquals("ab", Util.removeSequenze("<!--x-->ab", "<!--", "-->"));
		assertEquals("1,5", Util.replaceSubString("1.5", ".", ","));
		assertEquals("a-b.c", Util.replaceFirstSubString("a.b.c", ".", "-"));
		assertEquals("Time", Util.getUnqualifiedClassName(Time.class));
		// The round trip must keep a non-ASCII character intact.
		assertEquals("text ä", Util.unzipString(Util.zipString("text ä")));
		assertArrayEquals(new String[] { "a", "b" }, Util.concat(new String[] { "a" }, new String[] { "b" }));
	}

	@Test
	public void compositePathsFindAndCopy() {
		Composite root = new Composite("a");
		Composite b = new Composite("b");
		root.addChild(b);
		b.addChild(new Composite("c"));
		assertEquals("a/b/c", root.findChild("/b/c").getPath());
		assertSame(b, root.findChild("a/b"));
		// Levels count from 0 at the top node, so c under a and b is at level 2.
		assertEquals(2, b.findChild("a/b/c").getLevel());
		// The copy is deep: each child is a new node whose parent is the copied node.
		Composite copy = root.copy();
		Composite copiedB = (Composite) copy.getChildren().get(0);
		assertNotSame(b, copiedB);
		assertSame(copy, copiedB.getParent());
		root.removeChild(b);
		// Once removed, b heads its own tree, so paths start at b; the copy still has its child.
		assertEquals("b/c", b.findChild("b/c").getPath());
		assertEquals(1, copy.getChildrenSize());
	}

	@Test
	public void weakListDropsCollectedElements() throws Exception {
		WeakList list = new WeakList();
		Object kept = new Object();
		list.add(kept);
		list.add(new Object());
		// Calls gc until the unreferenced second element is cleared, for at most 100 tries of 10
		// ms.
		for (int i = 0; i < 100 && list.get(1) != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(list.get(1));
		// Cleared entries stay as null slots, so the size is still 2; hardList skips them and
		// trimToSize removes them.
		assertEquals(2, list.size());
		assertEquals(Collections.singletonList(kept), list.hardList());
		list.trimToSize();
		assertEquals(1, list.size());
	}

	@Test
	public void logReportsFailedConditionsOnly() {
		// System.out is restored in finally so that a failing call cannot leave the capture in
		// place.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			Log.checkCondition("holds", true);
			Log.checkCondition("broken", false);
			Log.write("written");
		} finally {
			System.setOut(out);
		}
		// A condition that holds prints nothing; a failed one prints its message.
		assertFalse(buf.toString().contains("holds"));
		assertTrue(buf.toString().contains("broken"));
		assertTrue(buf.toString().contains("written"));
	}
}
