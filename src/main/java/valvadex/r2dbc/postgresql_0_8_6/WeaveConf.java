/*
 * Holds the r2dbc-postgresql tracing switches as static fields, filling them from the agent's
 * Configure when the class initializes and again whenever the Runnable registered with
 * ConfObserver under the plugin title runs.
 */
package valvadex.r2dbc.postgresql_0_8_6;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@r2dbc-postgresql-0.8.6";
    public static int errorCount = 30;

    /**
     * Field initializers run before the static block, and these values match the defaults passed
     * to getBoolean in config(), which overwrites them on class load.
     */
    public static boolean trace_r2dbc_postgresql_enabled = true;
    public static boolean trace_r2dbc_postgresql_sql_raw_enabled = false;
    public static boolean trace_r2dbc_postgresql_skip_internal_sql = true;
    public static boolean trace_r2dbc_postgresql_fetch_enabled = true;
    public static boolean debug_r2dbc_postgresql_enabled = false;

    static {
        // Loads settings now; the registered Runnable repeats this same load on each later
        // notification.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                WeaveConf.config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        // Each key's second argument is the default handed to getBoolean.
        trace_r2dbc_postgresql_enabled = conf.getBoolean("trace_r2dbc_postgresql_enabled", true);
        trace_r2dbc_postgresql_sql_raw_enabled = conf.getBoolean("trace_r2dbc_postgresql_sql_raw_enabled", false);
        trace_r2dbc_postgresql_skip_internal_sql = conf.getBoolean("trace_r2dbc_postgresql_skip_internal_sql", true);
        trace_r2dbc_postgresql_fetch_enabled = conf.getBoolean("trace_r2dbc_postgresql_fetch_enabled", true);
        debug_r2dbc_postgresql_enabled = conf.getBoolean("debug_r2dbc_postgresql_enabled", false);
    }
}
