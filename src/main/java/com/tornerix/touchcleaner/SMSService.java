package com.tornerix.touchcleaner;

import android.app.IntentService;
import android.content.Intent;

public class SMSService extends IntentService {
	 
	    /** 
	     * A constructor is required, and must call the super IntentService(String)
	     * constructor with a name for the worker thread.
	     */
	    public SMSService() {
	        // IntentService needs a public no-argument constructor. This string names its worker
	        // thread.
	        super("MessagingService");
	    }
	 
	    private static final String TAG = "MessagingService"; 
	 
	    /**
	     * The IntentService calls this method from the default worker thread with
	     * the intent that started the service. When this method returns, IntentService
	     * stops the service, as appropriate.
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {

	    }
}
