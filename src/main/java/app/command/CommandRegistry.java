/*
 * Builds a static handler table at class load, keyed by integer id, and copies its values into a
 * list for iteration; it holds one handler under id -1.
 */
package app.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandRegistry {
    public static final List<CommandHandler> handlers = new ArrayList();
    public static final Map<Integer, CommandHandler> handlersById = new HashMap();

    static {
        handlersById.put(Integer.valueOf(-1), new SiplinkCommandHandler());
        for (CommandHandler commandExecutor : handlersById.values()) {
            handlers.add(commandExecutor);
        }
    }
}
