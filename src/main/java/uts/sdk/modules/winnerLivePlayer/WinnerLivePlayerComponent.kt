/*
 * Wraps a native live-playback view as a uni-app component. NVLoad builds the view with a callback
 * that parses each JSON payload and emits it as a playback event. NVLoaded then emits ready, and
 * the script-callable methods forward to the view only while it exists. Both unload and
 * releasePlayer call destroy.
 */
package uts.sdk.modules.winnerLivePlayer

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.component.UTSComponent

class WinnerLivePlayerComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<WinnerLiveHost>(instance, parent, componentData) {
    override fun NVLoad(): WinnerLiveHost {
        return WinnerLiveHost(`$androidContext`!!, WinnerLiveView.EventSink { payload ->
            val data = JSON.parseObject(payload)
            // Payloads that fail to parse are dropped rather than emitted.
            if (data != null) {
                `$emit`("playback", data)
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
    fun play(url: String, generation: Number, hardwareDecoder: Boolean, webRtc: Boolean) {
        // generation arrives as a script Number and is cut to an Int with toInt, so 3.0 becomes 3.
        `$el`?.play(url, generation.toInt(), hardwareDecoder, webRtc)
    }

    @JSMethod(uiThread = false)
    fun stop() {
        `$el`?.stop()
    }

    @JSMethod(uiThread = false)
    fun releasePlayer() {
        `$el`?.destroy()
    }
}
