/*
 * Checks MyTree against a brute-force reference. Random points go into the tree, and each query's
 * expected matches are filtered by the same distance limit and sorted farthest first, so popping
 * the Cluster must return them in the same order. A second test gives a leaf more identical points
 * than it can split and checks that the one distinct point is still found.
 */
package simonton.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import targeting.KernelWeights;

public class MyTreeTest {
	@Test
	public void findsWhatABruteForceSortFinds() {
		// A fixed seed makes the points and queries repeat, so a failure can be reproduced.
		Random random = new Random(1);
		// distances of 10 features in [0, 1) rarely pass 5, so this limit leaves some out
		MyTree tree = new MyTree(10, 20, 1.0, 3);
		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; i < 2000; i++) {
			double[] features = new double[10];
			for (int f = 0; f < 10; f++)
				features[f] = random.nextDouble();
			points.add(features);
			tree.add(new Cluster.Point(features, features));
		}

		for (int query = 0; query < 20; query++) {
			final double[] target = new double[10];
			for (int f = 0; f < 10; f++)
				target[f] = random.nextDouble();
			// The first query asks for more points than the tree holds, so it must return every
			// point within the limit.
			int count = (query == 0) ? 5000 : 100;

			List<double[]> expected = new ArrayList<double[]>();
			for (double[] point : points)
				if (distance(target, point) <= 3)
					expected.add(point);
			// Sorted by falling distance, the order in which Cluster pops its points.
			Collections.sort(expected, (a, b) -> Double.compare(distance(target, b),
					distance(target, a)));
			// Keeps the last count entries, which are the nearest; for 5000, max(0, ...) keeps
			// them all.
			expected = expected.subList(Math.max(0, expected.size() - count), expected.size());

			Cluster result = tree.findNearest(target, count, new KernelWeights());
			assertEquals(expected.size(), result.size());
			for (double[] point : expected) {
				Cluster.Point popped = result.pop();
				// The tree stores each features array as its own data, so the very same array must
				// come back.
				assertSame(point, popped.data);
				assertEquals(distance(target, point), popped.distance, 1e-9);
			}
		}
	}

	@Test
	public void holdsMoreIdenticalPointsThanABucket() {
		MyTree tree = new MyTree(3, 20, 1.0, 1000);
		// the midpoint of 0.5 and the next double up rounds onto 0.5
		double[] apart = new double[] { 0.5, 0.5, Math.nextUp(0.5) };
		tree.add(new Cluster.Point(-1, apart));
		for (int i = 0; i < 1000; i++)
			tree.add(new Cluster.Point(i, new double[] { 0.5, 0.5, 0.5 }));

		// The query sits on the distinct point, so its distance is 0 and it pops last.
		Cluster result = tree.findNearest(apart, 5, new KernelWeights());
		assertEquals(5, result.size());
		for (int i = 0; i < 4; i++)
			result.pop();
		assertEquals(-1, result.pop().data);
	}

	/**
	 * The tree's distance with every weight 1 and exponent 1, which is what KernelWeights and the
	 * tree above use.
	 */
	private static double distance(double[] a, double[] b) {
		double sum = 0;
		for (int f = 0; f < a.length; f++)
			sum += Math.abs(a[f] - b[f]);
		return sum;
	}
}
