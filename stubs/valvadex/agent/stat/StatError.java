// Stand-in of the valvadex agent: counts errors by exception class and message; the id is that text's hash.
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatError {
    private static final StatError instance = new StatError();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> counts = new ConcurrentHashMap<>();

    public static StatError getInstance() {
        return instance;
    }

    public int addError(ErrorArg arg) {
        String text = arg.exception.getClass().getName() + ": " + arg.message;
        int id = text.hashCode();
        texts.put(id, text);
        counts.merge(id, 1, Integer::sum);
        return id;
    }

    public String getText(int id) {
        return texts.get(id) + " (" + counts.get(id) + "x)";
    }
}
