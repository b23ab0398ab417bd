/*
 * Handles callbacks from the WeChat SDK. onCreate builds an IWXAPI and, like onNewIntent, passes
 * it the current intent, which the SDK turns into a call to onReq or onResp on this activity. A
 * request of type 3 opens HomeActivity. A response is mapped from its error code to a string
 * resource, shown in a toast, and then the activity closes.
 */
package com.syririo.karaokegallery.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    
    private IWXAPI api;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            Log.v("KaraokeApp", "-------------------------------------!!!");
            
            // The api must be created before handleIntent is called. onNewIntent also uses this
            // field, so it relies on onCreate having run first.
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            
            api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Replacing the stored intent makes later getIntent calls return this newest intent
            // rather than the one that first created the activity.
            setIntent(intent);
            api.handleIntent(intent, this);
            
    }
    
        @Override
        public void onReq(BaseReq req) {
                
                Log.v("KaraokeApp", "onReq!!!");
                
                switch (req.getType()) {
                // Only type 3 is acted on. Other request types are ignored, and the activity stays
                // open because only onResp calls finish.
                case 3:
                    
                    //暂时直接跳转
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    
                    break;
                default:
                    break;
                }
        }

        @Override
        public void onResp(BaseResp resp) {
                
                Log.v("KaraokeApp", "onResq!!!");
            
                int result = 0;
                
                // Error codes 0, -2 and -4 map to the success, cancel and deny strings. Any other
                // code, including positive ones, falls back to the unknown string.
                switch (resp.errCode) {
                case 0:
                        result = R.string.errcode_success;
                        break;
                case -2:
                        result = R.string.errcode_cancel;
                        break;
                case -4:
                        result = R.string.errcode_deny;
                        break;
                default:
                        result = R.string.errcode_unknown;
                        break;
                }
                
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                
                // finish runs right after show, and nothing in this class waits for the toast to
                // end.
                finish();
                
        }
        
        
}
