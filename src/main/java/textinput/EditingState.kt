package textinput

/** The text of an input client and its composing range. */
class EditingState(val text: String, val composingStart: Int, val composingEnd: Int)

/** An input client's configuration. */
class InputConfig(val autofill: Autofill?) {
    /** The client's autofill, with the state it starts from. */
    class Autofill(val editState: EditingState?)
}
