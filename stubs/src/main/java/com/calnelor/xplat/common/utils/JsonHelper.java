package com.calnelor.xplat.common.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Stand-in for the maker's JSON helper library, which no registry serves. It offers only the
 * members this project calls, and hands the JSON work on to Jackson: $obj($t(key, $p(value)), ...)
 * builds an object whose toString() is its JSON text.
 */
public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    /** A plain value as a JSON node. */
    public static JsonNode $p(Object value) {
        return MAPPER.valueToTree(value);
    }

    /** A key with its value, one field of an object. */
    public static Map.Entry<String, JsonNode> $t(String key, JsonNode value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /** An object of the given fields, in their order. */
    @SafeVarargs
    public static ObjectNode $obj(Map.Entry<String, JsonNode>... fields) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<String, JsonNode> field : fields) {
            node.set(field.getKey(), field.getValue());
        }
        return node;
    }
}
