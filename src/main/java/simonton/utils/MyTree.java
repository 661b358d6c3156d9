package simonton.utils;

import java.util.ArrayList;

import targeting.KernelWeights;

/**
 * A kd-tree of Cluster.Points. A leaf holds up to bucketSize points, then splits at the midpoint
 * of its widest feature. The distance of two points is the sum over the features of
 * weight * |a - b| ^ exponent, and matches farther than maxDistance are left out.
 */
public class MyTree {
	private int dimensions;
	private int bucketSize;
	private double exponent;
	private double maxDistance;

	private Node root;

	public MyTree(int dimensions, int bucketSize, double exponent, double maxDistance) {
		this.dimensions = dimensions;
		this.bucketSize = bucketSize;
		this.exponent = exponent;
		this.maxDistance = maxDistance;
		this.root = new Node(bucketSize);
	}

	public void add(Cluster.Point point) {
		Node node = root;

		while (node.bucket == null)
			node = (point.features[node.splitFeature] < node.splitValue) ? node.lower : node.upper;

		node.bucket.add(point);

		if (node.bucket.size() > node.capacity)
			split(node);
	}

	/** Returns the count nearest points, or all of them when the tree holds fewer. */
	public Cluster findNearest(double[] features, int count, KernelWeights weights) {
		Cluster result = new Cluster();

		search(root, features, count, weights, result);

		return result;
	}

	private void split(Node node) {
		int feature = 0;
		double low = 0, high = 0;

		for (int f = 0; f < dimensions; f++) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;

			for (Cluster.Point point : node.bucket) {
				min = Math.min(min, point.features[f]);
				max = Math.max(max, point.features[f]);
			}

			if (max - min > high - low) {
				feature = f;
				low = min;
				high = max;
			}
		}

		// Identical points can't be split: the leaf holds twice as many before it tries again.
		if (high == low) {
			node.capacity *= 2;
			return;
		}

		// A midpoint that rounds onto the lowest value would send every point to the upper side.
		double middle = (low + high) / 2;

		node.splitFeature = feature;
		node.splitValue = (middle > low) ? middle : high;
		node.lower = new Node(bucketSize);
		node.upper = new Node(bucketSize);

		for (Cluster.Point point : node.bucket)
			((point.features[feature] < node.splitValue) ? node.lower : node.upper).bucket.add(point);

		node.bucket = null;
	}

	private void search(Node node, double[] features, int count, KernelWeights weights,
			Cluster result) {
		if (node.bucket != null) {
			for (Cluster.Point point : node.bucket) {
				double distance = 0;

				for (int f = 0; f < dimensions; f++)
					distance += weights.weight(f)
							* Math.pow(Math.abs(features[f] - point.features[f]), exponent);

				if (admits(result, count, distance)) {
					Cluster.Point match = new Cluster.Point(point.data, point.features);
					match.distance = distance;
					result.push(match);

					if (result.size() > count)
						result.pop();
				}
			}
			return;
		}

		double offset = features[node.splitFeature] - node.splitValue;

		search((offset < 0) ? node.lower : node.upper, features, count, weights, result);

		// No point across the split is nearer than the query's distance to it in that one feature.
		if (admits(result, count,
				weights.weight(node.splitFeature) * Math.pow(Math.abs(offset), exponent)))
			search((offset < 0) ? node.upper : node.lower, features, count, weights, result);
	}

	private boolean admits(Cluster result, int count, double distance) {
		return distance <= maxDistance
				&& (result.size() < count || distance < result.peek().distance);
	}

	private static class Node {
		ArrayList<Cluster.Point> bucket = new ArrayList<Cluster.Point>();
		int capacity;
		int splitFeature;
		double splitValue;
		Node lower, upper;

		Node(int capacity) {
			this.capacity = capacity;
		}
	}
}
