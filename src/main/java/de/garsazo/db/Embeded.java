/*
 * Contract for values written to and rebuilt from one database string.
 */
package de.garsazo.db;

public interface Embeded{

	public String writeDBString();

	public void readDBString(String dbString);
}
