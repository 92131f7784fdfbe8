/*
 * Counts the sent, received, draft and failed SMS messages through the content provider and
 * deletes the checked categories. onResume starts one count task per category. Each result fills
 * its row and stores the per-type count, and adds it to totalMsgs when the row is checked; the
 * check listeners add or subtract those stored counts on toggling. Deleting runs one task per
 * checked category, tracked by clear_data_count. When HomeActivity.isKitKatPlus holds, this app
 * must first become the default SMS app (DEF_SMS_REQ), and afterwards it asks to switch back to
 * defaultSMSApp (BACK_TO_DEF_SMS_REQ), whose result opens the success screen.
 */
package com.tornerix.touchcleaner;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class DeleteMessages extends Fragment{
	
	/**
	 * Request code for asking to become the default SMS app, passed by
	 * ChangeDefaultSmsClickListener.
	 */
	static final int DEF_SMS_REQ = 3;
	/**
	 * Request code for switching back to the saved default SMS app; its result opens the success
	 * screen.
	 */
	private static final int BACK_TO_DEF_SMS_REQ = 5;
	/**
	 * Holds the four checkbox states under the keys sent, received, draft and failed. It is
	 * assigned in onCreateView and written by the check listeners.
	 */
	SharedPreferences prefs;
	/**
	 * Package that was the default SMS app before this app asked to take over; it stays null until
	 * the yes button is pressed. The restore step refuses to switch back when it is null or equals
	 * this app's own package.
	 */
	String defaultSMSApp = null;
	
	//Variables for messages count
	int totalMsgs = 0;
	/**
	 * Per-category counts from the last count task. totalMsgs holds their sum over checked rows
	 * only, and is raised or lowered by these values when a box is toggled. Each one is set to 0
	 * after its category is deleted.
	 */
	int smsSentCount = 0;
	int smsReceivedCount = 0;
	int smsDraftCount = 0;
	int smsFailedCount = 0;
	
	private ProgressDialog progressDialog;
	private long processStartTime = 0L;
	/**
	 * Count tasks finished since the last onResume; the progress bar is hidden when this reaches
	 * 4. It is static, so every instance of this fragment shares it.
	 */
	private static int data_count = 0;
	/**
	 * Delete tasks still outstanding. It is set to the number of checked categories before any
	 * task can report back, and each task's onPostExecute decrements it.
	 */
	private static int clear_data_count = 0;
	/**
	 * Provider URIs of the four message folders, selected by the type strings sent, received,
	 * draft and failed.
	 */
	public static final String strUriSent 		= "content://sms/sent";
	public static final String strUriReceived 	= "content://sms/inbox";
	public static final String strUriDraft 		= "content://sms/draft";
	public static final String strUriFailed 	= "content://sms/failed";
	//Constructor
	public DeleteMessages(){}
	
	
	@Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      //Update current item
	      ((HomeActivity)getActivity()).updateCurrItem(3);
	      //Change back arrow icon and make it work
	      Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
	      // The toolbar belongs to the activity, so its navigation icon and handler are replaced
	      // each time this view is built.
	      toolbar.setNavigationIcon(R.drawable.ic_action_back);
	      toolbar.setNavigationOnClickListener(new BackClickListener(this));
	      View v = inflater.inflate(R.layout.messages_layout, null);
	      //Find the different layouts
	      LinearLayout smsSentLayout	= (LinearLayout) v.findViewById(R.id.smsSentLayout);
	      LinearLayout smsReceivedLayout= (LinearLayout) v.findViewById(R.id.smsReceivedLayout);
	      LinearLayout smsDraftLayout 	= (LinearLayout) v.findViewById(R.id.smsDraftLayout);
	      LinearLayout smsFailedLayout	= (LinearLayout) v.findViewById(R.id.smsFailedLayout);
	      
	      ImageView sentIcon	= (ImageView)smsSentLayout.findViewById(R.id.icon);
	      ImageView receivedIcon= (ImageView)smsReceivedLayout.findViewById(R.id.icon);
	      ImageView draftIcon	= (ImageView)smsDraftLayout.findViewById(R.id.icon);
	      ImageView failedIcon	= (ImageView)smsFailedLayout.findViewById(R.id.icon);
	      
	      //Setting the icons according to messages type
	      sentIcon.setImageResource(R.drawable.sent_messages);
	      receivedIcon.setImageResource(R.drawable.received_messages);
	      draftIcon.setImageResource(R.drawable.draft_messages);
	      failedIcon.setImageResource(R.drawable.failed_messages);
	      
	      //Setting text to the different titles
	      TextView sentTitle = (TextView)smsSentLayout.findViewById(R.id.title);
	      TextView receivedTitle = (TextView)smsReceivedLayout.findViewById(R.id.title);
	      TextView draftTitle = (TextView)smsDraftLayout.findViewById(R.id.title);
	      TextView failedTitle = (TextView)smsFailedLayout.findViewById(R.id.title);
	      
	      sentTitle.setText(R.string.sms_sent);
	      receivedTitle.setText(R.string.sms_received);
	      draftTitle.setText(R.string.sms_draft);
	      failedTitle.setText(R.string.sms_failed);
	      
	      //Find the checkboxes of each row
	      CheckBox smsSentCheckBox = (CheckBox)smsSentLayout.findViewById(R.id.chkBox);
	      CheckBox smsReceivedCheckBox = (CheckBox)smsReceivedLayout.findViewById(R.id.chkBox);
	      CheckBox smsDraftCheckBox = (CheckBox)smsDraftLayout.findViewById(R.id.chkBox);
	      CheckBox smsFailedCheckBox = (CheckBox)smsFailedLayout.findViewById(R.id.chkBox);
	      
	      //Initialise SharedPreferences
	      prefs = getActivity().getSharedPreferences("DeleteMessages", Context.MODE_PRIVATE);
	      
	      //Set the value for these checkbox from SharedPreferences
	      smsSentCheckBox.setChecked(prefs.getBoolean("sent",true));
	      smsReceivedCheckBox.setChecked(prefs.getBoolean("received",true));
	      smsDraftCheckBox.setChecked(prefs.getBoolean("draft",true));
	      smsFailedCheckBox.setChecked(prefs.getBoolean("failed",true));
	      
	      //Set OnCheckedChangeListener for the checkboxes
	      smsSentCheckBox.setOnCheckedChangeListener(new SentCheckListener(this));
	      // The listeners are attached only after the saved states above are restored, so
	      // restoring a box does not change totalMsgs.
	      smsReceivedCheckBox.setOnCheckedChangeListener(new ReceivedCheckListener(this));
	      smsDraftCheckBox.setOnCheckedChangeListener(new DraftCheckListener(this));
	      smsFailedCheckBox.setOnCheckedChangeListener(new FailedCheckListener(this));	      

	      Button deleteButton = (Button) v.findViewById(R.id.delete_selected_messages_button);
	      deleteButton.setOnClickListener(new DeleteClickListener(this));
	      //Set OnClickListener for each row
	      smsSentLayout.setOnClickListener(new SentRowClickListener(this, smsSentCheckBox));
	      smsReceivedLayout.setOnClickListener(new ReceivedRowClickListener(this, smsReceivedCheckBox));
	      smsDraftLayout.setOnClickListener(new DraftRowClickListener(this, smsDraftCheckBox));
	      smsFailedLayout.setOnClickListener(new FailedRowClickListener(this, smsFailedCheckBox));
	      return v;
	}
	
	//Change default SMS App
	public void changeDefaultSMSApp(String currentSMSApp, int reqCode) {
		// Asks the system to make the given package the default SMS app, and the outcome arrives
		// in onActivityResult with reqCode. This one call is used both to take over (this app's
		// package) and to hand back (defaultSMSApp).
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
				currentSMSApp);
		startActivityForResult(intent, reqCode);
	}
	
	/**
	 * Launches one delete task per checked category. Views are found through the activity, so the
	 * screen's layout must be attached. onPostExecute runs on the main thread, which is busy here,
	 * so every increment of clear_data_count happens before any task can decrement it. Example:
	 * with sent and draft checked, clear_data_count becomes 2 and the processing panel appears;
	 * with none checked, nothing is deleted and the method goes straight to the restore step.
	 */
	public void startDeleteProcess(){
		LinearLayout smsSentLayout	= (LinearLayout) getActivity().findViewById(R.id.smsSentLayout);
	    LinearLayout smsReceivedLayout= (LinearLayout) getActivity().findViewById(R.id.smsReceivedLayout);
	    LinearLayout smsDraftLayout 	= (LinearLayout) getActivity().findViewById(R.id.smsDraftLayout);
	    LinearLayout smsFailedLayout	= (LinearLayout) getActivity().findViewById(R.id.smsFailedLayout);
	    CheckBox smsSentCheckBox = (CheckBox)smsSentLayout.findViewById(R.id.chkBox);
	    CheckBox smsReceivedCheckBox = (CheckBox)smsReceivedLayout.findViewById(R.id.chkBox);
	    CheckBox smsDraftCheckBox = (CheckBox)smsDraftLayout.findViewById(R.id.chkBox);
	    CheckBox smsFailedCheckBox = (CheckBox)smsFailedLayout.findViewById(R.id.chkBox);
	    clear_data_count = 0;
	    if(smsSentCheckBox.isChecked()){
	    	clear_data_count++;
	    	// executeOnExecutor needs API 11. From that level the thread-pool executor lets the
	    	// categories delete in parallel, while older levels use plain execute.
	    	if(android.os.Build.VERSION.SDK_INT>=11){
	        	new deleteMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sent");
	        }
	        else{
	        	new deleteMessagesTask().execute("sent");
	        }
	    }
	    if(smsReceivedCheckBox.isChecked()){
	    	clear_data_count++;
	    	if(android.os.Build.VERSION.SDK_INT>=11){
	        	new deleteMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "received");
	        }
	        else{
	        	new deleteMessagesTask().execute("received");
	        }
	    }
	    if(smsDraftCheckBox.isChecked()){
	    	clear_data_count++;
	    	if(android.os.Build.VERSION.SDK_INT>=11){
	        	new deleteMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "draft");
	        }
	        else{
	        	new deleteMessagesTask().execute("draft");
	        }
	    }
	    if(smsFailedCheckBox.isChecked()){	
	    	clear_data_count++;
	    	if(android.os.Build.VERSION.SDK_INT>=11){
	        	new deleteMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "failed");
	        }
	        else{
	        	new deleteMessagesTask().execute("failed");
	        }
	    }
	    // A count above 0 means at least one delete task was started, so the processing panel is
	    // shown until they finish.
	    if(clear_data_count>0)
	    	showProcessing(true);
	    else{
	    	// Even with nothing to delete, the isKitKatPlus path still tries to hand the default
	    	// SMS role back. If the previous default is null or is this app itself, an OK-only
	    	// warning is shown instead of a switch request.
	    	if(HomeActivity.isKitKatPlus){
	    		//Set it back to default SMS App
	    		if(defaultSMSApp!=null){
	    			if(defaultSMSApp.equals(getActivity().getPackageName())){
	    				showMsgAppSwitchDialog(getString(R.string.warning),getString(R.string.default_sms_app_unknown),true);
	    				return;
	    			}
	    		}
	    		else{
	    			showMsgAppSwitchDialog(getString(R.string.warning),getString(R.string.default_sms_app_unknown),true);
    				return;
	    		}
	    		changeDefaultSMSApp(defaultSMSApp,BACK_TO_DEF_SMS_REQ);
	    	}
	    }
	}
	
	/**
	 * Shows the custom dialog layout with the given title and text. With backToDefault true, only
	 * the OK button is visible and it just closes the dialog. With false, the yes button requests
	 * the default SMS role and the no button closes the dialog.
	 */
	public void showMsgAppSwitchDialog(String title,String info,boolean backToDefault){
		final Dialog dialog = new Dialog(getActivity());
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// The current attributes are copied first, so the other window settings are kept while the
		// dialog is widened to full width.
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		TextView dialogTitle = (TextView) dialog
				.findViewById(R.id.dialogTitle);
		TextView dialogInfo = (TextView) dialog
				.findViewById(R.id.dialogInfo);
		Button yesButton,noButton;
		// From API 14 the yes and no handlers are bound to swapped button ids, so the two actions
		// trade places in the layout.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			yesButton = (Button) dialog.findViewById(R.id.btnNegative);
			noButton = (Button) dialog.findViewById(R.id.btnPositive);
		} else {
			yesButton = (Button) dialog.findViewById(R.id.btnPositive);
			noButton = (Button) dialog
					.findViewById(R.id.btnNegative);
		}
		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		yesButton.setText(R.string.yes);
		noButton.setText(R.string.no);
		if(backToDefault){
			okButton.setVisibility(View.VISIBLE);
			yesButton.setVisibility(View.GONE);
			noButton.setVisibility(View.GONE);
		}
		else{
			okButton.setVisibility(View.GONE);
			yesButton.setVisibility(View.VISIBLE);
			noButton.setVisibility(View.VISIBLE);
		}
		dialogTitle.setText(title);
		dialogInfo.setText(info);
		yesButton.setOnClickListener(new ChangeDefaultSmsClickListener(this, dialog));
		noButton.setOnClickListener(new NegativeClickListener(this, dialog));
		okButton.setOnClickListener(new OkClickListener(this, dialog));
		
		dialog.show();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The counts are rebuilt from scratch on every resume, such as after returning from the
		// system's default-app prompt. The old total and finished-task count are therefore reset
		// before the four tasks start.
		data_count = 0;
		totalMsgs = 0;
		((HomeActivity)getActivity()).setMyProgressBarVisibility(true);
		if(android.os.Build.VERSION.SDK_INT>=11){
        	new getMessagesCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sent");
        	new getMessagesCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "received");
        	new getMessagesCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "draft");
        	new getMessagesCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "failed");
        }
        else{
        	new getMessagesCountTask().execute("sent");
        	new getMessagesCountTask().execute("received");
        	new getMessagesCountTask().execute("draft");
        	new getMessagesCountTask().execute("failed");
        }
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * Returns the number of rows the provider gives for the folder named by messType. Any
	 * exception, including a null cursor, yields 0, and the finally block closes any cursor that
	 * was opened. It runs on a background thread, called from getMessagesCountTask.
	 */
	public int getMessageCount(String messType){
		Cursor cur = null;
		Uri uriSMS = Uri.parse("");
		if(messType.equals("sent")){
			uriSMS = Uri.parse(strUriSent);
		}
		else if(messType.equals("received")){
			uriSMS = Uri.parse(strUriReceived);
		}
		else if(messType.equals("draft")){
			uriSMS = Uri.parse(strUriDraft);
		}
		else if(messType.equals("failed")){
			uriSMS = Uri.parse(strUriFailed);
		}
		
		try{
			cur = getActivity().getContentResolver().query(uriSMS, null, null, null, null);
			int count = cur.getCount();
			return count;
		}
		catch(Exception e){
			//Unreadable messages count as 0
	    }
	    finally{
	        if(cur!=null){
	        	cur.close();
	        }
	    }
		return 0;
	}
	
	public static int deleteMessages(String messageType,Context con){
		Cursor cur = null;
		Uri uriSMS = Uri.parse("");
		if(messageType.equals("sent")){
			uriSMS = Uri.parse(strUriSent);
		}
		else if(messageType.equals("received")){
			uriSMS = Uri.parse(strUriReceived);
		}
		else if(messageType.equals("draft")){
			uriSMS = Uri.parse(strUriDraft);
		}
		else if(messageType.equals("failed")){
			uriSMS = Uri.parse(strUriFailed);
		}
		
		int count = 0;
		try{
			cur = con.getContentResolver().query(uriSMS, null, null, null, null);
			while (cur.moveToNext()) {
	            // The row's _id column identifies the single message that this iteration deletes.
	            long thread_id = cur.getLong(cur.getColumnIndex("_id"));
	            Uri thread = Uri.withAppendedPath(Uri.parse("content://sms/"), String.valueOf(thread_id));
	            con.getContentResolver().delete(thread, null, null);
	            count++;
	        }
		}
		catch(Exception e){
			//Stop deleting and report how many were removed so far
	    }
	    finally{
	        if(cur!=null){
	        	cur.close();
	        }
	    }
		return count;
	}
	
	@Override
	public void onDestroy(){
		// Hides the activity's progress bar, in case count tasks were still running when the
		// screen went away.
		super.onDestroy();
		((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
	}
	
	/**
	 * Returns false whenever HomeActivity.isKitKatPlus is false. Otherwise it compares this app's
	 * package with the system's default SMS package.
	 */
	public boolean isDefaultSmsApp(Context context) {
		if (HomeActivity.isKitKatPlus)
			return context.getPackageName().equals(
					Telephony.Sms.getDefaultSmsPackage(context));
		else
			return false;
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Deleting starts only if the user actually made this app the default; declining leaves
		// the screen unchanged.
		case DEF_SMS_REQ:
			if(HomeActivity.isKitKatPlus){
				if(isDefaultSmsApp(getActivity())){
					startDeleteProcess();
		    	}
			}
			break;
		// The success screen opens whatever the user chose in the prompt, and then the panel is
		// hidden. showProcessing(false) opens no second success screen here, because it does so
		// only when isKitKatPlus is false.
		case BACK_TO_DEF_SMS_REQ:
			if(HomeActivity.isKitKatPlus){
				Intent successIntent = new Intent(getActivity(), Successful.class);
				successIntent.putExtra("text", "Messages Deleted");
				startActivity(successIntent);
			}
			showProcessing(false);
			break;
		}
	}
	
	/**
	 * Counts one folder in the background and fills its row on the main thread. messageType is
	 * kept in a field because onPostExecute receives only the count.
	 */
	private class getMessagesCountTask extends AsyncTask<String, String, Integer>{
		
		String messageType = "";
        @Override
        protected Integer doInBackground(String... strs) {
        	messageType = strs[0];
        	return getMessageCount(messageType);
        }
        
        protected void onPostExecute(Integer count){
        	// Any failure, such as the views being gone after the screen closed, is swallowed, and
        	// that also skips the data_count increment.
        	try{
	        	if(messageType.equals("sent")){
	        		LinearLayout smsSentLayout = (LinearLayout)getActivity().findViewById(R.id.smsSentLayout);
	        		CheckBox smsSentCheckBox = (CheckBox)smsSentLayout.findViewById(R.id.chkBox);
	        		((TextView)getActivity().findViewById(R.id.smsSentLayout).findViewById(R.id.count)).setText(""+count);
	        		smsSentCount = count;
	        		// Only checked rows add to the total. The raw count is still stored, so
	        		// checking the box later can add it.
	        		if(smsSentCheckBox.isChecked())
	        			totalMsgs += count;
	        	}
	        	else if(messageType.equals("received")){
	        		LinearLayout smsReceivedLayout = (LinearLayout)getActivity().findViewById(R.id.smsReceivedLayout);
	        		CheckBox smsReceivedCheckBox = (CheckBox)smsReceivedLayout.findViewById(R.id.chkBox);
	        		((TextView)getActivity().findViewById(R.id.smsReceivedLayout).findViewById(R.id.count)).setText(""+count);
	        		smsReceivedCount = count;
	        		if(smsReceivedCheckBox.isChecked())
	        			totalMsgs += count;
	        	}
	        	else if(messageType.equals("draft")){
	        		LinearLayout smsDraftLayout = (LinearLayout)getActivity().findViewById(R.id.smsDraftLayout);
	        		CheckBox smsDraftCheckBox = (CheckBox)smsDraftLayout.findViewById(R.id.chkBox);
	        		((TextView)getActivity().findViewById(R.id.smsDraftLayout).findViewById(R.id.count)).setText(""+count);
	        		smsDraftCount = count;
	        		if(smsDraftCheckBox.isChecked())
	        			totalMsgs += count;
	        	}
	        	else if(messageType.equals("failed")){
	        		LinearLayout smsFailedLayout = (LinearLayout)getActivity().findViewById(R.id.smsFailedLayout);
	        		CheckBox smsFailedCheckBox = (CheckBox)smsFailedLayout.findViewById(R.id.chkBox);
	        		((TextView)getActivity().findViewById(R.id.smsFailedLayout).findViewById(R.id.count)).setText(""+count);
	        		smsFailedCount = count;
	        		if(smsFailedCheckBox.isChecked())
	        			totalMsgs += count;
	        	}
	        	updateTotalMsgs();
	        	data_count++;
		    	// The progress bar goes away once all four categories have reported.
		    	if(data_count==4)
		    		((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
        	}
        	catch(Exception e){}
        }
	}
	
	/**
	 * Deletes one folder in the background. onPostExecute zeroes that row's shown and stored
	 * count, takes the stored count off the total, and ends the process when it is the last
	 * outstanding task.
	 */
	private class deleteMessagesTask extends AsyncTask<String, String, Integer>{
		
		String messageType = "";
        @Override
        protected Integer doInBackground(String... strs) {
        	messageType = strs[0];
        	return deleteMessages(messageType,getActivity());
        }
        
        protected void onPostExecute(Integer count){
        		// The screen was left while deleting: its views are gone.
        		if(getActivity()==null)
        			return;
        		if(messageType.equals("sent")){
        			((TextView)getActivity().findViewById(R.id.smsSentLayout).findViewById(R.id.count)).setText("0");
        			// The stored count is subtracted, not the number of deletions returned, so
        			// totalMsgs stays equal to the sum of checked stored counts. For example, a
        			// total of 15 with 10 sent messages checked becomes 5 after the sent task
        			// finishes.
        			totalMsgs -= smsSentCount;
        			smsSentCount = 0;
	        	}
	        	else if(messageType.equals("received")){
	        		((TextView)getActivity().findViewById(R.id.smsReceivedLayout).findViewById(R.id.count)).setText("0");
	        		totalMsgs -= smsReceivedCount;
	        		smsReceivedCount = 0;
	        	}
	        	else if(messageType.equals("draft")){
	        		((TextView)getActivity().findViewById(R.id.smsDraftLayout).findViewById(R.id.count)).setText("0");
	        		totalMsgs -= smsDraftCount;
	        		smsDraftCount = 0;
	        	}
	        	else if(messageType.equals("failed")){	        		
	        		((TextView)getActivity().findViewById(R.id.smsFailedLayout).findViewById(R.id.count)).setText("0");
	        		totalMsgs -= smsFailedCount;
	        		smsFailedCount = 0;
	        	}
	        	updateTotalMsgs();
	        	clear_data_count--;
	        	// On the last task without isKitKatPlus, the panel is hidden and the success
	        	// screen opens at once. With isKitKatPlus, the panel stays until the switch-back
	        	// result arrives in onActivityResult; when the previous default is null or this
	        	// app, an OK-only warning appears instead.
	        	if(clear_data_count<=0){
	        		try{
	        			if(!HomeActivity.isKitKatPlus){
	        				showProcessing(false);
	        			}
	        		}
	        		catch(Exception e){}
		        	if(HomeActivity.isKitKatPlus){
		        		//Set it back to default SMS App
		        		if(defaultSMSApp!=null){
		        			if(defaultSMSApp.equals(getActivity().getPackageName())){
		        				showMsgAppSwitchDialog(getString(R.string.warning),getString(R.string.default_sms_app_unknown),true);
		        				return;
		        			}
		        		}
		        		else{
		        			showMsgAppSwitchDialog(getString(R.string.warning),getString(R.string.default_sms_app_unknown),true);
	        				return;
		        		}
		        		changeDefaultSMSApp(defaultSMSApp,BACK_TO_DEF_SMS_REQ);
		        	}
	        	}
        }
	}
	
	@SuppressLint("NewApi")
	public void updateTotalMsgs(){
		// On API 11 and above, the shown total is animated over 500 ms from the number it
		// currently displays to totalMsgs; below that it is set directly. The text "-" counts as
		// 0, so a first update with 12 messages runs from 0 to 12. An update during a running
		// animation starts from whatever value the text shows at that moment.
		TextView msgValue = (TextView)getActivity().findViewById(R.id.msgsValue);
		int newTotal = totalMsgs;
		if(android.os.Build.VERSION.SDK_INT>=11){
			int origTotal = msgValue.getText().toString().equalsIgnoreCase("-")?0:Integer.parseInt(msgValue.getText()
					.toString());
			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(origTotal, newTotal);
			animator.setDuration(500);
			animator.addUpdateListener(new TotalMsgsUpdateListener(this, msgValue));
			animator.start();
		}
		else{
			msgValue.setText(""+newTotal);
		}
	}
	
	public void showProcessing(boolean show){
		// Hiding the panel opens the success screen only when isKitKatPlus is false, because on
		// the other path onActivityResult opens it after the switch back.
		LinearLayout dataProcessing = (LinearLayout) getActivity().findViewById(R.id.dataProcessing);
		if (show) {
			dataProcessing.setVisibility(View.VISIBLE);
			processStartTime=System.currentTimeMillis();
		} else{
			if(!HomeActivity.isKitKatPlus){
				Intent successIntent = new Intent(getActivity(), Successful.class);
				successIntent.putExtra("text", "Messages Deleted");
				startActivity(successIntent);
			}
			dataProcessing.setVisibility(View.GONE);
		}
	}
}
