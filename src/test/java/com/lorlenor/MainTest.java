/*
 * Tests Main without a network by intercepting construction of the stream client, capturing the
 * callback Main registers for the btcusdt aggregate-trade stream, and feeding it JSON trades while
 * LocalTime.now is pinned to chosen minutes. Standard output goes to a buffer only after main
 * returns, and trade clears it before each message, so each helper returns just what that trade
 * printed.
 */
package com.lorlenor;

import com.binance.connector.client.enums.DefaultUrls;
import com.binance.connector.client.impl.WebSocketStreamClientImpl;
import com.binance.connector.client.utils.websocketcallback.WebSocketMessageCallback;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

class MainTest {
    /**
     * Kept so restore can put the real console back after every test.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private WebSocketMessageCallback callback;
    /**
     * Object because it holds whatever was passed as the client's first constructor argument.
     */
    private Object url;

    // runs main with the client mocked and keeps the callback it registers
    @BeforeEach
    void start() {
        try (MockedConstruction<WebSocketStreamClientImpl> client = mockConstruction(
                WebSocketStreamClientImpl.class, (mock, context) -> url = context.arguments().get(0))) {
            Main.main(new String[0]);
            ArgumentCaptor<WebSocketMessageCallback> captor = ArgumentCaptor.forClass(WebSocketMessageCallback.class);
            // Fails the setup unless the first client built subscribed to btcusdt with some
            // callback.
            verify(client.constructed().get(0)).aggTradeStream(eq("btcusdt"), captor.capture());
            callback = captor.getValue();
        }
        // Redirected after main so its startup output is never captured.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(console);
    }

    // one trade at 12:minute:05 (minute 60 is 13:00:05), returns what main printed
    private String trade(int minute, double price) {
        out.reset();
        LocalTime now = LocalTime.of(12, 0, 5).plusMinutes(minute);
        // CALLS_REAL_METHODS keeps LocalTime.of and the other statics real, so only now is
        // stubbed, and only until this one message has been handled.
        try (MockedStatic<LocalTime> clock = mockStatic(LocalTime.class, CALLS_REAL_METHODS)) {
            clock.when(LocalTime::now).thenReturn(now);
            // The price goes through double concatenation, so trade(1, 100) sends "100.0".
            callback.onMessage("{\"e\":\"aggTrade\",\"p\":\"" + price + "\",\"q\":\"0.5\"}");
        }
        return out.toString();
    }

    // one trade a minute for ten minutes, the price moving by step
    private String window(int first, double price, double step) {
        String log = "";
        for (int i = 0; i < 10; i++) {
            // Prices rise by step each minute, so window(11, 110, 10) sends 110 up to 200 at
            // minutes 11 to 20.
            log += trade(first + i, price + i * step);
        }
        return log;
    }

    @Test
    void logsFirstTradeOfEachMinute() {
        assertEquals(DefaultUrls.WS_URL, url);
        assertEquals("Saldo: 10.0\n12:01:05\t100.0\t0.5\n", trade(1, 100));
        // A second trade in the same minute prints nothing.
        assertEquals("", trade(1, 101));
    }

    @Test
    void decidesEveryTenMinutes() {
        assertTrue(window(1, 100, 0).contains("iniciando el sistema\n"));
        assertTrue(window(11, 110, 10).contains(" precio compra200.0\n"));
        assertTrue(window(21, 201, 1).contains("esperando que cambie a positivo o negativo\n"));
        // 195 minus 9 steps of 5 ends the window at 150.
        assertTrue(window(31, 195, -5).contains("se vendio a precio de150.0 con ganancia de: 0.75\n"));
        assertTrue(trade(41, 150).startsWith("Saldo: 7.5\n"));
        // the window 41, 51..59 closes at 13:00 and still rises
        assertTrue(window(51, 150, 10).contains(" precio compra240.0\n"));
    }

    @Test
    void forecastsFromHalvedSlopeAndTruncatedMean() {
        // slope (136-100)/2/9 = 2, mean minute 5.5 taken as 5: 2*20 - 2*5 + 136 and + 100
        assertTrue(window(1, 100, 4).endsWith("maximo=166.0 Minimo=130.0\n"));
    }

    @Test
    void sellsOnlyWithMoreThanFiveSamples() {
        window(1, 100, 10);
        for (int minute = 16; minute < 20; minute++) {
            trade(minute, 150);
        }
        assertTrue(trade(20, 150).contains("iniciando el sistema\n"));
        // With minute 30 below, this gives six trades from minute 25 on.
        for (int minute = 25; minute < 30; minute++) {
            trade(minute, 150);
        }
        assertTrue(trade(30, 95).contains("se vendio a precio de95.0 con ganancia de: 0.5\n"));
    }
}
