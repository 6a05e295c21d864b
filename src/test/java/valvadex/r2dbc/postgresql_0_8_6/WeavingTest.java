/*
 * Drives the woven driver through one connection shared by the class. Each case runs inside
 * traced, which starts a fresh transaction, puts its txid in the Reactor Context and returns the
 * recorded profile, with the SQL step at index 0 and the fetch step at 1. The cases check the
 * normalized SQL, parameters and connection name, row counts, error texts, that a transaction
 * missing from the Context records nothing, and that rewriting the configuration file changes what
 * is recorded.
 */
package valvadex.r2dbc.postgresql_0_8_6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import io.r2dbc.postgresql.api.PostgresqlConnection;
import io.r2dbc.postgresql.api.PostgresqlResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.reactivestreams.Publisher;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.Context;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.FetchStep;
import valvadex.lang.step.SqlStepX;

// 에이전트(-javaagent)가 엮은 드라이버를 애플리케이션처럼 호출한다: PostgreSQL 이 localhost 에 있어야 한다
public class WeavingTest {

    /**
     * Opened in connect and closed in close, so no test may close it.
     */
    private static PostgresqlConnection conn;

    @BeforeClass
    public static void connect() {
        conn = Example.connect().block();
    }

    @AfterClass
    public static void close() {
        conn.close().block();
    }

    // runs the work inside a transaction whose txid is in the Reactor Context; returns its profile
    private static List<Object> traced(Function<PostgresqlConnection, Publisher<?>> work) {
        TraceContext ctx = TraceContextManager.start();
        TraceContextManager.attach(ctx); // the calling thread holds the transaction too
        // onErrorResume lets failing SQL such as division by zero or a missing table finish
        // normally, so its error step can still be checked.
        Flux.from(work.apply(conn)).contextWrite(Context.of("WTP-TXID", ctx.txid))
                .onErrorResume(e -> Flux.empty()).blockLast();
        TraceContextManager.detach();
        // the fetch step and errors are written in doFinally, just after the caller has the result: a round trip on
        // the connection's event-loop thread comes after it, and finds that thread left without the caller's context
        assertNull(conn.createStatement("SELECT 1").execute().flatMap(r -> r.getRowsUpdated())
                .filter(n -> TraceContextManager.getLocalContext() != null).blockLast());
        // The profile is returned only after the probe, so steps written in doFinally are already
        // in it.
        TraceContextManager.end(ctx);
        return ctx.profile;
    }

    private static Function<PostgresqlConnection, Publisher<?>> query(String sql) {
        // Each row is mapped to its first column, so the result goes through map and a fetch step
        // is expected after the SQL step.
        return c -> c.createStatement(sql).execute().flatMap(r -> r.map((row, meta) -> row.get(0)));
    }

    @Test
    public void extendedQueryRecordsNormalizedSqlParametersAndConnection() {
        List<Object> profile = traced(c -> c.createStatement("SELECT $1::int, $2::text, '$a'")
                .bind(0, 7).bindNull(1, String.class).execute().flatMap(r -> r.getRowsUpdated()));
        SqlStepX step = (SqlStepX) profile.get(0);
        // Both $1 and $2 become ?, while the $a inside the quoted literal stays as written.
        assertEquals("SELECT ?::int, ?::text, '$a'", step.sql);
        // Bound values are joined with commas, and the bound null appears as null.
        assertEquals("7,null", step.param);
        assertEquals("postgresql://localhost:5432/postgres", step.dbc);
    }

    @Test
    public void simpleQueryRecordsSqlAsWritten() {
        List<Object> profile = traced(query("SELECT 2 AS two"));
        // With nothing bound, the text is recorded unchanged.
        assertEquals("SELECT 2 AS two", ((SqlStepX) profile.get(0)).sql);
    }

