// Stand-in of the valvadex agent: the rows fetched for a SQL step (by the SQL's hash).
package valvadex.lang.step;

public class FetchStep {
    public int sqlHash;
    public String dbc;
    public int count;
    public int elapsed;

    public String toString() {
        return "fetch: " + count + " rows | dbc: " + dbc + " | " + elapsed + " ms";
    }
}
