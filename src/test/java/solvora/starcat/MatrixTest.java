/*
 * Checks Matrix arithmetic against hand-worked results and checks that operations on mismatched
 * sizes throw. of() fills a matrix from its values in row order.
 */
package solvora.starcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MatrixTest
{
	static Matrix of(int rows, int cols, double... values)
	{
		Matrix m = new Matrix(rows, cols);
		m.set(values);
		return m;
	}

	@Test
	void matrixArithmetic()
	{
		Matrix a = of(2, 3, 1, 2, 3, 4, 5, 6);
		Matrix b = of(3, 2, 7, 8, 9, 10, 11, 12);
		// Worked: row [1 2 3] times column [7 9 11] is 7+18+33 = 58, and [4 5 6] times [8 10 12]
		// is 32+50+72 = 154.
		assertTrue(of(2, 2, 58, 64, 139, 154).equals(a.mult(b)));
		assertTrue(of(2, 2, 58, 64, 139, 154).equals(Matrix.mult(a, b)));
		assertTrue(of(3, 2, 1, 4, 2, 5, 3, 6).equals(a.transpose()));
		assertTrue(new Matrix(3, 3).setIdentity().mult(b).equals(b));

		Matrix c = a.clone();
		assertNotSame(a, c);
		// The chain changes c in place: 2(a+a)-a = 3a; the next check shows a itself kept its
		// values, so the clone shares none with it.
		c.add(a).mult(2).sub(a);
		assertTrue(of(2, 3, 3, 6, 9, 12, 15, 18).equals(c));
		assertTrue(of(2, 3, 1, 2, 3, 4, 5, 6).equals(a));
		c.set(a);
		c.set(1, 2, 0);
		assertEquals(0, c.get(1, 2));
		assertFalse(a.equals(c));
		assertFalse(a.equals(a.transpose()));

		// A matrix of several rows is drawn between slashes, one row per line; a single row is
		// drawn between square brackets.
		assertEquals("/ 1.0 2.0 \\\n\\ 3.0 4.0 /\n", of(2, 2, 1, 2, 3, 4).toString());
		assertEquals("[ 1.0 12.5 ]", of(1, 2, 1, 12.5).toString());
	}

	@Test
	void wrongDimensionsAreRefused()
	{
		Matrix a = new Matrix(2, 3);
		assertThrows(IllegalArgumentException.class, () -> a.mult(new Matrix(2, 3)));
		assertThrows(IllegalArgumentException.class, () -> a.add(new Matrix(3, 2)));
		assertThrows(IllegalArgumentException.class, () -> a.sub(new Matrix(3, 2)));
		assertThrows(IllegalArgumentException.class, () -> a.set(new Matrix(3, 2)));
		// Making a 2 by 3 matrix the identity throws IllegalStateException, unlike the argument
		// checks above.
		assertThrows(IllegalStateException.class, a::setIdentity);
	}
}
