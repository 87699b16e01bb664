/*
 * Constructs a Skala SDK client on a background thread, passing it the caller's context and
 * identifier, a fixed endpoint URL and a JSON config that sets the update method to POST.
 * Exceptions are printed, not rethrown, so callers get no failure signal.
 */
package skala.manager;

import android.content.Context;

import com.skala.sdk.SkalaSdk;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SkalaManager extends CordovaActivity {



    public void MakeSkalaRequest(final String pinpointID, final Context context){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String skalaUrl = "https://courier.example/skala";
                    JSONObject config = new JSONObject();
                    try{
                        config.put("updateMethod", "POST");
                    }catch (JSONException jsonException){
                        jsonException.printStackTrace();
                    }

                    new SkalaSdk(context,pinpointID,skalaUrl, config);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(runnable);
        // Returns at once; the SDK object is built later on the new thread.
        thread.start();

    }


}
