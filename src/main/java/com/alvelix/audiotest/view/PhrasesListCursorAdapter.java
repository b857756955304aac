/*
 * Binds each phrase row to a text view and a play button, and plays that row's audio when the
 * button is clicked. Column indexes are cached when a cursor is swapped in and reused by bindView.
 * A click looks up the row by the id stored in the button's tag, writes its audio blob to a
 * temporary file and plays it with one MediaPlayer. That player is replaced on each play, and the
 * file is deleted when playback completes.
 */
package com.alvelix.audiotest.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvelix.audiotest.model.PhrasesContract;
import com.alvelix.solidalarmextpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhrasesListCursorAdapter extends ResourceCursorAdapter implements
		View.OnClickListener {
	private Typeface robotoTypeface;
	/**
	 * These indexes are cached in swapCursor and match the cursor that was last swapped in.
	 */
	private int idColumn;
	private int dataColumn;
	private int wordColumn;
	private MediaPlayer mPlayer = null;
	private static final String FILE_NAME = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/tempAudio.3gp";
	ContentResolver resolver;

	private static final String TAG = "PhrasesListCursorAdapter";
	public PhrasesListCursorAdapter(Context context) {
		// Starts with no cursor and flags 0, so the adapter never requeries by itself; the data
		// comes only through swapCursor.
		super(context, R.layout.phrases_row, null, 0);
		robotoTypeface = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Regular.ttf");
		resolver = context.getContentResolver();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtWord = (TextView) view.findViewById(R.id.txtWord);
		Button btn = (Button) view.findViewById(R.id.btnPlay);
		txtWord.setTypeface(robotoTypeface);
		int id = cursor.getInt(idColumn);
		byte[] blobAudio = cursor.getBlob(dataColumn);
		String word = cursor.getString(wordColumn);
		// Rows without audio get a disabled play button.
		btn.setEnabled(blobAudio != null);
		txtWord.setText(word);
		// Row views are recycled, so the button's tag is reset to this row's id for onClick. The
		// row view's tag is read by PhrasesListFragment.onItemClick as the phrase id.
		btn.setOnClickListener(null);
		btn.setTag(id);
		btn.setOnClickListener(this);
		view.setTag(id);
		view.invalidate();

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.phrases_row,
				parent, false);
		return view;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// A null cursor keeps the previous indexes.
		if (newCursor != null) {
			dataColumn = newCursor
					.getColumnIndex("audio_data");
			wordColumn = newCursor
					.getColumnIndex("phrase");
			idColumn = newCursor.getColumnIndex("_id");
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public void onClick(View button) {
		if (resolver != null && button != null && button.getTag() != null) {
			// Queries the row again rather than reading the bound cursor, so the blob played is
			// the one stored at click time.
			int idWord = (Integer) button.getTag();
			byte[] blob = null;
			String selection = "_id= ?";
			String[] selectionArgs = { String.valueOf(idWord) };
			Cursor cur = resolver.query(PhrasesContract.Phrases.CONTENT_URI,
					null, selection, selectionArgs, null);
			if (cur.moveToFirst()) {
				blob = cur.getBlob(cur
						.getColumnIndex("audio_data"));
				try {
					FileOutputStream outputStream = new FileOutputStream(
							FILE_NAME);
					try {
						outputStream.write(blob);
					} finally {
						outputStream.close();
					}
					// Playback starts only after the file is fully written and closed; a failed
					// write skips it.
					startPlaying();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cur.close();

		}

	}

	private void startPlaying() {
		// The previous player is released, and stopped first if it is still playing.
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(FILE_NAME);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Removes the temporary file once playback finishes.
					new File(FILE_NAME).delete();
				}
			});
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
	}

}
