package de.garsazo.db.model;

import de.garsazo.db.PersistentMarker;

/**
 * Test class that only implements PersistentMarker: the Enhancer makes it a Persistent.
 */
public class Note implements PersistentMarker {
	private String text;
	private Note next;

	public Note() {
	}

	public Note(String text, Note next) {
		this.text = text;
		this.next = next;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Note getNext() {
		return next;
	}
}
