/*
 * Plain mutable holder for one result call: trace context, SQL step, start time, row count and
 * error.
 */
package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

// map()/getRowsUpdated() 한 번의 추적 상태
final class WeavedResultTraceState {

    TraceContext ctx;

    SqlStepX sqlStepX;

    long stime;

    int count;

    Throwable error;
}
