// Stand-in of the platform's properties reader: loads getConfigFileName() through getClassLoader() on each read.
package kd.bos.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {
    protected abstract String getConfigFileName();

    protected ClassLoader getClassLoader() {
        return AbstractPropertyReader.class.getClassLoader();
    }

    public String getProperty(String key) {
        Properties props = new Properties();
        try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
            if (in == null) {
                return null;
            }
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return props.getProperty(key);
    }
}
