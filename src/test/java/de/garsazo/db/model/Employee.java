package de.garsazo.db.model;

/**
 * Test subclass: its table holds the inherited fields too.
 */
public class Employee extends Person {
	private String dept;

	public Employee() {
	}

	public Employee(String name, int age, String dept) {
		super(name, age);
		this.dept = dept;
	}
}
