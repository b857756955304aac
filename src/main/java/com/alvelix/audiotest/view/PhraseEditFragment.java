/*
 * Edits or deletes the one stored phrase whose id is passed to newInstance. When the view is
 * built, it loads that row, shows its text and copies the stored audio blob into the working file,
 * so the audio can be replayed or replaced by a new recording. Recording and playback go through
 * PhraseRecorderThread callbacks that post to the UI thread. The OK item updates the row's text
 * and, if the working file can be read, its audio. The delete item removes the row. Both items
 * then ask the host to go back.
 */
package com.alvelix.audiotest.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alvelix.audiotest.core.PhraseRecorderInterface;
import com.alvelix.audiotest.core.PhraseRecorderThread;
import com.alvelix.audiotest.model.PhrasesContract;
import com.alvelix.solidalarmextpro.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhraseEditFragment extends SherlockFragment implements
		MenuItem.OnMenuItemClickListener, PhraseRecorderInterface {

	/**
	 * Row id of the phrase. onCreate reads it from the arguments before onCreateView queries with
	 * it.
	 */
	int id = 0;
	/**
	 * Argument key. The fragment must be built through newInstance; otherwise getArguments()
	 * returns null in onCreate.
	 */
	private static final String BUNDLE_PHRASE_ID = "BUNDLE_PHRASE_ID";
	/**
	 * Same working file path as PhraseCreatorFragment.
	 */
	private static final String FILE_NAME = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/newAudio.3gp";
	private static final String TAG = "PhraseCreatorFragment";

	private InterfacePhrasesActivity activityInterface;

	private EditText editText;
	private Button btnPlay;
	private Button btnRec;

	private TextView txtMsg;

	private MenuItem itemSet;

	private MenuItem itemDelete;

	private MediaPlayer mPlayer = null;

	ContentResolver resolver;
	TimePicker picker;

	/**
	 * Fragment arguments survive recreation of the fragment, so the id travels in a Bundle rather
	 * than a constructor parameter.
	 */
	public static PhraseEditFragment newInstance(int id) {

		PhraseEditFragment f = new PhraseEditFragment();

		// Supply the phrase id as an argument.
		Bundle args = new Bundle();
		args.putInt(BUNDLE_PHRASE_ID, id);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrases_edit, container, false);
		editText = (EditText) view.findViewById(R.id.phrase_word);
		txtMsg = (TextView) view.findViewById(R.id.txt_msg);

		// Stays null if the row is missing or has no audio, and that keeps playback disabled
		// below.
		byte[] blob = null;
		String selection = "_id= ?";
		String[] selectionArgs = { String.valueOf(id) };
		// Relies on resolver and id, both set in onCreate, which runs before onCreateView.
		Cursor cur = resolver.query(PhrasesContract.Phrases.CONTENT_URI, null,
				selection, selectionArgs, null);
		// With no matching row, the text field stays empty and no file is written here.
		if (cur.moveToFirst()) {
			String word = cur.getString(cur
					.getColumnIndex("phrase"));
			blob = cur.getBlob(cur
					.getColumnIndex("audio_data"));
			try {
				// Copies the stored audio into the working file, so saving without re-recording
				// writes the same bytes back.
				FileOutputStream outputStream = new FileOutputStream(FILE_NAME);
				try {
					outputStream.write(blob);
				} finally {
					outputStream.close();
				}
			} catch (Exception e) {
				// No audio, or a partial copy, leaves no working file, so saving without
				// re-recording keeps the stored audio as it is.
				new File(FILE_NAME).delete();
				e.printStackTrace();
			}
			editText.setText(word);
		}
		cur.close();
		btnRec = (Button) view.findViewById(R.id.btn_rec);
		btnPlay = (Button) view.findViewById(R.id.btn_play);
		// Playback starts enabled only when the row held an audio blob.
		btnPlay.setEnabled(blob != null);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				startPlaying();
			}

		});
		btnRec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				// Playback is blocked while the recorder writes the working file; success
				// re-enables it.
				btnPlay.setEnabled(false);
				new PhraseRecorderThread(FILE_NAME, PhraseEditFragment.this)
						.start();
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The id must be read first, because onCreateView queries the row with it.
		id = getArguments().getInt(BUNDLE_PHRASE_ID);
		setHasOptionsMenu(true);
		resolver = getActivity().getContentResolver();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		activityInterface = (InterfacePhrasesActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items share id 0, so onMenuItemClick tells them apart by comparing references with
		// itemSet.
		itemSet = menu.add(0, 0, 1, getString(R.string.ok));
		itemSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemSet.setOnMenuItemClickListener(this);
		itemDelete = menu.add(0, 0, 2, getString(R.string.delete));
		itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemDelete.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Any item other than itemSet is treated as delete.
		if (item == itemSet) {// edit phrase
			String selection = "_id= ?";
			String[] selectionArgs = { String.valueOf(id) };
			ContentValues values = new ContentValues();
			values.put("phrase", editText.getText().toString());
			values.put("language", "");
			values.put("voice", "");
			// If the working file is missing or unreadable, audio_data is left out. The update
			// then changes only the phrase, language and voice columns.
			try {
				File file = new File(FILE_NAME);
				byte[] data = new byte[(int) file.length()];
				DataInputStream dataIs = new DataInputStream(
						new FileInputStream(file));
				try {
					dataIs.readFully(data);
					values.put("audio_data", data);
				} finally {
					dataIs.close();
				}
				// Deleted only after a full read, so the next screen starts without this file.
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The selection limits the update to the row with this id.
			resolver.update(PhrasesContract.Phrases.CONTENT_URI, values,
					selection, selectionArgs);
		} else {// delete phrase
			String selection = "_id= ?";
			String[] selectionArgs = { String.valueOf(id) };
			resolver.delete(PhrasesContract.Phrases.CONTENT_URI, selection,
					selectionArgs);
		}
		// Runs after either action; in PhrasesActivity it pops back to the list.
		activityInterface.onPhraseSaved();
		return true;
	}

	private void startPlaying() {
		// The previous player is released, and stopped first if it is still playing, before a new
		// one replaces it.
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(FILE_NAME);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}

	}

	@Override
	public void onWaitingForVoice() {
		txtMsg.post(new Runnable() {

			@Override
			public void run() {
				txtMsg.setText(R.string.phrase_waiting);

			}
		});

	}

	@Override
	public void onRecordStarted() {
		txtMsg.post(new Runnable() {

			@Override
			public void run() {
				txtMsg.setText(R.string.phrase_recording);

			}
		});

	}

	@Override
	public void onRecordCompleted(final boolean success) {
		// A failed recording disables playback even when stored audio was loaded earlier, because
		// the recorder has already written to the working file.
		btnPlay.post(new Runnable() {

			@Override
			public void run() {
				btnPlay.setEnabled(success);
				if (success) {
					startPlaying();
					txtMsg.setText(R.string.phrase_completed);
				} else {
					txtMsg.setText(R.string.phrase_noise);
				}
			}
		});

	}

	@Override
	public void onRecordProgress(int amplitude) {

	}

}
