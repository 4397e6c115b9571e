package fragment

/** A fragment that may show itself as a dialog. */
class ModalFragment(val showsDialog: Boolean)
