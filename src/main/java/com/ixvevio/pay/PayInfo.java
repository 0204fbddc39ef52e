/*
 * Holds one purchase's request fields, which are fixed at construction, and two order fields that
 * stay null until setOrder runs. CreateOrderTask.parseData calls setOrder with the answer's
 * order_id and qrcode values and passes this same object to the callback as its result. Code that
 * reads getOrderId or getPayImageUrl before that success gets null.
 */
package com.ixvevio.pay;

/**
 * One good to pay for, as PayApi sends it. createOrder fills in the order's id and the URL of its
 * pay image.
 */
public class PayInfo {
    private final String name;
    private final int price;
    private final int quantity;
    private final int payWay;
    private final String notifyUrl;
    private final Object customData;
    /**
     * ShaFaGuanjiaPayHandler.finish reads this even after a failed create, so the game can receive
     * null as the order id.
     */
    private String orderId;
    private String payImageUrl;

    public PayInfo(String name, int price, int quantity, int payWay, String notifyUrl, Object customData) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.payWay = payWay;
        this.notifyUrl = notifyUrl;
        this.customData = customData;
    }

    public String getName() {
        return this.name;
    }

    public int getPrice() {
        return this.price;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public int getPayWay() {
        return this.payWay;
    }

    public String getNotifyUrl() {
        return this.notifyUrl;
    }

    public Object getCustomData() {
        return this.customData;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getPayImageUrl() {
        return this.payImageUrl;
    }

    /**
     * Both values are written in one call, after parseData has read both of them.
     */
    public void setOrder(String orderId, String payImageUrl) {
        this.orderId = orderId;
        this.payImageUrl = payImageUrl;
    }
}
