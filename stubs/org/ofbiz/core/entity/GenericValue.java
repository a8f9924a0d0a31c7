// Stand-in for Jira's API.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

public class GenericValue {

    public GenericDelegator internalDelegator;

    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(GenericDelegator delegator, String entityName, Map<String, ?> fields) {
        this.internalDelegator = delegator;
        this.entityName = entityName;
        this.fields = new HashMap<String, Object>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        // Unknown field names give null here; OfBiz throws IllegalArgumentException for a name the
        // entity model lacks.
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
