package targeting;

/**
 * The per-feature weights that MyTree applies to each feature difference in its distance. A new
 * one weighs every feature 1.
 */
public class KernelWeights {
	public double weight(int feature) {
		return 1;
	}
}
