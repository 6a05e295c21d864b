// Stand-in of the valvadex agent: appends SQL and fetch steps to a transaction's profile.
package valvadex.agent.api.trace;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.FetchStep;
import valvadex.lang.step.SqlStepX;

public class TxSql {
    public static SqlStepX sql(TraceContext ctx, String dbc, String sql, String param, int elapsed, Throwable thr) {
        SqlStepX step = new SqlStepX();
        step.hash = sql == null ? 0 : sql.hashCode();
        step.dbc = dbc;
        step.sql = sql;
        step.param = param;
        step.elapsed = elapsed;
        if (thr != null) {
            ErrorArg arg = new ErrorArg();
            arg.exception = thr;
            arg.message = thr.getMessage();
            arg.setTraceCtx(ctx);
            arg.appendSql(step.hash);
            step.error = StatError.getInstance().addError(arg);
        }
        ctx.profile.add(step);
        return step;
    }

    public static void fetch(TraceContext ctx, String dbc, int sqlHash, int count, int elapsed) {
        FetchStep step = new FetchStep();
        step.sqlHash = sqlHash;
        step.dbc = dbc;
        step.count = count;
        step.elapsed = elapsed;
        ctx.profile.add(step);
    }
}
