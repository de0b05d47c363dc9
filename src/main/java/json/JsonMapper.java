package json;

import com.google.gson.Gson;

/**
 * Turns objects into JSON text and back; Gson does the work.
 */
public final class JsonMapper {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public Object fromJson(Class<?> type, String text) {
        return gson.fromJson(text, type);
    }
}
