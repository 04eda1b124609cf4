/*
 * Extends NinJumpApplication with no added members, so it inherits its behaviour unchanged.
 */
package com.eltanix.android.debug;

import com.eltanix.android.ninjumpdeluxe.NinJumpApplication;

public class zzzApplication extends NinJumpApplication {
}
