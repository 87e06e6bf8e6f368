package com.garvevio.etchasketch;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the GL surface that also serves the calls made from Python: drawing, textures, quad
 * lists, audio, video and activity actions. Each resource is handed out as an integer id that
 * indexes into one of the lists below.
 */
class MyOpenGLRenderer implements GLSurfaceView.Renderer {
	private boolean quadListFreed = false;
	private Context context;
	private MySquare square;  // test square
	private ArrayList<MyTexture> loaded_textures;
	private ArrayList<Integer> free_texture_slots;
	private ArrayList<MyQuadList> created_quads;
	private ArrayList<Integer> free_quad_slots;
	/**
	 * These are static, so every renderer shares one screen and logic size, and the constructor
	 * overwrites whatever was there.
	 */
	public static int logic_width, logic_height, screen_width, screen_height;
	public float screen_orientation;
	private ArrayList<MediaPlayer> loaded_audio;
	private ArrayList<String> loaded_audio_filenames;
	private ArrayList<Integer> free_audio_slots;
	private int python_started;
	private AssetManager asset_manager;
	private MyOpenGLView myGLView;
	private boolean isVideoPlaying;
	private long fpsCounter;
	private int current_target;
	private GL10 _gl10;

	public MyOpenGLRenderer(Context c, MyOpenGLView v) {
		context = c;
		square = new MySquare();
		loaded_textures = new ArrayList<MyTexture>();
		free_texture_slots = new ArrayList<Integer>();
		created_quads = new ArrayList<MyQuadList>();
		free_quad_slots = new ArrayList<Integer>();
		// This is the default logic size until Python calls set_logic_size.
		logic_width = 1280;
		logic_height = 760; 
		screen_width = MyAndroidAppActivity.displayWidth;
		screen_height = MyAndroidAppActivity.displayHeight;
		screen_orientation = 90.0f;
		loaded_audio = new ArrayList<MediaPlayer>();
		loaded_audio_filenames = new ArrayList<String>();
		free_audio_slots = new ArrayList<Integer>();
		// Stays 0 until the first onSurfaceChanged starts Python.
		python_started = 0;
		asset_manager = context.getAssets();
		myGLView = v; // hold on to our gl view so we can tell it to get the focus when the movie stops
		isVideoPlaying = false; // movie not playing
		fpsCounter = System.currentTimeMillis();
		// -1 means drawing goes to the main screen rather than to a texture.
		current_target = -1; // start out with the main screen as current target
	}
	
