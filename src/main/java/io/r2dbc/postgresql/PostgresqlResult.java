/*
 * Completes the SQL trace started by the statements' execute methods. map and getRowsUpdated take
 * the SqlStepX that execute left in a TraceContext's rs_async_sql, clearing it so only one
 * consumer gets it, and wrap the result publisher. The wrapper captures any error and, in
 * doFinally, links it to the step through StatError. map also counts rows and, when fetch tracing
 * is enabled, reports the count and fetch time. Each method first looks for the step on the
 * thread's local context at call time. If there is none, it reads "WTP-TXID" from the subscriber's
 * Reactor context on the first signal.
 */
package io.r2dbc.postgresql;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_8_6.WeaveConf;

@Weaving
final class PostgresqlResult {

    // map(BiFunction) — SELECT 결과 매핑
    public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
        // The tracing operators are added on top of the Flux from OriginMethod.call(), so row
        // mapping itself is unchanged.
        Flux<T> out = (Flux<T>) OriginMethod.call();
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            SqlStepX sqlStepX = null;
            if (ctx != null) {
                // Taking the step and nulling rs_async_sql at once hands it to this result only; a
                // later map or getRowsUpdated on the same context finds nothing here.
                sqlStepX = ctx.rs_async_sql;
                ctx.rs_async_sql = null;
            }

