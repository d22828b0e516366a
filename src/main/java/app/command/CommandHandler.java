package app.command;

import android.content.Context;

public interface CommandHandler {
    void execute(Context context, String str, String str2);

    boolean accepts(String str);
}
