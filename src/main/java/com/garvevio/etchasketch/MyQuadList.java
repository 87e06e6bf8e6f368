/*
 * Holds a list of quads as three direct float buffers, each quad stored as two triangles of six
 * vertices, with corners 1, 2, 3 and then 1, 3, 4. Each vertex has xyz, uv and rgba values, so a
 * quad takes 18, 12 and 24 floats in the three buffers. The setters write one quad at its index
 * and then rewind the buffer to position 0, so the buffers are always read from the start. The
 * copying constructor resizes a list, and globalQuadCount rises with each allocate and falls with
 * each free.
 */
package com.garvevio.etchasketch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class MyQuadList {

	/**
	 * Number of quads the buffers were sized for; setters do not check an index against it.
	 */
	public int count;
	public FloatBuffer xyz_buffer; // allocate(3 per vertex times 6
									// vertices per quad)
	public FloatBuffer uv_buffer; // allocate(2 per vertex times 6 vertices per
									// quad)
	public FloatBuffer colors_buffer; // allocate(4 per vertex times 6 vertices
										// per quad)

	public static int globalQuadCount = 0;

	public MyQuadList(int n) {
		this.count = n;
		this.allocate(n);
	}

	public MyQuadList(int n, MyQuadList copyFrom) {
		this.count = n;
		this.allocate(n);

		// copy data
		int copy_n = n;
		// Copies only the smaller of the two counts: growing 10 quads to 20 copies 10 and leaves
		// the rest at the zeros a new direct buffer starts with; shrinking 20 to 10 copies the
		// first 10.
		if (copyFrom.count < n)
			copy_n = copyFrom.count;

		// Relative get and put advance from the current position, so both buffers must start at 0
		// for the copy to line up.
		this.xyz_buffer.position(0);
		copyFrom.xyz_buffer.position(0);
		for (int i = 0; i < copy_n * 3 * 6; i++) {
			this.xyz_buffer.put(copyFrom.xyz_buffer.get());
		}

		this.uv_buffer.position(0);
		copyFrom.uv_buffer.position(0);
		for (int i = 0; i < copy_n * 2 * 6; i++) {
			this.uv_buffer.put(copyFrom.uv_buffer.get());
		}

		this.colors_buffer.position(0);
		copyFrom.colors_buffer.position(0);
		for (int i = 0; i < copy_n * 4 * 6; i++) {
			this.colors_buffer.put(copyFrom.colors_buffer.get());
		}

		// Rewinds both lists so neither is left mid-buffer after the copy.
		this.xyz_buffer.position(0);
		this.uv_buffer.position(0);
		this.colors_buffer.position(0);
		copyFrom.xyz_buffer.position(0);
		copyFrom.uv_buffer.position(0);
		copyFrom.colors_buffer.position(0);
	}

	public void allocate(int n) {
		// Size is quads times 18 floats times 4 bytes, for example 100 quads take 7200 bytes;
		// native order keeps the raw float layout as the device reads it.
		ByteBuffer xyz_bytes = ByteBuffer.allocateDirect(n * 3 * 6 * Float.BYTES);
		xyz_bytes.order(ByteOrder.nativeOrder());
		this.xyz_buffer = xyz_bytes.asFloatBuffer();
		this.xyz_buffer.position(0);

		ByteBuffer uv_bytes = ByteBuffer.allocateDirect(n * 2 * 6 * Float.BYTES);
		uv_bytes.order(ByteOrder.nativeOrder());
		this.uv_buffer = uv_bytes.asFloatBuffer();
		this.uv_buffer.position(0);

		ByteBuffer colors_bytes = ByteBuffer.allocateDirect(n * 4 * 6 * Float.BYTES);
		colors_bytes.order(ByteOrder.nativeOrder());
		this.colors_buffer = colors_bytes.asFloatBuffer();
		this.colors_buffer.position(0);

		// The copying constructor also comes through here, so it counts as one more list.
		MyQuadList.globalQuadCount += 1;
	}

	/**
	 * Only drops the buffer references; the direct memory goes away when they are collected.
	 */
	public void free() {
		this.xyz_buffer = null;
		this.uv_buffer = null;
		this.colors_buffer = null;
		MyQuadList.globalQuadCount -= 1;
	}

	// sets both the x and y positions of a quad
	public void set_quad_xy(int n, float x1, float y1, float x2, float y2,
			float x3, float y3, float x4, float y4) {
		// Quad n starts at float n times 18; x and y go at offsets 0, 3, 6, 9, 12 and 15 and the z
		// slots are skipped, so set_quad_z can be called before or after.
		int o = n * 3 * 6;

		this.xyz_buffer.position(o + 0);
		this.xyz_buffer.put(x1);
		this.xyz_buffer.put(y1);
		this.xyz_buffer.position(o + 3);
		this.xyz_buffer.put(x2);
		this.xyz_buffer.put(y2);
		this.xyz_buffer.position(o + 6);
		this.xyz_buffer.put(x3);
		this.xyz_buffer.put(y3);
		this.xyz_buffer.position(o + 9);
		this.xyz_buffer.put(x1);
		this.xyz_buffer.put(y1);
		this.xyz_buffer.position(o + 12);
		this.xyz_buffer.put(x3);
		this.xyz_buffer.put(y3);
		this.xyz_buffer.position(o + 15);
		this.xyz_buffer.put(x4);
		this.xyz_buffer.put(y4);
		this.xyz_buffer.position(0);
	}

	// sets the z positions of a quad
	public void set_quad_z(int n, float z1, float z2, float z3, float z4) {
		// z values sit at offsets 2, 5, 8, 11, 14 and 17, the slots that set_quad_xy skips.
		int o = n * 3 * 6;

		this.xyz_buffer.position(o + 2);
		this.xyz_buffer.put(z1);
		this.xyz_buffer.position(o + 5);
		this.xyz_buffer.put(z2);
		this.xyz_buffer.position(o + 8);
		this.xyz_buffer.put(z3);
		this.xyz_buffer.position(o + 11);
		this.xyz_buffer.put(z1);
		this.xyz_buffer.position(o + 14);
		this.xyz_buffer.put(z3);
		this.xyz_buffer.position(o + 17);
		this.xyz_buffer.put(z4);
		this.xyz_buffer.position(0);
	}

	public void set_quad_uv(int n, float u1, float v1, float u2, float v2,
			float u3, float v3, float u4, float v4) {
		// uv pairs are packed with no gaps, 12 floats per quad, in the same corner order 1, 2, 3,
		// 1, 3, 4.
		int o = n * 2 * 6;

		this.uv_buffer.position(o);
		this.uv_buffer.put(u1);
		this.uv_buffer.put(v1);
		this.uv_buffer.put(u2);
		this.uv_buffer.put(v2);
		this.uv_buffer.put(u3);
		this.uv_buffer.put(v3);
		this.uv_buffer.put(u1);
		this.uv_buffer.put(v1);
		this.uv_buffer.put(u3);
		this.uv_buffer.put(v3);
		this.uv_buffer.put(u4);
		this.uv_buffer.put(v4);
		this.uv_buffer.position(0);
	}

	public void set_quad_colors(int n, float r1, float g1, float b1, float a1,
			float r2, float g2, float b2, float a2, float r3, float g3,
			float b3, float a3, float r4, float g4, float b4, float a4) {
		// Four floats per vertex, 24 per quad, repeating corners 1 and 3 for the second triangle.
		int o = n * 4 * 6;

		this.colors_buffer.position(o);
		this.colors_buffer.put(r1);
		this.colors_buffer.put(g1);
		this.colors_buffer.put(b1);
		this.colors_buffer.put(a1); // 1
		this.colors_buffer.put(r2);
		this.colors_buffer.put(g2);
		this.colors_buffer.put(b2);
		this.colors_buffer.put(a2); // 2
		this.colors_buffer.put(r3);
		this.colors_buffer.put(g3);
		this.colors_buffer.put(b3);
		this.colors_buffer.put(a3); // 3
		this.colors_buffer.put(r1);
		this.colors_buffer.put(g1);
		this.colors_buffer.put(b1);
		this.colors_buffer.put(a1); // 1
		this.colors_buffer.put(r3);
		this.colors_buffer.put(g3);
		this.colors_buffer.put(b3);
		this.colors_buffer.put(a3); // 3
		this.colors_buffer.put(r4);
		this.colors_buffer.put(g4);
		this.colors_buffer.put(b4);
		this.colors_buffer.put(a4); // 4
		this.colors_buffer.position(0);
	}

}
