import com.mascotcapsule.micro3d.v3.Figure;

/**
 * A model placed in the world by a 3x4 matrix (rows x, y, z, translation last). Each transform is
 * applied in the model's own frame, after those before it.
 */
public final class Node3D {

	private final Figure figure;
	private final float[] matrix = new float[12];
	private int frame;

	public Node3D(Figure figure) {
		this.figure = figure;
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 12; i++) {
			// i % 5 == 0 hits 0, 5 and 10, the diagonal; the translation at 3, 7 and 11 is set to
			// 0.
			matrix[i] = i % 5 == 0 ? 1.0f : 0.0f;
		}
	}

	public void translate(float x, float y, float z) {
		for (int row = 0; row < 12; row += 4) {
			// The offset goes through the current axes: after scale(2, 2, 2), translate(1, 0, 0)
			// moves 2 world units.
			matrix[row + 3] += matrix[row] * x + matrix[row + 1] * y + matrix[row + 2] * z;
		}
	}

	public void scale(float x, float y, float z) {
		for (int row = 0; row < 12; row += 4) {
			// Scales the model's axes (the columns); the translation stays as it was.
			matrix[row] *= x;
			matrix[row + 1] *= y;
			matrix[row + 2] *= z;
		}
	}

	/** Turns the model by angle turns about the axis (x, y, z). */
	public void rotate(float angle, float x, float y, float z) {
		// The axis need not be of unit length, but it must not be zero.
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		x /= length;
		y /= length;
		z /= length;
		// In turns: 0.25 is 90 degrees.
		double radians = angle * 6.283185307179586;
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float t = 1.0f - c;
		float[] r = { t * x * x + c, t * x * y - s * z, t * x * z + s * y, t * x * y + s * z, t * y * y + c,
				t * y * z - s * x, t * x * z - s * y, t * y * z + s * x, t * z * z + c };
		for (int row = 0; row < 12; row += 4) {
			float a = matrix[row];
			float b = matrix[row + 1];
			float d = matrix[row + 2];
			for (int col = 0; col < 3; col++) {
				// a, b and d are saved first because the row is overwritten in place.
				matrix[row + col] = a * r[col] + b * r[3 + col] + d * r[6 + col];
			}
		}
	}

	/** Takes the point (x, y, z, w) in v from the model's frame into the world. */
	public void transform(float[] v) {
		float x = v[0];
		float y = v[1];
		float z = v[2];
		for (int row = 0; row < 3; row++) {
			int i = row * 4;
			// Give w 1 for a point and 0 for a direction, which leaves out the translation.
			v[row] = matrix[i] * x + matrix[i + 1] * y + matrix[i + 2] * z + matrix[i + 3] * v[3];
		}
	}

	/** The 4x4 matrix by rows; [3], [7] and [11] are the position. */
	public void getMatrix(float[] out) {
		System.arraycopy(matrix, 0, out, 0, 12);
		out[12] = 0.0f;
		out[13] = 0.0f;
		out[14] = 0.0f;
		out[15] = 1.0f;
	}

	/** The same model with a matrix of its own. */
	public Node3D copy() {
		Node3D node = new Node3D(figure);
		// The copy shares the Figure; only the matrix is its own.
		System.arraycopy(matrix, 0, node.matrix, 0, 12);
		return node;
	}

	/** The animation frame the model is posed in. */
	public void setFrame(int frame) {
		this.frame = frame;
	}

	/** Adds the model to the frame being drawn. */
	public void draw() {
		// Combined with the current camera in Renderer3D, so lookAt must come first.
		Renderer3D.drawFigure(figure, matrix);
	}

	/** Draws the model at once. */
	public void render() {
		draw();
		// Flushes straight away instead of waiting for the end of the frame.
		Renderer3D.flush();
	}
}
