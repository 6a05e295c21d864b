// Stand-in of the valvadex agent: the agent's log, on standard output.
package valvadex.agent;

public class Logger {
    public static void println(String id, Object message) {
        if (message instanceof Throwable) {
            System.out.print("[" + id + "] ");
            ((Throwable) message).printStackTrace(System.out);
        } else {
            System.out.println("[" + id + "] " + message);
        }
    }
}
