/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** A 3x4 transform in fixed point, 4096 being 1. */
public class AffineTrans {

	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;
}
