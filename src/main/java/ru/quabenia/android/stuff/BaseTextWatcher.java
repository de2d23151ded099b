package ru.quabenia.android.stuff;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose methods do nothing until a subclass overrides them.
 */
public class BaseTextWatcher implements TextWatcher {
	/**
	 * Every callback is a no-op, so a subclass overrides only the ones it needs.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
	}
}
