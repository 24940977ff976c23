/*
 * Fixed id and name pair implementing NamedItem, set only through the constructor.
 */
package ee.almemex.util;

public class SimpleNamedItem implements NamedItem {
	private String name;
	private int id;

	public SimpleNamedItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getId() {
		return this.id;
	}
}
