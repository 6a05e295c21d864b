/*
 * Records a SQL trace step for each extended (parameterized) statement execution. bind and
 * bindNull build a comma-joined text of bound values in _params_. execute wraps the Flux from
 * OriginMethod.call(): on the first signal whose Reactor context holds a trace context under
 * "WTP-TXID", it attaches that context to the thread. Each emitted result records a step with
 * elapsed milliseconds, the normalized SQL and the parameter text, and leaves it in rs_async_sql
 * for PostgresqlResult to take. doFinally restores the thread's earlier context, and every tracing
 * step swallows its own throwables.
 */
package io.r2dbc.postgresql;

import io.r2dbc.postgresql.client.Client;
import io.r2dbc.postgresql.client.WeaveClientAccess;

import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_8_6.WeaveConf;

@Weaving
final class ExtendedQueryPostgresqlStatement {

    /**
     * Used in execute to get the client and database name from which the dbc value passed to TxSql
     * is built.
     */
    ConnectionResources resources;

    String sql;

    /**
     * Bound values as comma-separated text, created lazily and set back to null by execute so the
     * next execution starts empty. Values are appended in call order, not by index: bind(1, "b")
     * then bind(0, "a") gives "b,a".
     */
    StringBuilder _params_;

    // bind(int, Object) — accumulate parameters
    public ExtendedQueryPostgresqlStatement bind(int index, Object value) {
        // Any failure while capturing the value is swallowed, so the call result is still
        // returned.
        try {
            if (WeaveConf.trace_r2dbc_postgresql_enabled) {
                if (_params_ == null) {
                    _params_ = new StringBuilder();
                }
                // The separator goes before every value except the first, so binding 5 then "x"
                // gives "5,x".
                if (_params_.length() > 0) {
                    _params_.append(',');
                }
                // StringBuilder.append(Object) uses String.valueOf, so a null value shows as the
                // text null.
                _params_.append(value);
            }
        } catch (Throwable e) {
        }
        // The cast result of OriginMethod.call() is returned whether or not tracing is enabled.
        return (ExtendedQueryPostgresqlStatement) OriginMethod.call();
    }

    // bindNull(int, Class) — accumulate null parameter
    public ExtendedQueryPostgresqlStatement bindNull(int index, Class type) {
        try {
            if (WeaveConf.trace_r2dbc_postgresql_enabled) {
                if (_params_ == null) {
                    _params_ = new StringBuilder();
                }
                if (_params_.length() > 0) {
                    _params_.append(',');
                }
                // A null binding is written as the literal text null, the same text bind produces
                // for a null value.
                _params_.append("null");
            }
        } catch (Throwable e) {
        }
        return (ExtendedQueryPostgresqlStatement) OriginMethod.call();
    }

