/*
 * Holds the Alipay app settings as one mutable bean filled through setters. Only the app id,
 * private key and Alipay public key can be read back; the other five values are stored but have no
 * getter here.
 */
package com.rennetix.alipay.pay.util;

/**
 * 支付宝配置
 */
public class AlipayConfig {
    private String app_id;
    private String private_key;
    private String alipay_public_key;
    private String input_charset;
    private String partner;
    private String service;
    private String notify_url;
    private String sign_type;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getPrivate_key() {
        return private_key;
    }

    public void setPrivate_key(String private_key) {
        this.private_key = private_key;
    }

    public String getAlipay_public_key() {
        return alipay_public_key;
    }

    public void setAlipay_public_key(String alipay_public_key) {
        this.alipay_public_key = alipay_public_key;
    }

    /**
     * This setter and the four below it only store their value, and nothing in this class reads
     * those fields again.
     */
    public void setInput_charset(String input_charset) {
        this.input_charset = input_charset;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }
}
