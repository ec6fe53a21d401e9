package de.garsazo.db.model;

/**
 * Test subclass of Order.
 */
public class BigOrder extends Order {
	private int volume;

	public BigOrder() {
	}

	public BigOrder(int no, Person customer) {
		super(no, customer);
	}
}
