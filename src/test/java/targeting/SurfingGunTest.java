package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class SurfingGunTest {
	@Rule
	public TemporaryFolder dataFolder = new TemporaryFolder();

	/** Stands still at (400, 100) facing up, outside the engine. */
	class Shooter extends TeamRobot {
		long time;
		double gunHeat = 3;

		public File getDataFile(String name) {
			return new File(dataFolder.getRoot(), name);
		}

		public double getBattleFieldWidth() {
			return 800;
		}

		public double getBattleFieldHeight() {
			return 600;
		}

		public double getX() {
			return 400;
		}

		public double getY() {
			return 100;
		}

		public double getHeading() {
			return 0;
		}

		public double getHeadingRadians() {
			return 0;
		}

		public long getTime() {
			return time;
		}

		public double getGunHeat() {
			return gunHeat;
		}

		public double getGunCoolingRate() {
			return 0.1;
		}
	}

	/** Scans an enemy driving right along y = 300 until the gun answers. */
	private double aimAtAnEnemyInALine(Shooter shooter, SurfingGun gun) {
		double angle = 10000;
		for (; shooter.time < 60 && angle >= 9999; shooter.time++) {
			double x = 250 + 4 * shooter.time;
			gun.onScan(new ScannedRobotEvent("enemy", 100, Math.toRadians(Trig
					.normalRelativeAngle(Trig.absoluteBearing(400, 100, x, 300))),
					Trig.distance(400, 100, x, 300), Math.PI / 2, 4, false));
			angle = gun.predictAngle(400, 100);
		}
		assertTrue(angle < 9999);
		return angle;
	}

	@Test
	public void leadsAnEnemyMovingInALine() {
		Shooter shooter = new Shooter();
		double angle = aimAtAnEnemyInALine(shooter, new SurfingGun(shooter, "surfing"));

		// a power 3 bullet (speed 11) meets it some 18 ticks later, 20 degrees ahead of it
		double now = Trig.absoluteBearing(400, 100, 250 + 4 * (shooter.time - 1), 300);
		assertEquals(20, Trig.normalRelativeAngle(angle - now), 2);
	}

	@Test
	public void paintsTheWavesInFlight() {
		Shooter shooter = new Shooter();
		SurfingGun gun = new SurfingGun(shooter, "surfing");
		aimAtAnEnemyInALine(shooter, gun);

		// one tick before the gun is cool the aim is logged as a wave
		shooter.gunHeat = 0.1;
		gun.predictAngle(400, 100);
		shooter.time += 10;

		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		gun.paint(g);
		g.dispose();

		// pixels with red and no green or blue
		int red = 0;
		for (int x = 0; x < 800; x++)
			for (int y = 0; y < 600; y++)
				if ((image.getRGB(x, y) & 0xffffff) > 0xffff && (image.getRGB(x, y) & 0xffff) == 0)
					red++;
		assertTrue(red > 50);
	}

	@Test
	public void entropyIsInBitsAndSkipsZeroEntries() {
		assertEquals(2, SurfingGun.entropy(new double[] { 1, 1, 1, 1 }), 1e-9);
		assertEquals(1, SurfingGun.normalizedEntropy(new double[] { 3, 3, 3, 3, 3 }), 1e-9);
		assertEquals(1, SurfingGun.entropy(new double[] { 0, 5, 0, 5 }), 1e-9);
		assertEquals(0, SurfingGun.entropy(new double[] { 0, 0 }), 1e-9);
		assertEquals(3, SurfingGun.log2(8), 1e-9);
	}

	@Test
	public void bearingsFollowTheCompassInZeroTo360() {
		assertEquals(0, Trig.absoluteBearing(0, 0, 0, 10), 1e-9);
		assertEquals(90, Trig.absoluteBearing(0, 0, 10, 0), 1e-9);
		assertEquals(315, Trig.absoluteBearing(10, 10, 0, 20), 1e-9);
		assertEquals(10, 10 * Trig.sin(90), 1e-9);
		assertEquals(-10, 10 * Trig.cos(180), 1e-9);
		assertEquals(-90, Trig.normalRelativeAngle(270), 1e-9);
	}
}
