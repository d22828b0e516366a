/*
 * Passes each received message's String obj, the token from PushTokenRegistrar's failed-upload
 * retry, to HttpRequestSender.send.
 */
package app.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import common.http.HttpRequestSender;

public final class RetryMessageHandler extends Handler {

    public RetryMessageHandler(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message message) {
        HttpRequestSender.send(true, null, (String) message.obj, "");
    }
}
