/*
 * Shows another user's profile: their head image, their registered name and, below those, a list
 * of their songs. All inputs come from the Intent extras headImageUrl, userId and regName. The
 * image is taken from a disk cache or downloaded into it, and userId is forwarded to a
 * UserSongListFragment, which does the song loading.
 */
package com.syririo.karaokegallery.userprofile;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.common.BaseActivity;
import com.syririo.common.Constants;
import com.syririo.common.FileUtil;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.aboutme.ImageDownloader;
import com.syririo.karaokegallery.image.DiskLruCache;

import java.io.File;

public class UserProfileActivity extends BaseActivity{
    private String regName;
    private String headImageUrl;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_profile);

        Intent intent = getIntent();
        headImageUrl = intent.getStringExtra("headImageUrl");
        userId = intent.getStringExtra("userId");
        regName = intent.getStringExtra("regName");

        if(headImageUrl != null && !headImageUrl.isEmpty()) {
            String headImgPath =  FileUtil.createDirectories(Constants.DUDE8_PATH_ROOT + "tmp");
            // The cache file path is built from the tmp directory and the image URL.
            String headImageCacheFile = DiskLruCache.createFilePath(new File(headImgPath), headImageUrl);
            ImageView imgView = (ImageView)findViewById(R.id.user_profile_head_image);
            // Use the cached head image if present, otherwise download it
            if(FileUtil.isExistFile(headImageCacheFile)) {
                // A cached file is decoded on the UI thread. Otherwise ImageDownloader fetches the
                // URL in the background and is given the view to fill and the cache path.
                imgView.setImageBitmap(BitmapFactory.decodeFile(headImageCacheFile));
            } else {
                ImageDownloader downloadhead = new ImageDownloader(this,imgView,headImageCacheFile);
                downloadhead.execute(headImageUrl);
            }
        }

        // Without a regName, the name view keeps whatever the layout sets.
        if(regName != null) {
            TextView nickName = (TextView)findViewById(R.id.user_profile_reg_name);
            nickName.setText(regName);
        }

        //pass userId to fragment
        Bundle bundle = new Bundle();
        // userId may be null if the extra was missing. The fragment reads it from its arguments in
        // onCreateView.
        bundle.putString("userId", userId);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager
                .beginTransaction();
        Fragment userProfileFragement = new UserSongListFragment();
        userProfileFragement.setArguments(bundle);
        // replace swaps whatever is in user_profile_content for the new fragment.
        transaction.replace(R.id.user_profile_content, userProfileFragement);
        transaction.commit();

    }
}
