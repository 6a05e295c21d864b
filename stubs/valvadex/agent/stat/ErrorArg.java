// Stand-in of the valvadex agent: an error to count, with the transaction and SQL it came from.
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
    public Throwable exception;
    public String message;
    public long txid;
    public int sqlHash;

    public void setTraceCtx(TraceContext ctx) {
        txid = ctx.txid;
    }

    public void appendSql(int sqlHash) {
        this.sqlHash = sqlHash;
    }
}
