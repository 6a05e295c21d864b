// Stand-in of the valvadex agent: one traced transaction and its profile, the steps recorded in order.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public class TraceContext {
    public final long txid;
    public SqlStepX rs_async_sql;
    public volatile Thread thread;
    public final List<Object> profile = Collections.synchronizedList(new ArrayList<Object>());

    public TraceContext(long txid) {
        this.txid = txid;
    }
}
