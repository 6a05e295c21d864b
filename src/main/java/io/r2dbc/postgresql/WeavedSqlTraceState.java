package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;

// execute() 한 번의 추적 상태 — reactive 체인의 콜백들이 공유
final class WeavedSqlTraceState {

    long nanoStart;

    ConnectionResources resources;

    TraceContext previous;

    TraceContext ctx;

    String dbc;

    boolean emitted;

    Throwable error;

    // 체인이 스레드를 옮겨 다니므로, 지금 실행 중인 스레드를 컨텍스트에 기록
    static void updateThread(TraceContext ctx) {
        // A null context is a no-op, so callers can pass it without checking.
        if (ctx != null) {
            ctx.thread = Thread.currentThread();
        }
    }
}
