/*
 * Holds a named, numbered group of integer values together with a separate total, and exposes the
 * id and name through NamedItem.
 */
package ee.almemex.models;

import ee.almemex.util.NamedItem;

import java.util.ArrayList;

public class Batch implements NamedItem {

    private Integer id;
    private String name;
    private Integer total;
    private ArrayList<Integer> values;

    /**
     * Creates the list on first use, so getValues returns null until addValue or setValues has
     * run.
     */
    public void addValue(int value) {
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(value);
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    /**
     * The total is stored exactly as given; nothing here derives it from the values list.
     */
    public Integer getTotal() {
        return total;
    }

    public void setValues(ArrayList<Integer> values) {
        this.values = values;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Unboxes the Integer id, so setId must run first or this throws NullPointerException.
     */
    @Override
    public int getId() {
        return id;
    }
}
