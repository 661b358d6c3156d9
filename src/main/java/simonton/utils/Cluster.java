package simonton.utils;

import java.util.PriorityQueue;

/**
 * The result of a nearest-neighbour search in MyTree: a stack of points that pops the farthest
 * one left first, so the nearest comes out last.
 */
public class Cluster {
	private PriorityQueue<Point> points = new PriorityQueue<Point>(11,
			(a, b) -> Double.compare(b.distance, a.distance));

	public int size() {
		return points.size();
	}

	public Point pop() {
		return points.poll();
	}

	Point peek() {
		return points.peek();
	}

	void push(Point point) {
		points.add(point);
	}

	public static class Point {
		public Object data;
		/** The distance from the query that found this point. */
		public double distance;

		double[] features;

		public Point(Object data, double[] features) {
			this.data = data;
			this.features = features;
		}
	}
}
