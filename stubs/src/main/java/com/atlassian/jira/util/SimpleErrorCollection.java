// Stand-in for Jira's SimpleErrorCollection: a plain ErrorCollection that services fill in.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only field errors and plain messages, while Jira's SimpleErrorCollection also records
 * reasons (addReason, getReasons), which this stub lacks.
 */
public class SimpleErrorCollection implements ErrorCollection {
    private final Collection<String> errorMessages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    @Override
    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }

    @Override
    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }

    @Override
    public String toString() {
        return "Errors: " + errors + ", messages: " + errorMessages;
    }
}
