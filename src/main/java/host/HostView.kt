package host

import android.content.Context
import android.widget.EditText

/** The editable view that an input helper serves. */
class HostView(context: Context) : EditText(context)
