/*
 * Shows the products on sale for one country and opens a product's detail page when one is picked.
 * onCreate reads the country code and title from the intent, starts the product request and sets
 * up the title bar and list. A successful response fills productPM from "topmostItem" and rebuilds
 * lists from "productList", and then setListView draws the header card and binds ProductAdapter.
 * Pull-to-refresh stays locked until a non-empty list is bound; after that, each pull repeats the
 * same request without the wait dialog. The promo button, a row tap and a row's "look" text all
 * start ProductDetail with the chosen Product, paytype 0 and alpha2Code.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanrovio.slimduet.utils.http.MyImageDownloadInterface;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * True only for the first load, so that request shows the wait dialog. Pull-to-refresh sets it
	 * to false for good, because the list shows its own refreshing indicator.
	 */
	private boolean showWait = true;
	private String productId = null;
	/**
	 * Goes into both product URL builders and is forwarded to ProductDetail with every chosen
	 * product.
	 */
	private String alpha2Code = "";
	/**
	 * Read each time a price string is built, in setListView and in getView. initView replaces it
	 * with "元" when the language is "zh_CN".
	 */
	private String currencyLabel = "CNY";
	private String cname;
	
	/**
	 * The pinned product shown in the header card. It stays null until a response carries
	 * "topmostItem", and a later response without one keeps the previous value.
	 */
	Product productPM;

	/**
	 * Replaced by a new list on each response that has "productList". onItemClick uses the row
	 * position as an index into it.
	 */
	List<Product> lists = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Puts this page's layout inside the container that BaseActivity provides.
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_product, null));
		LinearLayout ll = (LinearLayout) findViewById(R.id.sublayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(params);

		productId = getIntent().getStringExtra("mcc");
		alpha2Code = getIntent().getStringExtra("alpha2Code");
		cname = getIntent().getStringExtra("cname");
		getProductByCountry();
		initView();
	}

	/**
	 * Applies the title, listeners and currency label again when the user comes back to this page,
	 * for example from ProductDetail.
	 */
	protected void onRestart() {
		super.onRestart();
		initView();
	}

	public void initView() {
		super.initView();
		setTitle(cname);
		ImageButton ib = (ImageButton) findViewById(R.id.titleleftimagebutton);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(this);
		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.listview);
		// ARGB value for opaque white.
		lv.setRefreshTextColor(0xFFFFFFFF);
		lv.setTextPullToRefresh(getString(R.string.pull_to_refresh));
		lv.setTextRefreshing(getString(R.string.refreshing));
		lv.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
		// Pulling stays disabled until setListView has bound a non-empty list and unlocks it.
		lv.lockRefresh(true);

		Button b = (Button) findViewById(R.id.promobtn);
		b.setOnClickListener(this);
		
		if(GetLanguage.Lang().equals("zh_CN")){
			currencyLabel = "元";
		}
	}

	private void setListView() {
		// Until a response carries the top item, the header card stays as laid out.
		if (productPM != null) {
			ImageView iv = (ImageView) findViewById(R.id.prodimg);
			final ProgressBar pb = (ProgressBar) findViewById(R.id.imgprogress);
			// The response holds only the image path, so the shared image domain is put in front
			// of it.
			String imgurl = Utils.getImageDomain() + productPM.getProduct_image();
			// The callback hides the progress bar and shows the downloaded bitmap in the header
			// image.
			MyHttpClient.downloadImage(this, imgurl, new MyImageDownloadInterface() {

				@Override
				public void imageDownloaded(Bitmap bmp) {

					pb.setVisibility(View.GONE);
					iv.setImageBitmap(bmp);
				}
			});

			TextView tv = (TextView) findViewById(R.id.product_name);
			tv.setText(productPM.getProduct_name());

			TextView tv1 = (TextView) findViewById(R.id.product_des);
			tv1.setText(productPM.getPromotion_message());

			TextView tv2 = (TextView) findViewById(R.id.rmbprice);
			if(Utils.getAPPID().equals("slimduet")){
			// Example: rmb_price "30" with currencyLabel "CNY" and an empty unit gives "30 CNY". The unit is
			// appended directly after currencyLabel with no space.
			tv2.setText(productPM.getRmb_price() + " " + currencyLabel +(productPM.getRmb_price_unit()==null ? "" : productPM.getRmb_price_unit()));
			}else{
				tv2.setText(productPM.getRmb_price() + " " + currencyLabel +(productPM.getRmb_price_unit()==null ? "" : productPM.getRmb_price_unit()));
			}
			// The sale price and the cnylineview are shown only when the response gave a promotion
			// price; otherwise they keep their visibility from the layout.
			if (!productPM.getPromotion_cny_price().isEmpty()) {
				TextView tv3 = (TextView) findViewById(R.id.onsalecnyprice);
				if(Utils.getAPPID().equals("slimduet")){
					tv3.setText(productPM.getPromotion_cny_price() + " " + currencyLabel+(productPM.getRmb_price_unit()==null ? "" : productPM.getRmb_price_unit()));
				}else{
					tv3.setText(productPM.getPromotion_cny_price() + " " + currencyLabel+(productPM.getRmb_price_unit()==null ? "" : productPM.getRmb_price_unit()));
				}
				tv3.setVisibility(View.VISIBLE);
				View vi = findViewById(R.id.cnylineview);
				vi.setVisibility(View.VISIBLE);
			}

			ImageView proImage = (ImageView) findViewById(R.id.producttype);
			// The icon depends only on the first character of product_type. "1" or "5" gives the
			// data icon, "2" the phone icon and "3" the combined icon. A value such as "101" shows
			// the data icon, and any other start leaves the icon as laid out.
			if (productPM.getProduct_type().startsWith("1") 
					|| productPM.getProduct_type().startsWith("5")//flux serices
					) {
				proImage.setImageResource(R.drawable.icon_data);
				proImage.setVisibility(View.VISIBLE);
			} else if (productPM.getProduct_type().startsWith("2")) {
				proImage.setImageResource(R.drawable.icon_phone);
				proImage.setVisibility(View.VISIBLE);
			}else if (productPM.getProduct_type().startsWith("3")) {
				proImage.setImageResource(R.drawable.icon_both);
				proImage.setVisibility(View.VISIBLE);
			}

			// Only the presence of a promotion icon value matters here; the marker is made visible
			// and no image is loaded from that value.
			if (!productPM.getPromotion_icon().isEmpty()) {
				ImageView ivv = (ImageView) findViewById(R.id.promoimage);
				ivv.setVisibility(View.VISIBLE);
			}
		}

		// An empty or missing list leaves the current rows and listeners as they are.
		if (lists != null && lists.size() > 0) {
			PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.listview);

			// Ends the pull-to-refresh animation when this render was started by a pull.
			if (lv.isRefreshing()) {
				lv.onRefreshComplete();
			}

			// A new adapter is made on every response. The row's "look" text goes through
			// ItemButtonClick into the same handler as a row tap, with a null parent and view.
			lv.setAdapter(new ProductAdapter(this, lists, new ItemButtonClick() {

				public void onItemButtonClick(int position) {

					onItemClick(null, null, position, 0);
				}
			}));
			lv.setOnItemClickListener(this);
			lv.setLockScrollWhileRefreshing(true);
			// Pull-to-refresh is unlocked only here, once there are rows to refresh.
			lv.lockRefresh(false);
			lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				public void onRefresh() {
					showWait = false;
					getProductByCountry();
				}

			});
		}

	}

	/**
	 * Builds the request for alpha2Code and shows the wait dialog only when showWait is set.
	 * Having a stored user token changes the URL to the logged-in variant, which also carries
	 * Utils.SUBSCRIBER_ID.
	 */
	private void getProductByCountry() {
		String url = Utils.getProductUrlByCountry(alpha2Code);
		if(!Utils.getUserToken(this).isEmpty()){
			url = Utils.getProductUrlByCountryForlogin(alpha2Code,Utils.SUBSCRIBER_ID);
		}
		Utils.debugLog(baseContext, "productActivity URL:" + url);
		if (showWait) {
			showWaitDialog(getString(R.string.processing));
		}

		// The server gets the app id, the user token (which may be empty) and a fixed User-Agent.
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("User-Agent", "Android"));
		MyHttpClient.doGet(baseContext, url, header, new MyHttpClientInterface() {

			public void stringHttpResponseSuccess(String response) {
				// The dialog is dismissed before parsing, so a JSON error below never leaves it
				// open.
				disWaitDialog();
				Utils.debugLog(getApplicationContext(), "ProductActivity Re_Success " + response);
				try {
					if (null != response) {
						String[] tagList = { "topmostItem", "productList" };
						JSONObject object = new JSONObject(response);
						//处理置顶
						JSONObject topmostItem = object.optJSONObject(tagList[0]);
						if(null !=  topmostItem){
							productPM = new Product();
							productPM.setProduct_id(topmostItem.optString("product_id"));
							productPM.setProduct_image(topmostItem.optString("product_image"));
							productPM.setProduct_name(topmostItem.optString("product_name"));
							productPM.setIntegrateTopupDisplay(false);
							productPM.setPromotion_message(topmostItem.optString("promotion_message"));
							productPM.setRmb_price(topmostItem.optString("rmb_price"));
							productPM.setUsd_price(topmostItem.optString("usd_price"));
							productPM.setProduct_type(topmostItem.optString("product_type"));
							productPM.setUsd_price_unit(topmostItem.optString("usd_price_unit"));
							productPM.setRmb_price_unit(topmostItem.optString("rmb_price_unit"));
							productPM.setPromotion_usd_price(topmostItem.optString("promotion_usd_price"));
							productPM.setPromotion_cny_price(topmostItem.optString("promotion_cny_price"));
							productPM.setPromotion_icon(topmostItem.optString("promotion_icon"));
						}
						//处理productList
						JSONArray items = object.getJSONArray(tagList[1]);
						if (null != items) {
							lists = new ArrayList<Product>();
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.optJSONObject(i);
								Product product = new Product();
								DayPassItem dayPassItem = new DayPassItem();
								product.setProduct_id(item.optString("product_id"));
								product.setProduct_image(item.optString("product_image"));
								product.setProduct_name(item.optString("product_name"));
								product.setPromotion_message(item.optString("promotion_message"));
								product.setRmb_price(item.optString("rmb_price"));
								product.setIntegrateTopupDisplay(false);
								product.setUsd_price(item.optString("usd_price"));
								
								product.setProduct_type(item.optString("product_type"));
								product.setUsd_price_unit(item.optString("usd_price_unit"));
								product.setRmb_price_unit(item.optString("rmb_price_unit"));
								product.setPromotion_usd_price(item.optString("promotion_usd_price"));
								product.setPromotion_cny_price(item.optString("promotion_cny_price"));
								product.setPromotion_icon(item.optString("promotion_icon"));
								// Clears these three fields on every listed product.
								product.setProduct_type_self("");
								product.setRequirement_condition_self("");
								product.setSetPurchaseAgreement_self("");
								product.setPackages(item.optString("packages"));
								lists.add(product);
							}
						}
						// Runs only after both the pinned item and the list have been parsed.
						setListView();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void stringHttpResponseFail(int responsecode) {
				disWaitDialog();
				Utils.debugLog(getApplicationContext(), "ProductActivity Re_Fail " + responsecode);
				// BaseActivity turns the HTTP status code into the message shown to the user.
				showErrorMessage(responsecode);
			}

		});
	}

	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.titleleftimagebutton:
			finish();
			break;

		case R.id.promobtn:
			Intent intent = new Intent(this, ProductDetail.class);
			// Both ways of opening ProductDetail send paytype 0 together with the product and
			// alpha2Code.
			intent.putExtra("paytype", 0);
			intent.putExtra("product", productPM);
			intent.putExtra("alpha2Code", alpha2Code);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Also called by a row's "look" text with a null parent and view. position is used directly as
	 * the index into lists.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductDetail.class);
		Product product = lists.get(position);
		intent.putExtra("paytype", 0);
		intent.putExtra("product", product);
		intent.putExtra("alpha2Code", alpha2Code);
		startActivity(intent);

	}

	/**
	 * Builds each product row from a Product: name, message, price, optional sale price, type icon
	 * and promotion marker.
	 */
	class ProductAdapter extends ArrayAdapter<Product> {

		private Context context;
		private List<Product> lists;

		final ItemButtonClick mItemButtonClick;

		public ProductAdapter(Context context, List<Product> lists, ItemButtonClick itemButtonClick) {
			// The resource id is 0 because getView inflates productitem itself.
			super(context, 0, lists);
			this.context = context;
			this.lists = lists;
			mItemButtonClick = itemButtonClick;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Row views are reused, so every view whose state depends on the product is set in
			// both directions below, such as otherrateplan and promoimage.
			if (rowView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				rowView = layoutInflater.inflate(R.layout.productitem, null);
			}

			Product product = lists.get(position);
			
			// Only the first row shows the otherrateplan label.
			if (lists.size() > 0 && position == 0) {
				TextView otherrateplan = (TextView) rowView.findViewById(R.id.otherrateplan);
				otherrateplan.setVisibility(View.VISIBLE);
			}else{
				TextView otherrateplan = (TextView) rowView.findViewById(R.id.otherrateplan);
				otherrateplan.setVisibility(View.GONE);
			}
			TextView productname = (TextView) rowView.findViewById(R.id.productname);
			TextView view = (TextView) rowView.findViewById(R.id.rmbprice);
			TextView promomessage = (TextView) rowView.findViewById(R.id.promomessage);
			TextView view1 = (TextView) rowView.findViewById(R.id.onsaleusd);
			TextView view2 = (TextView) rowView.findViewById(R.id.onsalecnyprice);
			ImageView proImage = (ImageView) rowView.findViewById(R.id.producttype_cny);
			View linermb = rowView.findViewById(R.id.cnylineview);

			TextView tv =(TextView)rowView.findViewById(R.id.looktxt);
			tv.setClickable(true);
			// The listener is set again on every bind so that it captures the position of the row
			// now shown.
			tv.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mItemButtonClick.onItemButtonClick(position);

				}
			});
			ImageView iv = (ImageView) rowView.findViewById(R.id.promoimage);
			if (!product.getPromotion_icon().isEmpty()) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
			// Stays 0 when the type starts with no known digit; proImage is then left as it is.
			int iconResId = 0;
			Utils.debugLog(getApplicationContext(), "ProductType: " + product.getProduct_type());
			if (product.getProduct_type().startsWith("1") ||
					product.getProduct_type().startsWith("5")) {
				iconResId = R.drawable.icon_data;
			} else if (product.getProduct_type().startsWith("2")) {
				iconResId = R.drawable.icon_phone;
			}else if (product.getProduct_type().startsWith("3")) {
				iconResId = R.drawable.icon_both;
			}
			if (iconResId > 0) {
				proImage.setImageResource(iconResId);
				proImage.setVisibility(View.VISIBLE);
			}

			productname.setText(product.getProduct_name());
			promomessage.setText(product.getPromotion_message());
			TextView tv1 = (TextView) rowView.findViewById(R.id.rmbprice);
			if(Utils.getAPPID().equals("slimduet")){
				tv1.setText(product.getRmb_price() + " " + currencyLabel+(product.getRmb_price_unit()==null ? "" : product.getRmb_price_unit()));
				}else{
					tv1.setText(product.getRmb_price() + " " + currencyLabel+(product.getRmb_price_unit()==null ? "" : product.getRmb_price_unit()));
				}
			// When there is no promotion price, the sale price text is hidden and the line view
			// becomes INVISIBLE, which keeps its space in the row.
			if (!product.getPromotion_cny_price().isEmpty()) {
				TextView tv2 = (TextView) rowView.findViewById(R.id.onsalecnyprice);
				if(Utils.getAPPID().equals("slimduet")){
					tv2.setText(product.getPromotion_cny_price() + " " + currencyLabel+(product.getRmb_price_unit()==null ? "" : product.getRmb_price_unit()));
				}else{
					tv2.setText(product.getPromotion_cny_price() + " " + currencyLabel+(product.getRmb_price_unit()==null ? "" : product.getRmb_price_unit()));
				}
				tv2.setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.cnylineview).setVisibility(View.VISIBLE);
			} else {
				view2.setVisibility(View.GONE);
				linermb.setVisibility(View.INVISIBLE);
			}
			
			return rowView;
		}
	}

	/**
	 * Callback that lets a view inside a row report the row position back to the activity.
	 */
	public interface ItemButtonClick {

		void onItemButtonClick(int position);
	}


}
