/*
 * Queries the state of an Alipay trade using credentials held in an AlipayConfig. setAlipayConfig
 * must be called before QueryOrder. QueryOrder builds a fresh client from the config on each call,
 * sends only the ids that are non-empty and returns the response without interpreting it. main
 * fills a config, queries by merchant order number and prints the trade details only when the code
 * is 10000, isSuccess holds and the status is TRADE_SUCCESS.
 */
package com.rennetix.alipay.pay.inter;

import com.alibaba.fastjson.JSON;
import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.rennetix.alipay.pay.util.AlipayConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝交易查询
 */
public class AlipayResultQuery {
    /**
     * QueryOrder reads the app id, private key and Alipay public key from this object, so it must
     * be set first or the client construction throws a NullPointerException.
     */
    private AlipayConfig alipayConfig;


    public AlipayConfig getAlipayConfig() {
        return alipayConfig;
    }

    public void setAlipayConfig(AlipayConfig alipayConfig) {
        this.alipayConfig = alipayConfig;
    }

    /**
     * 查询交易信息
     * @param out_trade_no  订单编号
     * @param trade_no  支付宝交易号
     * @return
     * @throws AlipayApiException
     */
    public AlipayTradeQueryResponse QueryOrder(String out_trade_no,String trade_no) throws AlipayApiException {
        System.out.println("------进入支付宝的查询接口-----");
        AlipayClient alipayClient = new DefaultAlipayClient(System.getProperty("alipay.gateway", "https://openapi.alipay.com/gateway.do"),
                alipayConfig.getApp_id(), alipayConfig.getPrivate_key(), "json", "UTF-8", alipayConfig.getAlipay_public_key(), "RSA2");
        //创建请求参数
        AlipayTradeQueryRequest alipayTradeQueryRequest = new AlipayTradeQueryRequest();
        //把请求参数bizContent打包成json格式的数据
        Map<String, Object> param = new HashMap<String, Object>();
        // Null or empty ids are left out of the map. QueryOrder("11220000", "") sends
        // {"out_trade_no":"11220000"}, and if both ids are empty the bizContent is {}.
        if (null != out_trade_no && !"".equalsIgnoreCase(out_trade_no)) {
            param.put("out_trade_no", out_trade_no);
        }
        if (null != trade_no && !"".equalsIgnoreCase(trade_no)) {
            param.put("trade_no", trade_no);
        }
        alipayTradeQueryRequest.setBizContent(JSON.toJSONString(param));
        System.out.println("-------查询接口的使用的请求参数为："+alipayTradeQueryRequest.toString());
        // An AlipayApiException propagates to the caller, and the response is returned whether or
        // not its code is 10000.
        AlipayTradeQueryResponse alipayTradeQueryResponse = alipayClient.execute(alipayTradeQueryRequest);
        //  Code=10000，代表成功
        return alipayTradeQueryResponse;
    }
    public static void main(String[] args) throws Exception {
       AlipayConfig alipayConfig = new AlipayConfig();
        AlipayResultQuery alipayResultQuery = new AlipayResultQuery();
        alipayConfig.setAlipay_public_key(System.getProperty("alipay.alipay_public_key", "YOUR_ALIPAY_PUBLIC_KEY"));
        alipayConfig.setApp_id(System.getProperty("alipay.app_id", "YOUR_APP_ID"));
        alipayConfig.setInput_charset("utf-8");
        alipayConfig.setPartner("YOUR_PARTNER_ID");
        alipayConfig.setPrivate_key(System.getProperty("alipay.private_key", "YOUR_APP_PRIVATE_KEY"));
        alipayConfig.setService("https://www.baidu.com");
        alipayConfig.setNotify_url("https://www.baidu.com");
        alipayConfig.setSign_type("RSA2");
        alipayResultQuery.setAlipayConfig(alipayConfig);
         //商户订单号
        String ordersn = "11220000";
        // The empty trade number means only out_trade_no is sent.
        AlipayTradeQueryResponse alipayTradeQueryResponse = alipayResultQuery.QueryOrder(ordersn, "");
        //注意，此处要以调用返回值是否成功以及交易状态为准。
        if(alipayTradeQueryResponse.getCode().equalsIgnoreCase("10000")){
            if(alipayTradeQueryResponse.isSuccess()){
                String tradeStatus = alipayTradeQueryResponse.getTradeStatus();
                // Details are printed only for TRADE_SUCCESS. Other statuses fall through
                // silently, and the null check guards equalsIgnoreCase.
                if((null!=tradeStatus)&&(tradeStatus.equalsIgnoreCase("TRADE_SUCCESS"))){
                    String tradeNo = alipayTradeQueryResponse.getTradeNo();
                    Date payTime = alipayTradeQueryResponse.getSendPayDate();
                    // toLocaleString formats the pay time using the JVM's default locale and time
                    // zone.
                    String localDate = payTime.toLocaleString();
                    String outTradeNo = alipayTradeQueryResponse.getOutTradeNo();
                    System.out.println("商户订单号为："+outTradeNo);
                    System.out.println("支付宝交易号为："+tradeNo);
                    System.out.println("支付时间为"+localDate);
                }

            }

        }



    }
}
