/*
 * Posts an init form to a fixed endpoint and reads a vote interval from the JSON reply.
 * requestInit builds a new client for each call and returns either the response body or the string
 * "error". parseVoteInterval cannot parse "error" as JSON, so that case yields its default of 3.
 */
package eu.garvivik.flashlight;

import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Mutable, so each request goes to whatever value this holds at call time.
     */
    public static String baseUrl="https://www.service.example/api/flashlight/";

    // Sends the init form request and returns the response body, or "error" on failure.
    public static String requestInit(String ccode, String appCode)
    {
        OkHttpClient.Builder build = new OkHttpClient.Builder();
        build.connectTimeout(10, TimeUnit.SECONDS);
        build.writeTimeout(10, TimeUnit.SECONDS);
        build.readTimeout(10, TimeUnit.SECONDS);
        // Together with the 10-second limits above, a dropped connection may be retried before the
        // call fails.
        build.retryOnConnectionFailure(true);
        OkHttpClient client = build.build();

        FormBody.Builder postBody = new FormBody.Builder();
        postBody.add("action", "init");
        postBody.add("ccode", ccode);
        postBody.add("version", appCode);
        FormBody formBody = postBody.build();

        Request.Builder request = new Request.Builder();
        request.url(baseUrl);
        request.post(formBody);
        Request req = request.build();

        try {
            Response response = client.newCall(req).execute();
            // The body is read before the status check, so the body of a non-200 reply is consumed
            // and then discarded.
            String result = response.body().string();
            // A 500 reply, or a 200 with an empty body, falls through to "error".
            if (response.code() == 200 && !TextUtils.isEmpty(result)) {
                return result;
            }
        }catch (IOException ie){}

        return "error";
    }

    public static int parseVoteInterval(String data)
    {
        int interval = 3;
        try {
            JSONObject jsonObject = new JSONObject(data);

            // A missing key or a JSON null keeps 3. For example, {"voteinterval":5} gives 5 and {}
            // gives 3, while "error" or a non-numeric value throws and also gives 3.
            if(!jsonObject.isNull("voteinterval"))
                interval = jsonObject.getInt("voteinterval");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return interval;
    }
}
