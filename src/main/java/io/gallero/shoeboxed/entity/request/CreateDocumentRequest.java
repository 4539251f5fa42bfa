/*
 * Gathers the fields for creating a document through a chained Builder, then fixes them into final
 * fields of a request when build() is called.
 */
package io.gallero.shoeboxed.entity.request;

import io.gallero.shoeboxed.entity.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CreateDocumentRequest {

    private final List<String> categories;
    private final Document.ProcessingState processingState;
    private final Document.Type type;
    private final String notes;
    private final String city;

    CreateDocumentRequest(final Builder builder) {
        // Copies the builder's list, so categories appended after build() do not leak into this
        // request.
        this.categories = new ArrayList<>(builder.categories);
        this.processingState = builder.processingState;
        this.type = builder.type;
        this.notes = builder.notes;
        this.city = builder.city;
    }

    public static class Builder {

        private final List<String> categories = new ArrayList<>();
        /**
         * Defaults used unless processingState() or type() replaces them; notes and city stay null
         * if never set.
         */
        private Document.ProcessingState processingState = Document.ProcessingState.NEEDS_USER_PROCESSING;
        private Document.Type type = Document.Type.OTHER;
        private String notes;
        private String city;

        public Builder appendCategories(final Collection<String> categories) {
            // Adds in iteration order and keeps duplicates; a null collection throws
            // NullPointerException.
            this.categories.addAll(categories);
            return this;
        }

        public Builder appendCategory(final String category) {
            this.categories.add(category);
            return this;
        }

        public Builder processingState(final Document.ProcessingState state) {
            this.processingState = state;
            return this;
        }

        public Builder type(final Document.Type type) {
            this.type = type;
            return this;
        }

        public Builder notes(final String notes) {
            this.notes = notes;
            return this;
        }

        public Builder city(final String city) {
            this.city = city;
            return this;
        }

        /**
         * The builder stays usable after this call, so later calls yield separate requests
         * reflecting every change made so far.
         */
        public CreateDocumentRequest build() {
            return new CreateDocumentRequest(this);
        }
    }
}
