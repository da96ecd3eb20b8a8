/*
 * Carries one plan through listing, detail and purchase: the server's ids, names, prices in two
 * currencies, promotion data and operator codes, the delivery area's postage and tax copied in,
 * and the buyer's entries and totals from the purchase screens. Every value except quantity and
 * integrateTopupDisplay is held as text, so callers parse numbers themselves. The class only
 * stores and returns values; no getter checks, derives or computes anything.
 */
package com.lanrovio.slimduet.utils;

import java.io.Serializable;

/**
 * A plan as the server lists it, with what the purchase screens add. Unset fields stay null; a quantity of 0 means none was chosen.
 */
public class Product implements Serializable {
	/**
	 * areaName, mailFreeCNY, mailFreeUSD and taxRate have the same names as the fields of Pbp, the
	 * delivery-area record, so an area's values can be copied across field by field.
	 */
	private String areaName;
	/**
	 * Held as text; Utils.getPaymentResultUrl appends its arrivalDate argument without encoding,
	 * so a date taken from here must be encoded before it goes there.
	 */
	private String arrival_date;
	/**
	 * The card's own price in each currency, held apart from the plan prices rmb_price and
	 * usd_price.
	 */
	private String cardPriceCny;
	private String cardPriceUsd;
	/**
	 * A primitive, so it reads false until set; the same-named entry that Utils.spawn writes is
	 * text instead.
	 */
	private boolean integrateTopupDisplay;
	private String mailFreeCNY;
	private String mailFreeUSD;
	/**
	 * mno_id, mnoCountry, product_id and product_name match the arguments that Utils.kycPayment
	 * encodes into the KYC page address.
	 */
	private String mnoCountry;
	private String mno_id;
	/**
	 * The server's text as given; nothing here reads it as a boolean.
	 */
	private String needkyc;
	private String packages;
	private String paymentSuccessMessage;
	/**
	 * Also the value that Utils.getProductDetailUrl and Utils.getPaymentResultUrl take as
	 * productId.
	 */
	private String product_id;
	private String product_image;
	private String product_name;
	private String product_type;
	private String product_type_self;
	/**
	 * The promotion prices sit beside the regular rmb_price and usd_price; both sets are held, and
	 * which one is charged is left to the caller.
	 */
	private String promotion_cny_price;
	private String promotion_icon;
	private String promotion_message;
	private String promotion_usd_price;
	/**
	 * An int, unlike the text fields, so it needs no parsing before arithmetic.
	 */
	private int quantity;
	private String requirement_condition_self;
	private String rmb_price;
	/**
	 * The unit text shown with each currency's price; usd_price_unit can be set but has no getter
	 * here.
	 */
	private String rmb_price_unit;
	private String setPurchaseAgreement_self;
	private String taxRate;
	private String time_zone_code;
	private String usd_price;
	private String usd_price_unit;
	private String userCountry;
	/**
	 * The buyer's entries from the purchase screens (address, e-mail, invoice, number and name),
	 * each held as the typed text.
	 */
	private String useraddressed;
	private String useremailed;
	private String userinvoiced;
	private String usermsisdned;
	private String usernameed;
	/**
	 * Order totals, without and with tax, one pair plain and one pair with Usd; nothing here
	 * derives them from quantity, price or taxRate, so whoever changes those must set these again.
	 */
	private String usetSum;
	private String usetSumTax;
	private String usetSumUsd;
	private String usetSumTaxUsd;
	private String voucherCode;

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getArrival_date() {
		return arrival_date;
	}

	public void setArrival_date(String arrival_date) {
		this.arrival_date = arrival_date;
	}

	public String getCardPriceCny() {
		return cardPriceCny;
	}

	public void setCardPriceCny(String cardPriceCny) {
		this.cardPriceCny = cardPriceCny;
	}

	public String getCardPriceUsd() {
		return cardPriceUsd;
	}

	public void setCardPriceUsd(String cardPriceUsd) {
		this.cardPriceUsd = cardPriceUsd;
	}

	/**
	 * Returns false for any Product whose setter was never called, including one freshly
	 * deserialized from an old form without the field.
	 */
	public boolean getIntegrateTopupDisplay() {
		return integrateTopupDisplay;
	}

	public void setIntegrateTopupDisplay(boolean integrateTopupDisplay) {
		this.integrateTopupDisplay = integrateTopupDisplay;
	}

	public String getMailFreeCNY() {
		return mailFreeCNY;
	}

	public void setMailFreeCNY(String mailFreeCNY) {
		this.mailFreeCNY = mailFreeCNY;
	}

	public String getMailFreeUSD() {
		return mailFreeUSD;
	}

	public void setMailFreeUSD(String mailFreeUSD) {
		this.mailFreeUSD = mailFreeUSD;
	}

