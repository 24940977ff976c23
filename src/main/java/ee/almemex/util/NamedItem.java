/*
 * Contract for items with a display name and an int id, plus a comparator that orders them by
 * name, ignoring case.
 */
package ee.almemex.util;

import java.util.Comparator;

public interface NamedItem {
	public String getName();
	public int getId();

	public static class NameComparator implements Comparator<NamedItem> {

		@Override
		public int compare(NamedItem item1, NamedItem item2) {
			return item1.getName().compareToIgnoreCase(item2.getName());
		}
	}
}
