/*
 * Loads the record table into Record objects for a list adapter and, on a tap, unpacks the
 * record's lyrics and starts playback. The loader delivers a cursor, and onLoadFinished copies
 * each row's values into the adapter. The list therefore holds plain Record objects rather than
 * the cursor itself.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.syririo.common.Constants;
import com.syririo.karaokegallery.PlayBackView;
import com.syririo.karaokegallery.model.Record;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecordTable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/** The user's records, newest first; a row plays the record with its lyrics. */
public class MyRecordListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * onLoadFinished reads these columns by position 0 to 6, so this order must match those reads;
	 * reordering it mixes up the Record fields.
	 */
	private static final String[] sProjection = {
		"title",
		"artist_name_server",
		"song_id",
		"location",
		"picture_url",
		"wav_file",
		"timestamp",
	};

	private RecordListAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new RecordListAdapter(getActivity());
		setListAdapter(mAdapter);
		// Started only after the adapter exists, since onLoadFinished writes into it.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CursorLoader(getActivity(), RecordTable.CONTENT_URI, sProjection, null, null,
				"timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.clear();
		// Rewinds first, so a cursor delivered again after an earlier pass is still read from its
		// first row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Record record = new Record();
			record.title = cursor.getString(0);
			record.artist = cursor.getString(1);
			record.id = cursor.getString(2);
			record.location = cursor.getString(3);
			record.thumbnail = cursor.getString(4);
			record.wav = cursor.getString(5);
			record.timestamp = cursor.getLong(6);
			mAdapter.add(record);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Empties the list when the loader drops its data.
		mAdapter.clear();
	}

	/** Unzips the record's lyrics to tmp/playback.ksc and opens PlayBackView. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Record record = mAdapter.getItem(position);
		String ksc = "";
		// The archive is "<wav location>.ksc.zip", and the first entry ending in .ksc is written
		// as tmp/playback.ksc under DUDE8_PATH_ROOT.
		try {
			ZipFile zip = new ZipFile(record.getWavFileLocation() + ".ksc.zip");
			for (Object h : zip.getFileHeaders()) {
				if (((FileHeader) h).getFileName().endsWith(".ksc")) {
					zip.extractFile((FileHeader) h, Constants.DUDE8_PATH_ROOT + "tmp", null, "playback.ksc");
					ksc = Constants.DUDE8_PATH_ROOT + "tmp/playback.ksc";
					break;
				}
			}
		} catch (ZipException e) {
			// A missing or unreadable archive leaves ksc empty, and playback still starts with an
			// empty lyrics path.
			e.printStackTrace();
		}
		Intent intent = new Intent(getActivity(), PlayBackView.class);
		intent.putExtra("kscFilePath", ksc);
		// The wav location is passed as the mp3 path.
		intent.putExtra("mp3FilePath", record.getWavFileLocation());
		startActivity(intent);
	}
}
