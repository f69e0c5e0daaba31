/*
 * Exposes a native push view as a uni-app component, built like the player component. The view's
 * callback parses each JSON payload and emits it as a publisher event, dropping payloads that do
 * not parse. Script calls to prepare, startPush, stop, setMuted and switchCamera are forwarded
 * only while the view exists, and unloading destroys it.
 */
package uts.sdk.modules.winnerLivePusher

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.component.UTSComponent

class WinnerLivePusherComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<WinnerPushView>(instance, parent, componentData) {
    override fun NVLoad(): WinnerPushView {
        // `$androidContext` is asserted non-null, so loading without a context throws instead of
        // building a view.
        return WinnerPushView(`$androidContext`!!, WinnerPushView.EventSink { payload ->
            val data = JSON.parseObject(payload)
            if (data != null) {
                `$emit`("publisher", data)
            }
        })
    }

    override fun NVLoaded() {
        `$emit`("ready")
    }

    override fun NVBeforeUnload() {
        `$el`?.destroy()
    }

    @JSMethod(uiThread = false)
    fun prepare(generation: Number, landscape: Boolean, muted: Boolean) {
        // generation is cut to an Int before it reaches the view, as in startPush.
        `$el`?.prepare(generation.toInt(), landscape, muted)
    }

    @JSMethod(uiThread = false)
    fun startPush(url: String, generation: Number) {
        `$el`?.startPush(url, generation.toInt())
    }

    @JSMethod(uiThread = false)
    fun stop() {
        `$el`?.stop()
    }

    @JSMethod(uiThread = false)
    fun setMuted(muted: Boolean) {
        `$el`?.setMuted(muted)
    }

    @JSMethod(uiThread = false)
    fun switchCamera() {
        `$el`?.switchCamera()
    }
}