    // execute() — SQL 추적
    public Flux<io.r2dbc.postgresql.api.PostgresqlResult> execute() {
        // The start time is taken before OriginMethod.call(), so elapsed time includes building
        // the Flux as well as running it.
        long nanoStart = System.nanoTime();
        Flux<io.r2dbc.postgresql.api.PostgresqlResult> out = (Flux<io.r2dbc.postgresql.api.PostgresqlResult>) OriginMethod.call();
        try {
            // Per-execution state shared by every operator below; it is final so the anonymous
            // class and the lambdas can capture it.
            final WeavedSqlTraceState sqlState = new WeavedSqlTraceState();
            sqlState.nanoStart = nanoStart;
            sqlState.resources = this.resources;

            if (!WeaveConf.trace_r2dbc_postgresql_enabled) return out;
            String rawSql = this.sql;
            // Skipped internal queries still clear _params_, so their bindings are not prefixed to
            // the next traced execution's parameter text.
            if (WeaveConf.trace_r2dbc_postgresql_skip_internal_sql && checkInternalSql(rawSql)) {
                this._params_ = null;
                return out;
            }
            // Unless raw SQL is configured, $n placeholders become ?, so "WHERE id = $12" is
            // recorded as "WHERE id = ?".
            String normalizedSql = WeaveConf.trace_r2dbc_postgresql_sql_raw_enabled ? rawSql : normalizeParams(rawSql);
            // The parameter text is read now, before it is cleared, because the lambdas below run
            // later when the Flux is subscribed.
            String param = (this._params_ != null) ? this._params_.toString() : null;
            this._params_ = null;

            return out.doOnEach(new Consumer<Signal<io.r2dbc.postgresql.api.PostgresqlResult>>() {
                @Override
                public void accept(Signal<io.r2dbc.postgresql.api.PostgresqlResult> signal) {
                    try {
                        // The context is resolved once: after the first signal that yields a trace
                        // context, later signals return at once.
                        if (sqlState.ctx != null) return;
                        // The Reactor context entry may be the TraceContext itself or a Long id
                        // looked up through TraceContextManager; any other type leaves rctx null.
                        Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
                        TraceContext rctx = null;
                        if (val instanceof TraceContext) {
                            rctx = (TraceContext) val;
                        } else if (val instanceof Long) {
                            rctx = TraceContextManager.getContext((Long) val);
                        }
                        if (rctx != null) {
                            sqlState.ctx = rctx;
                            if (sqlState.resources != null) {
                                Client client = sqlState.resources.getClient();
                                String db = null;
                                try {
                                    // A failure reading the database name is ignored, and getDBC
                                    // then receives a null db.
                                    db = sqlState.resources.getConfiguration().getDatabase();
                                } catch (Throwable _t) {
                                }
                                sqlState.dbc = WeaveClientAccess.getDBC(client, db);
                            }
                            // The thread's current local context is saved so doFinally can
                            // reattach it rather than simply detaching.
                            sqlState.previous = TraceContextManager.getLocalContext();
                            TraceContextManager.attach(rctx);
                            WeavedSqlTraceState.updateThread(rctx);
                        } else if (WeaveConf.debug_r2dbc_postgresql_enabled) {
                            Logger.println("r2dbc-pg", "ctx=null thread=" + Thread.currentThread().getName() + " sql=" + rawSql);
                        }
                    } catch (Throwable _t) {
                    }
                }
            }).doOnNext(result -> {
                try {
                    if (sqlState.ctx != null) {
                        WeavedSqlTraceState.updateThread(sqlState.ctx);
                        // emitted tells doFinally that a step was already recorded, so it does not
                        // record the no-result step.
                        sqlState.emitted = true;
                        // Nanoseconds become whole milliseconds by integer division, so 2,999,999
                        // ns gives 2.
                        int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000L);
                        // A step with no error is recorded for every emitted result, and the
                        // latest one is left in rs_async_sql for PostgresqlResult.map or
                        // getRowsUpdated to take.
                        SqlStepX step = TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param, elapsed, (Throwable) null);
                        sqlState.ctx.rs_async_sql = step;
                    }
                } catch (Throwable _t) {
                }
            }).doOnError(thr -> {
                // The error is only stored here; doFinally reports it when no result was emitted.
                sqlState.error = thr;
            }).doFinally(signalType -> {
                try {
                    // With no emitted result (empty completion, error or cancel), one step is
                    // recorded with any stored error, and rs_async_sql is cleared because no
                    // result will take it.
                    if (sqlState.ctx != null && !sqlState.emitted) {
                        WeavedSqlTraceState.updateThread(sqlState.ctx);
                        int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000L);
                        TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param, elapsed, sqlState.error);
                        sqlState.ctx.rs_async_sql = null;
                    }
                    // The thread context is restored only if this pipeline attached one in
                    // doOnEach.
                    if (sqlState.ctx != null) {
                        if (sqlState.previous != null) {
                            TraceContextManager.attach(sqlState.previous);
                            WeavedSqlTraceState.updateThread(sqlState.previous);
                        } else {
                            TraceContextManager.detach();
                        }
                    }
                } catch (Throwable _t) {
                }
            });
        } catch (Throwable t) {
            // The failure is logged only while the shared errorCount, decremented on each such
            // failure, was still non-negative; the undecorated Flux is returned.
            if (WeaveConf.errorCount-- >= 0) {
                Logger.println("r2dbc-pg", t);
            }
            return out;
        }
    }

    /**
     * Null, exactly "SELECT 1", and SQL starting with "SHOW " or "SELECT oid" count as internal.
     * Matching is case-sensitive, so "select 1" is still traced.
     */
    private static boolean checkInternalSql(String sql) {
        if (sql == null) return true;
        if ("SELECT 1".equals(sql)) return true;
        if (sql.startsWith("SHOW ")) return true;
        if (sql.startsWith("SELECT oid")) return true;
        return false;
    }

    /**
     * Replaces each $ followed by a digit from 1 to 9, plus any further digits, with one ?. A $
     * followed by anything else, such as $0 or $a, is copied unchanged, so "$1,$23" becomes "?,?".
     */
    private static String normalizeParams(String sql) {
        if (sql == null) return null;
        int idx = sql.indexOf('$');
        // SQL with no $ at all is returned as is, without copying.
        if (idx < 0) return sql;
        StringBuilder sb = new StringBuilder(sql.length());
        int len = sql.length();
        for (int i = 0; i < len; i++) {
            char ch = sql.charAt(i);
            if (ch == '$' && i + 1 < len && sql.charAt(i + 1) >= '1' && sql.charAt(i + 1) <= '9') {
                sb.append('?');
                // Skips the first digit; the inner loop then consumes the remaining digits, so the
                // for-loop increment lands on the character after the placeholder.
                i++;
                while (i + 1 < len && sql.charAt(i + 1) >= '0' && sql.charAt(i + 1) <= '9') {
                    i++;
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
