/*
 * Prints messages to standard output and stack traces to standard error; checkCondition reports a
 * false condition with the current stack and never throws.
 */
package de.garsazo.util;

public class Log {
	public static void write(String msg) {
		System.out.println(msg);
	}
	public static void write(String msg, Throwable thr) {
		System.out.println(msg);
		thr.printStackTrace();
	}

	public static void checkCondition(String msg, boolean b) {
		if (!b) {
			System.out.println(msg);
			new Throwable().printStackTrace();
		}
	}
}
