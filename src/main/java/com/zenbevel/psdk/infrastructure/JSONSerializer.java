/*
 * Provides one shared Gson instance for object serialization, plus a parser that turns a JSON
 * object into nested maps, lists and boxed values. All entry points are synchronized on the
 * singleton, so the Gson instance and the parser are used by one thread at a time. The generic
 * path walks the parsed tree recursively: objects become HashMaps through createMapFromJsonObject,
 * arrays become ArrayLists, and each leaf goes through getValueFromJsonElement.
 */
package com.zenbevel.psdk.infrastructure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONSerializer {

    private static JSONSerializer instance = null;

    public static synchronized JSONSerializer getInstance() {
        if (instance == null) {
            instance = new JSONSerializer();
        }

        return instance;
    }

    private Gson gson;

    private JsonParser jsonParser;

    private JSONSerializer() {
        // serializeNulls writes null fields as "name": null instead of leaving them out.
        gson = new GsonBuilder().serializeNulls().create();
        jsonParser = new JsonParser();
    }

    public synchronized String serializeToJSON(Object o) {
        return gson.toJson(o);
    }

    public synchronized Object deserializeFromJSON(String json, Class theClass)
            throws Exception {
        if (json == null) {
            return null;
        }

        return gson.fromJson(json, theClass);
    }

    public synchronized Map<String, Object> deserializeFromJSONToGenericCollection(String json)
            throws Exception {

        if (json == null) {
            return null;
        }

        // The top-level value must be a JSON object; an array or a primitive makes getAsJsonObject
        // throw.
        JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();

        return createMapFromJsonObject(jsonObject);
    }

    private Map<String, Object> createMapFromJsonObject(JsonObject jsonObject) {

        // A HashMap keeps none of the key order from the source text.
        Map<String, Object> map = new HashMap<String, Object>();

        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            map.put(entry.getKey(), getValueFromJsonElement(entry.getValue()));
        }

        return map;
    }

    private Object getValueFromJsonElement(JsonElement element) {

        if (element.isJsonObject())
            return createMapFromJsonObject(element.getAsJsonObject());

        if (element.isJsonArray()) {

            JsonArray array = element.getAsJsonArray();

            List<Object> list = new ArrayList<Object>(array.size());

            for (JsonElement arrayItemElement : array) {
                list.add(getValueFromJsonElement(arrayItemElement));
            }

            return list;
        }

        if (element.isJsonNull())
            return null;

        // the JSON primitive might be text, an integer, a decimal, or a Boolean

        JsonPrimitive primitive = element.getAsJsonPrimitive();

        if (primitive.isBoolean())
            return primitive.getAsBoolean();

        // The string check comes before number parsing, so a quoted "42" stays a String.
        if (primitive.isString())
            return primitive.getAsString();

        // Numbers try Long first and fall back to Double: 42 becomes Long 42, while 4.5, 1e3 or a
        // value beyond the long range fails Long.valueOf and becomes a Double.
        try {
            return Long.valueOf(primitive.getAsString());
        }
        catch(NumberFormatException ex) {
            return Double.valueOf(primitive.getAsString());
        }
    }

}
