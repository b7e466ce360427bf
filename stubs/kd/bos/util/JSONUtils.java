// Stand-in of the platform's JSON helper on fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> cls) throws IOException {
        try {
            return JSON.parseObject(json, cls);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
