package fragment

import android.app.Dialog
import android.view.View

/** A fragment that may show itself as a dialog. */
class ModalFragment(val showsDialog: Boolean, val view: View? = null, val dialog: Dialog? = null)
