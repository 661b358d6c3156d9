package apv;

/**
 * Stand-in for another author's movement simulator, which no registry serves. SurfingGun only
 * creates one and calls nothing on it, so it is empty.
 */
public class MovSim {
}
