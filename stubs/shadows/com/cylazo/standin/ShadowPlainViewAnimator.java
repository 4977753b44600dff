// Stand-in for Robolectric's ShadowViewAnimator (the host's version of android.widget.ViewAnimator):
// that shadow keeps the shown child in a field of its own, so ViewSwitcher.getNextView() (which reads
// the real field) hands back the shown view and both children stay visible. This shadow implements
// nothing, so ViewAnimator's own code runs, as on a device: one child shown, the other gone.
// Use it with @Config(shadows = ShadowPlainViewAnimator.class).
package com.cylazo.standin;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.ViewAnimator;

@Implements(ViewAnimator.class)
public class ShadowPlainViewAnimator extends ShadowViewGroup {
}
