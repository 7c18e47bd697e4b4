/*
 * Tests the three Alipay jobs against a local in-memory gateway that is started fresh for each
 * test. Before each test, the gateway's settings are copied into system properties, and the jobs
 * and the helpers below read them from there. The gateway is also seeded with one paid trade, and
 * standard output is captured, so tests can check what the mains print. Other tests call the job
 * methods directly, using a client aimed at a closed port to force an AlipayApiException.
 */
package com.rennetix.alipay.pay.inter;

import com.alibaba.fastjson.JSON;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.rennetix.alipay.pay.util.AlipayConfig;
import gateway.AlipayGateway;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import static org.junit.Assert.*;

/**
 * Runs the three jobs against the gateway stand-in, which holds the paid trade that the mains name.
 */
public class JobsTest {
    /**
     * The gateway holds this trade number in its only trade, and tests compare it against what the
     * jobs return or print.
     */
    private static final String TRADE_NO = "2018051521001004000583821658";
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private AlipayGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, so flags() only knows the real port once the
        // server has started.
        gateway = new AlipayGateway(0);
        for (String flag : gateway.flags().split(" ")) {
            // The flags are space-separated "-Dkey=value" pieces, and substring(2) drops the "-D".
            // The split limit of 2 keeps any '=' padding inside Base64 keys, so
            // "-Dalipay.app_id=2021000000000000" becomes the key alipay.app_id and the value
            // 2021000000000000.
            String[] setting = flag.substring(2).split("=", 2);
            System.setProperty(setting[0], setting[1]);
        }
        // The trade totals 0.02, so a 0.01 refund fits within what can still be refunded. It can
        // be found by either out_trade_no or trade_no.
        gateway.trades.add(JSON.parseObject("{\"out_trade_no\":\"11220000\",\"trade_no\":\"" + TRADE_NO + "\","
                + "\"trade_status\":\"TRADE_SUCCESS\",\"total_amount\":\"0.02\",\"send_pay_date\":\"2018-05-15 10:00:00\"}"));
        // The capture also takes the gateway's own "method biz_content" log line for each request,
        // because the gateway runs in this JVM.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void stopGateway() {
        System.setOut(stdout);
        gateway.stop();
    }

    private String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    /**
     * The key strings are the ones the gateway hands out, and "RSA2" pairs with the SHA-256 RSA
     * signing that the gateway uses on its responses.
     */
    private static AlipayClient client(String url) {
        return new DefaultAlipayClient(url, System.getProperty("alipay.app_id"), System.getProperty("alipay.private_key"),
                "JSON", "utf-8", System.getProperty("alipay.alipay_public_key"), "RSA2");
    }

    private static AlipayConfig config() {
        AlipayConfig config = new AlipayConfig();
        config.setApp_id(System.getProperty("alipay.app_id"));
        config.setPrivate_key(System.getProperty("alipay.private_key"));
        config.setAlipay_public_key(System.getProperty("alipay.alipay_public_key"));
        return config;
    }

    /**
     * The port is bound and then released when this returns, so the URL points at a port where
     * nothing is listening and every call fails to connect.
     */
    private static String unreachable() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/gateway.do";
        }
    }

    @Test
    public void refundMainRefunds() throws Exception {
        AlipayRefund.main(new String[0]);
        assertTrue(printed(), printed().contains("调用成功\n资金是否发生变化的标识：Y\n退款成功"));
    }

    @Test
    public void refundQueryMainPrintsTheRefund() throws Exception {
        // The gateway reports refund_amount only for a request number that has already been
        // refunded, so the refund has to run first against the same gateway.
        AlipayRefund.main(new String[0]);
        RefundQuery.main(new String[0]);
        assertTrue(printed(), printed().contains("\"refund_amount\":\"0.01\""));
        assertTrue(printed(), printed().contains("\"out_request_no\":\"11220000\""));
    }

    @Test
    public void resultQueryMainPrintsThePaidOrder() throws Exception {
        AlipayResultQuery.main(new String[0]);
        assertTrue(printed(), printed().contains("商户订单号为：11220000\n支付宝交易号为：" + TRADE_NO + "\n支付时间为"));
    }

    @Test
    public void refundFunctionThrowsOnAFailedCallAndRefundsARequestOnce() throws Exception {
        AlipayRefund alipayRefund = new AlipayRefund();
        try {
            // refundFunction wraps the API failure in a RuntimeException, unlike refundQuery,
            // which throws AlipayApiException as it is.
            alipayRefund.refundFunction(client(unreachable()), "11220000", TRADE_NO, "0.01");
            fail("a call that never reached the gateway was returned as a response");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof AlipayApiException);
        }

        AlipayClient client = client(System.getProperty("alipay.gateway"));
        assertEquals("Y", alipayRefund.refundFunction(client, "11220000", TRADE_NO, "0.01").getFundChange());
        // The same request is sent again. The first call moved money (Y), so with a total of 0.02
        // and 0.01 already refunded, this repeat moves nothing (N), and refund_fee still shows the
        // 0.01 refunded in total.
        AlipayTradeRefundResponse repeated = alipayRefund.refundFunction(client, "11220000", TRADE_NO, "0.01");
        assertEquals("N", repeated.getFundChange());
        assertEquals("0.01", repeated.getRefundFee());
    }

    @Test(expected = AlipayApiException.class)
    public void refundQueryLetsApiExceptionThrough() throws Exception {
        new RefundQuery().refundQuery(client(unreachable()), "11220000", TRADE_NO, "11220000");
    }

    @Test
    public void queryOrderFindsByTheOtherIdAndReportsUnknownTrades() throws Exception {
        AlipayResultQuery alipayResultQuery = new AlipayResultQuery();
        alipayResultQuery.setAlipayConfig(config());
        // The merchant number is empty here, so the trade has to be found by trade_no alone, and
        // the merchant number 11220000 comes back in the response.
        AlipayTradeQueryResponse found = alipayResultQuery.QueryOrder("", TRADE_NO);
        assertEquals("10000", found.getCode());
        assertEquals("11220000", found.getOutTradeNo());

        // No trade has this merchant number, so the gateway answers with business failure 40004
        // and sub-code ACQ.TRADE_NOT_EXIST.
        AlipayTradeQueryResponse missing = alipayResultQuery.QueryOrder("11229999", "");
        assertEquals("40004", missing.getCode());
        assertEquals("ACQ.TRADE_NOT_EXIST", missing.getSubCode());
    }
}
