package eu.garvivik.flashlight;

import android.text.TextUtils;

import d.b0;
import d.q;
import d.w;
import d.z;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ApiClient {

    public static String baseUrl="https://www.service.example/api/flashlight/";

    // Sends the init form request and returns the response body, or "error" on failure.
    public static String requestInit(String ccode, String appCode)
    {
        w.b_2 build = new w.b_2();
        build.b(10, TimeUnit.SECONDS);
        build.e(10, TimeUnit.SECONDS);
        build.c(10, TimeUnit.SECONDS);
        build.d(true);
        w client = build.a();

        q.a_2 Postbody = new q.a_2();
        Postbody.a("action", "init");
        Postbody.a("ccode", ccode);
        Postbody.a("version", appCode);
        q formBody = Postbody.b();

        z.a_2 request = new z.a_2();
        request.g(baseUrl);
        request.e(formBody);
        z req = request.a();

        try {
            b0 response = client.u(req).q();
            String result = response.d().J().toString();
            if (response.q() == 200 && !TextUtils.isEmpty(result)) {
                return result;
            }
        }catch (IOException ie){}

        // Callers get this literal string rather than null, so they must check for it before
        // parsing.
        return "error";
    }

    /**
     * Reads "voteinterval" from a JSON reply and keeps 3 when the key is absent or null, or when
     * data is not valid JSON, which includes the "error" string from requestInit.
     */
    public static int parseVoteInterval(String data)
    {
        int interval = 3;
        try {
            JSONObject jsonObject = new JSONObject(data);

            if(!jsonObject.isNull("voteinterval"))
                interval = jsonObject.getInt("voteinterval");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return interval;
    }
}
