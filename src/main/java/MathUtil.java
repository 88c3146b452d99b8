import java.util.Random;

/** Random numbers and headings in turns (0.25 a quarter turn). */
public final class MathUtil {

	private static Random random;

	public static void init() {
		// Seeds only once; random needs init to have run first.
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
	}

	/** Any int, negative ones too. */
	public static int random() {
		return random.nextInt();
	}

	/** The heading of (dx, dy) in turns from the x axis towards y, from 0 up to 1. */
	public static float angle(float dx, float dy) {
		float ax = Math.abs(dx);
		float ay = Math.abs(dy);
		// A zero vector gives 0 instead of dividing by zero.
		if (ax < 1e-6f && ay < 1e-6f) {
			return 0.0f;
		}
		// atan of the smaller over the larger, from z / (1 + 0.28 z^2), good to a third of a
		// degree; CLDC has no atan.
		float z = ax > ay ? ay / ax : ax / ay;
		// For dx = dy = 1: z is 1, 1 / 1.28 = 0.781 rad, or 0.1243 turns against an exact 0.125.
		float turns = z / (1.0f + 0.28f * z * z) / 6.2831855f;
		if (ay > ax) {
			turns = 0.25f - turns;
		}
		if (dx < 0) {
			turns = 0.5f - turns;
		}
		if (dy < 0) {
			turns = 1.0f - turns;
		}
		// A tiny negative dy can give exactly 1.0, which wraps to 0 so the result stays below 1.
		return turns >= 1.0f ? 0.0f : turns;
	}
}
