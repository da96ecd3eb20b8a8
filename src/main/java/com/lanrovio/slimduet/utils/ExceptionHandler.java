/*
 * Turns an uncaught exception into a readable report and then ends the process. The report holds
 * the stack trace, then device fields and firmware fields taken from Build. It is passed as the
 * "error" extra to ErrorActivity, which is started from the Activity given at construction, and
 * then the process kills itself.
 */
package com.lanrovio.slimduet.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.lanrovio.slimduet.activity.ErrorActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	 
	    /**
	     * The Activity is held for the handler's whole life, because it is the context used to
	     * start ErrorActivity after a crash.
	     */
	    private final Activity myContext;
	    private final String LINE_SEPARATOR = "\n";

	    public ExceptionHandler(Activity context) {
	        myContext = context;
	    }

	    @Override
	    public void uncaughtException(Thread thread, Throwable exception) {
	        StringWriter stackTrace = new StringWriter();
	        // The full trace, including any causes, goes into a StringWriter, so it can be
	        // embedded in the report as text.
	        exception.printStackTrace(new PrintWriter(stackTrace));
	        String str = stackTrace.toString();
	 
	        String brand =  Build.BRAND;
	        String device =  Build.DEVICE;
	        String model =  Build.MODEL;
	        String id =  Build.ID;
	        String product =  Build.PRODUCT;
	        
	        // Build.VERSION.SDK is the string form of the API level, so it can be appended without
	        // conversion.
	        String SDK =  Build.VERSION.SDK;
	        String release =  Build.VERSION.RELEASE;
	        String incremental =  Build.VERSION.INCREMENTAL;
	        
	        
	        StringBuilder errorReport = new StringBuilder();
	      
	        errorReport.append("************ CAUSE OF ERROR ************\n\n");
	        errorReport.append(str);

	        errorReport.append("\n************ DEVICE INFORMATION ***********\n");
	        errorReport.append("Brand: ");
	        errorReport.append(brand);
	        errorReport.append("\nDevice: ");
	        errorReport.append(device);
	        errorReport.append("\nModel: ");
	        errorReport.append(model);
	        errorReport.append("\nId: ");
	        errorReport.append(id);
	        errorReport.append("\nProduct: ");
	        errorReport.append(product);
	        errorReport.append("\n\n************ FIRMWARE ************\n");
	        errorReport.append("SDK: ");
	        errorReport.append(SDK);
	        errorReport.append("\nRelease: ");
	        errorReport.append(release);
	        errorReport.append("\nIncremental: ");
	        errorReport.append(incremental);
	        errorReport.append("\n");
	       

	         
	         // ErrorActivity must read the "error" extra to show the report. The activity is
	         // started before the process is killed.
	         Intent intent = new Intent(myContext, ErrorActivity.class);
	         intent.putExtra("error", errorReport.toString());
	         myContext.startActivity(intent);
	        
	        // The process kills itself and exits with status 10, so the app does not continue in
	        // the state that threw.
	        int pid = android.os.Process.myPid();
	        android.os.Process.killProcess(pid);
	        System.exit(10);
	    }
}
