/*
 * A category whose name is filled in from the API's JSON answer.
 */
package io.gallero.shoeboxed.entity;

public final class Category {

    private String name;

    Category() { }

    public String getName() {
        return name;
    }
}
