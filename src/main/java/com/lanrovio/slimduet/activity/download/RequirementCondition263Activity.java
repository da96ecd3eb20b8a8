/*
 * Asks for the arrival time, time zone and number of days for a day-pass product and returns the
 * updated Product to the caller. onCreate takes the Product and DayPassItem from the intent and
 * sets the result to cancelled before anything else. initView fills one spinner with the zone
 * labels from the DayPassItem's time-zone JSON and the other with day counts. Picking a zone
 * stores its code on the product and clears the date. Focusing the date field opens a date-time
 * picker for that zone. Confirming with a date sets quantity, arrival time and zone code on the
 * product and finishes with RESULT_OK carrying it.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.DateTimePickDialogUtil;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RequirementCondition263Activity extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener {
	
	private Product mProduct;
	private DayPassItem dayPassItem;
	private int PAYTYPE = 0;
	private String alpha2Code = "";
	private Spinner spinner;
	private Spinner dayPass;
	/**
	 * Maps each zone label shown in the spinner to its code string. The spinner listener and
	 * setUserArrivalDate both look up the current selection in it.
	 */
	private Map<String, String> map = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "套餐詳情";
		baseLayout
				.addView(getLayoutInflater().inflate(R.layout.activity_arrivaldatainfor263, null));
		LinearLayout ll = (LinearLayout) findViewById(R.id.sublayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(params);

		PAYTYPE = getIntent().getIntExtra("paytype", 0);
		alpha2Code = getIntent().getStringExtra("alpha2Code");
		mProduct = (Product)getIntent().getSerializableExtra("product");
		dayPassItem = (DayPassItem)getIntent().getSerializableExtra("dayPassItem");
		// Any way out other than a valid confirm reports a cancelled result.
		setResult(RESULT_CANCELED);

		if (mProduct == null) {
			finish();
		}
		
		initView();
	}

	public void initView() {
		super.initView();
		Button bR = (Button) findViewById(R.id.confirm);
		ImageButton bL = (ImageButton) findViewById(R.id.titleleftimagebutton);
		bL.setVisibility(View.VISIBLE);

		setTitle(getString(R.string.service_plan_information));
		spinner=(Spinner) findViewById(R.id.buy_city);//盲区
        dayPass=(Spinner) findViewById(R.id.day_pass);//天数
        
		final EditText arrivalDate=(EditText) findViewById(R.id.arrival_date_263context);

		// The date is never typed here; focusing the field opens the picker.
		arrivalDate.setOnFocusChangeListener(this);
		bR.setOnClickListener(this);
		bL.setOnClickListener(this);
		//盲区
        String []entries = new String[0];
         try {
			// The JSON object's keys are the labels to show and its values are the matching codes.
			JSONObject timeZoneCodes = new JSONObject(dayPassItem.getTimeZoneCodeList());
			
			map = new HashMap<String, String>();
			   Iterator<?> iter = timeZoneCodes.keys();   
			   while (iter.hasNext()) {      
			       String zoneLabel = (String)iter.next();      
			        String codes = timeZoneCodes.getString(zoneLabel);
			        map.put(zoneLabel, codes);
			        // Rebuilt on every pass, so after the loop it holds all labels. It stays empty
			        // if the object has no keys or is no JSON.
			        entries = Arrays.copyOf(map.keySet().toArray(), map.keySet().toArray().length, String[].class);
			   }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	      ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<String>(this,  
	    		       android.R.layout.simple_spinner_item,entries);
	      timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      spinner.setAdapter(timeZoneAdapter);
	      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView adapterView, View view, int position,
					long id) {
				
				// The stored arrival date belonged to the zone picked before, so it is cleared and
				// must be picked again.
				mProduct.setTime_zone_code(map.get(spinner.getSelectedItem().toString()));
				arrivalDate.setText("");
			}

			public void onNothingSelected(AdapterView parent) {
			}
	    	  
	      });
	      //天数
	      String []expireTimeMax = null;
	    	  // Offers the day counts 1 to buyingBufferTimeMax. For "3" the entries are "1", "2"
	    	  // and "3", so position p means p + 1 days.
	    	  expireTimeMax=new String[Integer.parseInt(dayPassItem.getBuyingBufferTimeMax())];
	    	  for(int i= 0; i < Integer.parseInt(dayPassItem.getBuyingBufferTimeMax()); i++){
	    		  expireTimeMax[i]=(i+1)+"";
	      }
	      
	       ArrayAdapter<String> expireTimeMaxAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,  
	    		   Arrays.asList(expireTimeMax));
	       expireTimeMaxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	       dayPass.setAdapter(expireTimeMaxAdapter);
	     
	}

	private void setUserArrivalDate(){
		EditText arrivalDate = (EditText) findViewById(R.id.arrival_date_263context);
		String dateStr = arrivalDate.getText().toString();
		Spinner quantityS =(Spinner) findViewById(R.id.day_pass);
		// Turns the spinner position into a day count, for example position 2 gives 3. With no
		// selection the position is -1 and the result is 0.
		int quantity = quantityS.getSelectedItemPosition()+1;
		if(quantity != 0){
			mProduct.setQuantity(quantity);
		}
		// Requires a chosen date and at least one day before the product is returned.
		if(!dateStr.isEmpty() && mProduct.getQuantity() >= 1){
			mProduct.setQuantity(quantity);
			// Adds ":00" as seconds to the picked date-time text.
			mProduct.setArrival_date(dateStr +":00");//加上秒
			// Reads the zone code again from the current spinner selection when the user confirms.
			mProduct.setTime_zone_code(map.get(spinner.getSelectedItem().toString()));
			Intent intent = new Intent();
			intent.putExtra("product",mProduct);
			setResult(RESULT_OK,intent);
			finish();
		}else{
			Utils.messageArrivaDialog(RequirementCondition263Activity.this,
					getString(R.string.remind), getString(R.string.all_edittext_no_empty));
		}
	}
	
	private  Boolean checktime(String userSelectTime ,String Timezone,String min){
		Boolean bo=true;
		//取指定时区的当前时间
		Calendar  c1=new GregorianCalendar(TimeZone.getTimeZone(Timezone));
		int year=c1.get(Calendar.YEAR);
		int month=c1.get(Calendar.MONTH)+1;
		int day=c1.get(Calendar.DAY_OF_MONTH);
		int hour=c1.get(Calendar.HOUR_OF_DAY);
		int minutes=c1.get(Calendar.MINUTE);

		final String usernowTime = String.format("%2d-%02d-%02d %02d:%02d", year, month, day, hour,minutes);
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		  long now =0;
		  long future =0;
		try {
			Date userNowDate = sdf.parse(usernowTime);
			 now = userNowDate.getTime();
			 Date userChooseTime = sdf.parse(userSelectTime);
			 future =userChooseTime.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		  if (future-now > Integer.parseInt(min)*3600*1000L) {
			  bo=false;
		}
		return bo;
		
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm:
			// The analytics event records whether the user confirmed or backed out.
			Utils.sendEvent(this, "set arrival data", "YES");
			setUserArrivalDate();
			break;
		case R.id.titleleftimagebutton:
			Utils.sendEvent(this, "set arrival data", "No");
			finish();
			break;
		default:
			break;
		}
	}
	public void onFocusChange(View v, boolean hasFocus) {
		final EditText arrivalDate = (EditText) findViewById(R.id.arrival_date_263context);
		// With no time zone to pick in (an unreadable or empty zone list), no picker opens.
		if (hasFocus && mProduct.getTime_zone_code() != null) {
			// Backslashes are stripped from the zone code before it is passed to the picker,
			// together with the minimum buffer time and the maximum purchase quantity.
			DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(this, "", dayPassItem.getBuyingBufferTimeMin(), dayPassItem.getPurchaseMaxQuantity(), mProduct.getTime_zone_code().replace("\\", ""));
			dateTimePicKDialog.dateTimePicKDialog(arrivalDate);
			// Taps on a field that already has focus do not trigger another focus change, so this
			// click listener reopens the picker on later taps.
			arrivalDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(RequirementCondition263Activity.this, "", dayPassItem.getBuyingBufferTimeMin(), dayPassItem.getPurchaseMaxQuantity(), mProduct.getTime_zone_code().replace("\\", "") );
					dateTimePicKDialog.dateTimePicKDialog(arrivalDate);
				}
			});
		}
	}

}
