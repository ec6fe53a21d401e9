package demo;

import de.garsazo.db.PersistentBase;
import de.garsazo.db.PersistentMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent class of the example: ApplicationStarter enhances it while it loads, so its fields
 * load lazily and every write marks it dirty.
 */
public class Person extends PersistentBase implements PersistentMarker {
	private String name;
	private int age;
	private Person friend;
	private List<String> tags = new ArrayList<String>();
	private Map<String, String> props = new HashMap<String, String>();

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setFriend(Person friend) {
		this.friend = friend;
	}

	public List<String> getTags() {
		return tags;
	}

	public Map<String, String> getProps() {
		return props;
	}

	public String toString() {
		return name + " (" + age + ") friend=" + (friend == null ? "-" : friend.getName()) + " tags=" + tags + " props=" + props;
	}
}
