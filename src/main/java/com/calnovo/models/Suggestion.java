package com.calnovo.models;

/**
 * One autocomplete prediction: the text shown for it and the reference (place id) that fetches
 * its details.
 */
public class Suggestion {

    private final String description;
    private final String reference;

    public Suggestion(String description, String reference) {
        this.description = description;
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
