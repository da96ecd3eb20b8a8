/*
 * A Serializable data holder for one phone-number product record. It has plain getters and setters
 * for operator, product, pricing, date, status and button-visibility fields, which other code
 * fills and reads.
 */
package com.lanrovio.slimduet.utils;

import java.io.Serializable;

/**
 * Because the class is Serializable, renaming or changing the type of a field changes its
 * serialized form. The button and flag fields are boxed Booleans, so they can be null.
 */
public class MyNumber implements Serializable {
    /**
     * MNO code
     */
    private String mno_id;
    /**
     * MNO名字
     */
    private String mno_name;
    /**
     * 产品出售名
     */
    private String product_title;
    /**
     * 产品id
     */
    private String product_id;
    /**
     * mcc码
     */
    private String mcc;
    /**
     * 电话号码
     */
    private String msisdn;
    /**
     * 套餐名字
     */
    private String product_name;
    /**
     * 国家名称
     */
    private String country_name;
    /**
     * 号码到期日期
     */
    private String msisdn_expire_date;
    /**
     * 电话状态
     */
    private String msisdn_status;
    /**
     * sim卡slot
     */
    private String slot_number;
    /**
     * 国家图标路径
     */
    private String nationicon_path;
    /**
     * 下载日期
     */
    private String download_date;
    /**
     * 周期结束日期
     */
    private String end_date;
    /**
     * 生效日期
     */
    private String arrival_date;
    /**
     * 产品类型
     */
    private String product_type;
    /**
     * 是否显示充值按钮
     */
    private Boolean integrateTopupDisplay;
    /**
     * 最高购买数量
     */
    private String purchase_max_quantity;
    /**
     * 人民币单价
     */
    private String rmb_price_unit;
    /**
     * 美元单价
     */
    private String usd_price_unit;
    /**
     * 购买数量
     */
    private int quantity;
    /**
     * 在线购买前的提醒语
     */
    private String purchase_notice;
    /**
     * 是否可以下载充值码
     */
    private Boolean redownload;
    /**
     * 是否有redeem按钮
     */
    private Boolean has_redeem_button;
    /**
     * 是否有充值按钮
     */
    private Boolean has_topup_button;
    /**
     * 是否有充值记录查询按钮
     */
    private Boolean has_topup_record_query_button;
    /**
     * 是否有在线查询余额按钮
     */
    private Boolean has_balance_query_button;
    /**
     * cca code
     */
    private String cca_code;
    /**
     * 弹出的消息
     */
    private String popup_message;
    /**
     * 在线查询余额的URL
     */
    private String online_balance_url;
    /**
     * The no-argument constructor leaves every String and Boolean field null and quantity at 0.
     * Callers are expected to fill the fields through the setters.
     */
    public MyNumber() {
        super();
    }


    /**
     * Only the first thirteen fields, up to download_date, are set here. end_date, the pricing and
     * quantity fields, and every Boolean flag stay null, except quantity, which stays 0.
     */
    public MyNumber(String mno_id, String mno_name, String product_title, String product_id, String mcc,
                    String msisdn, String product_name, String country_name, String msisdn_expire_date,
                    String msisdn_status, String slot_number, String nationicon_path, String download_date) {
        super();
        this.mno_id = mno_id;
        this.mno_name = mno_name;
        this.product_title = product_title;
        this.product_id = product_id;
        this.mcc = mcc;
        this.msisdn = msisdn;
        this.product_name = product_name;
        this.country_name = country_name;
        this.msisdn_expire_date = msisdn_expire_date;
        this.msisdn_status = msisdn_status;
        this.slot_number = slot_number;
        this.nationicon_path = nationicon_path;
        this.download_date = download_date;
    }

    public String getMno_id() {
        return mno_id;
    }

    public void setMno_id(String mno_id) {
        this.mno_id = mno_id;
    }

    public String getMno_name() {
        return mno_name;
    }

    public void setMno_name(String mno_name) {
        this.mno_name = mno_name;
    }

