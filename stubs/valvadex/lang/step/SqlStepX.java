// Stand-in of the valvadex agent: a SQL step of a transaction's profile.
package valvadex.lang.step;

import valvadex.agent.stat.StatError;

public class SqlStepX {
    public int hash;
    public String dbc;
    public String sql;
    public String param;
    public int elapsed;
    public int error;

    public String toString() {
        return "sql: " + sql + " | param: " + param + " | dbc: " + dbc + " | " + elapsed + " ms"
                + (error == 0 ? "" : " | error: " + StatError.getInstance().getText(error));
    }
}
