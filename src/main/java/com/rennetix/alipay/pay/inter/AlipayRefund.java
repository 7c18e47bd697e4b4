/*
 * Builds a refund request for an Alipay trade, sends it through a caller-supplied AlipayClient and
 * returns the SDK's response. refundFunction packs the merchant order number, the Alipay trade
 * number and the amount into a hand-built JSON bizContent string, prints it and executes the
 * request. An SDK exception is not declared to callers; it is printed and rethrown as a
 * RuntimeException. main shows the intended call order: build a DefaultAlipayClient, call
 * refundFunction, then check call success before checking whether funds moved.
 */
package com.rennetix.alipay.pay.inter;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradeRefundResponse;

public class AlipayRefund {

    /**
     * 退款功能
     *
     * @param alipayClient
     * @param out_trade_no
     * @param trade_no
     * @param refund_amount
     * @return alipayTradeRefundResponse
     */
    public AlipayTradeRefundResponse refundFunction(AlipayClient alipayClient, String out_trade_no, String trade_no, String refund_amount) {
    	//设置参数
        AlipayTradeRefundRequest alipayTradeRefundRequest = new AlipayTradeRefundRequest();
        // The two ids are quoted as JSON strings, but refund_amount is pasted in unquoted, so it
        // must already read as a JSON number. For example, ("11220000", "2018…", "0.01") yields
        // {"out_trade_no":"11220000","trade_no":"2018…","refund_amount":0.01  }.
        String bizContent = "{\"out_trade_no\":\"" + out_trade_no + "\"," +
                "\"trade_no\":\"" + trade_no + "\"," +
                "\"refund_amount\":" + refund_amount + "  }";
        System.out.println(bizContent);
        //请求参数
        alipayTradeRefundRequest.setBizContent(bizContent);
        // This empty instance is replaced by execute's result.
        AlipayTradeRefundResponse alipayTradeRefundResponse = new AlipayTradeRefundResponse();
        //返回参数
        try {
            // If execute throws, the exception is printed and thrown on in a RuntimeException, as the
            // SDK does with a signing failure, so a failed call is never returned as a response.
            alipayTradeRefundResponse = alipayClient.execute(alipayTradeRefundRequest);
        } catch (AlipayApiException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return alipayTradeRefundResponse;
    }


    public static void main(String[] args) {
    	// Keys, gateway and app id come from -D system properties, and the literal second argument
    	// is used when a property is absent.
    	String APP_PRIVATE_KEY = System.getProperty("alipay.private_key", "YOUR_APP_PRIVATE_KEY");
    	String ALIPAY_PUBLIC_KEY = System.getProperty("alipay.alipay_public_key", "YOUR_ALIPAY_PUBLIC_KEY");//请填写支付宝公钥，对应APPID下的支付宝公钥。
        AlipayClient alipayClient = new DefaultAlipayClient(System.getProperty("alipay.gateway", "https://openapi.alipay.com/gateway.do"),
                System.getProperty("alipay.app_id", "YOUR_APP_ID"), APP_PRIVATE_KEY, "JSON", "utf-8", ALIPAY_PUBLIC_KEY, "RSA2");
        //商家订单号
        String out_trade_no = "11220000";
        //支付宝交易号
        String trade_no = "2018051521001004000583821658";
        //退款金额
        String refund_amount = "0.01";
        AlipayRefund alipayRefund = new AlipayRefund();
        AlipayTradeRefundResponse alipayTradeRefundResponse = alipayRefund.refundFunction(alipayClient, out_trade_no, trade_no, refund_amount);
        // isSuccess only says the call was accepted. The refund counts as done only when
        // fund_change is "Y" in any case, and the null check keeps equalsIgnoreCase from running
        // on a missing flag.
        if (alipayTradeRefundResponse.isSuccess()) {
            System.out.println("调用成功");
            String fundChange = alipayTradeRefundResponse.getFundChange();
            System.out.println("资金是否发生变化的标识：" + fundChange);
            if ((null != fundChange) && (fundChange.equalsIgnoreCase("Y"))) {
                System.out.println("退款成功");
            }

        } else {
            System.out.println("调用失败");
        }

    }
}
