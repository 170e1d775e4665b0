/*
 * Stand-in for the cloud-game host (the player's side of a cloud game; not to be had here). It
 * attaches to the message SDK stand-in as the host peer and answers, a moment later on the main
 * thread, each game message that carries a msgid: {"msgid","msgKey","msgResponseContent"} with the
 * request's msgRequestContent as the response. It pays nothing: a payment request ({"payInfo"})
 * gets no answer, so the app's pay ends as its timeout says.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.cloudgame.lpmessage.LPMessageSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudGameHost {
    /** What the host received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static CloudGameHost attach() {
        final CloudGameHost host = new CloudGameHost();
        LPMessageSDK.attachHost(info -> host.onMessage(info.getPayload()));
        return host;
    }

    public void detach() {
        LPMessageSDK.attachHost(null);
    }

    private void onMessage(String payload) {
        received.add(payload);
        final JSONObject answer;
        try {
            JSONObject request = new JSONObject(payload);
            if (!request.has("msgid")) {
                return;
            }
            answer = new JSONObject().put("msgid", request.getString("msgid"))
                    .put("msgKey", request.optString("msgKey"))
                    .put("msgResponseContent", request.optString("msgRequestContent"));
        } catch (JSONException e) {
            return;
        }
        main.post(() -> LPMessageSDK.deliver(answer.toString()));
    }
}
