/*
 * Posts an upload item to WeChat through WeixinAgent on a background thread while a progress
 * dialog is shown. The caller must set ctx, upItem and timeline before execute, because
 * onPreExecute already uses them.
 */
package com.syririo.karaokegallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.sharing.WeixinAgent;

public class WeixinTask extends AsyncTask<String, Void, String> 
{

    public Context ctx;
    private ProgressDialog dialog;
    public UploadItem upItem;
    public boolean timeline;
	
	@Override
	protected void onPreExecute() { 
		dialog = new ProgressDialog(ctx);
		 // timeline picks the message for a moments post versus a chat post.
		 dialog.setMessage(timeline?ctx.getString(R.string.weixin_circle):ctx.getString(R.string.weixin_huihua));
	     dialog.show();
	}

	 
	@Override
	protected String doInBackground(String...arg0) {
		WeixinAgent wxAgent=new WeixinAgent(ctx,upItem,timeline);
		wxAgent.postMessage();
    	return null;	
    }
		
		
    @Override
    protected void onPostExecute(final String result) {
    	if (dialog.isShowing()) {
    		dialog.dismiss();
    	}
    }
}
