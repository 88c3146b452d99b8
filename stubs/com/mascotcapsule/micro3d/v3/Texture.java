/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** A texture image, kept as its bytes. */
public class Texture {

	private final byte[] data;

	public Texture(byte[] data, boolean forModel) {
		this.data = data;
	}
}
