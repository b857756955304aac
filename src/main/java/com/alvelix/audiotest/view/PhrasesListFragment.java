/*
 * Shows all phrases in a list, loaded in the background by a CursorLoader and sorted by phrase
 * text in descending order. The menu offers items to add a phrase and to play the time. Loader
 * results go to PhrasesListCursorAdapter through swapCursor. Tapping a row passes the id stored in
 * the row view's tag to the host, which opens the editor. The play item builds a PhraseTimePlayer,
 * plays it if it is prepared, and releases it from its completion listener.
 */
package com.alvelix.audiotest.view;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alvelix.audiotest.core.PhraseTimePlayer;
import com.alvelix.audiotest.model.PhrasesContract;
import com.alvelix.solidalarmextpro.R;

public class PhrasesListFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		MenuItem.OnMenuItemClickListener {

	private InterfacePhrasesActivity activityInterface;
	private PhrasesListCursorAdapter adapter;
	private MenuItem itemAdd;
	private MenuItem itemPlayTime;
	SherlockFragmentActivity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The activity is kept in a field because the adapter needs it here and onActivityCreated
		// later needs its loader manager.
		context = getSherlockActivity();
		View view = inflater.inflate(R.layout.phrases_list, container, false);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		adapter = new PhrasesListCursorAdapter(context);
		// The list stays empty until the loader delivers a cursor.
		adapter.swapCursor(null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0, with this fragment as its callbacks. On recreation the existing loader is
		// reused and its last cursor is delivered again.
		context.getSupportLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection and selection return every column of every row. The adapter needs the
		// _id, phrase and audio_data columns.
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "phrase DESC";
		CursorLoader loader = new CursorLoader(getActivity(),
				PhrasesContract.Phrases.CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The cursor that swapCursor replaces is not closed here, because the loader owns it.
		adapter.swapCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor before the loader closes it.
		adapter.swapCursor(null);

	}

	@Override
	public void onAttach(Activity activity) {
		activityInterface = (InterfacePhrasesActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position,
			long rowId) {
		// The tag holds the phrase id set in bindView, not the list position.
		int id = (Integer) item.getTag();
		activityInterface.onPhraseSelected(id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items have id 0, so onMenuItemClick distinguishes them by reference.
		itemAdd = menu.add(0, 0, 1, getString(R.string.phrase_new));
		itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemAdd.setOnMenuItemClickListener(this);
		itemPlayTime = menu.add(0, 0, 2, getString(R.string.phrase_play_time));
		itemPlayTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemPlayTime.setOnMenuItemClickListener(this);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item == itemAdd) {
			activityInterface.onNewPhraseClicked();
		} else {
			// play the time with the recorded phrases
			final PhraseTimePlayer player = new PhraseTimePlayer(getActivity());
			// Plays only when the player reports that it is prepared; otherwise an error toast is
			// shown.
			if (player.isPrepared()) {
				player.play();
			} else {
				Toast.makeText(getActivity(), R.string.phrase_play_error,
						Toast.LENGTH_LONG).show();
			}
			// Releases the player when playback ends, so each press creates and frees its own
			// player.
			player.setOnCompletitionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					player.release();
				}
			});

		}
		return true;
	}

}
