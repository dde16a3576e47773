// Stand-in for the outside library class at.letto.tools.JSON (not available here).
package at.letto.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** JSON conversion with Jackson; errors give null. */
public class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String objToJson(Object o) {
        try { return MAPPER.writeValueAsString(o); } catch (Exception e) { return null; }
    }

    public static <T> T jsonToObj(String json, Class<T> cls) {
        try { return MAPPER.readValue(json, cls); } catch (Exception e) { return null; }
    }
}
