/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** The transform, projection and screen centre figures are drawn with. */
public class FigureLayout {

	private AffineTrans trans;
	private int centerX;
	private int centerY;

	public final void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public final void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}
}
