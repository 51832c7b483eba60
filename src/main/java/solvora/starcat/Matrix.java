/*
 * Dense row-major matrix of doubles with fixed dimensions, used as a mutable accumulator. add,
 * sub, mult(double), setIdentity and clear change this matrix and return it, so calls can be
 * chained. mult(Matrix), transpose and clone build a new matrix and leave the operands unchanged.
 */
package solvora.starcat;

import java.util.Arrays;

public class Matrix implements Cloneable
{
	private final int rows;
	private final int cols;
	/**
	 * Entry (r,c) lives at index r*cols+c; in a 3x3 matrix, entry (1,2) is at index 5.
	 */
	private final double[] data;
	
	public Matrix(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
		this.data = new double[rows * cols];
	}
	
	public final void set(Matrix other)
	{
		if(this.rows != other.rows
		|| this.cols != other.cols)
			throw new IllegalArgumentException(
				"Cannot set this "+this.rows+"x"+this.cols+" matrix "
				+"to the same as a "+other.rows+"x"+other.cols+" matrix: "
				+"Wrong dimensions");
		// The dimension check guarantees that both arrays have the same length, so the whole array
		// is copied.
		System.arraycopy(other.data, 0, this.data, 0, this.data.length);
	}
	
	/**
	 * Copies values in row-major order from the start. Passing more values than there are entries
	 * makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	public final void set(double... values)
	{
		// Too few values leave the remaining entries untouched
		System.arraycopy(values, 0, this.data, 0, values.length);
	}
	
	public final void set(int row, int col, double value)
	{
		data[row * cols + col] = value;
	}
	
	public final double get(int row, int col)
	{
		return data[row * cols + col];
	}

	/**
	 * Sets the matrix <em>this</em> to the identity matrix I
	 */
	public final Matrix setIdentity()
	{
		if(this.rows != this.cols)
			throw new IllegalStateException("Cannot set this "+this.rows+"x"
				+this.cols+" matrix to the identity: It is not square");
		clear();
		// Stepping by cols+1 lands on the diagonal: for a 3x3 matrix that is indices 0, 4 and 8.
		for(int n = 0; n < this.data.length; n += this.cols + 1)
			this.data[n] = 1;
		return this;
	}
	
	public final Matrix clear()
	{
		Arrays.fill(this.data, 0d);
		return this;
	}

	/**
	 * Effects A = A + B
	 */
	public final Matrix add(Matrix other)
	{
		if(this.rows != other.rows
		|| this.cols != other.cols)
			throw new IllegalArgumentException(
				"Cannot set this "+this.rows+"x"+this.cols+" matrix "
				+"to the same as a "+other.rows+"x"+other.cols+" matrix: "
				+"Wrong dimensions");
		for(int i = 0; i < this.data.length; i++)
			this.data[i] += other.data[i];
		return this;
	}

	/**
	 * Effects A = A - B
	 */
	public final Matrix sub(Matrix other)
	{
		if(this.rows != other.rows
		|| this.cols != other.cols)
			throw new IllegalArgumentException(
				"Cannot set this "+this.rows+"x"+this.cols+" matrix "
				+"to the same as a "+other.rows+"x"+other.cols+" matrix: "
				+"Wrong dimensions");
		for(int i = 0; i < this.data.length; i++)
			this.data[i] -= other.data[i];
		return this;
	}

	/**
	 * Effects A = A * b
	 */
	public final Matrix mult(double scalar)
	{
		for(int i = 0; i < this.data.length; i++)
			this.data[i] *= scalar;
		return this;
	}
	
	/**
	 * Effects A = AB
	 */
	public final Matrix mult(Matrix other)
	{
		if(this.cols != other.rows)
			throw new IllegalArgumentException(
				"Cannot multiple this "+this.rows+"x"+this.cols+" matrix "
				+"with a "+other.rows+"x"+other.cols+" matrix: "
				+"require a "+this.cols+"xN matrix");
		
		// The product is rows x other.cols; for example, 2x3 times 3x4 gives 2x4. Its entries
		// start at zero, so the inner loop can add up the dot product of row r1 and column c2
		// directly.
		Matrix m = new Matrix(this.rows, other.cols);
		for(int r1 = 0; r1 < this.rows; r1++)
			for(int c2 = 0; c2 < other.cols; c2++)
				for(int c1 = 0; c1 < this.cols; c1++)
					m.set(r1, c2, m.get(r1, c2) + this.get(r1, c1) * other.get(c1, c2));
		return m;
	}
	
	public static final Matrix mult(Matrix one, Matrix two)
	{
		return one.mult(two);
	}
	
	public final Matrix transpose()
	{
		Matrix m = new Matrix(this.cols, this.rows);
		for(int r = 0; r < this.rows; r++)
			for(int c = 0; c < this.cols; c++)
				m.set(c, r, this.get(r,c));
			return m;
	}
	
	public String toString()
	{
		String[] colFormat = new String[this.cols];
		// Determine width of the columns
		for(int j = 0; j < this.cols; j++)
		{
			// Each column is padded to the length of its longest String.valueOf entry, so the
			// values line up right-aligned.
			int maxLen = Integer.MIN_VALUE;
			for(int i = 0; i < this.rows; i++)
			{
				String s = String.valueOf(this.get(i,j));
				maxLen = Math.max(maxLen, s.length());
			}
			colFormat[j] = " %"+maxLen+"s";
		}
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < this.rows; i++)
		{
			// A single row is wrapped in square brackets. Taller matrices draw a brace, with
			// slashes on the top and bottom rows and bars on the rows between.
			if(this.rows == 1)
				sb.append("[");
			else if(i == 0)
				sb.append("/");
			else if(i == this.rows-1)
				sb.append("\\");
			else
				sb.append("|");
			for(int j = 0; j < this.cols; j++)
				sb.append(String.format(colFormat[j], String.valueOf(this.get(i,j))));
			if(this.rows == 1)
				sb.append(" ]");
			else if(i == 0)
				sb.append(" \\\n");
			else if(i == this.rows-1)
				sb.append(" /\n");
			else
				sb.append(" |\n");
		}
		return sb.toString();
	}
	
	/**
	 * Compares entries with exact double equality, so any NaN entry makes the result false.
	 * Because this overloads equals rather than overriding equals(Object), collections and
	 * Object-typed callers do not use it.
	 */
	public boolean equals(Matrix other)
	{
		if(this.rows != other.rows || this.cols != other.cols)
			return false;
		for(int i = 0; i < this.data.length; i++)
			if(this.data[i] != other.data[i])
				return false;
		return true;
	}
	
	public Matrix clone()
	{
		Matrix m = new Matrix(this.rows, this.cols);
		m.set(this.data);
		return m;
	}
}
