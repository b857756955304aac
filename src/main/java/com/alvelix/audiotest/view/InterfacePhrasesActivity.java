/*
 * Callbacks through which the phrase fragments ask their host activity to switch screens.
 */
package com.alvelix.audiotest.view;

public interface InterfacePhrasesActivity {
	
	void onPhraseSelected(int phraseId);
	
	void onNewPhraseClicked();
	
	void onPhraseSaved();
}
