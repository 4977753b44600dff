// Stand-in for com.nemustech.tiffany.world.TFObject (3D cover-flow UI library, not served by any registry).
package com.nemustech.tiffany.world;

/** Anything placed in a TFWorld: a holder or one of its models. */
public abstract class TFObject {

	/** The world this object is shown in, or null while it is not attached. */
	abstract TFWorld world();

	/** Asks the world to draw again; safe from any thread. */
	void requestRender() {
		TFWorld world = world();
		if (world != null) {
			world.requestRender();
		}
	}
}
