/*
 * Records audio for a new phrase into a fixed working file on external storage, plays it back, and
 * on the save item inserts the typed text and the file's bytes as a new row through the content
 * resolver. It then asks the host to go back. Recording runs on a PhraseRecorderThread, which
 * reports through the PhraseRecorderInterface callbacks. Each callback posts its view changes, so
 * they run on the UI thread whichever thread calls it.
 */
package com.alvelix.audiotest.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import java.io.IOException;

public class PhraseCreatorFragment extends SherlockFragment implements
		MenuItem.OnMenuItemClickListener, PhraseRecorderInterface {

	/**
	 * Recording writes this file, playback reads it and save consumes it. PhraseEditFragment uses
	 * the same path.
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

	private MenuItem itemSave;

	/**
	 * Current playback object. It is null until the first play and is replaced on every play.
	 */
	private MediaPlayer mPlayer = null;

	ContentResolver resolver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrases_creator, container, false);
		editText = (EditText) view.findViewById(R.id.phrase_word);
		txtMsg = (TextView) view.findViewById(R.id.txt_msg);
		btnRec = (Button) view.findViewById(R.id.btn_rec);
		btnPlay = (Button) view.findViewById(R.id.btn_play);
		// Playback stays disabled until onRecordCompleted reports a successful recording.
		btnPlay.setEnabled(false);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				startPlaying();
			}

		});
		btnRec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				// Playback is blocked while the recorder writes the same file; onRecordCompleted
				// enables it again only on success.
				btnPlay.setEnabled(false);
				new PhraseRecorderThread(FILE_NAME,
						PhraseCreatorFragment.this).start();
			}
		});
		return view;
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
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The resolver is taken here once and used by onMenuItemClick to insert the row.
		resolver = getActivity().getContentResolver();
		// A new phrase has no audio until it is recorded here, so a working file left by an earlier
		// screen is removed.
		if (savedInstanceState == null)
			new File(FILE_NAME).delete();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host activity does not implement
		// InterfacePhrasesActivity.
		activityInterface = (InterfacePhrasesActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This is the only item this fragment adds, so onMenuItemClick treats any click as save.
		itemSave = menu.add(0, 0, 1, getString(R.string.ok));
		itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemSave.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The row gets the typed text and empty language and voice. audio_data is added only when
		// the working file can be read whole.
		ContentValues values = new ContentValues();
		values.put("phrase", editText.getText().toString());
		values.put("language", "");
		values.put("voice", "");
		try {
			File file = new File(FILE_NAME);
			// For a missing file, length() is 0 and the FileInputStream constructor throws
			// FileNotFoundException. The catch then leaves audio_data out, and the row is still
			// inserted with text only.
			byte[] data = new byte[(int) file.length()];
			DataInputStream dataIs = new DataInputStream(new FileInputStream(
					file));
			try {
				dataIs.readFully(data);
				values.put("audio_data", data);
			} finally {
				dataIs.close();
			}
			// The file is deleted only after its bytes are in the values, so a failed read leaves
			// it on disk.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resolver.insert(PhrasesContract.Phrases.CONTENT_URI, values);
		// In PhrasesActivity this pops the back stack, returning to the list.
		activityInterface.onPhraseSaved();
		return true;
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
		// A successful recording enables playback and plays it straight away. A failed one shows
		// the noise message and leaves playback disabled.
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
