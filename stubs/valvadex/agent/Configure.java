// Stand-in of the valvadex agent: its configuration, a properties file named by the system property valvadex.config.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure instance = new Configure();

    public final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private volatile Properties properties;

    private Configure() {
        load();
    }

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    public void reload() {
        load();
        ConfObserver.run();
    }

    private void load() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            // no file: every key takes its default
        }
        properties = p;
    }
}
