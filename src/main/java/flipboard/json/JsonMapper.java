package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

public final class JsonMapper {

    static final Gson gson = new Gson();

    /**
     * @return the parsed object, or null when the content does not parse
     */
    public static <T> T fromJson(byte[] content, Class<T> type) {
        try {
            return gson.fromJson(new String(content, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
