/*
 * Stand-in for the uni-app runtime's component data: the tag's attributes and styles, which the
 * project's components do not read.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData<T> {
}
