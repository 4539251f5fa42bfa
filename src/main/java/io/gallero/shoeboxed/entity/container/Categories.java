/*
 * Holds a list of Category entries; list() hands back the stored list itself rather than a copy.
 */
package io.gallero.shoeboxed.entity.container;

import io.gallero.shoeboxed.entity.Category;

import java.util.List;

public final class Categories {

    private List<Category> categories;

    Categories() { }

    public List<Category> list() {
        return categories;
    }
}
