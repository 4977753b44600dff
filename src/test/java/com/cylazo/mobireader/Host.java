package com.cylazo.mobireader;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import android.opengl.GLSurfaceView;
import android.os.Environment;

/** Does the host's part of a run under Robolectric: mounted storage with free space, and GL frames for renderers. */
public final class Host {
	/** A GL10 that does nothing: every call returns its type's zero value. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				Class<?> t = method.getReturnType();
				if (t == boolean.class) return Boolean.FALSE;
				if (t == int.class) return Integer.valueOf(0);
				return t == float.class ? (Object) Float.valueOf(0) : null;
			});

	private Host() {
	}

	/** External storage mounted, with the given free blocks (of 4 KiB) on it and on the data partition. */
	public static void mountStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, freeBlocks, freeBlocks);
		Interfaces.mobiImagesFolder.mkdirs();
		Interfaces.mobiTmpFolder.mkdirs();
	}

	public static void mountStorage() {
		mountStorage(1 << 18);
	}

	/** Calls a renderer as GLSurfaceView's thread would: surface created and sized, then one frame. */
	public static void drawFrame(GLSurfaceView.Renderer renderer, int width, int height) {
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, width, height);
		renderer.onDrawFrame(GL);
	}

	/** Starts the launcher activity with storage mounted and its turntable drawn once. */
	public static ActivityController<MainMenu_Pro> startMainMenu() throws Exception {
		mountStorage();
		ActivityController<MainMenu_Pro> controller = Robolectric.buildActivity(MainMenu_Pro.class).setup();
		Field f = MainMenu_Pro.class.getDeclaredField("mMainRenderer");
		f.setAccessible(true);
		drawFrame((GLSurfaceView.Renderer) f.get(controller.get()), 320, 400);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Runs the main looper while the screens' worker threads work, until done holds (30 s at the most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		ShadowLooper.idleMainLooper();
		while (!done.getAsBoolean()) {
			org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}
}
