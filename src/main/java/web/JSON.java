/*
 * Encodes any object to JSON with one shared Gson whose hierarchy adapter writes every Jsonizable,
 * subclasses included, as the serialization of its toJsonObject() value, so Jsonizable values
 * nested inside are converted too.
 */
package web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JSON {
    private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(Jsonizable.class, new JsonSerializer<Jsonizable>() {
        @Override
        public JsonElement serialize(Jsonizable src, Type type, JsonSerializationContext context) {
            return context.serialize(src.toJsonObject());
        }
    }).create();

    public static String encode(Object object) {
        return GSON.toJson(object);
    }
}
