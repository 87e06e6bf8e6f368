/*
 * Checks the texture side of the renderer: the sizes reported for loaded and created textures,
 * switching drawing to a render target and back, reuse of freed ids, remaking every texture kind
 * when the surface is made again, binding before drawing, and a texture made from a gallery photo.
 * The ids handed to the engine are separate from the GL names seen in recorded calls. The surface
 * takes GL texture name 1 for the test square, so the first texture loaded gets name 2.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyTextureTest {
	/**
	 * The text form of a framebuffer bind up to its second argument, which each test appends.
	 */
	private static final String BIND_FRAMEBUFFER = "glBindFramebufferOES [36160, ";

	/**
	 * Width, height, power-of-two width and power-of-two height of a texture, in that order.
	 */
	private static List<Integer> sizes(MyOpenGLRenderer r, int texture) {
		return Arrays.asList(r.get_texture_width(texture), r.get_texture_height(texture),
				r.get_texture_pot_width(texture), r.get_texture_pot_height(texture));
	}

	/**
	 * Writes a blank PNG of the given size to a temp file and returns its file URI.
	 */
	private static Uri photo(int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void anAssetIsLoadedWithItsSizeAndPowerOfTwoSize() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int board = r.load_texture("board.png");
		// 100 by 60 rounds up to the powers of two 128 by 64, and the short getters give the same
		// four values.
		assertEquals(Arrays.asList(100, 60, 128, 64), sizes(r, board));
		assertEquals(Arrays.asList(100, 60, 128, 64),
				Arrays.asList(r.get_texture_w(board), r.get_texture_h(board), r.get_texture_pw(board), r.get_texture_ph(board)));
	}

	@Test
	public void drawingGoesIntoARenderTargetAndBackToTheScreen() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int target = r.create_texture(200, 100);
		// 200 by 100 rounds up to 256 by 128.
		assertEquals(Arrays.asList(200, 100, 256, 128), sizes(r, target));
		List<String> into = device.glCalls(() -> r.set_target(target));
		// Setting a target binds its framebuffer 1, sets the viewport to the texture's 200 by 100,
		// switches matrix mode and pushes a matrix, which is popped when the target is unset.
		assertEquals(Arrays.asList(BIND_FRAMEBUFFER + "1]", "glViewport [0, 0, 200, 100]", "glMatrixMode [5889]",
				"glPushMatrix []"), into.subList(0, 4));
		List<String> back = device.glCalls(() -> r.set_target(-1));
		// -1 returns drawing to the screen: framebuffer 0, the full 470 by 320 viewport, the
		// matrix popped and the mode switched back.
		assertEquals(Arrays.asList(BIND_FRAMEBUFFER + "0]", "glViewport [0, 0, 470, 320]", "glMatrixMode [5889]",
				"glPopMatrix []", "glMatrixMode [5888]"), back);
	}

	@Test
	public void switchingTargetsUnsetsThePreviousOneIdZeroIncluded() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int first = r.create_texture(64, 64);
		int second = r.create_texture(64, 64);
		// Id 0 is a real target, so setting another target must still unset it first.
		assertEquals(0, first);
		device.onGL(() -> r.set_target(first));
		List<String> switched = device.glCalls(() -> r.set_target(second));
		// Unsetting the previous target runs the same steps as set_target(-1) before the new
		// framebuffer, 2, is bound.
		assertEquals(Arrays.asList(BIND_FRAMEBUFFER + "0]", "glViewport [0, 0, 470, 320]", "glMatrixMode [5889]",
				"glPopMatrix []", "glMatrixMode [5888]", BIND_FRAMEBUFFER + "2]"), switched.subList(0, 6));
	}

	@Test
	public void aFreedIdIsReusedAndItsTextureDeleted() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int board = r.load_texture("board.png");
		int target = r.create_texture(32, 32);
		List<String> freed = device.glCalls(() -> r.free_texture(target));
		// Freeing a target deletes both its GL texture, name 3, and its framebuffer, 1.
		assertEquals(Arrays.asList("glDeleteTextures [1, [3], 0]", "glDeleteFramebuffersOES [1, [1], 0]"), freed);
		// The freed id goes to the next load, and a later create gets the next fresh id, board +
		// 2.
		assertEquals(target, r.load_texture("board.png"));
		assertEquals(board + 2, r.create_texture(16, 16));
	}

	@Test
	public void aRemadeSurfaceReloadsEachKindOfTexture() throws Exception {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int board = r.load_texture("board.png");
		int target = r.create_texture(200, 100);
		int photo = r.load_texture_from_gallery(photo(40, 30), 64, 32);
		List<String> remade = device.glCalls(() -> r.onSurfaceCreated(device.gpu.gl, null));
		// Every texture gets a new GL name, 5 to 8, and the render target gets a new framebuffer,
		// 2.
		assertEquals(Arrays.asList("glGenTextures [1, [5], 0]", "glGenTextures [1, [6], 0]",
				"glGenFramebuffersOES [1, [2], 0]", "glGenTextures [1, [7], 0]", "glGenTextures [1, [8], 0]"),
				remade.stream().filter(c -> c.startsWith("glGen")).collect(Collectors.toList()));
		assertEquals(Arrays.asList(100, 60, 128, 64), sizes(r, board));
		assertEquals(Arrays.asList(200, 100, 256, 128), sizes(r, target));
		// The photo keeps the size it was asked for, 64 by 32, not its own 40 by 30.
		assertEquals(Arrays.asList(64, 32, 64, 32), sizes(r, photo));
	}

	@Test
	public void renderTextureAndTheTestSquareDrawWithTheirTexturesBound() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		r.load_texture("board.png");
		// Loading the same file a second time makes a second texture, GL name 3.
		int board = r.load_texture("board.png");
		int quads = r.create_quad_list(3);
		List<String> drawn = device.glCalls(() -> r.render_texture(board, quads, 10, 20, 2, 2, 90, 5, 5, 7, 7));
		// Position comes before the rotation of 90 and the scale of 2, 2. The texture is bound
		// before 18 vertices are drawn, six per quad for three quads.
		assertEquals("glTranslatef [10.0, 20.0, 0.0]", drawn.get(1));
		assertTrue(drawn.contains("glRotatef [90.0, 0.0, 0.0, 1.0]"));
		assertTrue(drawn.contains("glScalef [2.0, 2.0, 1.0]"));
		int bound = drawn.indexOf("glBindTexture [3553, 3]");
		assertTrue(bound > 0 && bound < drawn.indexOf("glDrawArrays [4, 0, 18]"));

		// the test square draws with the texture that the surface made for it (name 1), not 0
		List<String> square = device.glCalls(() -> r.RenderSquare(45));
		int squareBound = square.indexOf("glBindTexture [3553, 1]");
		// The square draws 4 vertices after its binding.
		assertTrue(squareBound > 0 && squareBound < square.indexOf("glDrawArrays [5, 0, 4]"));
	}

	@Test
	public void aPickedPhotoBecomesATextureOfTheAskedSizeAndTheEngineIsToldItsId() throws Exception {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		// Asks for a 256 by 128 texture and starts a chooser for a result.
		r.SelectTextureFromGallery(256, 128);
		Device.idle();
		ShadowActivity.IntentForResult picker = shadowOf(device.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		Uri picked = photo(300, 200);
		// Returning a 300 by 200 photo makes texture id 0 at exactly the asked 256 by 128, and the
		// engine hears that id with the photo's URI.
		shadowOf(device.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(device.engineTold("GalleryTextureReadyPython 0 " + picked));
		assertEquals(Arrays.asList(256, 128, 256, 128), sizes(r, 0));

		device.onGL(() -> r.UseTextureFromGallery("file:///nowhere/photo.png", 64, 64));
		// A path that cannot be read makes no texture, and the engine hears -1 with the path.
		assertEquals("GalleryTextureReadyPython -1 file:///nowhere/photo.png", device.lastTold());
	}
}
