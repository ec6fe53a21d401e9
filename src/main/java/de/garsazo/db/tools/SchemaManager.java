/*
 * Gathers schema change statements for every persistent class of a catalog and applies them to the
 * database. go calls collectAllChanges, which fills the shared statements list from each class
 * binding's compareSchema. It then either runs the list at once, or writes it to a file, lets the
 * user review or edit it, and runs the file on a y answer. executeLine treats each line as a
 * comment, a rename command or plain SQL. The constructor must run first to connect and join the
 * catalog, and commit must run after go.
 */
package de.garsazo.db.tools;

import de.garsazo.db.DB;
import de.garsazo.db.DBException;
import de.garsazo.db.Persistent;
import de.garsazo.db.binding.ClassBinding;
import de.garsazo.db.binding.Constants;
import de.garsazo.db.binding.Dictionary;
import de.garsazo.db.binding.FieldBinding;
import de.garsazo.util.Environment;
import de.garsazo.util.Ini;
import de.garsazo.util.UniversalIterator;
import de.garsazo.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SchemaManager implements Constants {
	/**
	 * Filled by collectAllChanges and null before it, so collectChanges needs collectAllChanges to
	 * have run first.
	 */
	private List statements;
	private String inputFileName;

	public SchemaManager(String catalog) {
		Util.createDB();
		DB.joinCatalog(catalog);
		System.out.println("*********************************************");
		System.out.println("* Connected to DB and catalog " + catalog);
		System.out.println("* OK. ");
		System.out.println("*********************************************");
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}
	/**
	 * With direct true the statements run with no file and no prompt. Otherwise an input file
	 * takes the place of the generated one; without an input file, an empty list ends the run
	 * before anything is written.
	 */
	public void go(boolean direct) {
		System.out.println("");
		System.out.println("Schemamanager start:");
		collectAllChanges();
		if (direct) {
			for (int i = 0; i < statements.size(); i++) {
				String s = (String) statements.get(i);
				executeLine(s);
			}
		}
		else {
			if (!hasInputFile()) {
				if (statements.size() == 0) {
					System.out.println("\nN O   C H A N G E S   D E T E C T E D  O K.\n");
					return;
				}
				writeFile();
			}
			execute();
		}
		System.out.println("");
		System.out.println("Schemamanager finished .. OK ");
	}

	/**
	 * With the editor setting on, startProcess blocks until the editor exits, so edits are saved
	 * before the prompt; an input file is never opened in the editor. Only y or Y runs the file.
	 */
	private void execute() {
		if (!Ini.getBoolen("schema.show.text.editor", false,
				"shall texteditorl be used when schemamanager runs")) {
			System.out.println("execute :");
			for (int i = 0; i < statements.size(); i++) {
				System.out.println((String) statements.get(i));
			}
		}
		else {
			if (!hasInputFile()) {
				String editor =
					Ini.getString("schema.text.editor",
						"notepad.exe",
						"wich texteditor shall be used when schemamanager runs");
				startProcess(editor, getFile().getAbsolutePath());
			}
		}
		String in = getUserInput("execute file " + getFile().getAbsolutePath() + " y / n (edit before)");
		if ("y".equalsIgnoreCase(in)) {
			executeFile();
		}
	}

	private boolean hasInputFile() {
		return !Util.isEmpty(inputFileName);
	}

	private void collectAllChanges() {
		statements = new ArrayList();
		List classes = DB.session().getAllClassesInCatalog();
		for (int i = 0; i < classes.size(); i++) {
			Class c = (Class) classes.get(i);
			collectChanges(c);
		}
	}
	public void collectChanges(Class c) {
		if (Persistent.class.isAssignableFrom(c)) {
			ClassBinding cb = Dictionary.getClassBinding(c);
			statements.addAll(cb.compareSchema());
		}
	}

	private void writeFile() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(getFile()));
			out.write("# Syntax: \r\n");
			out.write("# rename class oldname newname\r\n");
			out.write("# rename field classname oldname newname\r\n");
			out.write("\r\n");
			for (int i = 0; i < statements.size(); i++) {
				String s = (String) statements.get(i);
				out.write(s + "\r\n");
			}
			out.close();
		}
		catch (Exception e) {
			throw new DBException("writing " + getFile() + " failed", e);
		}
	}

	/**
	 * Blank lines are skipped, and lines starting with # or // are only echoed. rename class a.B
	 * a.C needs four tokens and rename field a.B x y needs five; any other rename line prints
	 * usage and exits. Every other line runs as SQL.
	 */
	public void executeLine(String str) {
		if (str.trim().length() == 0) {
			return;
		}
		if (str.startsWith("#") || str.startsWith("//")) {
			System.out.println(str);
			return;
		}
		else {
			System.out.println("  " + str);
		}

		if (str.startsWith("rename")) {
			String[] args = (String[]) new UniversalIterator (str," ").asArray(new String[0]);
			if (args.length > 3 && "class".equalsIgnoreCase(args[1])) {
				renameTable(args[2].trim(), args[3].trim());
			}
			else if (args.length > 4 && "field".equalsIgnoreCase(args[1])) {
				renameField(args[2].trim(), args[3].trim(), args[4].trim());
			}
			else {
				System.out.println(" unknown statement or wrong Syntax in : " + str);
				exitAndShowUsage();
			}
		}
		else {
			executeSqlStatement(str);
		}
	}

	/**
	 * The binding is looked up by the new name, so the class must already declare the field; its
	 * creation string defines the column that replaces oldname.
	 */
	private void renameField(String className, String oldname, String newname) {
		Class c = Util.createClass(className);
		if (c == null) {
			throw new DBException("can not instantiate class for name " + className);
		}
		ClassBinding cb = Dictionary.getClassBinding(c);
		String tableName = cb.getTableName();
		FieldBinding fb = cb.getFieldBinding(newname);
		if (fb == null)
			throw new DBException("can not get FieldBinding for fieldname " + newname);
		executeSqlStatement("ALTER TABLE " + tableName + " CHANGE " + oldname + " " + fb.getColumnCreationString());
	}

	/**
	 * Table names are class names with dots turned into underscores, so a.b.Order becomes
	 * a_b_Order. After the table is renamed, the class_table rows for the old class name take the
	 * new name.
	 */
	private void renameTable(String oldClassName, String newClassName) {
		String oldTableName = oldClassName.replace('.', '_');
		String newTableName = newClassName.replace('.', '_');

		executeSqlStatement("RENAME TABLE " + oldTableName + " to " + newTableName);
		String update = "UPDATE class_table set className = ? where className = ?";
		try {
			PreparedStatement statement = DB.session().getConnection().prepareStatement(update);
			statement.setString(1, newClassName);
			statement.setString(2, oldClassName);
			statement.executeUpdate();
			statement.close();
		}
		catch (SQLException se) {
			throw new DBException(update, se);
		}
	}

	private void executeSqlStatement(String _statement) throws DBException {
		try {
			Statement statement = DB.session().getConnection().createStatement();
			statement.executeUpdate(_statement);
			statement.close();
		}
		catch (SQLException se) {
			throw new DBException(_statement, se);
		}
	}

	/**
	 * go() never commits, so callers decide when the session is committed; main commits after go.
	 */
	public void commit() {
		DB.session().commit();
	}

	/**
	 * Yields an empty string when reading fails and null at end of input; execute treats both as
	 * no.
	 */
	private String getUserInput(String prompt) {
		String str = "";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.print(prompt + " : ");
			str = in.readLine();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * The input file name and the default schema.txt both resolve inside the bin directory under
	 * the home directory.
	 */
	private File getFile() {
		if (hasInputFile()) {
			return new File(Environment.getHomeRelativDir("bin"), inputFileName);
		}
		else {
			return new File(Environment.getHomeRelativDir("bin"), "schema.txt");
		}
	}

	/**
	 * The first exception stops the remaining lines and is only printed, so go still reports that
	 * it finished.
	 */
	private void executeFile() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(getFile()));
			String str;
			while ((str = in.readLine()) != null) {
				executeLine(str);
			}
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startProcess(String... command) {
		try {
			Runtime runTime = Runtime.getRuntime();
			runTime.exec(command).waitFor();
		}
		catch (Exception e) {
			throw new RuntimeException("FATAL exec error in Tool " + String.join(" ", command) + " ERROR " + e);
		}
	}

	/**
	 * Settings and paths are initialised before connecting; main always takes the file-and-prompt
	 * route.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			exitAndShowUsage();
		}
		Ini.init();
		Environment.initForServer();

		SchemaManager sm = new SchemaManager(args[0]);
		if (args.length > 1) {
			sm.setInputFileName(args[1]);
		}

		sm.go(false);
		sm.commit();
	}

	/**
	 * Ends the JVM with status -1, so control never returns to the caller.
	 */
	private static void exitAndShowUsage() {
		System.out.println("################# SCHEMA MANAGER USAGE ##################");
		System.out.println("# arg 0 = catalog   -> mandatory");
		System.out.println("# arg 1 = inputfile -> optional");
		System.out.println("################# SCHEMA MANAGER USAGE ##################");
		System.exit(-1);
	}

}
