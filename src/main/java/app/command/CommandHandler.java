/*
 * Contract for a text command handler: accepts filters, execute runs.
 */
package app.command;

import android.content.Context;

public interface CommandHandler {
    void execute(Context context, String sender, String command);

    boolean accepts(String text);
}
