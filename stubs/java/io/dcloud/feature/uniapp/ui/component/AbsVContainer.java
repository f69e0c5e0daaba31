/*
 * Stand-in for the uni-app runtime's container component: the parent in a page that holds a
 * component's native view.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.view.ViewGroup;

public class AbsVContainer<T extends ViewGroup> {
    private final T hostView;

    public AbsVContainer(T hostView) { this.hostView = hostView; }

    public T getHostView() { return hostView; }
}
