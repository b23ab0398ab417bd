/*
 * Builds the share chooser dialog for an uploaded song and sends the user's pick to one share
 * path. The five paths are Weixin, Sina Weibo, Facebook, Google+ or an email intent. The static
 * flag `isShareOtherPersonSong` must be set before `buildShareDialog` is called, because it
 * decides whether the email entry is listed. The list's row order is tied to the switch in the
 * click listener: position N runs case N. A Weixin pick opens a second dialog that chooses between
 * chat and timeline, and both start a `WeixinTask` for the same item.
 */
package com.syririo.karaokegallery.sharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.WeixinTask;
import com.syririo.karaokegallery.model.ShareItem;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.songlist.RecordListAdapter;

public class ShareDialogUtil {
    
    /**
     * Global mutable state shared by every caller; it is read only when the list is built, so
     * changing it later does not affect an open dialog.
     */
    public static boolean isShareOtherPersonSong = false;
    
    /**
     * Shows a two-button dialog. Each button starts its own `WeixinTask` with the same context and
     * item, differing only in the `timeline` flag.
     */
    private static void showWeixin(final Context ctx, final UploadItem upItem) {
        
        // `timeline = false` sends the song to a chat.
        DialogInterface.OnClickListener postHuihua =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        WeixinTask task = new WeixinTask();
                        task.ctx = ctx;
                        task.upItem = upItem;
                        task.timeline = false;
                        
                        task.execute();
                    }
                };
        
        // `timeline = true` posts the song to the Weixin circle.
        DialogInterface.OnClickListener postPengyouquan =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        WeixinTask task = new WeixinTask();
                        task.ctx = ctx;
                        task.upItem = upItem;
                        task.timeline = true;
                        
                        task.execute();
                    }
                };
                
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.weixin));
        builder.setPositiveButton(ctx.getString(R.string.weixin_huihua), postHuihua);
        builder.setNeutralButton(ctx.getString(R.string.weixin_circle), postPengyouquan);
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    public static Dialog buildShareDialog(final Context ctx,
            final UploadItem upItem) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.share_choose));

        // Order here must match the switch cases below. Moving an entry without moving its case
        // would run the wrong share path.
        ShareItem[] shareItem_data;
        if (isShareOtherPersonSong) {
            // With the flag set, the array has four entries, so positions run 0 to 3 and the email
            // case 4 can never be clicked.
            shareItem_data = new ShareItem[] {
                    new ShareItem(R.drawable.weixin, ctx.getString(R.string.weixin)),
                    new ShareItem(R.drawable.weibo, ctx.getString(R.string.sina_weibo)),
                    new ShareItem(R.drawable.facebook, "Facebook"),
                    new ShareItem(R.drawable.google, "google+")
            };
        } else {
            shareItem_data = new ShareItem[] {
                    new ShareItem(R.drawable.weixin, ctx.getString(R.string.weixin)),
                    new ShareItem(R.drawable.weibo, ctx.getString(R.string.sina_weibo)),
                    new ShareItem(R.drawable.facebook, "Facebook"),
                    new ShareItem(R.drawable.google, "google+"),
                    new ShareItem(R.drawable.share, ctx.getString(R.string.other_share))
            };
        }
        
        ListView shareList = new ListView(ctx);
        builder.setView(shareList);
        // The dialog is created before the listener is attached, so the click handler can capture
        // and dismiss it after any pick.
        final Dialog dialog = builder.create();
        

        ShareListAdapter modeAdapter = new ShareListAdapter(ctx, R.layout.share_list_item,
                shareItem_data);
        shareList.setAdapter(modeAdapter);
        
        shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                TextView shareTitle = (TextView) view.findViewById(R.id.share_txtTitle);
                switch (position) {
                    case 0:
                        showWeixin(ctx, upItem);
                        dialog.dismiss();
                        break;

                    case 1:
                        com.syririo.karaokegallery.sharing.WeiboAgent wbAgent;
                        // Starts Weibo authorization with response type "code"; sharing continues
                        // inside `WeiboAgent` after that flow.
                        wbAgent = new WeiboAgent(ctx,
                                                 upItem, "code",
                                                 false, null);

                        wbAgent.authorize() ;

                        dialog.dismiss();
                        break;

                    case 2:
                        // Without a valid token the user is told to log in, and
                        // `sharingWithNewLogin` runs login and then sharing. Otherwise the song is
                        // shared at once. The chooser closes on both paths.
                        if (!FacebookAgent.isValidAccessToken()) {
                            Toast.makeText(ctx, "User didn't login facebook, please login first.", Toast.LENGTH_SHORT).show();
                            FacebookAgent.sharingWithNewLogin(ctx, upItem);
                            dialog.dismiss();
                        } else {
                            FacebookAgent.shareSong(ctx, upItem);
                            dialog.dismiss();
                        }
                        break;

                    case 3:
                        GoogleShareWeb gsw = new GoogleShareWeb(ctx, upItem);
                        gsw.share();
                        dialog.dismiss();
                        break;

                    case 4:
                        // Hands the upload's file name to the song list's email intent helper;
                        // this row is only listed for the user's own songs.
                        RecordListAdapter.invokeEmailIntent(upItem.fileName, ctx);
                        dialog.dismiss();
                        break;

                    default:
                }
            }
        });
        
        // The dialog is already shown when returned, so callers must not call `show()` again.
        dialog.show();
        
        return dialog;
    }
}
