/*
 * Connects with settings from the PG* environment variables, falling back to local defaults. Runs
 * four statements in order under one started transaction, prints each value they emit, and then
 * prints the profile steps recorded for that txid. main never attaches the transaction to its
 * thread, so the only link to the driver is the WTP-TXID key in the Reactor Context.
 */
package valvadex.r2dbc.postgresql_0_8_6;

import io.r2dbc.postgresql.PostgresqlConnectionConfiguration;
import io.r2dbc.postgresql.PostgresqlConnectionFactory;
import io.r2dbc.postgresql.api.PostgresqlConnection;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

// 예제: 에이전트(-javaagent) 아래에서 SQL 을 실행하고 트랜잭션의 프로파일을 출력한다
public class Example {

    static Mono<PostgresqlConnection> connect() {
        return new PostgresqlConnectionFactory(PostgresqlConnectionConfiguration.builder()
                .host(env("PGHOST", "localhost"))
                .port(Integer.parseInt(env("PGPORT", "5432")))
                .database(env("PGDATABASE", "postgres"))
                .username(env("PGUSER", "postgres"))
                .password(env("PGPASSWORD", "postgres"))
                .build()).create();
    }

    /**
     * Only an unset variable takes the default; a value that is set, even an empty one, is passed
     * through as is.
     */
    private static String env(String name, String def) {
        String value = System.getenv(name);
        return value == null ? def : value;
    }

    public static void main(String[] args) {
        PostgresqlConnection conn = connect().block();
        TraceContext ctx = TraceContextManager.start();
        // concat subscribes to each statement only after the previous one completes, so the temp
        // table exists before the insert and the select. The insert binds (1, one) and (2, null),
        // so the select prints 1=one and 2=null. The last statement fails, and onErrorResume turns
        // that into an empty result so that blockLast returns.
        Flux.<Object>concat(
                conn.createStatement("CREATE TEMP TABLE item (id int, name text)").execute()
                        .flatMap(result -> result.getRowsUpdated()),
                conn.createStatement("INSERT INTO item VALUES ($1, $2), ($3, $4)")
                        .bind(0, 1).bind(1, "one").bind(2, 2).bindNull(3, String.class).execute()
                        .flatMap(result -> result.getRowsUpdated()),
                conn.createStatement("SELECT id, name FROM item WHERE id >= $1").bind(0, 1).execute()
                        .flatMap(result -> result.map((row, meta) -> row.get("id") + "=" + row.get("name"))),
                conn.createStatement("SELECT * FROM no_such_table").execute()
                        .flatMap(result -> result.map((row, meta) -> row.get(0)))
                        .onErrorResume(e -> Mono.empty()))
                .contextWrite(Context.of("WTP-TXID", ctx.txid))
                .doOnNext(value -> System.out.println("result: " + value))
                .blockLast();
        TraceContextManager.end(ctx);
        conn.close().block();

        System.out.println("profile of txid " + ctx.txid + ":");
        for (Object step : ctx.profile) {
            System.out.println("  " + step);
        }
    }
}
