/**
 * A 3D vector of 16.16 fixed-point coordinates. The mutators change this vector and return it, so
 * calls can be chained.
 */
public final class Vector3 {
	public int x;
	public int y;
	public int z;

	public Vector3() {
	}

	public final Vector3 set(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		return this;
	}

	public final Vector3 set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Vector3 add(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	public final Vector3 add(int x, int y, int z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	public final Vector3 subtract(Vector3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	public final Vector3 subtract(int x, int y, int z) {
		this.x -= x;
		this.y -= y;
		this.z -= z;
		return this;
	}

	/**
	 * Adds v times the fixed-point factor s.
	 */
	public final Vector3 addScaled(Vector3 v, int s) {
		x += FixedMath.mul(v.x, s);
		y += FixedMath.mul(v.y, s);
		z += FixedMath.mul(v.z, s);
		return this;
	}

	/**
	 * Multiplies each coordinate by the fixed-point factor s.
	 */
	public final Vector3 scale(int s) {
		x = FixedMath.mul(x, s);
		y = FixedMath.mul(y, s);
		z = FixedMath.mul(z, s);
		return this;
	}

	/**
	 * Divides each coordinate by the fixed-point value d.
	 */
	public final Vector3 divide(int d) {
		x = FixedMath.div(x, d);
		y = FixedMath.div(y, d);
		z = FixedMath.div(z, d);
		return this;
	}

	/**
	 * Divides each coordinate by the plain step count n, giving the step per tick.
	 */
	public final Vector3 divideByCount(int n) {
		x /= n;
		y /= n;
		z /= n;
		return this;
	}

	public final Vector3 negate() {
		x = -x;
		y = -y;
		z = -z;
		return this;
	}

	/**
	 * Scales to length 1.0. A zero vector stays zero.
	 */
	public final Vector3 normalize() {
		int length = FixedMath.length3(x, y, z);
		if (length != 0) {
			x = FixedMath.div(x, length);
			y = FixedMath.div(y, length);
			z = FixedMath.div(z, length);
		}
		return this;
	}

	public final int dot(Vector3 v) {
		return FixedMath.mul(x, v.x) + FixedMath.mul(y, v.y) + FixedMath.mul(z, v.z);
	}

	/**
	 * The z of the cross product in the x-y plane; its sign tells on which side v lies.
	 */
	public final int cross(Vector3 v) {
		return FixedMath.mul(x, v.y) - FixedMath.mul(y, v.x);
	}

	/**
	 * The length of the difference, in 1/1024 units (16.16 shifted right by 6), the scale of the
	 * radii the callers compare it with.
	 */
	public final int distanceTo(Vector3 v) {
		return FixedMath.length3(x - v.x, y - v.y, z - v.z) >> 6;
	}

	/**
	 * The squared length of the difference, as FixedMath.squaredLength3 gives it.
	 */
	public final long squaredDistance(Vector3 v) {
		return FixedMath.squaredLength3(x - v.x, y - v.y, z - v.z);
	}

	/**
	 * Sets this vector to the midpoint of a and b.
	 */
	public final Vector3 setBetween(Vector3 a, Vector3 b) {
		x = (a.x + b.x) >> 1;
		y = (a.y + b.y) >> 1;
		z = (a.z + b.z) >> 1;
		return this;
	}
}
