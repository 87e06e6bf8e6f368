/*
 * Exercises the renderer calls the engine makes, one area per test: screen and logic sizes with
 * the camera set-up, quad lists, matrix calls, sound, movies, saving the framebuffer as a picture,
 * file and asset reads, the web page, the banner, analytics logs and device queries. GL checks
 * compare the text form of recorded GL calls. View checks idle the main looper first, so that
 * posted view work has run before they read the views. Each test builds its own Device, and some
 * read static fields of MyAndroidAppActivity that the launch sets.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MyOpenGLRendererTest {

	@Test
	public void sizesAndTheCameraFollowTheSurfaceAndTheLogicSize() {
		Device device = new Device();
		device.surface(320, 470);
		MyOpenGLRenderer r = device.renderer();
		assertEquals(320, r.get_screen_width());
		assertEquals(470, r.get_screen_height());
		// glCalls returns each GL call the block made, in order, as its name followed by its
		// bracketed arguments.
		List<String> camera = device.glCalls(() -> r.set_logic_size(1024, 768));
		assertEquals(1024, r.get_logic_width());
		assertEquals(768, r.get_logic_height());
		// The viewport covers the whole 320 by 470 surface, not the 1024 by 768 logic size.
		assertEquals("glViewport [0, 0, 320, 470]", camera.get(0));
		assertTrue(camera.contains("glRotatef [90.0, 0.0, 0.0, 1.0]")); // a tall screen is turned
		// Every camera set-up ends by negating z, and identity_matrix ends the same way further
		// down.
		assertEquals("glScalef [1.0, 1.0, -1.0]", camera.get(camera.size() - 1));
	}

	@Test
	public void quadListsAreMadeClonedFreedAndTheirIdsReused() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		int first = r.create_quad_list(1);
		// Four x, y corner pairs for quad 0: (1,2), (3,4), (5,6), (7,8); set_quad_z then gives
		// their depths 9 to 12 in the same order.
		r.set_quad_xy(first, 0, 1, 2, 3, 4, 5, 6, 7, 8);
		r.set_quad_z(first, 0, 9, 10, 11, 12);
		r.set_quad_uv(first, 0, 0, 0, 1, 0, 1, 1, 0, 1);
		r.set_quad_colors(first, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0);
		// The clone has room for two quads but the source holds only one, so the second stays
		// zeroed; it gets id 1.
		int clone = r.create_quad_list_from(2, first);
		assertEquals(1, clone);

		int texture = r.load_texture("board.png");
		List<String> drawn = device.glCalls(() -> r.render_texture(texture, clone, 0, 0, 1, 1, 0, 0, 0, 0, 0));
		// 12 vertices are drawn: six for each of the clone's two quads.
		assertTrue(drawn.contains("glDrawArrays [4, 0, 12]"));
		// The last vertex pointer set holds the clone's positions as x, y, z per vertex.
		FloatBuffer xyz = (FloatBuffer) device.gpu.calls.stream().filter(c -> c.name.equals("glVertexPointer"))
				.reduce((a, b) -> b).get().args[3];
		// 21 floats cover the 18 of the first quad's two triangles and the first vertex of the
		// second quad.
		float[] corners = new float[21];
		xyz.get(corners);
		// corners 1, 2, 3, 1, 3, 4 of the first quad, then the second quad left empty
		assertArrayEquals(new float[] { 1, 2, 9, 3, 4, 10, 5, 6, 11, 1, 2, 9, 5, 6, 11, 7, 8, 12, 0, 0, 0 }, corners, 0);

		// Freeing hands the id back, so the next list takes it; the one after gets 2, past the
		// clone's id.
		r.free_quad_list(first);
		assertEquals(first, r.create_quad_list(3));
		assertEquals(2, r.create_quad_list(1));
	}

	@Test
	public void matrixCallsPivotAboutTheGivenPoint() {
		Device device = new Device();
		device.surface(470, 320);
		MyOpenGLRenderer r = device.renderer();
		// Each rotate and scale wraps its step in a translate to the pivot and one back. rotate
		// takes the pivot as x, y; rotate_x as y, z; rotate_y as x, z. scale leaves z at 1.
		assertEquals(Arrays.asList("glPushMatrix []", "glTranslatef [1.0, 2.0, 3.0]",
				"glTranslatef [10.0, 20.0, 0.0]", "glRotatef [45.0, 0.0, 0.0, 1.0]", "glTranslatef [-10.0, -20.0, 0.0]",
				"glTranslatef [0.0, 10.0, 20.0]", "glRotatef [30.0, 1.0, 0.0, 0.0]", "glTranslatef [0.0, -10.0, -20.0]",
				"glTranslatef [10.0, 0.0, 20.0]", "glRotatef [60.0, 0.0, 1.0, 0.0]", "glTranslatef [-10.0, 0.0, -20.0]",
				"glTranslatef [5.0, 6.0, 0.0]", "glScalef [2.0, 3.0, 1.0]", "glTranslatef [-5.0, -6.0, 0.0]",
				"glPopMatrix []"),
				device.glCalls(() -> {
					r.push_matrix();
					r.translate(1, 2, 3);
					r.rotate(45, 10, 20);
					r.rotate_x(30, 10, 20);
					r.rotate_y(60, 10, 20);
					r.scale(2, 3, 5, 6);
					r.pop_matrix();
				}));
		// identity_matrix makes one call before loading the identity and reapplies the camera's z
		// flip at the end.
		List<String> identity = device.glCalls(r::identity_matrix);
		assertEquals("glLoadIdentity []", identity.get(1));
		assertEquals("glScalef [1.0, 1.0, -1.0]", identity.get(identity.size() - 1));
	}

	@Test
	public void soundPlaysPausesStopsAndItsSlotIsReused() {
		// Every media source reports 2500 ms, which get_audio_duration returns as 2.5 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		Device device = new Device();
		MyOpenGLRenderer r = device.renderer();
		int sound = r.load_audio("sound.wav");
		assertEquals(2.5f, r.get_audio_duration(sound), 0);
		r.play_audio(sound, 0, 1);
		// audio_is_playing answers 1 while playing and 0 otherwise.
		assertEquals(1, r.audio_is_playing(sound));
		r.set_audio_volume(sound, 0.5f);
		r.pause_audio(sound);
		assertEquals(0, r.audio_is_playing(sound));
		r.resume_audio(sound);
		assertEquals(1, r.audio_is_playing(sound));
		assertTrue(r.get_audio_position(sound) >= 0);
		r.stop_audio(sound);
		assertEquals(0, r.audio_is_playing(sound));
		r.play_audio(sound, 0, 0); // a stopped player is made ready again
		assertEquals(1, r.audio_is_playing(sound));
		// A freed slot goes to the next load, so the same id comes back.
		r.free_audio(sound);
		assertEquals(sound, r.load_audio("sound.wav"));
	}

	@Test
	public void aMovieIsLaidOverTheGameAndTakenAwayWhenStopped() {
		Device device = new Device();
		MyOpenGLRenderer r = device.renderer();
		r.play_movie("file:///sdcard/intro.mp4");
		// Movie calls change the video view only once the main looper is idled.
		Device.idle();
		ShadowVideoView video = shadowOf(MyAndroidAppActivity.myVideoView);
		assertEquals(MyAndroidAppActivity.myViewGroup, MyAndroidAppActivity.myVideoView.getParent());
		assertEquals("file:///sdcard/intro.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(1, r.movie_is_playing());
		r.pause_movie();
		Device.idle();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		r.resume_movie();
		Device.idle();
		assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
		r.stop_movie();
		Device.idle();
		assertEquals(0, r.movie_is_playing());
		// Stopping takes the video view off the view group and brings the duration back to 0.
		assertEquals(null, MyAndroidAppActivity.myVideoView.getParent());
		assertEquals(0.0f, r.get_movie_duration(), 0);
	}

	@Test
	public void theSavedPictureIsAJpegThatTheGalleryThenOpens() throws Exception {
		Device device = new Device();
		device.surface(470, 320);
		// a GPU whose framebuffer is white but for its first row, the bottom of the screen, in black
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), device.gpu.gl.getClass().getInterfaces(),
				(proxy, method, args) -> {
					// Only glReadPixels is altered, and every call, this one included, is still
					// passed on to the recording GL.
					if (method.getName().equals("glReadPixels")) {
						ByteBuffer pixels = (ByteBuffer) args[6];
						for (int i = 0; i < pixels.capacity(); i++) {
							// Bytes come as RGBA. The first 470 * 4 bytes, one row of the 470-wide
							// surface, get 0 in red, green and blue with alpha at 255, and every
							// other byte is 255.
							pixels.put(i, i < 470 * 4 && i % 4 != 3 ? 0 : (byte) 255);
						}
					}
					return method.invoke(device.gpu.gl, args);
				});
		// SaveFramebuffer takes no GL argument, so the frame is drawn with the wrapped GL just
		// before it in the same block.
		device.onGL(() -> {
			device.renderer().onDrawFrame(gl);
			device.renderer().SaveFramebuffer("Drawings/board.jpg");
		});
		File saved = new File(Environment.getExternalStorageDirectory(), "Drawings/board.jpg");
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		// A JPEG file starts with the bytes FF D8.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(470, picture.getWidth());
		assertTrue(Color.red(picture.getPixel(10, 0)) > 200); // the picture stands the right way up
		// Row 0 of the read buffer was black and must end up at y 319, the bottom of the 320-high
		// picture.
		assertTrue(Color.red(picture.getPixel(10, 319)) < 50);

		// BrowseGallery opens the saved file with ACTION_VIEW as any image type.
		device.renderer().BrowseGallery();
		Device.idle();
		Intent view = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void filesAreWrittenAndReadInPrivateStorageAndAssetsAreRead() throws Exception {
		MyOpenGLRenderer r = new Device().renderer();
		r.WriteFile("save.dat", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.ReadFile("save.dat"));
		// A missing file or asset reads as an empty result instead of failing.
		assertArrayEquals(new byte[0], r.ReadFile("missing.dat"));
		assertArrayEquals(new byte[0], r.ReadBinFileAsset("missing.bin"));
		assertEquals("", r.ReadTextFileAsset("missing.txt"));
		byte[] zip = Files.readAllBytes(new File("assets/pylib1.zip").toPath());
		assertArrayEquals(zip, r.ReadBinFileAsset("pylib1.zip"));
		// ReadTextFileAsset returns the asset's bytes decoded with the default charset; a zip is
		// used here.
		assertEquals(new String(zip), r.ReadTextFileAsset("pylib1.zip"));
	}

	@Test
	public void theWebPageClosesByItsButtonOrByTheEngineAndTheEngineIsTold() throws Exception {
		Device device = new Device();
		MyOpenGLRenderer r = device.renderer();
		r.ShowWebPage("https://example.org/help");
		Device.idle();
		MyWebLayout web = MyAndroidAppActivity.myWebLayout;
		assertEquals(MyAndroidAppActivity.myViewGroup, web.getParent());
		// The web layout is as wide as the display, 320 here.
		assertEquals(320, web.getLayoutParams().width);
		// Its first child acts as a close button: a click tells the engine and takes the layout
		// off the view group.
		web.getChildAt(0).performClick();
		assertEquals("WebClosedPython", device.lastTold());
		assertEquals(null, web.getParent());

		r.ShowWebPage("https://example.org/help");
		// CloseWebPage closes it as well and also sends WebClosedPython, so the message is counted
		// twice in all.
		r.CloseWebPage();
		Device.idle();
		assertEquals(null, web.getParent());
		assertEquals(2, device.timesTold("WebClosedPython"));
	}

	@Test
	public void theBannerIsPlacedTopRightOrAtTheBottomAndHidden() {
		Device device = new Device(); // display 320 x 470: banner 128 x 76
		MyOpenGLRenderer r = device.renderer();
		r.FlurryAds(0); // hidden before it was ever shown: nothing to hide
		Device.idle();
		assertEquals(null, device.activity.promoView);
		r.FlurryAds(1);
		Device.idle();
		View banner = device.activity.promoView;
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// Setting 1 puts the 128 by 76 banner at the top right: left margin 320 − 128 = 192, top
		// margin 0.
		assertEquals(Arrays.asList(128, 76, 192, 0), Arrays.asList(place.width, place.height, place.leftMargin, place.topMargin));
		assertEquals(MyAndroidAppActivity.myViewGroup, banner.getParent());
		r.FlurryAds(2);
		Device.idle();
		place = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// Setting 2 moves it to the bottom: top margin 470 − 76 = 394.
		assertEquals(Arrays.asList(156, 394), Arrays.asList(place.leftMargin, place.topMargin));
		r.FlurryAds(0);
		Device.idle();
		// Setting 0 makes the banner invisible and takes it off the view group.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(null, banner.getParent());
		r.FlurryAds(2); // shown again in the same place
		Device.idle();
		// The same view object comes back, now visible, so hiding keeps it for reuse.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(MyAndroidAppActivity.myViewGroup, banner.getParent());
	}

	@Test
	public void analyticsSessionsEventsAndTheCatalogReachTheAdsSdk() {
		Device device = new Device();
		// FlurryLog's second argument is logged under the key Specifics.
		device.renderer().FlurryLog("drawing", "shaken");
		device.renderer().FlurryCatalog();
		Device.idle();
		// Pausing and then stopping the activity ends the analytics session; all messages are read
		// back from the log tag FLURRY.
		device.controller.pause().stop();
		List<String> logged = ShadowLog.getLogsForTag("FLURRY").stream().map(l -> l.msg).collect(Collectors.toList());
		assertTrue(logged.containsAll(Arrays.asList("session started", "event drawing {Specifics=shaken}",
				"catalog opened EtchASketchHook", "session ended")));
	}

	@Test
	public void theMarketPageOpensAndTheDeviceIsDescribed() throws Exception {
		Device device = new Device();
		MyOpenGLRenderer r = device.renderer();
		r.ShowAppMarket("market://details?id=com.garvevio.etchasketch");
		Device.idle();
		Intent market = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.garvevio.etchasketch"), market.getData());
		// Here the network counts as reachable and the device as not low-end; neither npot
		// textures nor a stencil are reported, and beta is allowed.
		assertEquals(1, r.HasInternetAccess());
		assertEquals(0, r.IsLowEndDevice());
		assertEquals(0, r.supports_npot());
		assertEquals(0, r.supports_stencil());
		assertEquals(1, r.CheckBetaAllowed());
	}
}
