/*
 * Stand-in for the host platform's operation result: success, and every message with the record
 * it belongs to (null for a message of the whole operation).
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {
    private boolean success = true;
    private final List<Map.Entry<DynamicObject, String>> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return messages.stream().map(Map.Entry::getValue).collect(Collectors.joining("; "));
    }

    /** Adds a message for a record (or the whole operation) and marks the result failed. */
    public void addError(DynamicObject record, String message) {
        success = false;
        messages.add(new java.util.AbstractMap.SimpleEntry<>(record, message));
    }

    public List<Map.Entry<DynamicObject, String>> getMessages() {
        return messages;
    }
}
