/*
 * Reaches a country's products by calling the region page's JavaScript interface, registered as
 * "WOUYOU", directly with "CN||China". The openChina helper then waits for ProductActivity's list
 * to hold the expected number of plans. The tests check the header plan and the row prices and
 * type icons, the reuse of a row view, a country without a top plan, pull to refresh, and the
 * intents that lead to ProductDetail.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.activity.download.ProductActivity;
import com.lanrovio.slimduet.utils.Product;

import org.junit.Test;

import stubs.host.Phone;

/** The region page's bridge, a country's products, pull to refresh, and the way to a plan. */
public class ProductsTest extends AppTest {

	/** Opens China's products from the region page and waits for its list of plans. */
	private ProductActivity openChina(int plans) throws Exception {
		DownloadActivity download = start(DownloadActivity.class, null);
		WebView page = (WebView) download.findViewById(R.id.webview);
		((DownloadActivity.javaInterface) shadowOf(page).getJavascriptInterface("WOUYOU")).getCountry("CN||China");
		// The bridge call starts ProductActivity, which is picked up as the next activity.
		ProductActivity products = next(ProductActivity.class);
		ListView list = (ListView) products.findViewById(R.id.listview);
		// plans counts the list rows only: with a topmost plan in the header China lists 3, and
		// without one it lists 4.
		until("the products", () -> list.getAdapter() != null && rows(list).getCount() == plans);
		return products;
	}

	@Test
	public void countryShowsItsPlansWithPricesAndTypes() throws Exception {
		ProductActivity products = openChina(3);
		assertEquals("China", text(products, R.id.activitytitle));
		// The header shows the top plan, China data 7 days at 30 CNY with the data icon.
		assertEquals("China data 7 days", text(products, R.id.product_name));
		assertEquals("30 CNY", text(products, R.id.rmbprice));
		assertEquals(R.drawable.icon_data, shadowOf(((ImageView) products.findViewById(R.id.producttype)).getDrawable())
				.getCreatedFromResId());
		ListView list = (ListView) products.findViewById(R.id.listview);
		// The first row is a plan on sale at 88 CNY with the icon for calls and data.
		View promo = row(list, 0);
		assertEquals("China calls and data 30 days", text(promo, R.id.productname));
		assertEquals("88 CNY", text(promo, R.id.onsalecnyprice));
		assertEquals(R.drawable.icon_both, shadowOf(((ImageView) promo.findViewById(R.id.producttype_cny)).getDrawable())
				.getCreatedFromResId());
		// the row reused for a plan without a sale price shows none
		View reused = rows(list).getView(1, promo, list);
		assertEquals(View.GONE, reused.findViewById(R.id.onsalecnyprice).getVisibility());
	}

	@Test
	public void countryWithoutATopPlanListsItsPlans() throws Exception {
		// Clearing topmost on the first product moves it out of the header into the list, which
		// raises the row count from 3 to 4.
		Phone.server.data.getJSONArray("products").getJSONObject(0).put("topmost", false);
		openChina(4);
	}

	@Test
	public void pullReloadsTheList() throws Exception {
		ProductActivity products = openChina(3);
		// Server product 2 appears as row 1 because product 0 fills the header.
		Phone.server.data.getJSONArray("products").getJSONObject(2).put("product_name", "China calls 60 days");
		ListView list = (ListView) products.findViewById(R.id.listview);
		pull(list);
		until("the reload", () -> ((Product) rows(list).getItem(1)).getProduct_name().equals("China calls 60 days"));
	}

	@Test
	public void headerAndRowsOpenTheirPlan() throws Exception {
		ProductActivity products = openChina(3);
		// The header button opens plan P100 with the country code CN, while list row 2 opens P263
		// in ProductDetail.
		products.findViewById(R.id.promobtn).performClick();
		Intent header = nextIntent();
		assertEquals("P100", ((Product) header.getSerializableExtra("product")).getProduct_id());
		assertEquals("CN", header.getStringExtra("alpha2Code"));
		ListView list = (ListView) products.findViewById(R.id.listview);
		list.performItemClick(row(list, 2), 2 + list.getHeaderViewsCount(), 0);
		Intent row = nextIntent();
		assertEquals("P263", ((Product) row.getSerializableExtra("product")).getProduct_id());
		assertTrue(row.getComponent().getClassName().endsWith("ProductDetail"));
	}
}
