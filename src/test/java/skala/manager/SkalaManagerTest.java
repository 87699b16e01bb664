/*
 * MakeSkalaRequest returns before the request is made, so the test polls the stub's requests list
 * for up to about 5 seconds. The stub records each request before connecting, so the test passes
 * even if the URL cannot be reached. The list is static and never cleared, so contains tolerates
 * entries left by other tests.
 */
package skala.manager;

import com.skala.sdk.SkalaSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkalaManagerTest {

    @Test
    public void sendsThePinpointIdToSkalaWithPost() throws InterruptedException {
        new SkalaManager().MakeSkalaRequest("pinpoint-42", RuntimeEnvironment.getApplication());

        String expected = "POST https://courier.example/skala pinpointID=pinpoint-42";
        for (int i = 0; i < 500 && !SkalaSdk.requests.contains(expected); i++) {
            Thread.sleep(10);
        }
        assertTrue(SkalaSdk.requests.toString(), SkalaSdk.requests.contains(expected));
    }
}
