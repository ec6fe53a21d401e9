/*
 * Acts as the main test model: a name, an age, a friend reference, a date, and a raw list and map.
 * Its lifecycle hooks count calls in static fields. DbFixture calls resetHooks before each test,
 * and tests compare the counters with the calls they expect.
 */
package de.garsazo.db.model;

import de.garsazo.db.PersistentBase;
import de.garsazo.db.PersistentMarker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test class, enhanced by the Enhancer before the tests run. The hooks count their calls.
 */
public class Person extends PersistentBase implements PersistentMarker {
	/**
	 * The counters are static, so they cover every instance in the JVM and go back to zero only
	 * through resetHooks.
	 */
	public static int firstSaves, saves, afterSaves, loads, deletes;

	private String name;
	private int age;
	/**
	 * A reference to another Person makes cycles possible, as in the self and mutual friends that
	 * the tests use.
	 */
	private Person friend;
	private Date born;
	/**
	 * A raw List, so tests can put any element, including a Person, into the tags.
	 */
	private List tags = new ArrayList();
	private Map props = new HashMap();

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public static void resetHooks() {
		firstSaves = saves = afterSaves = loads = deletes = 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Person getFriend() {
		return friend;
	}

	public void setFriend(Person friend) {
		this.friend = friend;
	}

	public Date getBorn() {
		return born;
	}

	public void setBorn(Date born) {
		this.born = born;
	}

	public List getTags() {
		return tags;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}

	public Map getProps() {
		return props;
	}

	/**
	 * name:BTREE asks for an index on name, which SaveTest finds as name_index.
	 */
	public String[] getIndexes() {
		return new String[] { "name:BTREE" };
	}

	public void onBeforeFirstSave() {
		firstSaves++;
	}

	public void onBeforeSave() {
		saves++;
	}

	public void onAfterSave() {
		afterSaves++;
	}

	/**
	 * loads counts only when name is non-null at this point; every Person the tests store has a
	 * name.
	 */
	public void onAfterLoad() {
		// reads a field, as a hook may
		if (name != null) {
			loads++;
		}
	}

	public void onAfterDelete() {
		deletes++;
	}
}
