package com.garvevio.etchasketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

//A vertex is a point in 3D space (x,y,z)
//A face is a polygon that connects 3 or more vertices

//A texture is a bitmap to be applied to a face
//Texture (U, V) coordinates range from (0,0) at the top left corner to (1,1) at the bottom right corner

class MySquare {

	private FloatBuffer vertexBuffer; // buffer holding vertices
	private FloatBuffer textureBuffer; // buffer holding the texture coordinates

	
	/**
	 * The four corners of a 100x100 square at z=0 are ordered (0,0),(0,100),(100,0),(100,100). The
	 * strip triangles 0-1-2 and 1-2-3 then cover it exactly.
	 */
	private float[] vertices = { // fill in vertices for a square
									0.0f, 0.0f, 0.0f, 0.0f, 100.0f, 0.0f,
									100.0f, 0.0f, 0.0f, 100.0f, 100.0f, 0.0f };

	/**
	 * v is flipped: the vertex at y=0 gets v=1, so the bitmap's top row lands at y=100.
	 */
	private float[] texture = { // fill in coordinates in the same order as the
								// vertices listed above
								0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f };
	// GL_TRIANGLE_STRIP reads 0-1-2, 1-2-3
	// GL_TRIANGLES reads 0-1-2, 3-4-5

	private int[] textures = new int[1]; // Array for 1 texture

	public MySquare() {
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
		byteBuffer.order(ByteOrder.nativeOrder()); // use the device hardware's
		// native byte order

		vertexBuffer = byteBuffer.asFloatBuffer(); // create a floating point
													// buffer from the ByteBuffer
		vertexBuffer.put(vertices); // add the coordinates to the FloatBuffer
		// put() leaves the position at the end; GL reads from the current position, so it must go
		// back to 0.
		vertexBuffer.position(0); // set the JavaBuffer to read the first
		// coordinate

		byteBuffer = ByteBuffer.allocateDirect(texture.length * Float.BYTES); // a float has 4 bytes so we allocate for each coordinate 4 bytes
		byteBuffer.order(ByteOrder.nativeOrder()); // use the device hardware's native byte order
		textureBuffer = byteBuffer.asFloatBuffer(); // create a floating point buffer from the ByteBuffer
		textureBuffer.put(texture); // add the coordinates to the FloatBuffer
		textureBuffer.position(0); // set the JavaBuffer to read the first coordinate
	}

	// draw of an object is called for every frame, so only use it to draw
	public void draw(GL10 gl) {
		// Bind the texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// Both client states are disabled again at the end of draw, so they do not carry over into
		// other drawing.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// color
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// This sets clockwise winding as the front face.
		gl.glFrontFace(GL10.GL_CW);

		// set the vertex and texture -coordinate buffers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		
		// draw the vertices as triangle strip
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * This must run on the GL thread with a current context and before draw. Until then
	 * textures[0] is 0.
	 */
	public void loadGLTexture(GL10 gl, Context context) { 
		// loading texture
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

		// generate one texture pointer
		gl.glGenTextures(1, textures, 0);

		// and bind the texture to the first pointer
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// nearest filtering when minifying, linear when magnifying
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		// Each call creates a new texture name, and the older one is not deleted here.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

		// Use Android GLUtils to specify a two-dimensional texture image from our bitmap
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		// Clean up
		bmp.recycle();
	}
}
