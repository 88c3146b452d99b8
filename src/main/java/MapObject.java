/** An entity of the course shown in the scene, as long as it has not been used up. */
public final class MapObject {

	public final float x;
	public final float y;
	public final float z;
	/** Scenery (types 66 and above), drawn before the track. */
	public final boolean background;
	private final int index;
	private final int type;
	/**
	 * One sprite shared by every object, loaded on the first draw and dropped by resetAll.
	 */
	private static Marker sprite;

	public MapObject(int index, int type, float x, float y, float z, float param) {
		this.index = index;
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
		this.background = type >= 66;
	}

	public void draw() {
		// A hit or collected entity has changed its type in the world and is gone.
		if (GameWorld.entities[index][0] != type) {
			return;
		}
		if (sprite == null) {
			sprite = Renderer3D.loadSprite(901, 60, 224, 128, 31, 31);
		}
		sprite.reset();
		// The sprite stands 30 units above the object's z.
		sprite.setPosition(x, y, z + 30.0f);
		sprite.draw();
	}

	/** Drops the sprite, so that the next stage loads its own. */
	public static void resetAll() {
		sprite = null;
	}
}
