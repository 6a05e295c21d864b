// Stand-in of the valvadex agent: the placeholder that the weaver (valvadex.agent.Agent) replaces by a call of the driver's original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("not woven: run under -javaagent");
    }
}
