package crypto

import android.media.MediaCodec

/** The encryption data of one sample, as the codec takes it. */
class CryptoData(val frameworkInfo: MediaCodec.CryptoInfo)
