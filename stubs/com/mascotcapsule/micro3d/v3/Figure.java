/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** A model, kept as its bytes, and its texture. */
public class Figure {

	private final byte[] data;
	private Texture texture;

	public Figure(byte[] data) {
		this.data = data;
	}

	public final void setTexture(Texture texture) {
		this.texture = texture;
	}
}
