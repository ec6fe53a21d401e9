/*
 * Holds process-wide static settings: a server or client flag, which starts as server, and a home
 * directory found once as the parent of the working directory. Paths under home are built from
 * that directory and created when requested, and some names come from Ini with defaults.
 */
package de.garsazo.util;

import java.io.File;
import java.io.InputStream;

public class Environment {

	private static boolean isServer = true;
	private static File homeDir;
	public static void initForClient() {
		isServer = false;
	}

	public static void initForServer() {
		isServer = true;
	}

	public static boolean isServer() {
		return isServer;
	}
	public static boolean isClient() {
		return !isServer;
	}

	public static String getServerName() {
		return Ini.getString(
			"server.name",
			"carbon",
			"symbolic name of the running server");
	}
	public static String getHostName() {
		return  Ini.getString(
			"host.name",
			"localhost",
			"DNS name off the running server");
	}
	/**
	 * For a working directory /opt/app/bin the home directory is /opt/app; moveHomeDir can change
	 * it later.
	 */
	public static File getHomeDir() {
		if (homeDir == null) {
			String curDir = System.getProperty("user.dir");
			System.out.println("curDir = " + curDir);
			File dir = new File(curDir);
			homeDir = dir.getParentFile();
		}
		return homeDir;
	}

	public static void moveHomeDir(String dir) {
		homeDir = new File(getHomeDir(), dir);
	}

	public static File getClassDir() {
		return new File(getHomeDir(), "classes");
	}

	public static File getHelpDir() {
		return getHomeRelativDir("resources/help");
	}

	public static File getTranslationsFile() {
		return getFile("resources", "translations.txt");
	}

	public static File getIniFile() {
		return getFile("bin", "system.ini");
	}

	/**
	 * Creates missing directories, so getFile and getIniFile return a file whose directory exists,
	 * though the file itself may not.
	 */
	public static File getHomeRelativDir(String path) {
		File dir = new File(getHomeDir(), path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getFile(String path, String name) {
		File file = new File(getHomeRelativDir(path), name);
		return file;
	}

	/**
	 * Loads through the system class loader and turns a missing resource into a RuntimeException
	 * instead of returning null.
	 */
	public static InputStream getResourceAsInputStream(String path) {
		InputStream in = null;
		try {
			in = ClassLoader.getSystemResourceAsStream(path);
		}
		catch (Exception e) {
			throw new RuntimeException("can not load resource [" + path + "] .  msg=" + e.getMessage());
		}
		if (in == null) {
			throw new RuntimeException("can not load resource [" + path + "].");
		}
		return in;
	}
	public static String getExternalEditor() {
		return Ini.getString(
			"externalEditor", 
			"notepad.exe", 
			"if a texteditor is needed, wich one");
	}
}
