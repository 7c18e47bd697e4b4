/*
 * Asks Alipay for the status of one refund request on a trade. refundQuery puts the trade number,
 * merchant order number and refund request number into a JSON bizContent string and executes it on
 * the given client. It prints whether the call succeeded and returns the response either way,
 * letting AlipayApiException propagate. main reuses the order number as the refund request number
 * and prints the raw response body.
 */
package com.rennetix.alipay.pay.inter;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradeFastpayRefundQueryRequest;
import com.alipay.api.response.AlipayTradeFastpayRefundQueryResponse;

public class RefundQuery {
    public AlipayTradeFastpayRefundQueryResponse refundQuery(AlipayClient alipayClient, String out_trade_no, String trade_no, String out_request_no) throws AlipayApiException {
        AlipayTradeFastpayRefundQueryRequest alipayTradeFastpayRefundQueryRequest = new AlipayTradeFastpayRefundQueryRequest();

        // All three values are quoted as JSON strings and are not escaped. A null argument becomes
        // the text "null" inside quotes rather than being left out.
        String bizContent = "{\"trade_no\":\"" + trade_no + "\"," +
                "\"out_trade_no\":\"" + out_trade_no + "\"," +
                "\"out_request_no\":\"" + out_request_no + "\"  }";
        alipayTradeFastpayRefundQueryRequest.setBizContent(bizContent);
        AlipayTradeFastpayRefundQueryResponse alipayTradeFastpayRefundQueryResponse = alipayClient.execute(alipayTradeFastpayRefundQueryRequest);

        if (alipayTradeFastpayRefundQueryResponse.isSuccess()) {
            System.out.println("调用成功");
        } else {
            System.out.println("调用失败");
        }
        return alipayTradeFastpayRefundQueryResponse;
    }

    public static void main(String[] args) {
        String APP_PRIVATE_KEY = System.getProperty("alipay.private_key", "YOUR_APP_PRIVATE_KEY");
        String ALIPAY_PUBLIC_KEY = System.getProperty("alipay.alipay_public_key", "YOUR_ALIPAY_PUBLIC_KEY");
        //请填写支付宝公钥，对应APPID下的支付宝公钥。
        AlipayClient alipayClient = new DefaultAlipayClient(System.getProperty("alipay.gateway", "https://openapi.alipay.com/gateway.do"),
                System.getProperty("alipay.app_id", "YOUR_APP_ID"), APP_PRIVATE_KEY, "JSON", "utf-8", ALIPAY_PUBLIC_KEY, "RSA2");

        RefundQuery refundQuery = new RefundQuery();
        //商家订单号
        String out_trade_no = "11220000";
        //支付宝交易号
        String trade_no = "2018051521001004000583821658";
        //商家订单号
        String out_request_no = out_trade_no;
        // This instance stays in place when refundQuery throws, because the catch only prints the
        // stack trace and execution continues to getBody.
        AlipayTradeFastpayRefundQueryResponse alipayTradeFastpayRefundQueryResponse = new AlipayTradeFastpayRefundQueryResponse();
        try {
            alipayTradeFastpayRefundQueryResponse = refundQuery.refundQuery(alipayClient, out_trade_no, trade_no, out_request_no);
        } catch (AlipayApiException e) {
            e.printStackTrace();
        }
        String body = alipayTradeFastpayRefundQueryResponse.getBody();
        System.out.println(body);

    }
}
