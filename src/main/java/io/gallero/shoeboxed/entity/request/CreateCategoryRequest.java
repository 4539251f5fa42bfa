/*
 * Request body naming a category to create; the name is fixed at construction.
 */
package io.gallero.shoeboxed.entity.request;

/**
 * Sent as {"name":"..."}.
 */
public final class CreateCategoryRequest {

    private final String name;

    public CreateCategoryRequest(final String name) {
        this.name = name;
    }
}
