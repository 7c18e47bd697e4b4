/*
 * Stand-in for the Alipay open-platform gateway, which is a payment service that can't be reached here.
 * It is not the real gateway: it answers alipay.trade.query, alipay.trade.refund and
 * alipay.trade.fastpay.refund.query on 127.0.0.1 from trades kept in memory. It starts with none, so it
 * answers unpaid; only test code puts a paid trade into trades.
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlipayGateway {
    /** Trades held: out_trade_no, trade_no, trade_status, total_amount, send_pay_date. */
    public final List<JSONObject> trades = new CopyOnWriteArrayList<JSONObject>();
    private final KeyPair app;
    private final KeyPair own;
    private final HttpServer server;

    public AlipayGateway(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        app = generator.generateKeyPair();
        own = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gateway.do", this::handle);
        server.start();
    }

    /** The four settings that point the jobs at this stand-in. */
    public String flags() {
        Base64.Encoder base64 = Base64.getEncoder();
        return "-Dalipay.gateway=http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do"
                + " -Dalipay.app_id=2021000000000000"
                + " -Dalipay.private_key=" + base64.encodeToString(app.getPrivate().getEncoded())
                + " -Dalipay.alipay_public_key=" + base64.encodeToString(own.getPublic().getEncoded());
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Unlike the real Alipay gateway, this stub never checks the request's sign or app_id, so any
     * request gets an answer and the public half of the app key pair is never used.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = param(exchange.getRequestURI().getRawQuery(), "method");
        String bizContent = param(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "biz_content");
        System.out.println(method + " " + bizContent);
        JSONObject in = JSON.parseObject(bizContent);
        JSONObject trade = find(in);
        JSONObject out;
        if (trade == null) {
            out = fail("ACQ.TRADE_NOT_EXIST", "交易不存在");
        } else if ("alipay.trade.query".equals(method)) {
            out = ok(trade);
            // A real trade query answers with many more fields, such as buyer details. This stub
            // copies only these three from the stored trade.
            for (String key : new String[]{"trade_status", "total_amount", "send_pay_date"}) {
                out.put(key, trade.get(key));
            }
        } else if ("alipay.trade.refund".equals(method)) {
            out = refund(trade, in);
        } else if ("alipay.trade.fastpay.refund.query".equals(method)) {
            String requestNo = in.getString("out_request_no");
            out = ok(trade);
            out.put("out_request_no", requestNo);
            if (refunds(trade).containsKey(requestNo)) {
                out.put("refund_amount", refunds(trade).getString(requestNo));
                out.put("total_amount", trade.get("total_amount"));
            }
        } else {
            out = fail("ACQ.INVALID_METHOD", "不支持的接口");
        }
        String content = out.toJSONString();
        String body;
        try {
            String sign = AlipaySignature.rsa256Sign(content,
                    Base64.getEncoder().encodeToString(own.getPrivate().getEncoded()), "UTF-8");
            body = "{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\"" + sign + "\"}";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Refunds refund_amount under out_request_no, once; a repeated request number moves nothing. */
    private JSONObject refund(JSONObject trade, JSONObject in) {
        // With no out_request_no, the merchant order number serves as the request number. Because
        // of this, two refunds sent without request numbers count as the same request, and the
        // second one moves no money.
        String requestNo = in.containsKey("out_request_no") ? in.getString("out_request_no") : trade.getString("out_trade_no");
        JSONObject refunds = refunds(trade);
        String fundChange = "N";
        if (!refunds.containsKey(requestNo)) {
            BigDecimal amount = in.getBigDecimal("refund_amount");
            if (amount.compareTo(trade.getBigDecimal("total_amount").subtract(refunded(refunds))) > 0) {
                return fail("ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超过可退金额");
            }
            refunds.put(requestNo, amount.toPlainString());
            fundChange = "Y";
        }
        JSONObject out = ok(trade);
        out.put("fund_change", fundChange);
        out.put("refund_fee", refunded(refunds).toPlainString());
        return out;
    }

    private JSONObject find(JSONObject in) {
        String key = in.containsKey("trade_no") ? "trade_no" : "out_trade_no";
        for (JSONObject trade : trades) {
            if (trade.getString(key).equals(in.getString(key))) {
                return trade;
            }
        }
        return null;
    }

    /** The refunds made on a trade: out_request_no to refund_amount. */
    private static JSONObject refunds(JSONObject trade) {
        return (JSONObject) trade.computeIfAbsent("refunds", key -> new JSONObject());
    }

    private static BigDecimal refunded(JSONObject refunds) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object amount : refunds.values()) {
            sum = sum.add(new BigDecimal((String) amount));
        }
        return sum;
    }

    private static JSONObject ok(JSONObject trade) {
        JSONObject out = new JSONObject();
        out.put("code", "10000");
        out.put("msg", "Success");
        out.put("out_trade_no", trade.get("out_trade_no"));
        out.put("trade_no", trade.get("trade_no"));
        return out;
    }

    private static JSONObject fail(String subCode, String subMsg) {
        JSONObject out = new JSONObject();
        out.put("code", "40004");
        out.put("msg", "Business Failed");
        out.put("sub_code", subCode);
        out.put("sub_msg", subMsg);
        return out;
    }

    private static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    /** Starts the stand-in on the given port (default 9090) and writes target/alipay.flags. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        AlipayGateway gateway = new AlipayGateway(port);
        new File("target").mkdirs();
        Files.write(Paths.get("target/alipay.flags"), gateway.flags().getBytes(StandardCharsets.UTF_8));
        System.out.println("Alipay gateway stand-in on 127.0.0.1:" + port + ", settings in target/alipay.flags");
    }
}
