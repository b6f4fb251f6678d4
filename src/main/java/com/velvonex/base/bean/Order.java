/*
 * Carries one purchase request from the game into ChannelApi.pay. That method creates the order on
 * the server, writes the returned number into velvonexOrderId, and then queues the order for
 * polling.
 */
package com.velvonex.base.bean;

/**
 * 游戏下单信息；velvonexOrderId 为 SDK 服务端创建订单后返回的订单号
 */
public class Order {
    private String velvonexOrderId;
    private String cpOrderId;
    private String productId;
    private String productName;
    /**
     * Int fields start at 0 and strings at null until the game sets them; nothing here validates
     * them.
     */
    private int productCount;
    private String productDescription;
    private int money;
    private String notifyUrl;
    private int productType;
    private String payExtraData;
    private String payType;

    public String getVelvonexOrderId() {
        return velvonexOrderId;
    }

    /**
     * Set only after a successful create-order response, so a freshly built Order holds null here.
     */
    public void setVelvonexOrderId(String velvonexOrderId) {
        this.velvonexOrderId = velvonexOrderId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getPayExtraData() {
        return payExtraData;
    }

    public void setPayExtraData(String payExtraData) {
        this.payExtraData = payExtraData;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
