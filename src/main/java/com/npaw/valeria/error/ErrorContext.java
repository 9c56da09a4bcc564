package com.npaw.valeria.error;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the context that every ValeriaError carries: the component that raised it, when the
 * context was made, and the component's own details from getContextData().
 */
public abstract class ErrorContext {

    protected final String sourceComponent;

    /**
     * Milliseconds since the epoch when this context was made.
     */
    protected final long timestamp;

    public ErrorContext(String sourceComponent) {
        this.sourceComponent = sourceComponent;
        this.timestamp = System.currentTimeMillis();
    }

    public abstract Map<String, Object> getContextData();

    /**
     * The context data as "key=value" pairs sorted by key, for example
     * "host=239.1.1.1, port=5004, ...".
     */
    public String getFormattedContext() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(getContextData()).entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFormattedContext();
    }
}
