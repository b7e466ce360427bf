// Stand-in of the platform's text encrypter: URL-safe Base64 of the text's UTF-8 bytes.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    public static String encode(String text) {
        return text == null ? null : Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
