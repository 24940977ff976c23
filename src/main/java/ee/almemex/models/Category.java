/*
 * Holds a category's id, name and description; the constructor is the only place these fields are
 * set, and NamedItem exposes the id and name.
 */
package ee.almemex.models;

import ee.almemex.util.NamedItem;

import java.io.Serializable;

public class Category implements NamedItem, Serializable {

    private int id;
    private String name;
    private String description;

    public Category(int _id, String _name, String _description) {
        id = _id;
        name = _name;
        description = _description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }
}
