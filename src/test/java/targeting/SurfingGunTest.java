package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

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

	/** Scans an enemy at (x, y) that faces right. */
	private void scan(SurfingGun gun, double x, double y, double velocity) {
		gun.onScan(new ScannedRobotEvent("enemy", 100, Math.toRadians(Trig
				.normalRelativeAngle(Trig.absoluteBearing(400, 100, x, y))), Trig.distance(400,
				100, x, y), Math.PI / 2, velocity, false));
	}

	/** Scans an enemy driving right along y = 300 until the gun answers. */
	private double aimAtAnEnemyInALine(Shooter shooter, SurfingGun gun) {
		double angle = 10000;
		for (; shooter.time < 60 && angle >= 9999; shooter.time++) {
			scan(gun, 250 + 4 * shooter.time, 300, 4);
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
	public void leadsAnEnemyScannedEveryThirdTick() {
		Shooter shooter = new Shooter();
		SurfingGun gun = new SurfingGun(shooter, "surfing");

		// a round driving right along y = 300, scanned every tick, then a round standing still
		for (shooter.time = 0; shooter.time < 80; shooter.time++)
			scan(gun, 100 + 8 * shooter.time, 300, 8);
		for (shooter.time = 0; shooter.time < 60; shooter.time++)
			scan(gun, 460, 300, 0);

		// the same drive seen every third tick has to match the first round, not the still one
		for (shooter.time = 0; shooter.time <= 45; shooter.time += 3)
			scan(gun, 100 + 8 * shooter.time, 300, 8);
		double angle = gun.predictAngle(400, 100);

		// a power 3 bullet meets it 35 ticks later, 43 degrees ahead of it
		assertEquals(43, Trig.normalRelativeAngle(angle - Trig.absoluteBearing(400, 100, 460, 300)), 1);
	}

	@Test
	public void firesThePrimaryWhenTheSecondaryHasMoreHitsButNoMatch() throws IOException {
		// the last battle left the secondary 42 hits ahead
		dataFolder.newFile("surfing.042");
		Shooter shooter = new Shooter();
		SurfingGun gun = new SurfingGun(shooter, "surfing");

		// An enemy 500 px away stands still through rounds of 100 ticks. A bullet needs 45 ticks,
		// so only the states from a round's first 55 ticks can be replayed. The secondary's 100
		// nearest states are all from tick 64 on, the primary's begin at tick 40.
		double angle = 10000;
		for (int round = 0; round < 4; round++)
			for (shooter.time = 0; shooter.time < 100; shooter.time++) {
				scan(gun, 700, 500, 0);
				angle = gun.predictAngle(400, 100);
			}
		assertEquals(Trig.absoluteBearing(400, 100, 700, 500), angle, 1);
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