            if (sqlStepX != null) {
                // execute()에서 SqlStepX 전달된 경우 — error/fetch + 스레드 bind
                final WeavedResultTraceState resultState = new WeavedResultTraceState();
                resultState.ctx = ctx;
                resultState.sqlStepX = sqlStepX;
                // The fetch timer starts when map is called, not on subscription, so the reported
                // fetch time includes any wait before subscribing.
                resultState.stime = System.nanoTime();

                return out.doOnNext(item -> {
                    // count is the number of mapped rows passed to TxSql.fetch; three rows give 3.
                    resultState.count++;
                }).doOnError(thr -> resultState.error = thr)
                .doFinally(signal -> {
                    try {
                        // doFinally runs on completion, error and cancel alike, so a cancelled map
                        // still reports a fetch with the rows counted so far.
                        WeavedSqlTraceState.updateThread(resultState.ctx);
                        if (resultState.error != null) {
                            ErrorArg arg = new ErrorArg();
                            arg.exception = resultState.error;
                            arg.message = resultState.error.getMessage();
                            arg.setTraceCtx(resultState.ctx);
                            arg.appendSql(resultState.sqlStepX.hash);
                            // The ErrorArg carries the step's hash to tie the error to that SQL,
                            // and the value from addError is stored on the step's error field.
                            resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                        }
                        if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
                            // Fetch time in whole milliseconds since map was called, truncated by
                            // integer division.
                            int ftime = (int) ((System.nanoTime() - resultState.stime) / 1000000L);
                            TxSql.fetch(resultState.ctx, resultState.sqlStepX.dbc, resultState.sqlStepX.hash, resultState.count, ftime);
                        }
                    } catch (Throwable _t) {}
                });
            }

            // fallback: 로컬 컨텍스트에 SqlStepX 없는 경우 — Reactor Context에서 조회
            final WeavedResultTraceState resultState = new WeavedResultTraceState();
            // Fallback path: ctx and the step stay null until a signal's Reactor context yields a
            // TraceContext, but the fetch timer still starts now.
            resultState.stime = System.nanoTime();

            return out.doOnEach(new Consumer<Signal<T>>() {
                @Override
                public void accept(Signal<T> signal) {
                    try {
                        // Only the first signal with a resolvable context is used; after that this
                        // returns at once.
                        if (resultState.ctx != null) return;
                        Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
                        TraceContext rctx = null;
                        if (val instanceof TraceContext) {
                            rctx = (TraceContext) val;
                        } else if (val instanceof Long) {
                            rctx = TraceContextManager.getContext((Long) val);
                        }
                        if (rctx != null) {
                            resultState.ctx = rctx;
                            // The step may still be null if that context holds none, and then
                            // doFinally records nothing.
                            resultState.sqlStepX = rctx.rs_async_sql;
                            rctx.rs_async_sql = null;
                        }
                    } catch (Throwable _t) {}
                }
            }).doOnNext(item -> {
                resultState.count++;
            }).doOnError(thr -> {
                resultState.error = thr;
            }).doFinally(signal -> {
                try {
                    // Both a context and a step are required, since errors and fetch counts are
                    // keyed by the step's hash and dbc.
                    if (resultState.ctx != null && resultState.sqlStepX != null) {
                        WeavedSqlTraceState.updateThread(resultState.ctx);
                        if (resultState.error != null) {
                            ErrorArg arg = new ErrorArg();
                            arg.exception = resultState.error;
                            arg.message = resultState.error.getMessage();
                            arg.setTraceCtx(resultState.ctx);
                            arg.appendSql(resultState.sqlStepX.hash);
                            resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                        }
                        if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
                            int ftime = (int) ((System.nanoTime() - resultState.stime) / 1000000L);
                            TxSql.fetch(resultState.ctx, resultState.sqlStepX.dbc, resultState.sqlStepX.hash, resultState.count, ftime);
                        }
                    }
                } catch (Throwable _t) {}
            });
        } catch (Throwable t) {
            // Any failure while wrapping returns the unwrapped Flux; logging is limited by the
            // shared errorCount.
            if (WeaveConf.errorCount-- >= 0) {
                Logger.println("r2dbc-pg", t);
            }
            return out;
        }
    }

    // getRowsUpdated() — DML 결과 추적
    public Mono<Integer> getRowsUpdated() {
        Mono<Integer> out = (Mono<Integer>) OriginMethod.call();
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            SqlStepX sqlStepX = null;
            if (ctx != null) {
                sqlStepX = ctx.rs_async_sql;
                ctx.rs_async_sql = null;
            }

            // Update path: only an error is linked to the step; no row count or fetch time is
            // reported.
            if (sqlStepX != null) {
                final WeavedResultTraceState resultState = new WeavedResultTraceState();
                resultState.ctx = ctx;
                resultState.sqlStepX = sqlStepX;

                return out.doOnError(thr -> resultState.error = thr)
                    .doFinally(signal -> {
                        try {
                            WeavedSqlTraceState.updateThread(resultState.ctx);
                            if (resultState.error != null) {
                                ErrorArg arg = new ErrorArg();
                                arg.exception = resultState.error;
                                arg.message = resultState.error.getMessage();
                                arg.setTraceCtx(resultState.ctx);
                                arg.appendSql(resultState.sqlStepX.hash);
                                resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                            }
                        } catch (Throwable _t) {}
                    });
            }

            // Fallback resolves the context from the Reactor context on the first signal, as in
            // map's fallback.
            final WeavedResultTraceState resultState = new WeavedResultTraceState();

            return out.doOnEach(new Consumer<Signal<Integer>>() {
                @Override
                public void accept(Signal<Integer> signal) {
                    try {
                        if (resultState.ctx != null) return;
                        Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
                        TraceContext rctx = null;
                        if (val instanceof TraceContext) {
                            rctx = (TraceContext) val;
                        } else if (val instanceof Long) {
                            rctx = TraceContextManager.getContext((Long) val);
                        }
                        if (rctx != null) {
                            resultState.ctx = rctx;
                            resultState.sqlStepX = rctx.rs_async_sql;
                            rctx.rs_async_sql = null;
                        }
                    } catch (Throwable _t) {}
                }
            }).doOnError(thr -> {
                resultState.error = thr;
            }).doFinally(signal -> {
                try {
                    // Unlike map's fallback, nothing is recorded unless an error occurred.
                    if (resultState.ctx != null && resultState.sqlStepX != null && resultState.error != null) {
                        ErrorArg arg = new ErrorArg();
                        arg.exception = resultState.error;
                        arg.message = resultState.error.getMessage();
                        arg.setTraceCtx(resultState.ctx);
                        arg.appendSql(resultState.sqlStepX.hash);
                        resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                    }
                } catch (Throwable _t) {}
            });
        } catch (Throwable t) {
            // Failures here are logged under the same shared errorCount limit, and the unwrapped
            // Mono is returned.
            if (WeaveConf.errorCount-- >= 0) {
                Logger.println("r2dbc-pg", t);
            }
            return out;
        }
    }
}