	public String getMnoCountry() {
		return mnoCountry;
	}

	public void setMnoCountry(String mnoCountry) {
		this.mnoCountry = mnoCountry;
	}

	public String getMno_id() {
		return mno_id;
	}

	public void setMno_id(String mno_id) {
		this.mno_id = mno_id;
	}

	public String getNeedkyc() {
		return needkyc;
	}

	public void setNeedkyc(String needkyc) {
		this.needkyc = needkyc;
	}

	public void setPackages(String packages) {
		this.packages = packages;
	}

	public String getPaymentSuccessMessage() {
		return paymentSuccessMessage;
	}

	public void setPaymentSuccessMessage(String paymentSuccessMessage) {
		this.paymentSuccessMessage = paymentSuccessMessage;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_image() {
		return product_image;
	}

	public void setProduct_image(String product_image) {
		this.product_image = product_image;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_type() {
		return product_type;
	}

	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}

	public void setProduct_type_self(String product_type_self) {
		this.product_type_self = product_type_self;
	}

	public String getPromotion_cny_price() {
		return promotion_cny_price;
	}

	public void setPromotion_cny_price(String promotion_cny_price) {
		this.promotion_cny_price = promotion_cny_price;
	}

	public String getPromotion_icon() {
		return promotion_icon;
	}

	public void setPromotion_icon(String promotion_icon) {
		this.promotion_icon = promotion_icon;
	}

	public String getPromotion_message() {
		return promotion_message;
	}

	public void setPromotion_message(String promotion_message) {
		this.promotion_message = promotion_message;
	}

	public String getPromotion_usd_price() {
		return promotion_usd_price;
	}

	public void setPromotion_usd_price(String promotion_usd_price) {
		this.promotion_usd_price = promotion_usd_price;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Stores any int as given, negatives included; no range is checked here.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRequirement_condition_self() {
		return requirement_condition_self;
	}

	public void setRequirement_condition_self(String requirement_condition_self) {
		this.requirement_condition_self = requirement_condition_self;
	}

	public String getRmb_price() {
		return rmb_price;
	}

	public void setRmb_price(String rmb_price) {
		this.rmb_price = rmb_price;
	}

	public String getRmb_price_unit() {
		return rmb_price_unit;
	}

	public void setRmb_price_unit(String rmb_price_unit) {
		this.rmb_price_unit = rmb_price_unit;
	}

	public void setSetPurchaseAgreement_self(String setPurchaseAgreement_self) {
		this.setPurchaseAgreement_self = setPurchaseAgreement_self;
	}

	public String getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(String taxRate) {
		this.taxRate = taxRate;
	}

	public String getTime_zone_code() {
		return time_zone_code;
	}

	public void setTime_zone_code(String time_zone_code) {
		this.time_zone_code = time_zone_code;
	}

	public String getUsd_price() {
		return usd_price;
	}

	public void setUsd_price(String usd_price) {
		this.usd_price = usd_price;
	}

	public void setUsd_price_unit(String usd_price_unit) {
		this.usd_price_unit = usd_price_unit;
	}

	public String getUserCountry() {
		return userCountry;
	}

	public void setUserCountry(String userCountry) {
		this.userCountry = userCountry;
	}

	public String getUseraddressed() {
		return useraddressed;
	}

	public void setUseraddressed(String useraddressed) {
		this.useraddressed = useraddressed;
	}

	public String getUseremailed() {
		return useremailed;
	}

	public String getUserinvoiced() {
		return userinvoiced;
	}

	public void setUserinvoiced(String userinvoiced) {
		this.userinvoiced = userinvoiced;
	}

	/**
	 * usermsisdned is the kind of number Utils.getPaymentResultUrl takes as msisdn and encodes.
	 */
	public String getUsermsisdned() {
		return usermsisdned;
	}

	public void setUsermsisdned(String usermsisdned) {
		this.usermsisdned = usermsisdned;
	}

	public String getUsernameed() {
		return usernameed;
	}

	public void setUsernameed(String usernameed) {
		this.usernameed = usernameed;
	}

	public void setUsetSum(String usetSum) {
		this.usetSum = usetSum;
	}

	public void setUsetSumTax(String usetSumTax) {
		this.usetSumTax = usetSumTax;
	}

	public String getUsetSumUsd() {
		return usetSumUsd;
	}

	public void setUsetSumUsd(String usetSumUsd) {
		this.usetSumUsd = usetSumUsd;
	}

	public String getUsetSumTaxUsd() {
		return usetSumTaxUsd;
	}

	public void setUsetSumTaxUsd(String usetSumTaxUsd) {
		this.usetSumTaxUsd = usetSumTaxUsd;
	}

	public String getVoucherCode() {
		return voucherCode;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}
}
