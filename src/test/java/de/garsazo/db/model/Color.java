package de.garsazo.db.model;

import de.garsazo.db.Embeded;

/**
 * Test Embeded: stored inside the owner's row.
 */
public class Color implements Embeded {
	public String value;

	public String writeDBString() {
		return value;
	}

	public void readDBString(String dbString) {
		value = dbString;
	}
}
