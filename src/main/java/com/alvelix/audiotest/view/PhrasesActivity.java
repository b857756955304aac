/*
 * Hosts the phrase screens in one container. It starts with the list, swaps in the edit or create
 * fragment when the list asks for it, and pops back when a fragment reports a save or delete. Each
 * swap is put on the back stack, so both the back button and onPhraseSaved return to the list.
 */
package com.alvelix.audiotest.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alvelix.audiotest.core.PhraseTimePlayer;
import com.alvelix.solidalarmextpro.R;

public class PhrasesActivity extends SherlockFragmentActivity implements
		InterfacePhrasesActivity {
	private static final String SET_ALARM_FRAGMENT = "SET_ALARM_FRAGMENT";
	FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phrases_activity);
		fragmentManager = getSupportFragmentManager();
		// Adds the list only on first creation; after recreation the fragment manager restores the
		// fragments itself.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			PhrasesListFragment fragment = new PhrasesListFragment();
			fragmentTransaction.add(R.id.phrase_fragment, fragment);
			fragmentTransaction.commit();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		PhraseTimePlayer.addVocabulary(this);
	}

	@Override
	public void onPhraseSelected(int id) {
		FragmentTransaction tr = fragmentManager.beginTransaction();
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		tr.replace(R.id.phrase_fragment,
				PhraseEditFragment.newInstance(id));
		// Putting the transaction on the back stack lets popBackStack in onPhraseSaved bring the
		// list back.
		tr.addToBackStack(SET_ALARM_FRAGMENT);
		tr.commit();
	}

	@Override
	public void onNewPhraseClicked() {
		FragmentTransaction tr = fragmentManager.beginTransaction();
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		tr.replace(R.id.phrase_fragment,
				new PhraseCreatorFragment());
		tr.addToBackStack(SET_ALARM_FRAGMENT);
		tr.commit();		
	}

	@Override
	public void onPhraseSaved() {
		// Pops only the top entry, which is the edit or create screen added by one of the two
		// methods above.
		fragmentManager.popBackStack();
	}

}
