/*
 * An account whose id is filled in from the API's JSON answer.
 */
package io.gallero.shoeboxed.entity;

public final class Account {

    private long id;

    Account() { }

    public long getId() {
        return id;
    }
}
