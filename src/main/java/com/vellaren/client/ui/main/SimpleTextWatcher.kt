package com.vellaren.client.ui.main

import android.text.Editable
import android.text.TextWatcher

/** TextWatcher that runs one callback after every text change. */
class SimpleTextWatcher(private val onChanged: () -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        onChanged()
    }
}
