// Stands for the views that the retired kotlin-android-extensions plugin generated for
// layout/activity_scan_qr, so `import kotlinx.android.synthetic.main.activity_scan_qr.*` still works.
package kotlinx.android.synthetic.main.activity_scan_qr

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.calsavex.mystyle.boardktv.R

val Activity.ivQr: ImageView?
    get() = findViewById(R.id.ivQr)

val Activity.tvBack: TextView?
    get() = findViewById(R.id.tvBack)
