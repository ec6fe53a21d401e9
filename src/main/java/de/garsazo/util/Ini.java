/*
 * Keeps a static list of settings backed by system.ini in the bin directory. Each typed getter
 * looks up its key. An unknown key is registered with its default and a placeholder value, and
 * refresh then reads the file, so a key takes its file value the first time it is asked for, not
 * at init. Keys the file lacks are listed under a marker that refresh rebuilds on every call.
 */
package de.garsazo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Ini {
	/**
	 * Placeholder for a value the file has not supplied; getValue then returns the default, and
	 * isNew marks the entry for the new-entries section.
	 */
	private static String EMPTY = "???";
	private static List list = new ArrayList();
	/**
	 * Set once the file is found missing; from then on every getter works from defaults only.
	 */
	private static boolean noIniFile;
	/**
	 * The entry setProperty is setting; refresh writes its new value into the file.
	 */
	private static Entry changed;

	/**
	 * The list is still empty at this point, so this only rewrites the file; values are applied as
	 * keys get registered.
	 */
	public static void init() {
		refresh();
	}

	public static void printOut() {
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.get(i);
			System.out.println(entry.getLine());
		}
	}

	/**
	 * getString registers the key first so there is an entry to change; if the file is missing,
	 * the new value stays in memory only.
	 */
	public static void setProperty(String key, String value) {
		getString(key, "", "");
		Entry e = get(key);
		e.setValue(value);
		changed = e;
		refresh();
		changed = null;
	}
	public static boolean getBoolen(String key, boolean def, String comment) {
		Entry e = get(key);
		if (e == null) {
			e = new Entry(key, EMPTY, def ? "true" : "false", comment);
			list.add(e);
			refresh();
		}
		return e.getBoolean();
	}
	public static int getInt(String key, int def, String comment) {
		Entry e = get(key);
		if (e == null) {
			e = new Entry(key, EMPTY, "" + def, comment);
			list.add(e);
			refresh();
		}
		return e.getInt();
	}
	public static long getLong(String key, long def, String comment) {
		Entry e = get(key);
		if (e == null) {
			e = new Entry(key, EMPTY, "" + def, comment);
			list.add(e);
			refresh();
		}
		return e.getLong();
	}
	public static double getDouble(String key, double def, String comment) {
		Entry e = get(key);
		if (e == null) {
			e = new Entry(key, EMPTY, "" + def, comment);
			list.add(e);
			refresh();
		}
		return e.getDouble();
	}
	public static String getString(String key, String def, String comment) {
		Entry e = get(key);
		if (e == null) {
			e = new Entry(key, EMPTY, def, comment);
			list.add(e);
			refresh();
		}
		return e.getValue();
	}
	private static Entry get(String key) {
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.get(i);
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}
	private static class Entry {
		private String comment = "";
		private String key = "";
		private String value = "";
		private String def = "";
		public Entry(String key) {
			this(key, Ini.EMPTY, Ini.EMPTY, "");
		}
		public Entry(String key, String def) {
			this(key, Ini.EMPTY, def, "");
		}
		public Entry(String key, String value, String def, String comment) {
			this.def = def;
			this.key = key;
			this.value = value;
			this.comment = comment;
		}
		public void setValue(String value) {
			this.value = value;
		}
		/**
		 * Writes the key and value, the default and the comment, formatted by Util.formatString to
		 * widths of 40 and 20.
		 */
		public String getLine() {
			String tmp = Util.formatString(key + " = " + value, 40, false);
			return tmp + Util.formatString("# def=" + def, 20, false) + " / " + comment + "\r\n";
		}
		public boolean isNew() {
			return value.equals(Ini.EMPTY);
		}
		/**
		 * Only true, in any letter case, counts as true; any other text gives false.
		 */
		public boolean getBoolean() {
			return getValue().equalsIgnoreCase("true");
		}
		public String getValue() {
			if (value.equals(Ini.EMPTY)) {
				return def;
			}
			return value;
		}
		/**
		 * A 0x or 0X prefix means hex, so 0x1F gives 31. Text that does not parse throws
		 * NumberFormatException, as it does in getLong and getDouble.
		 */
		public int getInt() {
			if (getValue().startsWith("0x") || getValue().startsWith("0X")) {
				return Integer.parseInt(getValue().substring(2),16);
			}
			return Integer.parseInt(getValue());
		}
		public long getLong() {
			return Long.parseLong(getValue());
		}
		public double getDouble() {
			return Double.parseDouble(getValue());
		}
		public String getComment() {
			return comment;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}

	}

	/**
	 * Reads system.ini up to an "eof" or "# NEW ENTRIES" line and applies values only to keys
	 * already registered, except to the one setProperty is setting, whose line is written with its
	 * new value (or added). It then rewrites the file as the text it read, the marker, the entries
	 * that still have no value, and "eof". A missing file turns off every later refresh for the
	 * rest of the process.
	 */
	private static void refresh() {
		if (noIniFile) {
			return;
		}
		try {
			File file = Environment.getIniFile();
			if (!file.exists()) {
				noIniFile = true;
				return;
			}
			BufferedReader in = new BufferedReader(new FileReader(file));
			String txt = "";
			String str;
			// Only the text above the marker or eof is kept and parsed. The section below is
			// rebuilt from memory, so values typed there are not read back.
			while ((str = in.readLine()) != null && !str.startsWith("eof") && !str.startsWith("# NEW ENTRIES")) {
				txt += str + "\r\n";

				if (str.startsWith("#") || str.startsWith("//") || str.trim().length() == 0) {
					continue;
				}

				// Both = and # split the line, so port = 8080 # http gives port, 8080 and http; a
				// value that contains either character is cut at it.
				StringTokenizer stringTokenizer = new StringTokenizer(str, "=#");
				try {
					String key = stringTokenizer.nextToken().trim();

					Entry e = get(key);
					String val = "";
					if (stringTokenizer.hasMoreTokens()) {
						val = stringTokenizer.nextToken().trim();
					}
					String comment = "";
					if (stringTokenizer.hasMoreTokens()) {
						comment = stringTokenizer.nextToken().trim();
					}
					// str plus its \r\n forms the end of txt, so cutting that many characters
					// replaces the old line with the new one.
					if (e != null && e == changed) {
						// the line keeps its comment and takes the value set by setProperty
						txt = txt.substring(0, txt.length() - str.length() - 2) + key + " = " + e.getValue()
								+ (comment.length() > 0 ? " # " + comment : "") + "\r\n";
						changed = null;
					}
					else if (e != null) {
						// Every other known entry takes the file's value and comment on each
						// refresh, replacing what it held in memory.
						e.setValue(val);
						e.setComment(comment);
					}
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			in.close();
			if (changed != null) {
				// a key set by setProperty that the file does not hold yet
				txt += changed.key + " = " + changed.getValue() + "\r\n";
			}
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(txt);
			out.write("# NEW ENTRIES **************\r\n");
			for (int i = 0; i < list.size(); i++) {
				Entry entry = (Entry) list.get(i);
				if (entry.isNew()) {
					out.write(entry.getLine());
				}
			}
			out.write("eof\r\n");
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
