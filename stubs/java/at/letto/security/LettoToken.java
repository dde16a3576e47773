// Stand-in for the outside library class at.letto.security.LettoToken (not available here).
package at.letto.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

/** An HS256 JWT: claims sub, school, idUser, roles, sprache, exp (seconds). */
@Getter
public class LettoToken implements Serializable {
    private static final ObjectMapper M = new ObjectMapper();
    private final String token;
    private String username, school, sprache;
    private Integer idUser;
    private List<String> roles = new ArrayList<>();
    private Date expirationDate = new Date(0);
    private boolean signatureOk;

    public LettoToken(String jwt, String secret) {
        this.token = jwt;
        try {
            String[] p = jwt.split("\\.");
            signatureOk = MessageDigest.isEqual(sign(p[0] + "." + p[1], secret).getBytes(), p[2].getBytes());
            Map<?, ?> c = M.readValue(Base64.getUrlDecoder().decode(p[1]), Map.class);
            username = (String) c.get("sub");
            school = (String) c.get("school");
            sprache = (String) c.get("sprache");
            idUser = c.get("idUser") == null ? null : ((Number) c.get("idUser")).intValue();
            if (c.get("roles") instanceof List<?> r) r.forEach(x -> roles.add(String.valueOf(x)));
            expirationDate = new Date(((Number) c.get("exp")).longValue() * 1000);
        } catch (Exception e) {
            signatureOk = false;
        }
    }

    /** Builds and signs a token that is valid for the given number of seconds. */
    public static LettoToken create(String user, String school, int idUser, List<String> roles, String sprache, long seconds, String secret) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("sub", user);
        c.put("school", school);
        c.put("idUser", idUser);
        c.put("roles", roles);
        c.put("sprache", sprache);
        c.put("exp", System.currentTimeMillis() / 1000 + seconds);
        try {
            Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
            String s = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b.encodeToString(M.writeValueAsBytes(c));
            return new LettoToken(s + "." + sign(s, secret), secret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public boolean isValid() { return signatureOk && expirationDate.after(new Date()); }
    public boolean isStudent() { return roles.contains("student"); }
    public boolean isTeacher() { return roles.contains("teacher"); }
}
