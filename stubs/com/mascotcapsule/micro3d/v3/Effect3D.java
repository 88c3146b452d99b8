/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer of the phones the game was made for, which no
 * registry serves. Only the members the game calls; it draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

/** Lighting and shading settings; the stand-in keeps none. */
public class Effect3D {
}
