package track

import java.util.UUID

/** One group of tracks. */
class TrackSet

/** Constants shared by the track classes. */
object TrackConstants {
    /** The nil UUID. */
    val DEFAULT_UUID = UUID(0L, 0L)
}
