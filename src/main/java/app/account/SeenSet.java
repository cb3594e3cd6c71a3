/*
 * Holds one shared in-memory set of strings, which is lost when the process ends. getInstance
 * returns null until init has run.
 */
package app.account;

import java.util.HashSet;

public class SeenSet {
	protected HashSet<String> values;
	protected static SeenSet instance;

	protected SeenSet() {
		values = new HashSet<String>();
	}

	public static void init() {
		if (instance == null) {
			instance = new SeenSet();
		}
	}

	public void add(String item) {
		values.add(item);
	}

	public boolean contains(String item) {
		return values.contains(item);
	}

	public static SeenSet getInstance() {
		return instance;
	}
}
