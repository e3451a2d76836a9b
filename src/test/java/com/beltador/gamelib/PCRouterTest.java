/*
 * Checks PCRouter: a handler's answer reaches the game listener wrapped as url and data, a
 * caller's callback takes the answer instead, an unknown url answers ret -1, and a RouterCompat
 * interceptor can answer before the handler runs.
 */
package com.beltador.gamelib;

import static org.junit.Assert.assertEquals;

import com.beltador.compat.router.RouterCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PCRouterTest {

    private final List<String> toGame = new ArrayList<>();

    @Before
    public void setUp() {
        // Every message sent to the game is appended to toGame.
        PCSDK.getInstance().setListener(toGame::add);
        // The echo handler answers with the request string unchanged.
        PCRouter.register("papersdk://test/echo", (req, answer) -> answer.onRouterResult("papersdk://test/echo", req));
    }

    @Test
    public void handlerAnswersTheGameAsOneMessage() {
        PCRouter.router("papersdk://test/echo", "{\"a\":1}");
        PCRouter.router("papersdk://test/echo", "not json");

        // A JSON request is embedded as an object under data; a non-JSON request becomes a string
        // value.
        assertEquals("{\"url\":\"papersdk://test/echo\",\"data\":{\"a\":1}}", toGame.get(0));
        assertEquals("{\"url\":\"papersdk://test/echo\",\"data\":\"not json\"}", toGame.get(1));
    }

    @Test
    public void answerGoesToTheCallerCallbackAndUnknownRouteFails() {
        List<String> answers = new ArrayList<>();
        PCRouter.router("papersdk://test/echo", "{}", (url, result) -> answers.add(url + " " + result));
        PCRouter.router("papersdk://test/none", "{}");

        // The echo answer went only to the callback, so toGame.get(0) is the no-route failure.
        assertEquals("papersdk://test/echo {}", answers.get(0));
        assertEquals("{\"url\":\"papersdk://test/none\",\"data\":{\"ret\":-1,\"msg\":\"no route: papersdk://test/none\"}}",
                toGame.get(0));
    }

    @Test
    public void interceptorRunsBeforeTheHandler() {
        RouterCompat.addInterceptor((url, req, answer) -> {
            if (!url.endsWith("/intercepted")) return false;
            answer.onRouterResult(url, "{\"by\":\"interceptor\"}");
            return true;
        });
        // Had this handler run, the url would be x and the data would be handler.
        PCRouter.register("papersdk://test/intercepted", (req, answer) -> answer.onRouterResult("x", "handler"));

        PCRouter.router("papersdk://test/intercepted", "{}");

        assertEquals("{\"url\":\"papersdk://test/intercepted\",\"data\":{\"by\":\"interceptor\"}}", toGame.get(0));
    }
}
