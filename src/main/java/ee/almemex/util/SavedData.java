/*
 * Serializable holder for a label, three int fields and two string arrays.
 */
package ee.almemex.util;

import java.io.Serializable;

public class SavedData implements Serializable {
	public String label;
	public int count;
	public int group;
	public int type;
	public String[] names;
	public String[] tags;
}
