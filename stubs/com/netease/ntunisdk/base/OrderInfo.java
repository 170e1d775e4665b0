/* Stand-in for the plug-in host framework (not part of this project): an order handed to checkOrder. */
package com.netease.ntunisdk.base;

public class OrderInfo {
    private String productId = "";
    private String orderId = "";
    private String dataJson = "";

    public OrderInfo() {
    }

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public OrderInfo(OrderInfo other) {
        if (other != null) {
            productId = other.productId;
            orderId = other.orderId;
            dataJson = other.dataJson;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    @Override
    public String toString() {
        return "OrderInfo{productId=" + productId + ", orderId=" + orderId + ", dataJson=" + dataJson + "}";
    }
}
