/*
 * Declares an empty support-library Fragment subclass with no behaviour of its own.
 */
package com.syririo.karaokegallery;

import android.support.v4.app.Fragment;

public class CursorLoaderListFragment extends Fragment {
}