	// SURFACE CREATED
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The GL handle is kept so the routines called back from native code during UpdatePython
		// and RenderPython can issue GL calls. Those routines rely on running on the GL thread
		// while a surface exists.
		_gl10 = gl;
		setupGL(gl);
		// A new GL surface means earlier texture names no longer refer to GPU data. Every stored
		// texture is rebuilt here before Python draws again.
		ReloadTextures(gl); // fix any textures thats need to be fixed due to possible gpu memory loss
		square.loadGLTexture(gl, context); // the test square's texture, a new name on each new surface
		// onSurfaceCreated runs before onSurfaceChanged, so on first launch this reaches Python
		// before AppStartPython does.
		ResizePython(); // we must have just resized so lets make sure python knows
	}
	
	// SETUP
	private void setupGL(GL10 gl) {
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		    // The blend set below uses GL_ONE for the source, so texture colours are expected to
		    // be premultiplied by alpha already.
		    gl.glEnable(GL10.GL_TEXTURE_2D);            // Enable Texture Mapping
		    
		    // set up the basic blending test
		    gl.glEnable(GL10.GL_BLEND);
		    
		    // set blend function to normal
		    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		    // disable stuff
		    gl.glDisable(GL10.GL_DEPTH_TEST);	// Depth Buffer Disabled
		    gl.glDisable(GL10.GL_STENCIL_TEST);	// Stencil Buffer Disabled
		    gl.glDisable(GL10.GL_LIGHTING);		// Disable Lighting (could enable, and use material and normals for lighting.)
		    gl.glDisable(GL10.GL_DITHER);         // Disable dithering for better performance
		    gl.glDisable(GL10.GL_ALPHA_BITS);
	}
	
	// DRAW FRAME
	@Override
	public void onDrawFrame(GL10 gl) {
		_gl10 = gl;
		// The matrices are rebuilt every frame, so a resize or a set_logic_size change takes
		// effect by the next frame at the latest.
		this.updateViewport(); // update our viewport if there is any change in screen size or logical size
		
		    gl.glClearColor(0.0f,0.0f,0.0f,1.0f);           // clear screen
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			// Saves the base modelview built by updateViewport, so whatever Python leaves on the
			// matrix is dropped at the end of the frame.
			gl.glPushMatrix();
			
			// update python every frame, then render it
				UpdatePython();
				
			RenderPython();

			gl.glPopMatrix();
		  // Blocks until all queued GL work has completed before the frame is handed back.
		  gl.glFinish();
		if (quadListFreed) {
			// a quad list was freed; reset the flag
			quadListFreed = false;
		}
	}
	
	
	// UPDATE THE VIEWPORT
	public void updateViewport() {
		GL10 gl = _gl10;
		
        // Setup the viewport
        gl.glViewport(0, 0, screen_width, screen_height);
        
        // Setup the projection matrix
	    gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        // rotate the projection when the screen is taller than wide
         if (screen_height > screen_width) {
    	    // This is applied before gluPerspective, so it turns the whole projected image a
    	    // quarter turn and lets the landscape logic area fill a portrait surface.
    	    gl.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);
         }
        
        // determine our perspective
       float camera_distance = logic_height * 1.865f; // fits the logic height into the 30 degree field of view
       // The aspect comes from the logic size, not the screen, so the logic area is stretched to
       // fill the viewport. 1280 x 760 gives about 1.684 whatever the device shape.
       float aspect_ratio = (float)logic_width / (float)logic_height;
       float fov_degrees = 30.0f;
        
        // Set our perspective
	    GLU.gluPerspective(gl, fov_degrees, aspect_ratio, 0.1f, 3000.0f);
        
        // Select the model view matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        
        // Reset to identity
        gl.glLoadIdentity();

	    // Setup our look at
	    float eyeX = (float)logic_width / 2;
	    float eyeY = (float)logic_height / 2;
	    float eyeZ = -camera_distance;
	    float lookAtX = (float)logic_width / 2;
	    float lookAtY = (float)logic_height / 2;
	    float lookAtZ = 0.0f;
	    float upX = 0.0f;
	    // Up is -Y and the eye sits at negative Z, so logic Y grows downward and (0, 0) is the
	    // top-left corner, like screen coordinates.
	    float upY = -1.0f;
	    float upZ = 0.0f;
	    
    	GLU.gluLookAt(gl, eyeX, eyeY, eyeZ, lookAtX, lookAtY, lookAtZ, upX, upY, upZ);
   
        // flip the z axis
        gl.glScalef(1.0f, 1.0f, -1.0f);
	}
	
	// SURFACE CHANGED
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("SURFACE CHANGED", "W "+String.valueOf(w)+" H "+String.valueOf(h)+" LW "+String.valueOf(logic_width)+" LH "+String.valueOf(logic_height));
		
		_gl10 = gl;
		setupGL(gl);
		// The real surface size replaces the display size read in the constructor. The viewport,
		// render targets and SaveFramebuffer all use it.
		screen_width = w;
		screen_height = h;
		updateViewport();
		// Python is started only once. Later surface changes, for example after rotation or
		// resume, only pass on the new size.
		if (python_started != 1) {
		  python_started = 1;  // mark that we are now started
		  // call app start python dll routine!
		  AppStartPython();
		} else {
		  ResizePython();
		}
	}
	
	
	// RELOAD TEXTURES
	public void ReloadTextures(GL10 gl) {
		for (int i = 0; i < loaded_textures.size(); i++) {
			MyTexture t = loaded_textures.get(i);
			// Freed slots hold null and are skipped.
			if (t != null) {
			  if (t.is_render_target == 0 && t.is_gallery_texture == 0) { 
			    t.reload(gl, context);  // reload this texture if it wasn't created from a render target
			  } else {
			    if (t.is_gallery_texture == 1 && t.is_render_target == 0) {
			      // gallery texture, so we want to reload it
			      try {
			    	// A gallery image that can no longer be read is logged and skipped, so the
			    	// remaining textures still reload.
			    	t.reloadUri(gl, context); 
			      } catch (Exception e) {
					e.printStackTrace();
			      }
			    } else if (t.is_render_target == 1) {
			      t.recreate(gl, context); // we just recreate render target textures and hope that python calls the needed draws right away!
			    }
			  }
			}
		}
	}

	// RENDER A TEST SQUARE
	public void RenderSquare(int degrees) {
		 _gl10.glPushMatrix(); // Save State
		 // These are fixed test positions. The 100 x 100 square turns about its own centre at
		 // (400, 300).
		 _gl10.glTranslatef(400.0f, 300.0f, 0.0f); // translate to center of screen
		 _gl10.glRotatef(degrees, 0.0f, 0.0f, 1.0f); // rotate degrees on the z axis
		 _gl10.glTranslatef(-50.0f, -50.0f, 0.0f); // translate -50,-50 to center (square 100x100)
		 square.draw(_gl10);
		 _gl10.glPopMatrix(); // Restore The Old State
	}

	// ================================================
	// PYTHON "NATIVE" ROUTINE IMPLEMENTATIONS START HERE!
	// ================================================
	
		// CLEAR SCREEN (not implemented)
	public void clear_screen(float color_index) { 
	}
	
	// GET SCREEN WIDTH
	public int get_screen_width() {
		return screen_width;
	}

	// GET SCREEN HEIGHT
	public int get_screen_height() {
		return screen_height;
	}

	// SET LOGIC SIZE
	public void set_logic_size(int width, int height) {
		logic_width = width;
		logic_height = height;
		// Both matrices are rebuilt immediately, so anything already placed on the modelview is
		// replaced by the base camera.
		updateViewport(); // now have our game logic width and height set us up!
	}

	
	// GET LOGIC WIDTH
	public int get_logic_width() {
		return logic_width;
	}

	// GET LOGIC HEIGHT
	public int get_logic_height() {
		return logic_height;
	}
	
	// LOAD TEXTURE
	public int load_texture(String tex_filename) {
		// load in the texture
		MyTexture t = new MyTexture(_gl10, context, tex_filename);
		
		// add to our list of loaded textures and return the index
		if (free_texture_slots.size() > 0) {
			// use a free slot
			int pos = free_texture_slots.get(0);
			// Ids are list indices and stay fixed while the texture lives. Freed ids are reused
			// oldest first, so a new texture can receive the id of one freed earlier.
			free_texture_slots.remove(0);
			loaded_textures.set(pos, t);
			return pos;
		} else {
			// if no free slots available then just add this new texture to the end
			loaded_textures.add(t);
			return (loaded_textures.size() - 1);
		}
	}
	
	// LOAD TEXTURE FROM GALLERY
	public int load_texture_from_gallery(Uri gallery_uri, int tex_width, int tex_height) {
		// create our texture
		MyTexture t;
		try {
			t = new MyTexture(_gl10, context, gallery_uri, tex_width, tex_height);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LOAD TEXTURE FROM GALLERY", "ERROR!");
			// This returns -1 without taking a slot. UseTextureFromGallery and
			// CreateTextureFromGallery pass the -1 on to Python unchanged.
			return -1; // could not load texture
		}
		// add to our list of loaded textures and return the index
		if (free_texture_slots.size() > 0) {
			// use a free slot
			int pos = free_texture_slots.get(0);
			free_texture_slots.remove(0);
			loaded_textures.set(pos, t);
			return pos;
		} else {
			// if no free slots available then just add this new texture to the end
			loaded_textures.add(t);
			return (loaded_textures.size() - 1);
		}
	}


	// CREATE TEXTURE
	public int create_texture(int new_texture_width, int new_texture_height) {
		// create our texture
		MyTexture t = new MyTexture(_gl10, context, new_texture_width, new_texture_height);
		// add to our list of loaded textures and return the index
		if (free_texture_slots.size() > 0) {
			// use a free slot
			int pos = free_texture_slots.get(0);
			free_texture_slots.remove(0);
			loaded_textures.set(pos, t);
			return pos;
		} else {
			// if no free slots available then just add this new texture to the end
			loaded_textures.add(t);
			return (loaded_textures.size() - 1);
		}
	}
	
	// SET TARGET
	public void set_target(int new_target_id) {  // a negative id targets the main screen
		// else lets target the new stuff if valid
		if (new_target_id >= 0) {
			// When switching render targets, the previous one is unset before the new one is set.
			if (current_target >= 0) {
				// unset the old target
				MyTexture t = loaded_textures.get(current_target);
				t.unset_target(_gl10, screen_width, screen_height);
			}

			// set the new target
			MyTexture t = loaded_textures.get(new_target_id);
			t.set_target(_gl10, screen_width, screen_height, logic_width, logic_height);
			current_target = new_target_id; // set the current target
		} else {
			// we want to target the main screen
			
			// deselect the old target
			if (current_target >= 0) {
				MyTexture t = loaded_textures.get(current_target);
				t.unset_target(_gl10, screen_width, screen_height);
			}
			// -1 marks the main screen, and any negative id passed in ends up here.
			current_target = -1; // set that we are now targetting the main screen
		}
	}
	
	// GET TEXTURE WIDTH
	public int get_texture_width(int texture_id) {
		MyTexture t = loaded_textures.get(texture_id);
		return t.get_width();
	}
	
	// GET TEXTURE HEIGHT
	public int get_texture_height(int texture_id) {
		MyTexture t = loaded_textures.get(texture_id);
		return t.get_height();
	}

	// GET TEXTURE POT WIDTH
	public int get_texture_pot_width(int texture_id) {
		MyTexture t = loaded_textures.get(texture_id);
		return t.get_pot_width();
	}
	
	// GET TEXTURE POT HEIGHT
	public int get_texture_pot_height(int texture_id) {
		MyTexture t = loaded_textures.get(texture_id);
		return t.get_pot_height();
	}
	
	// FREE TEXTURE
	public void free_texture(int texture_id) {
		// add to our free list and free our texture resources
		free_texture_slots.add(texture_id);
		// Using an id after it is freed reaches a null entry and throws NullPointerException until
		// the slot is reused. Each call queues the slot again, so an id is to be freed once per
		// allocation.
		MyTexture t = loaded_textures.get(texture_id);
		t.free_texture(_gl10);
		loaded_textures.set(texture_id, null);
	}

	// RENDER A TEXTURE
	public void render_texture(int texture, int quad_list, float offset_x, float offset_y, float scale_x, float scale_y, float rotate_deg, float px, float py, float ex, float ey) {
		MyTexture tex = loaded_textures.get(texture);
		MyQuadList q = created_quads.get(quad_list);
		tex.render_texture(_gl10, q, offset_x, offset_y, scale_x, scale_y, rotate_deg, px, py, ex, ey);
	}

	// GET TEXTURE'S WIDTH
	public int get_texture_w(int tid) {
		MyTexture tex = loaded_textures.get(tid);
		return tex.get_width();
	}
	
	// GET TEXTURE'S HEIGHT
	public int get_texture_h(int tid) {
		MyTexture tex = loaded_textures.get(tid);
		return tex.get_height();
	}

	// GET TEXTURE'S POT WIDTH
	public int get_texture_pw(int tid) {
		MyTexture tex = loaded_textures.get(tid);
		return tex.get_pot_width();
	}
	
	// GET TEXTURE'S POT HEIGHT
	public int get_texture_ph(int tid) {
		MyTexture tex = loaded_textures.get(tid);
		return tex.get_pot_height();
	}
	
	// CREATE QUAD LIST
	public int create_quad_list(int num_requested_quads) {
		// create our quad list
		MyQuadList q = new MyQuadList(num_requested_quads);
		// add to our list of quad lists and return the index
		if (free_quad_slots.size() > 0) {
			// use a free slot
			int pos = free_quad_slots.get(0);
			free_quad_slots.remove(0);
			created_quads.set(pos, q);
			return pos;
		} else {
			// if no free slots available then just add this new quad list to the end
			created_quads.add(q);
			return (created_quads.size() - 1);
		}
	}
	
	// CREATE QUAD LIST FROM ANOTHER
	public int create_quad_list_from(int num_requested_quads, int clone_quad_id) {
		// create our new quad list based on existing one
		MyQuadList copy_from = created_quads.get(clone_quad_id);
		MyQuadList q = new MyQuadList(num_requested_quads, copy_from);
		// add to our list of quad lists and return the index
		if (free_quad_slots.size() > 0) {
			// use a free slot
			int pos = free_quad_slots.get(0);
			free_quad_slots.remove(0);
			created_quads.set(pos, q);
			return pos;
		} else {
			// if no free slots available then just add this new quad list to the end
			created_quads.add(q);
			return (created_quads.size() - 1);
		}
	}
	
	// FREE QUAD LIST
	public void free_quad_list(int quad_list_id) {
		// add to our free list and free our quad list resources
		free_quad_slots.add(quad_list_id);
		MyQuadList q = created_quads.get(quad_list_id);
		// Freed quad lists are nulled and their ids are reused oldest first, the same way as
		// textures.
		q.free();
		created_quads.set(quad_list_id, null);
		// flag for the next frame
		quadListFreed = true;
	}

	// SET QUAD XY VALUES
	public void set_quad_xy(int quad_list_id, int quad_list_num, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		MyQuadList q = created_quads.get(quad_list_id);
		q.set_quad_xy(quad_list_num, x1, y1, x2, y2, x3, y3, x4, y4);
	}
	
	// SET QUAD Z VALUES
	public void set_quad_z(int quad_list_id, int quad_list_num, float z1, float z2, float z3, float z4) {
		MyQuadList q = created_quads.get(quad_list_id);
		q.set_quad_z(quad_list_num, z1, z2, z3, z4);	
	}
	
	// SET QUAD UV VALUES
	public void set_quad_uv(int quad_list_id, int quad_list_num, float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) {
		MyQuadList q = created_quads.get(quad_list_id);
		q.set_quad_uv(quad_list_num, u1, v1, u2, v2, u3, v3, u4, v4);
	}
	
	// SET QUAD COLOR VALUES
	public void set_quad_colors(int quad_list_id, int quad_list_num, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2, float r3, float g3, float b3, float a3, float r4, float g4, float b4, float a4) {
		MyQuadList q = created_quads.get(quad_list_id);
		q.set_quad_colors(quad_list_num, r1, g1, b1, a1, r2, g2, b2, a2, r3, g3, b3, a3, r4, g4, b4, a4);
	}
	
	// PUSH MATRIX
	public void push_matrix() {
		_gl10.glPushMatrix();
	}

	// POP MATRIX
	public void pop_matrix() {
		_gl10.glPopMatrix();
	}

	// IDENTITY MATRIX
	public void identity_matrix() {
		float lw = logic_width;
		float lh = logic_height;
		
	    _gl10.glMatrixMode(GL10.GL_MODELVIEW);
	    _gl10.glLoadIdentity(); // Reset The Modelview Matrix
	    
	    // This repeats the camera of updateViewport (eye distance lh * 1.865, up -Y, Z flip). It
	    // must be changed together with it, or drawing after an identity reset would not line up
	    // with the base view.
	    GLU.gluLookAt(_gl10, lw/2.0f, lh/2.0f, -lh * 1.865f, lw/2.0f, lh/2.0f, 0.0f, 0.0f, -1.0f, 0.0f);
	    _gl10.glScalef(1.0f, 1.0f, -1.0f);

	    // re-apply the current render target if there is one
	    if (current_target >= 0) {
	    	MyTexture t = loaded_textures.get(current_target);
	    	t.set_target(_gl10, screen_width, screen_height, logic_width, logic_height);
	    }
	}  

	// TRANSLATE WORLD
	public void translate(float tx, float ty, float tz) {
		_gl10.glTranslatef(tx, ty, tz);
	}  
	
	// ROTATE
	public void rotate(float rdeg, float rx, float ry) {
		// Translating to the pivot, rotating and translating back turns the view about (rx, ry)
		// rather than the origin.
		_gl10.glTranslatef(rx, ry, 0);
		_gl10.glRotatef(rdeg, 0.0f, 0.0f, 1.0f);
		_gl10.glTranslatef(-rx, -ry, 0);
	}
	
	// ROTATE X
	public void rotate_x(float xrdeg, float rx, float ry) {
		// Here rx and ry are the pivot's Y and Z, since the rotation is about the X axis.
		_gl10.glTranslatef(0, rx, ry);
		_gl10.glRotatef(xrdeg, 1.0f, 0.0f, 0.0f);
		_gl10.glTranslatef(0, -rx, -ry);
	}
	
	// ROTATE Y
	public void rotate_y(float yrdeg, float rx, float ry) {
		// Here rx and ry are the pivot's X and Z, since the rotation is about the Y axis.
		_gl10.glTranslatef(rx, 0, ry);
		_gl10.glRotatef(yrdeg, 0.0f, 1.0f, 0.0f);
		_gl10.glTranslatef(-rx, 0, -ry);
	}

	// SCALE
	public void scale(float sx, float sy, float scx, float scy) {
		// Scales about (scx, scy) and leaves Z at 1.
		_gl10.glTranslatef(scx, scy, 0);
		_gl10.glScalef(sx, sy, 1.0f);
		_gl10.glTranslatef(-scx, -scy, 0);
	}
	
	// SET BLEND MODE TO NORMAL (not implemented)
	public void blend_normal() {
	}

	// SET BLEND MODE TO ADDITIVE (not implemented)
	public void blend_add() {
	}
	
	// SET BLEND MODE TO REPLACE ALPHA (not implemented)
	public void blend_replace() {
	}

	// BEGIN STENCIL DRAW (not implemented)
	public void begin_stencil(int value) {
	}

	// END STENCIL DRAW (not implemented)
	public void end_stencil() {
	}
	
	// DISABLE STENCIL DRAW (not implemented)
	public void disable_stencil() {
	}

	// ENABLE SCISSOR (not implemented)
	public void enable_scissor(int x,int y,int w,int h)	{
	}

	// DISABLE SCISSOR (not implemented)
	public void disable_scissor() {
	}

	// SUPPORTS STENCIL
	public int supports_stencil() {  // OpenGL ES generally doesn't support stenciling
		return 0;
	}

	// SUPPORTS NPOT
	public int supports_npot() {  // non power of two textures
		return 0; // always reply no support for Android
	}

	// LOAD AUDIO
	public int load_audio(String audio_filename) {
		// create another media player from an audio file
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor assets = asset_manager.openFd(audio_filename);
			mp.setDataSource(assets.getFileDescriptor(), assets.getStartOffset(), assets.getLength());
			assets.close();
			mp.prepare();
		} catch (IOException e) {
			// A failed open or prepare still stores the player, so the returned id is valid and
			// play_audio retries the preparation later.
			e.printStackTrace();
		}
		// add to our list of loaded audio and return the index
		if (free_audio_slots.size() > 0) {
			// use a free slot
			int pos = free_audio_slots.get(0);
			free_audio_slots.remove(0);
			loaded_audio.set(pos, mp);
			// loaded_audio and loaded_audio_filenames are kept index-aligned, because reload_audio
			// looks up the file by the same id.
			loaded_audio_filenames.set(pos, audio_filename); // our filename (needed so we can reload the player later)
			return pos;
		} else {
			// if no free slots available then just add this new audio to the end
			loaded_audio.add(mp);
			loaded_audio_filenames.add(audio_filename);
			return (loaded_audio.size() - 1);
		}
	}
	
	// RELOAD AUDIO
	public void reload_audio(int audio_id) {
		// reload the media player of a particular audio sample so it's ready as if it was newly loaded
		MediaPlayer mp = loaded_audio.get(audio_id);
		// reset returns the player to the idle state, the only state from which setDataSource may
		// be called again.
		mp.reset();  // reloading an audio resource means first resetting it
		String audio_filename = loaded_audio_filenames.get(audio_id);
		try {
			AssetFileDescriptor assets = asset_manager.openFd(audio_filename);
			mp.setDataSource(assets.getFileDescriptor(), assets.getStartOffset(), assets.getLength());
			assets.close();
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// FREE AUDIO
	public void free_audio(int audio_id) {
		// add to our free list and free our audio resources
		free_audio_slots.add(audio_id);
		MediaPlayer mp = loaded_audio.get(audio_id);
        // Now when application no longer needs the media player
        // it must call the MediaPlayer.release()
		mp.release();
		loaded_audio.set(audio_id, null);
		loaded_audio_filenames.set(audio_id, null); // no longer needed
	}

	// PLAY AUDIO
	public void play_audio(int audio_id, float time, int loop) {
		MediaPlayer mp = loaded_audio.get(audio_id);

		// make sure our data is prepared to be played, reloading it if that fails
		try {
			  // MediaPlayer.prepare is only valid from the initialized or stopped state. From a
			  // prepared, playing or paused player it throws IllegalStateException, and the player
			  // is then rebuilt through reload_audio, so playback always starts from a prepared
			  // player.
			  mp.prepare();
		} catch (IOException e) {
			reload_audio(audio_id);
		} catch (IllegalStateException e) {
			reload_audio(audio_id);
		}

		// start player by resetting the position to 0
		if (loop != 0) {
			mp.setLooping(true); // loop the audio
		} else {
			mp.setLooping(false); // don't loop the audio
		}

		mp.seekTo(0); // start playback from the beginning of the audio resource
		mp.start(); // begin playback
	}
	
	// AUDIO IS PLAYING?
	public int audio_is_playing(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		if (mp.isPlaying()) {
			return 1;
		} else {
			return 0;
		}
	}

	// STOP AUDIO
	public void stop_audio(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		mp.stop(); // stop the audio
	}
	
	// PAUSE AUDIO
	public void pause_audio(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		mp.pause(); // pauses the audio
	}
	
	// RESUME AUDIO
	public void resume_audio(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		mp.start(); // unpauses the audio
	}
	
	// SET AUDIO VOLUME
	public void set_audio_volume(int audio_id, float volume) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		mp.setVolume(volume, volume);
	}
	
	// GET AUDIO DURATION
	public float get_audio_duration(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		// getDuration is in milliseconds, so 2500 becomes 2.5 seconds.
		return mp.getDuration() / 1000.0f;
	}	

	// GET AUDIO POSITION
	public float get_audio_position(int audio_id) {
		MediaPlayer mp = loaded_audio.get(audio_id);
		return mp.getCurrentPosition() / 1000.0f;
	}
	
	// PLAY VIDEO
	public void play_movie(final String video_filename) {
		isVideoPlaying = true; // so we know when movie is playing
		
		// Views may only be touched on the UI thread, so the work is posted there. isVideoPlaying
		// is already true before the video actually starts.
		MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {

	    		Uri video = Uri.parse(video_filename);
	    		VideoView videoPlayer = MyAndroidAppActivity.myVideoView;
	            // The video view is added here and removed in stop_movie, so each play_movie has
	            // to be followed by stop_movie before the next one. Adding a view that still has a
	            // parent throws IllegalStateException.
	            MyAndroidAppActivity.myViewGroup.addView(videoPlayer);

	    		videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
	    			    RelativeLayout.LayoutParams.FILL_PARENT,
	    				RelativeLayout.LayoutParams.FILL_PARENT));
		    			        
	    		videoPlayer.setVisibility(View.VISIBLE);
	    		videoPlayer.bringToFront(); // we only want our video visible while playing!
	    		videoPlayer.setVideoURI(video);
	    		videoPlayer.start();
	    		videoPlayer.requestFocus();
	        }
	    });		
	}
	
	// STOP VIDEO
	public void stop_movie() {
		isVideoPlaying = false; // movie no longer playing!

		MyAndroidAppActivity.myVideoView.post(new Runnable() {
	        public void run() {
	    		VideoView videoPlayer = MyAndroidAppActivity.myVideoView;
	        	videoPlayer.stopPlayback(); // stop playback to be safe
			          
	            // Let's set some really small layout parameters (so nothing shows) and hide the view
		   		videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
	            videoPlayer.setVisibility(View.INVISIBLE);                

	            // Let's next remove our video view from the main content view and bring focus back to our OpenGL game view
		        MyAndroidAppActivity.myViewGroup.removeView(videoPlayer);   
		        myGLView.bringToFront();
		        myGLView.requestFocus();
			}
	    });
	}
	
	
	
	// GET MOVIE POSITION
	public float get_movie_position() {
		if ((MyAndroidAppActivity.myVideoView != null) && (isVideoPlaying == true)) {
			// getCurrentPosition is in milliseconds, so 12500 becomes 12.5 seconds.
			return (MyAndroidAppActivity.myVideoView.getCurrentPosition() / 1000.0f);
		} else {
			return 0.0f;
		}
	}
	
	// PAUSE MOVIE
	public void pause_movie() {
		MyAndroidAppActivity.myVideoView.post(new Runnable() {
	        public void run() {
	    		VideoView videoPlayer = MyAndroidAppActivity.myVideoView;
	    		videoPlayer.pause();
	    	}
	    });
	}
	
	// RESUME MOVIE
	public void resume_movie() {
		MyAndroidAppActivity.myVideoView.post(new Runnable() {
	        public void run() {
	    		VideoView videoPlayer = MyAndroidAppActivity.myVideoView;
	    		videoPlayer.resume();
	    	}
	    });
	}
	
	// GET MOVIE DURATION
	public float get_movie_duration() {
		if ((MyAndroidAppActivity.myVideoView != null) && (isVideoPlaying == true)) {
			return MyAndroidAppActivity.myVideoView.getDuration() / 1000.0f;
		} else {
			return 0.0f;
		}
	}
	
	// GET MOVIE IS PLAYING
	public int movie_is_playing() {
		if ((MyAndroidAppActivity.myVideoView != null) && (isVideoPlaying == true)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	// SAVE FRAMEBUFFER  (note this may "flip" orientation so we should make sure we compare to logical landscape width and height!)
	public void SaveFramebuffer(String filename) {
		Log.i("FB SAVE", "CREATING BITMAP .....................");
		Bitmap bmp;
		ByteBuffer pixelBuffer;
		try {
		    // read pixel data from the GL frame buffer
		    _gl10.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
		   // Four bytes per pixel means a 1280 x 720 surface needs 3,686,400 bytes. If this
		   // allocation fails with OutOfMemoryError, the save ends without writing a file.
		   pixelBuffer = ByteBuffer.allocateDirect(screen_width * screen_height * 4).order(ByteOrder.nativeOrder());  // * 4 (4byte per pixel = rgba)
		   // glReadPixels reads the currently bound framebuffer, so this must run on the GL
		   // thread.
		   _gl10.glReadPixels(0, 0, screen_width, screen_height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		   	Log.i("FB SAVE", "GOT PIXELS .....................");
		} catch (OutOfMemoryError e) {
			Log.i("FB SAVE", "OUT OF MEMORY .....................");
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Convert to bitmap
		bmp = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.ARGB_8888);
		// GL rows start at the bottom and bitmap rows at the top, so the rows are taken last first
		int stride = screen_width * 4;
		byte[] rows = new byte[stride * screen_height];
		for (int row = 0; row < screen_height; row++) {
			pixelBuffer.position((screen_height - 1 - row) * stride);
			pixelBuffer.get(rows, row * stride, stride);
		}
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rows));
		
		// we've got our bitmap. Now lets save it out!
		try {
		   String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();

		   Filename fn = new Filename(root+"/"+filename, '/', '.');
		   // Creates any folders named in filename before the file is opened, so names with
		   // subfolders work.
		   File dir = new File(fn.path()); // save to sdcard
		   dir.mkdirs();
		   File file = new File(root+"/"+filename); // save to sdcard
		   FileOutputStream out = new FileOutputStream(file);
		   bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		   Log.i("FB SAVE", "SAVED .....................");
		   out.close();
		   
		   // let the media scanner know so the file shows up in the gallery
		   		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		   
		   // Kept so later code can refer to the saved image.
		   MyAndroidAppActivity.lastGalleryUri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" +filename);
		   
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
		Log.i("FB SAVE", "DONE .....................");	
	}

	// SAVE FRAMEBUFFER (older version)
	public void _OLD_SaveFramebuffer(String filename) {
		Log.i("FB SAVE", "CREATING BITMAP .....................");
		Bitmap bmp;
		IntBuffer pixelBuffer;
		try {
		    // read pixel data from the GL frame buffer
		    _gl10.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
		   pixelBuffer = IntBuffer.allocate(screen_width * screen_height * 2);
		   _gl10.glReadPixels(0, 0, screen_width, screen_height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		   	Log.i("FB SAVE", "GOT PIXELS .....................");
		} catch (OutOfMemoryError e) {
			pixelBuffer = null;
			Log.i("FB SAVE", "OUT OF MEMORY .....................");
		}

		int pixelsBuffer[] = pixelBuffer.array();
		if (pixelBuffer.hasArray() == false) {
			// no array in here!
			Log.i("FB SAVE", "NO ARRAY IN PB .....................");
		}
		
		// Convert to bitmap
		bmp = Bitmap.createBitmap(pixelsBuffer, screen_width, screen_height, Bitmap.Config.ARGB_8888);
		
		// we've got our bitmap. Now lets save it out!
		try {
		   String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();

		   FileOutputStream out = new FileOutputStream(root+"/"+filename); // save to sdcard
		   bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		   Log.i("FB SAVE", "SAVED .....................");
		   out.close();
		   
		   // let the media scanner know so the file shows up in the gallery
		   		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		   
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
		Log.i("FB SAVE", "DONE .....................");	
	}
	
	// WRITE FILE
	public void WriteFile(String filename, byte[] data) {
		// MODE_PRIVATE replaces any existing file of that name; the file is closed even when a write fails.
		try (FileOutputStream outFile = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
	        outFile.write(data, 0, data.length);
	        outFile.flush();
        } catch (Exception e) {
              e.printStackTrace();
        }
	}
	
	// READ FILE
	public byte[] ReadFile(String filename) {
    	final byte[] data;
    	{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        {
            byte[] buf = new byte[1024];
            int len;
            try {
                InputStream is = context.openFileInput(filename);
                // On a missing file or a read error, the bytes gathered so far are returned, which
                // is an empty array when nothing was read.
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.close();
                is.close();
            } catch (IOException e) {
            }
        }
        data = os.toByteArray();
    	}
        
    	return data;
	}
	
	// READ TEXT ASSET FILE
	public String ReadTextFileAsset(String filename) {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	InputStream is = null;
        try {
			is = asset_manager.open(filename);
		} catch (IOException e1) {
			return ""; // a missing asset reads as empty, as a missing file does in ReadFile
		}
        {
            byte[] buf = new byte[1024];
            int len;
            try {                
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.close();
                is.close();
            } catch (IOException e) {
            }
        }
    	return os.toString();
	}
	
	// READ BINARY ASSET FILE
	public byte[] ReadBinFileAsset(String filename) {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	InputStream is = null;
        try {
			is = asset_manager.open(filename);
		} catch (IOException e1) {
			return new byte[0]; // a missing asset reads as empty, as a missing file does in ReadFile
		}
        {
            byte[] buf = new byte[1024];
            int len;
            try {                
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.close();
                is.close();
            } catch (IOException e) {
            }
        }
    	return os.toByteArray();
	}
	
	
	// IS LOW END DEVICE?
	public int IsLowEndDevice() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						return 0; // "High End" mode
					} else {
	  					return 1; // "Low End" mode (Android versions before API 11)
					}
	}
	
    // FLURRY LOG
    public void FlurryLog(String event,String specifics) {
        for (int i=0;i<1;i++) {
            Log.d("FLURRY LOG","EVENT: "+event+" SPECIFICS: "+specifics);
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Specifics", specifics);
        FlurryAgent.logEvent(event, parameters);
    }
    
    // FLURRY ADS MANAGEMENT
    public void FlurryAds(final int action) {
		// Posted to the UI thread because the activity call works with views.
		MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.FlurryAds(action);
	        }
		});
		
	}
    
    // FLURRY CATALOG
    public void FlurryCatalog() {
		MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.FlurryCatalog();
	        }
		});
    }

    // SHOW APP MARKET
    public void ShowAppMarket(final String appname) {
		MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.ShowAppMarket(appname);
	        }
		});
    }
    
    // SHOW A WEBPAGE (in front of the game)
    public void ShowWebPage(final String url) {
    	// The size is captured on the calling thread when the call is made, not when the page
    	// opens.
    	final int w = screen_width;
    	final int h = screen_height;
    	
    	MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {
	    		MyWebLayout webView = MyAndroidAppActivity.myWebLayout;
	            // The layout is added here and removed in CloseWebPage, so the two calls must
	            // alternate.
	            MyAndroidAppActivity.myViewGroup.addView(webView);   
	            webView.showWebPage(url, w, h);
	            webView.bringToFront();
	            webView.requestFocus();
	        }
	    });	
    }
    
    // CLOSE THE WEBPAGE
    public void CloseWebPage() {
    	MyAndroidAppActivity.myView.post(new Runnable() {
	        public void run() {
	    		MyWebLayout webView = MyAndroidAppActivity.myWebLayout;
	    		webView.closeWebPage();
	            MyAndroidAppActivity.myViewGroup.removeView(webView);  
	        }
	    });	
    }
    
    // HAS INTERNET ACCESS
    public int HasInternetAccess() {
    	ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    	// Only the presence of an active network is checked, not whether it is connected.
    	if (activeNetwork != null) {
    		return 1;
    	} else {
    		return 0;
    	}
    }
    
	// CHECK BETA BUILD ALLOWED
	public int CheckBetaAllowed() throws Exception {
		return 1;
	}

	// USE TEXTURE FROM GALLERY
	public void UseTextureFromGallery(String filename, int tex_width, int tex_height) {
		// filename is actually gallery uri!
		Uri selectedImageUri = Uri.parse(filename);
		int gallery_tex_id = load_texture_from_gallery(selectedImageUri, tex_width, tex_height);
		Log.d("USE GALLERY TEXTURE RESULT", "LETTING PYTHON KNOW WE HAVE THE TEXTURE...");
		// call our Python to tell them we have a texture for them using their from gallery
		GalleryTextureReadyPython(gallery_tex_id, selectedImageUri.toString());
	}
	
	// SELECT TEXTURE FROM GALLERY
	public void SelectTextureFromGallery(final int tex_width, final int tex_height) {
		// launch the gallery to select photo and resize to our needed size
		Log.d("PHOTO GALLERY RESULT", "LAUNCHING GALLERY...");
		
		myGLView.post(new Runnable() {  // run on the UI thread
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.PickPhotoFromGallery(tex_width, tex_height);
	        }
		});
	}
	
	// BROWSE GALLERY
	public void BrowseGallery() {
		// launch the gallery so we can just view photos and not pick certain textures
		Log.d("PHOTO GALLERY BROWSER", "LAUNCHING...");
		
		myGLView.post(new Runnable() {  // run on the UI thread
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.PickPhotoFromGallery(0, 0);  // gallery browser mode if we set 0,0 texture dimensions
	        }
		});
	}

	// CREATE TEXTURE FROM GALLERY
	public void CreateTextureFromGallery(Uri data, int tex_width, int tex_height) {
		// data is the Uri of a photo in gallery
		// create texture based on the photo Uri
		
		Log.d("PHOTO GALLERY RESULT", "CREATING NEW OPENGL TEXTURE...");
		
		int gallery_tex_id = load_texture_from_gallery(data, tex_width, tex_height);
		
		Log.d("PHOTO GALLERY RESULT", "LETTING PYTHON KNOW WE HAVE THE TEXTURE...");

		// call our Python to tell them we have a texture for them
		GalleryTextureReadyPython(gallery_tex_id, data.toString());
	}

	// PURCHASE SUPPORTED?
	public int PurchaseSupported() {
		return 1; // purchases are always supported
	}

	// GET PURCHASE STATUS
	public void GetPurchaseStatus(String itemid) {
		final String _itemid = itemid;
		
		myGLView.post(new Runnable() {
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.GetPurchaseStatus(_itemid);
	        }
		});
	}
	
	// BEGIN PURCHASE
	public void BeginPurchase(String itemid) {
		final String _itemid = itemid;
		
		myGLView.post(new Runnable() {
	        public void run() {
	        	MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
	        	_activity.BeginPurchase(_itemid);
	        }
		});
	}
	
	// BEGIN UNLOCK
	public void BeginUnlock() {
		myGLView.post(new Runnable() {
			public void run() {
				MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
				_activity.BeginUnlock();
			}
		});
	}
	
	// STOP APPLICATION
	public void StopApplication() {
		myGLView.post(new Runnable() {
			public void run() {
				MyAndroidAppActivity _activity = (MyAndroidAppActivity)MyAndroidAppActivity.myActivity;
				_activity.StopApplication();
			}
		});		
	}

	
	
	// =========================================================================
	// JNI NATIVE ROUTINES IN PYTHON (PYTHON ON ANDROID CALLS)
	// =========================================================================
	
	// START APP PYTHON
	public native void AppStartPython();
	
	// PAUSE APP PYTHON
	public native void AppPausePython();
	
	// RESUME APP PYTHON
	public native void AppResumePython();
	
	// STOP APP PYTHON
	public native void AppStopPython();
	
	// RENDER THE PYTHON API TO OUR CUSTOM OPENGL RENDERER
	public native void RenderPython();
	
	// UPDATE THE PYTHON API
	public native void UpdatePython();
	
	// RESIZE THE PYTHON API
	public native void ResizePython();
	
	// WEBPAGE WAS CLOSED SO LET PYTHON KNOW
	public native void WebClosedPython();
	
	// GALLERY TEXTURE LOADED SO NOTIFY PYTHON
	public native void GalleryTextureReadyPython(int tex_id, String tex_path);
	
	// PURCHASE RESULT - NOTIFY PYTHON
	public native void PurchaseResultPython(int response, String item_id);
}
