/*
 * Adds nothing to BaseActivity; all behaviour is inherited.
 */
package com.syririo.karaokegallery;

import com.syririo.common.BaseActivity;

public class SongsActivity extends BaseActivity {
}
