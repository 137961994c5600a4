/*
 * Checks the UniElsConnection binding from Java by driving its suspend functions through await,
 * which hands each call a bare Continuation and blocks up to five seconds for the result. build
 * creates connections with fixed client details, varying only host and port. The tests cover the
 * connected state, message-id counting, pings and acks, request-reply and one-way business
 * messages with their callbacks, disconnect, repeated close, and building with a bad host or port.
 * The @After hook closes whatever connection a test leaves in the field.
 */
package uniffi.els;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kotlin.Result;
import kotlin.UInt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.After;
import org.junit.Test;

public class UniElsConnectionTest {
    private UniElsConnection connection;

    /** Calls a suspend function from Java and waits for its result. */
    static Object await(Function<Continuation<Object>, Object> call) throws Throwable {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Object result = call.apply(new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object value) {
                // A success arrives as the bare value and a failure wrapped in Result.Failure, so
                // the wrapper is opened here to fail the future with the real exception.
                if (value instanceof Result.Failure) {
                    done.completeExceptionally(((Result.Failure) value).exception);
                } else {
                    done.complete(value);
                }
            }
        });
        // Any result other than COROUTINE_SUSPENDED means the call finished without suspending and
        // the continuation will not be resumed, so that result is returned at once.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        try {
            // Waits at most five seconds; a call that never resumes ends in TimeoutException.
            return done.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            // Rethrowing the cause hands back the exception the suspend function raised, so
            // assertThrows can match UniElsException or IllegalStateException directly.
            throw failure.getCause();
        }
    }

    /**
     * Only host and port vary between tests; every other argument is the same fixed value.
     */
    private static UniElsConnection build(String host, long port) {
        return UniElsConnection.Companion.buildConnection__Nb5tCc(host, port, false, "device-1", "1.0.0",
                "com.alrorio.qyj", "15", "wifi", "secret", "brand", "model", 1, 2, "1");
    }

    @After
    public void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }

    @Test
    public void buildsAConnectedConnectionThatCountsMessageIdsAndCloses() throws Throwable {
        connection = build("127.0.0.1", 9000);
        assertEquals(UniElsEvent.CONNECTED, await(connection::queryCurrentEvent));
        // Message ids start at 1 and rise by one per call. They come back as UInt, so they are
        // compared through toString.
        assertEquals("1", await(connection::genMessageId_OGnWXxg).toString());
        UInt second = (UInt) await(connection::genMessageId_OGnWXxg);
        assertEquals("2", second.toString());
        await(continuation -> connection.sendPing_t3GQkyU(1, 2, continuation));
        await(continuation -> connection.sendAck_lBUiN5w((byte) -1, 3, -1, continuation));
        await(continuation -> connection.reportAppEvent_OsBMiQA(UniAppEventType.BACKGROUND, 7, continuation));

        // Closing twice does not throw. Any later call fails with an IllegalStateException whose
        // message mentions destroyed.
        connection.close();
        connection.close();

        IllegalStateException closed = assertThrows(IllegalStateException.class,
                () -> await(connection::queryCurrentEvent));
        assertTrue(closed.getMessage().contains("destroyed"));
        // Cleared so the @After hook skips the already closed connection.
        connection = null;
    }

    @Test
    public void aBusinessMessageThatExpectsAReplyGetsItsPayloadBack() throws Throwable {
        connection = build("els.example", 443);
        byte[] payload = "{\"move\":\"e4\"}".getBytes(StandardCharsets.UTF_8);
        // In REQUEST_REPLY mode, the reply equals the payload sent, byte for byte.
        Object reply = await(continuation -> connection.sendBizMessage_OpIH0os((byte) 1, payload,
                UniSerializeAlg.JSON, UniBizMode.REQUEST_REPLY, 1, 2, 3, continuation));
        assertArrayEquals(payload, (byte[]) reply);
    }

    @Test
    public void callbacksHearTheStateAndTheMessagesThatExpectNoReply() throws Throwable {
        connection = build("els.example", 443);
        List<UniElsEvent> events = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        await(continuation -> connection.setUniEventCallBack(events::add, continuation));
        await(continuation -> connection.setUniMsgCallBack(
                message -> messages.add(new String(message, StandardCharsets.UTF_8)), continuation));

        // A ONE_WAY message yields a null reply, and its payload is delivered to the message
        // callback instead.
        Object reply = await(continuation -> connection.sendBizMessage_OpIH0os((byte) 2,
                "notice".getBytes(StandardCharsets.UTF_8), UniSerializeAlg.PROTOBUF,
                UniBizMode.ONE_WAY, 0, 0, 0, continuation));

        assertNull(reply);
        assertEquals(List.of("notice"), messages);
        // By now the event callback has heard CONNECTED exactly once.
        assertEquals(List.of(UniElsEvent.CONNECTED), events);
    }

    @Test
    public void afterDisconnectTheStateSaysSoAndSendingFails() throws Throwable {
        connection = build("els.example", 443);
        List<UniElsEvent> events = new ArrayList<>();
        await(continuation -> connection.setUniEventCallBack(events::add, continuation));

        // After disconnect, the callback has heard DISCONNECTED and the queried state agrees. From
        // then on, both pings and business messages fail with UniElsException.
        await(connection::disconnect);

        assertEquals(List.of(UniElsEvent.CONNECTED, UniElsEvent.DISCONNECTED), events);
        assertEquals(UniElsEvent.DISCONNECTED, await(connection::queryCurrentEvent));
        assertThrows(UniElsException.class,
                () -> await(continuation -> connection.sendPing_t3GQkyU(1, 1, continuation)));
        UniElsException refused = assertThrows(UniElsException.class,
                () -> await(continuation -> connection.sendBizMessage_OpIH0os((byte) 1, new byte[] {1},
                        UniSerializeAlg.JSON, UniBizMode.REQUEST_REPLY, 0, 0, 0, continuation)));
        assertEquals("not connected", refused.getMessage());
    }

    @Test
    public void buildingWithoutAHostOrWithABadPortFails() {
        // An empty host fails with the message host is empty, and ports 0 and 65536 fail as well.
        assertEquals("host is empty",
                assertThrows(UniElsException.class, () -> build("", 443)).getMessage());
        assertThrows(UniElsException.class, () -> build("els.example", 0));
        assertThrows(UniElsException.class, () -> build("els.example", 65536));
    }
}
