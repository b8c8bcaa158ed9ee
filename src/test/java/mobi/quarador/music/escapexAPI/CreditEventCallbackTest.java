/*
 * Checks how CreditEventCallback turns a Retrofit success body into a callback: DES-encrypted text
 * reaches onSuccess decrypted, a "fail" body reaches onSuccess with a fixed message, and text that
 * cannot be decoded reaches onFailure. The recorder appends prefixed strings to one list, so each
 * assertion checks both which path ran and in what order.
 */
package mobi.quarador.music.escapexAPI;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.crypto.DesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Response;

/** The legacy web API answers DES-encrypted text; CreditEventCallback decrypts it for the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreditEventCallbackTest {
    private final List<String> results = new ArrayList<>();

    private final ApiCallback recorder = new ApiCallback() {
        @Override public void onSuccess(Object result) { results.add("ok:" + result); }
        @Override public void onFailure(Object error) { results.add("fail:" + error); }
    };

    private void answer(String body) {
        // The Call argument is null, so these tests cover only what onResponse reads from the
        // Response.
        new CreditEventCallback(recorder).onResponse(null, Response.success(body));
    }

    @Test
    public void decryptsWhatTheServerEncrypted() throws Exception {
        // Long enough that the encoder breaks its output with spaces, which the decoder skips.
        String json = "{\"result\":\"success\",\"credit\":120,\"note\":\"" + "x".repeat(120) + " é\"}";
        // This encrypts with the same cipher the callback decrypts with, so the round trip must
        // return the exact text, including the non-ASCII é.
        String wire = DesCipher.encrypt(json);
        answer(wire);
        assertEquals(List.of("ok:" + json), results);
    }

    @Test
    public void failAndUndecodableAnswersTakeTheirOwnPaths() {
        answer("fail\n");
        answer("not base64 !");
        // The entries follow the order of the two answers.
        assertEquals(List.of("ok:addCreditByEvent Failed", "fail:Decode Fail"), results);
    }
}
