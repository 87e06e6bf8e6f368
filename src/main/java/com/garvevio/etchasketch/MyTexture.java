package com.garvevio.etchasketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * A texture of the renderer: an image asset, a photo from the gallery made at a given size, or a
 * render target to draw into. The image sits at the top left of a GL texture whose sides are the
 * next powers of two, since Android textures are taken to be power-of-two (see supports_npot).
 */
class MyTexture {
	public int is_render_target;
	public int is_gallery_texture;

	private int[] textures = new int[1]; // the GL texture name
	private int[] framebuffers = new int[1]; // a render target's framebuffer name
	private String filename;
	private Uri uri;
	private int width, height, pot_width, pot_height;
	private boolean is_target; // drawing goes into this texture now

	// an image asset of the app
	public MyTexture(GL10 gl, Context context, String filename) {
		this.filename = filename;
		reload(gl, context);
	}

	// the photo at a gallery uri, made at width x height; throws when it can't be read
	public MyTexture(GL10 gl, Context context, Uri uri, int width, int height) throws IOException {
		this.uri = uri;
		this.width = width;
		this.height = height;
		is_gallery_texture = 1;
		reloadUri(gl, context);
	}

	// an empty texture of width x height to draw into
	public MyTexture(GL10 gl, Context context, int width, int height) {
		this.width = width;
		this.height = height;
		is_render_target = 1;
		recreate(gl, context);
	}

	// RELOAD (an asset; one that can't be read is logged and stays empty)
	public void reload(GL10 gl, Context context) {
		try {
			upload(gl, decode(context.getAssets().open(filename)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// RELOAD A GALLERY PHOTO
	public void reloadUri(GL10 gl, Context context) throws IOException {
		Bitmap photo = decode(context.getContentResolver().openInputStream(uri));
		Bitmap scaled = Bitmap.createScaledBitmap(photo, width, height, true);
		if (scaled != photo) {
			photo.recycle();
		}
		upload(gl, scaled);
	}

	// RECREATE A RENDER TARGET (its drawing is lost with the GL context)
	public void recreate(GL10 gl, Context context) {
		newTexture(gl, width, height);

		GL11ExtensionPack fbo = (GL11ExtensionPack) gl;
		fbo.glGenFramebuffersOES(1, framebuffers, 0);
		fbo.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffers[0]);
		fbo.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, textures[0], 0);
		fbo.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
		is_target = false;
	}

	private static Bitmap decode(InputStream in) throws IOException {
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bmp == null) {
			throw new IOException("not an image");
		}
		return bmp;
	}

	private void upload(GL10 gl, Bitmap bmp) {
		newTexture(gl, bmp.getWidth(), bmp.getHeight());
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
		bmp.recycle();
	}

	// a new texture name bound, with empty power-of-two storage for an image of w x h
	private void newTexture(GL10 gl, int w, int h) {
		width = w;
		height = h;
		pot_width = next_pot(w);
		pot_height = next_pot(h);
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, pot_width, pot_height, 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, null);
	}

	private static int next_pot(int n) {
		int pot = 1;
		while (pot < n) {
			pot *= 2;
		}
		return pot;
	}

	public int get_width() {
		return width;
	}

	public int get_height() {
		return height;
	}

	public int get_pot_width() {
		return pot_width;
	}

	public int get_pot_height() {
		return pot_height;
	}

	// SET TARGET: drawing goes into this texture, the logic area mapped onto its image unturned,
	// with logic y = 0 on the texture's first row as in an uploaded image. The screen's projection
	// is kept for unset_target.
	public void set_target(GL10 gl, int screen_w, int screen_h, int logic_w, int logic_h) {
		((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffers[0]);
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		if (!is_target) {
			gl.glPushMatrix();
			is_target = true;
		}
		gl.glLoadIdentity();
		gl.glScalef(1.0f, -1.0f, 1.0f);
		GLU.gluPerspective(gl, 30.0f, (float) logic_w / (float) logic_h, 0.1f, 3000.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	// UNSET TARGET: the screen is the target again, at screen size
	public void unset_target(GL10 gl, int screen_w, int screen_h) {
		((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
		gl.glViewport(0, 0, screen_w, screen_h);
		if (is_target) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			is_target = false;
		}
	}

	// RENDER: the quad list's triangles with this texture, moved by the offset, turned about
	// (px, py) and scaled about (ex, ey)
	public void render_texture(GL10 gl, MyQuadList q, float offset_x, float offset_y, float scale_x,
			float scale_y, float rotate_deg, float px, float py, float ex, float ey) {
		gl.glPushMatrix();
		gl.glTranslatef(offset_x, offset_y, 0.0f);
		gl.glTranslatef(px, py, 0.0f);
		gl.glRotatef(rotate_deg, 0.0f, 0.0f, 1.0f);
		gl.glTranslatef(-px, -py, 0.0f);
		gl.glTranslatef(ex, ey, 0.0f);
		gl.glScalef(scale_x, scale_y, 1.0f);
		gl.glTranslatef(-ex, -ey, 0.0f);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, q.xyz_buffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, q.uv_buffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, q.colors_buffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, q.count * 6);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();
	}

	// FREE: the GL texture (and a render target's framebuffer) is deleted
	public void free_texture(GL10 gl) {
		gl.glDeleteTextures(1, textures, 0);
		if (is_render_target == 1) {
			((GL11ExtensionPack) gl).glDeleteFramebuffersOES(1, framebuffers, 0);
		}
	}
}