    @Test
    public void mapCountsRowsAndRecordsErrors() throws Exception {
        List<Object> profile = traced(query("SELECT generate_series(1, 3)"));
        // generate_series(1, 3) yields three rows, each counted by map, so the fetch step holds 3.
        assertEquals(3, ((FetchStep) profile.get(1)).count);

        // map called after the statement's results were collected, on a thread with no local context
        List<Object> collected = traced(c -> c.createStatement("SELECT generate_series(1, 4)").execute().collectList()
                .publishOn(Schedulers.single()).flatMapMany(results -> results.get(0).map((row, meta) -> row.get(0))));
        // Here the fetch step is added from a thread with no local context and may arrive after
        // traced has returned, so the list is polled until it holds both steps.
        await(() -> collected.size() == 2);
        assertEquals(4, ((FetchStep) collected.get(1)).count);

        profile = traced(query("SELECT 1/0"));
        // The error id on the SQL step resolves through StatError to the exception class and
        // message.
        assertTrue(StatError.getInstance().getText(((SqlStepX) profile.get(0)).error).contains("division by zero"));
    }

    @Test
    public void getRowsUpdatedRecordsErrors() {
        List<Object> profile = traced(c -> c.createStatement("UPDATE no_such_table SET id = 1").execute()
                .flatMap(PostgresqlResult::getRowsUpdated));
        // The failure reaches getRowsUpdated rather than map, and it must still show up on the SQL
        // step.
        assertTrue(StatError.getInstance().getText(((SqlStepX) profile.get(0)).error).contains("no_such_table"));
    }

    @Test
    public void noTransactionInTheContextRecordsNothing() {
        TraceContext open = TraceContextManager.start();
        // The transaction is open but neither attached to this thread nor put in the Context, so
        // the query still returns 5 while the profile stays empty.
        assertEquals(Arrays.asList(5), Flux.from(query("SELECT 5").apply(conn)).collectList().block());
        TraceContextManager.end(open);
        assertTrue(open.profile.isEmpty());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart (about five seconds), then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    // the agent reloads the file when it changes, and WeaveConf's observer reads the options again
    private static void configure(String text, BooleanSupplier applied) throws Exception {
        // Replaces the whole file named by valvadex.config, so each call drops the options that
        // the previous call set.
        Files.write(Paths.get(System.getProperty("valvadex.config")), text.getBytes(StandardCharsets.UTF_8));
        await(applied);
    }

    @Test
    public void weaveConfFollowsTheConfigurationFile() throws Exception {
        try {
            configure("trace_r2dbc_postgresql_enabled=false", () -> !WeaveConf.trace_r2dbc_postgresql_enabled);
            // With tracing disabled, traced yields no steps at all.
            assertTrue(traced(query("SELECT 2")).isEmpty());

            configure("trace_r2dbc_postgresql_sql_raw_enabled=true", () -> WeaveConf.trace_r2dbc_postgresql_sql_raw_enabled);
            List<Object> profile = traced(c -> c.createStatement("SELECT $1::int").bind(0, 1).execute()
                    .flatMap(r -> r.map((row, meta) -> row.get(0))));
            // Raw SQL keeps $1 instead of replacing it with ?.
            assertEquals("SELECT $1::int", ((SqlStepX) profile.get(0)).sql);

            configure("trace_r2dbc_postgresql_fetch_enabled=false", () -> !WeaveConf.trace_r2dbc_postgresql_fetch_enabled);
            // With fetch disabled, only the SQL step remains, giving a size of 1.
            assertEquals(1, traced(query("SELECT 2")).size());

            configure("trace_r2dbc_postgresql_skip_internal_sql=false", () -> !WeaveConf.trace_r2dbc_postgresql_skip_internal_sql);
            // Once skipping is off, SELECT 1 is recorded like any other statement.
            assertEquals("SELECT 1", ((SqlStepX) traced(query("SELECT 1")).get(0)).sql);
        } finally {
            // An empty file restores every default; the wait checks two of them.
            configure("", () -> WeaveConf.trace_r2dbc_postgresql_skip_internal_sql && WeaveConf.trace_r2dbc_postgresql_fetch_enabled);
        }
        // With the defaults back, SELECT 1 is skipped again, leaving an empty profile.
        assertTrue(traced(query("SELECT 1")).isEmpty());
    }
}
