/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** Takes the figures and primitives of a frame between bind and release, and draws nothing. */
public class Graphics3D {

	public final void bind(Object graphics) {
	}

	public final void release(Object graphics) {
	}

	public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
	}

	/**
	 * The library draws queued figures here; this does not.
	 */
	public final void flush() {
	}
}
