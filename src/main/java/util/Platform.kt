package util

import android.os.Build

object Platform {
    @JvmField val sdkInt: Int = Build.VERSION.SDK_INT
}
