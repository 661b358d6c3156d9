package targeting;

import java.awt.Graphics2D;

import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * The robot that runs SurfingGun in a battle: it stands still, locks its radar on the enemy and
 * fires where the gun aims.
 */
public class SurfingBot extends TeamRobot {
	// Robocode makes a new robot every round, but the gun's log and scores last the whole battle.
	static SurfingGun gun;

	public void run() {
		if (gun == null)
			gun = new SurfingGun(this, "surfing");

		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);

		while (true) {
			if (getRadarTurnRemaining() == 0)
				setTurnRadarRight(360);
			execute();
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		gun.onScan(e);

		// the gun measures from our own position and logs its waves from it
		double angle = gun.predictAngle(getX(), getY());

		setTurnRadarRight(2 * Utils.normalRelativeAngleDegrees(getHeading() + e.getBearing()
				- getRadarHeading()));

		// 10000 means no answer yet
		if (angle < 9999) {
			setTurnGunRight(Utils.normalRelativeAngleDegrees(angle - getGunHeading()));

			if (getGunHeat() == 0)
				setFire(gun.bulletPower);
		}
	}

	public void onRoundEnded(RoundEndedEvent event) {
		gun.saveRoundData();
	}

	public void onPaint(Graphics2D g) {
		gun.paint(g);
	}
}
