/*
 * Connects a Flutter method channel to an Android presentation that shows either a URL or an HTML
 * string on the first presentation-category display. Method calls set currentUrl or currentHtml,
 * clearing the other, then call showContent. showContent dismisses the presentation when there is
 * no display or nothing to show. It creates a new presentation when none is showing or when the
 * display id has changed, and then pushes the current content into it. Display events are
 * registered on a main-looper handler.
 */
package app.device

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.enakpay.enakpay_agent.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SecondaryDisplayPlugin(
    private val context: MainActivity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    /**
     * The channel name has to match the one used on the Dart side.
     */
    private val channel = MethodChannel(messenger, "enakpay/secondary_display")
    private val displayManager =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * This is null whenever nothing is shown or the last show attempt failed.
     */
    private var presentation: HtmlPresentation? = null
    private var currentUrl: String? = null
    private var currentHtml: String? = null

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            handler.post { showContent() }
        }

        override fun onDisplayRemoved(displayId: Int) {
            handler.post { dismissPresentation() }
        }

        override fun onDisplayChanged(displayId: Int) {}
    }

    init {
        channel.setMethodCallHandler(this)
        displayManager.registerDisplayListener(DisplayChangeListener(this), handler)
    }

    fun showContent() {
        val secondary = findPresentationDisplay()
        // No presentation display, or neither a URL nor HTML set, means nothing should be on
        // screen.
        if (secondary == null || (currentUrl == null && currentHtml == null)) {
            dismissPresentation()
            return
        }

        // Re-create if not yet shown or if display changed
        if (presentation == null || presentation!!.display.displayId != secondary.displayId) {
            dismissPresentation()
            // The presentation is built with the activity as its context.
            val created = HtmlPresentation(context, secondary)
            try {
                created.show()
                presentation = created
            } catch (_: Throwable) {
                // A failed show keeps no presentation, so the next showContent creates it again.
            }
        }

        // Content is pushed on every call, including to a reused presentation.
        presentation?.url = currentUrl
        presentation?.html = currentHtml
        // loadContent runs only once the presentation has a webView; otherwise only url and html
        // are set on it.
        if (presentation?.webView != null) presentation?.loadContent()
    }

    private fun dismissPresentation() {
        try {
            // Errors from dismiss are swallowed, and the reference is cleared either way.
            presentation?.dismiss()
        } catch (_: Throwable) {
        }
        presentation = null
    }

    private fun findPresentationDisplay(): Display? {
        // Only the first presentation display is used; the result is null when none exists.
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showUrl" -> {
                currentUrl = call.argument<String>("url")
                currentHtml = null
                showContent()
                // The reply says whether a presentation display exists, not whether the show
                // succeeded.
                result.success(findPresentationDisplay() != null)
            }
            "showHtml" -> {
                // Empty HTML becomes null, so showHtml("") leaves both fields null and showContent
                // dismisses the presentation.
                currentHtml = call.argument<String>("html")?.ifEmpty { null }
                currentUrl = null
                showContent()
                result.success(findPresentationDisplay() != null)
            }
            "clear" -> {
                currentUrl = null
                currentHtml = null
                dismissPresentation()
                // clear always replies true.
                result.success(true)
            }
            "hasDisplay" -> {
                result.success(findPresentationDisplay() != null)
            }
            else -> {
                // Any other method name is answered with notImplemented.
                result.notImplemented()
            }
        }
    }
}