    public String getProduct_title() {
        return product_title;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getMsisdn_expire_date() {
        return msisdn_expire_date;
    }

    public void setMsisdn_expire_date(String msisdn_expire_date) {
        this.msisdn_expire_date = msisdn_expire_date;
    }

    public String getMsisdn_status() {
        return msisdn_status;
    }

    public void setMsisdn_status(String msisdn_status) {
        this.msisdn_status = msisdn_status;
    }

    public String getSlot_number() {
        return slot_number;
    }

    public void setSlot_number(String slot_number) {
        this.slot_number = slot_number;
    }

    public String getNationicon_path() {
        return nationicon_path;
    }

    public void setNationicon_path(String nationicon_path) {
        this.nationicon_path = nationicon_path;
    }

    public String getDownload_date() {
        return download_date;
    }

    public void setDownload_date(String download_date) {
        this.download_date = download_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getArrival_date() {
        return arrival_date;
    }

    public void setArrival_date(String arrival_date) {
        this.arrival_date = arrival_date;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    /**
     * The getter returns a Boolean that may be null, so unboxing it in a plain boolean test throws
     * when the field was never set.
     */
    public Boolean getIntegrateTopupDisplay() {
        return integrateTopupDisplay;
    }

    public void setIntegrateTopupDisplay(Boolean integrateTopupDisplay) {
        this.integrateTopupDisplay = integrateTopupDisplay;
    }

    /**
     * The maximum quantity is kept as a String, while quantity below is an int, so comparing them
     * needs a parse.
     */
    public String getPurchase_max_quantity() {
        return purchase_max_quantity;
    }

    public void setPurchase_max_quantity(String purchase_max_quantity) {
        this.purchase_max_quantity = purchase_max_quantity;
    }

    /**
     * The unit prices are stored as Strings exactly as given, with no numeric parsing in this
     * class.
     */
    public String getRmb_price_unit() {
        return rmb_price_unit;
    }

    public void setRmb_price_unit(String rmb_price_unit) {
        this.rmb_price_unit = rmb_price_unit;
    }

    public String getUsd_price_unit() {
        return usd_price_unit;
    }

    public void setUsd_price_unit(String usd_price_unit) {
        this.usd_price_unit = usd_price_unit;
    }

    /**
     * The only primitive field, so its default is 0 rather than null.
     */
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getPurchase_notice() {
        return purchase_notice;
    }

    public void setPurchase_notice(String purchase_notice) {
        this.purchase_notice = purchase_notice;
    }

    /**
     * Like the other flag getters, this returns the boxed value as stored, which is null until a
     * setter runs.
     */
    public Boolean getRedownload() {
        return redownload;
    }

    public void setRedownload(Boolean redownload) {
        this.redownload = redownload;
    }

    public Boolean getHas_redeem_button() {
        return has_redeem_button;
    }

    public void setHas_redeem_button(Boolean has_redeem_button) {
        this.has_redeem_button = has_redeem_button;
    }

    public Boolean getHas_topup_button() {
        return has_topup_button;
    }

    public void setHas_topup_button(Boolean has_topup_button) {
        this.has_topup_button = has_topup_button;
    }

    public Boolean getHas_topup_record_query_button() {
        return has_topup_record_query_button;
    }

    public void setHas_topup_record_query_button(Boolean has_topup_record_query_button) {
        this.has_topup_record_query_button = has_topup_record_query_button;
    }

    public Boolean getHas_balance_query_button() {
        return has_balance_query_button;
    }

    public void setHas_balance_query_button(Boolean has_balance_query_button) {
        this.has_balance_query_button = has_balance_query_button;
    }

    public String getCca_code() {
        return cca_code;
    }

    public void setCca_code(String cca_code) {
        this.cca_code = cca_code;
    }

    public String getPopup_message() {
        return popup_message;
    }

    public void setPopup_message(String popup_message) {
        this.popup_message = popup_message;
    }

    public String getOnline_balance_url() {
        return online_balance_url;
    }

    public void setOnline_balance_url(String online_balance_url) {
        this.online_balance_url = online_balance_url;
    }

    /**
     * The output lists only the thirteen fields set by the full constructor. Dates, prices,
     * quantity, flags and URLs are left out, so it is not a full dump.
     */
    @Override
    public String toString() {
        return 	"MyNumber ["
                +"mno_id="
                + mno_id
                +", mno_name="
                + mno_name
                +", product_id="
                + product_id
                + ", mcc="
                + mcc
                + ", msisdn="
                + msisdn
                + ", product_name=" + product_name + ", country_name="
                + country_name + ", msisdn_expire_date=" + msisdn_expire_date
                + ",msisdn_status=" + msisdn_status
                + ",slot_number=" + slot_number
                + ", nationicon_path=" + nationicon_path
                + ",download_date="+ download_date+"]";
    }



}
