/*
 * Stand-in for the uni-app runtime's UTS component base. It does the runtime's own part: load()
 * creates the native view through NVLoad, keeps it as $el, puts it in the parent container and
 * calls NVLoaded; $emit hands each event to the page; unload() calls NVBeforeUnload and takes the
 * view out.
 */
package io.dcloud.uts.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

public abstract class UTSComponent<T extends View> {
    public Context $androidContext;
    public T $el;
    private final UniSDKInstance instance;
    private final AbsVContainer<?> parent;

    protected UTSComponent(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> componentData) {
        this.instance = instance;
        this.parent = parent;
        $androidContext = instance.getContext();
    }

    public abstract T NVLoad();

    public void NVLoaded() {}

    public void NVBeforeUnload() {}

    public void $emit(String event) { $emit(event, null); }

    public void $emit(String event, Object detail) { instance.fireEvent(event, detail); }

    public T load() {
        $el = NVLoad();
        parent.getHostView().addView($el, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NVLoaded();
        return $el;
    }

    public void unload() {
        NVBeforeUnload();
        if ($el != null) parent.getHostView().removeView($el);
        $el = null;
    }
}
