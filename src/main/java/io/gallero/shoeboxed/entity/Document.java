/*
 * A document whose id comes from JSON answers, with two one-constant enums.
 */
package io.gallero.shoeboxed.entity;

public final class Document {

    private String id;

    Document() { }

    public String getId() {
        return id;
    }

    public enum ProcessingState {
        NEEDS_USER_PROCESSING
    }

    public enum Type {
        OTHER
    }
}
