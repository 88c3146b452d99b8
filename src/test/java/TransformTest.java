/*
 * Checks Node3D transforms, Renderer3D's camera projection and MathUtil.angle with points whose
 * results can be worked by hand. Angles here are in turns, so 0.25f is a quarter turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransformTest {

	private static float[] place(Node3D node, float x, float y, float z) {
		float[] point = { x, y, z, 1 };
		node.transform(point);
		return point;
	}

	@Test
	public void transformsApplyInTheModelsFrameInOrder() {
		Node3D node = new Node3D(null);
		node.translate(100, 0, 0);
		node.rotate(0.25f, 0, 0, 1);
		node.scale(2, 1, 1);
		// Scale acts first on the point: (10, 0, 0) becomes (20, 0, 0), the quarter turn about z
		// takes it to (0, 20, 0), and the translation adds 100 to x.
		assertArrayEquals(new float[] { 100, 20, 0, 1 }, place(node, 10, 0, 0), 0.001f);
		float[] matrix = new float[16];
		node.getMatrix(matrix);
		// Index 3 holds the x translation and 7 the y, so the matrix comes out row-major, with 15
		// staying 1.
		assertEquals(100, matrix[3], 0.001f);
		assertEquals(0, matrix[7], 0.001f);
		assertEquals(1, matrix[15], 0.001f);
		Node3D copy = node.copy();
		copy.setIdentity();
		assertArrayEquals("a copy has its own matrix", new float[] { 100, 20, 0, 1 }, place(node, 10, 0, 0), 0.001f);
		assertArrayEquals(new float[] { 10, 0, 0, 1 }, place(copy, 10, 0, 0), 0.001f);
		// a quarter turn about x takes y to z
		copy.rotate(0.25f, 1, 0, 0);
		assertArrayEquals(new float[] { 0, 0, 5, 1 }, place(copy, 0, 5, 0), 0.001f);
	}

	@Test
	public void theCameraProjectsAheadToTheCentreAndRightToTheRight() {
		Renderer3D.setViewport(0, 0, 200, 100);
		// The eye stands 1000 back on y, looking at the origin with z up, so the origin lands at
		// the viewport's centre, (100, 50), at depth 1000.
		Renderer3D.lookAt(0, -1000, 0, 0, 1, 0, 0, 0, 1);
		float[] ahead = { 0, 0, 0, 1 };
		Renderer3D.project(ahead);
		assertEquals(100, ahead[0], 0.01f);
		assertEquals(50, ahead[1], 0.01f);
		assertEquals(1000, ahead[2], 0.01f);
		float[] rightAndUp = { 100, 0, 100, 1 };
		Renderer3D.project(rightAndUp);
		// A point 100 right and 100 up at depth 1000 moves 20 pixels each way, and up means a
		// smaller screen y.
		assertEquals(120, rightAndUp[0], 0.01f);
		assertEquals(30, rightAndUp[1], 0.01f);
	}

	@Test
	public void anglesAreHeadingsInTurns() {
		assertEquals(0, MathUtil.angle(1, 0), 0.002f);
		assertEquals(0.125f, MathUtil.angle(1, 1), 0.002f);
		assertEquals(0.25f, MathUtil.angle(0, 1), 0.002f);
		assertEquals(0.5f, MathUtil.angle(-1, 0), 0.002f);
		assertEquals(0.75f, MathUtil.angle(0, -1), 0.002f);
		// A heading just below the x axis wraps to almost a full turn rather than a small negative
		// angle.
		assertTrue(MathUtil.angle(1, -0.01f) > 0.99f);
	}
}
