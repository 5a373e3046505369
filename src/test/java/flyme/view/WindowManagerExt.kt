package flyme.view

import android.content.Context

/** A phone's window manager extension that has only the one-argument call: it keeps the package whose next start opens in a small window. */
class WindowManagerExt {
    fun setStartWindowMode(pkg: String?) { marked = pkg }

    companion object {
        var marked: String? = null

        @JvmStatic fun getInstance(context: Context) = WindowManagerExt()
    }
}
