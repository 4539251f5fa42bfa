/*
 * Holds a list of Account entries; list() returns the stored list itself, not a copy.
 */
package io.gallero.shoeboxed.entity.container;

import io.gallero.shoeboxed.entity.Account;

import java.util.List;

public final class Accounts {

    private List<Account> accounts;

    Accounts() { }

    public List<Account> list() {
        return accounts;
    }
}
