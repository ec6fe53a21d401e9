package de.garsazo.db.model;

import de.garsazo.db.PersistentBase;
import de.garsazo.db.PersistentMarker;

/**
 * Test class with a reference to a Person.
 */
public class Order extends PersistentBase implements PersistentMarker {
	private int no;
	private Person customer;

	public Order() {
	}

	public Order(int no, Person customer) {
		this.no = no;
		this.customer = customer;
	}

	public int getNo() {
		return no;
	}
}
