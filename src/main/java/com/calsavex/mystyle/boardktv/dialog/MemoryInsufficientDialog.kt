package com.calsavex.mystyle.boardktv.dialog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.calsavex.mystyle.boardktv.R
import com.obtazo.library.abs.AbsDialog

/**
 * Tells that the box has too little free storage for the song's files; OK closes it and
 * [onSure] runs.
 */
class MemoryInsufficientDialog(context: Context, private val onSure: () -> Unit) : AbsDialog(context, R.style.transparent_dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_memory_insufficient)
        findViewById<Button>(R.id.btnMemorySure).setOnClickListener {
            dismiss()
            onSure()
        }
    }

    override fun show() {
        super.show()
        findViewById<Button>(R.id.btnMemorySure)?.requestFocus()
    }
}
