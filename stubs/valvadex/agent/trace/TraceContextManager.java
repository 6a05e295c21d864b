// Stand-in of the valvadex agent: the open transactions by txid, and the one attached to each thread.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> open = new ConcurrentHashMap<>();
    private static final AtomicLong lastTxid = new AtomicLong(System.currentTimeMillis());

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return open.get(txid);
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }

    public static TraceContext start() {
        TraceContext ctx = new TraceContext(lastTxid.incrementAndGet());
        open.put(ctx.txid, ctx);
        return ctx;
    }

    public static void end(TraceContext ctx) {
        open.remove(ctx.txid);
    }
}
