/*
 * Predicts a firing angle at one scanned enemy by matching its current movement against its own
 * logged past. Each scan appends an EnemySnapshot to a doubly linked log and builds a 14-value
 * feature vector. The vector goes, after a 20-point delay queue, into two kd-trees: one keyed on
 * the first 10 values, the other on all 14. predictAngle finds nearest neighbours in each tree and
 * replays the history that followed each match through simulateWave. It then takes the offset most
 * neighbours agree on, and near firing time records a Wave holding both trees' answers. Later
 * scans score each answer as a hit or miss, and those hit counts both pick which tree's answer is
 * returned and, through a data-file name, carry into the next battle. Expected order: construct
 * once, call onScan every scan, call predictAngle only after a scan, and call saveRoundData at
 * round end.
 */
package targeting;

import apv.MovSim;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.RobocodeFileOutputStream;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.MyTree;

public class SurfingGun {
	private TeamRobot robot;
	String dataPrefix;

	private final boolean enabled = true;

	private MovSim movementSim = new MovSim();
	/**
	 * Total ticks with no scan, added up by onScan from the gaps between consecutive scan times.
	 */
	private int skippedTicks = 0;
	/**
	 * Counts predictAngle calls where neither tree produced a usable angle.
	 */
	private int outOfRangeCount = 0;
	/**
	 * Upper bound on log nodes, applied only in saveRoundData by moving oldestEntry forward.
	 */
	private int maxLogSize = 2400000;
	/**
	 * Neighbours requested from the primary tree per prediction; maxMatches caps how many
	 * simulated matches take part in the vote.
	 */
	private int searchSize = 100;
	private int maxMatches = 100;

	private boolean useSecondary = true;

	private long secondaryShots = 0;
	private long primaryShots = 0;

	/**
	 * Doubles so they can be seeded from the stats file; their comparison in predictAngle picks
	 * which tree's answer is returned.
	 */
	private double secondaryHits = 0;
	private double primaryHits = 0;

	/**
	 * Virtual waves not yet resolved; onScan removes each one once its radius reaches the enemy.
	 */
	private ArrayList waves;
	private int secondarySearchSize = 100;
	private int secondaryMaxMatches = 100;

	/**
	 * Pixel tolerance turned into an angle as degrees(hitRadius / distance); at 500 px that is
	 * 0.05 rad, about 2.86 degrees.
	 */
	private double hitRadius = 25;

	// stuff for my kd-tree stats
	private static int featureCount = 14;

	/**
	 * Overwritten on every scan, so predictAngle always searches with the most recent scan's
	 * features.
	 */
	private double[] features = new double[featureCount];
	private MyTree primaryTree = new MyTree(featureCount - 4, 20, 1.0, 1000);
	private MyTree secondaryTree = new MyTree(featureCount, 20, 1.0, 1000);

	/**
	 * Delay buffers: a point enters a tree only after 20 newer points follow it, so every stored
	 * snapshot has later history to replay.
	 */
	private Queue primaryQueue = new LinkedList();
	private Queue secondaryQueue = new LinkedList();
	private int maxQueueSize = 20;

	private KernelWeights weights = new KernelWeights();

	/**
	 * Ends of the doubly linked snapshot log; logSize counts the nodes between them.
	 */
	public EnemySnapshot oldestEntry;
	public EnemySnapshot latestEntry;

	public int logSize = 0;

	public double lastOffset = 0;
	public double lastLateral = 0;
	public double directionSign = 0;
	public double averageDistance = 0;
	/**
	 * Starts at 1 so no heading is flipped before the enemy has been seen moving.
	 */
	private double lastNonZeroVelocity = 1;
	private long lastChangeTime = 0;
	private long lastReversalTime = 0;
	private double timeSinceReversal = 0;
	private double previousVelocity;
	private double previousHeading;
	public double averageDirection = 0;
	/**
	 * Robot time that currentTime counts from; moved forward in onScan after a long gap or a time
	 * rollback.
	 */
	long resetTime = 0;

	/**
	 * Power 3 gives a bullet speed of 20 - 3*3 = 11 px per tick in simulateWave, estimateHitAngle
	 * and Wave.
	 */
	double bulletPower = 3;

	private long previousTime = 0;

	private double fieldWidth;
	private double fieldHeight;

	/**
	 * Offsets in degrees from the base bearing; 10000 marks a tree that found no usable match.
	 */
	private double primaryError = 0;
	private double secondaryError = 0;

	/**
	 * Written as a side effect by simulateWave and estimateHitAngle, and read by predictAngle
	 * right after each call as that match's tolerance.
	 */
	private double escapeAngle = 0;

	/**
	 * These walls are fixed to an 800x600 field inset by 18 px, and only minWallAngle uses them.
	 */
	double halfPi = Math.PI / 2.0;
	double wallMargin = 18;
	double bottomWall = wallMargin;
	double leftWall = wallMargin;
	double topWall = 600 - wallMargin;
	double rightWall = 800 - wallMargin;

	/**
	 * Reads the field size, then consumes data files whose names begin with dataPrefix. It deletes
	 * each file and decodes its extension into a starting hit count. The first extension digit is
	 * a sign flag and the rest is the magnitude. So "107" gives -7, which sets primaryHits to 7,
	 * while "042" gives 42, which sets secondaryHits to 42. Any exception, such as a non-numeric
	 * extension, is swallowed and ends the loop, so later files are left unread.
	 */
	public SurfingGun(TeamRobot robot, final String dataPrefix) {
		this.robot = robot;
		this.dataPrefix = dataPrefix;

		this.fieldWidth = this.robot.getBattleFieldWidth();
		this.fieldHeight = this.robot.getBattleFieldHeight();

		waves = new ArrayList();

		// try to find any stats from previous rounds...

		try {

			File[] stats = this.robot.getDataFile("")
					.listFiles(
							new FilenameFilter() {
								public boolean accept(File dir, String name) {
									if (name.startsWith(dataPrefix))
										return true;

									return false;
								}
							});

			// File.listFiles returns null when the directory cannot be listed, so the loop is
			// skipped.
			if (stats != null) {

				for (int i = 0; (i < stats.length); i++) {

					String filename = stats[i].getName();

					String extension = filename.substring(filename
							.lastIndexOf(".") + 1);

					// Everything after the first extension character is parsed as the magnitude.
					int diff = Integer.parseInt(extension.substring(1));
					if (extension.substring(0, 1).equals("1"))
						diff *= -1;

					// Deleted before its value is applied, so each file is read once.
					stats[i].delete();

					// Each file sets only one of the two counts, and a later file overwrites an
					// earlier one.
					if (diff < 0)
						primaryHits = diff * -1;
					else
						secondaryHits = diff;

				}
			}

		} catch (Exception e) {
		}
	}

	public long getLogSize() {
		return logSize;
	}

	/**
	 * Ends a round: pending waves and both delay queues are dropped, so queued points never reach
	 * the trees. It then trims the log to maxLogSize. On the final round it writes an empty file
	 * whose name extension encodes secondaryHits minus primaryHits, in the format the constructor
	 * decodes.
	 */
	public void saveRoundData() {
		waves.clear();
		primaryQueue.clear();
		secondaryQueue.clear();

		this.robot.out.println("Log size=" + logSize);

		if (logSize == 0)
			return;

		// Only the head pointer moves, and each step removes one node from the log's count.
		while (logSize > maxLogSize) {
			oldestEntry = oldestEntry.next;
			logSize--;
		}

		// Cutting the back link makes the backward walk in onScan stop at the new head.
		oldestEntry.previous = null;

		if (this.robot.getRoundNum() == this.robot.getNumRounds() - 1) {

			// Clamped to [-99, 99] so the magnitude fits two digits. For example, 12 - 30 = -18
			// becomes extension "118", and 5 becomes "005".
			int diff = (int) Math.min(99, Math.max(-99, secondaryHits
					- primaryHits));

			String extension = (diff < 0) ? "1" : "0";

			int absDiff = Math.abs(diff);

			extension += ((absDiff < 10) ? "0" : "") + absDiff;

			// write out the stats file so the next battle can use them

			try {

				File statsFile = this.robot.getDataFile(dataPrefix + "."
						+ extension);

				// The stream is closed at once; the file carries its data only in its name.
				RobocodeFileOutputStream statsOutput = new RobocodeFileOutputStream(
						statsFile);

				statsOutput.close();

			} catch (IOException e) {
			}

		}
	}

	/**
	 * Called once per scan. It first resolves any waves that have reached the enemy, then appends
	 * a snapshot to the log. Next it computes normalized features, including wall distances along
	 * four rays and the enemy's advance over windows of 2 to 128 ticks. Finally it queues the
	 * feature points for the trees.
	 */
	public void onScan(ScannedRobotEvent e)

	{

		// Time relative to resetTime, so a reset makes the next snapshots start again near zero.
		long currentTime = robot.getTime() - resetTime;

		// For example, previousTime 10 and currentTime 14 adds 3 missed ticks.
		if (currentTime - previousTime > 1)
			skippedTicks += (currentTime - previousTime - 1);

		// did we get a new round, or did we miss a lot of ticks? if so,
		// restart the time base from the current tick.
		if (currentTime - previousTime > 20 || currentTime < previousTime) {
			// A new round restarts robot time, which makes currentTime fall below previousTime; a
			// gap over 20 ticks is treated the same way.
			this.resetTime = this.robot.getTime();
			this.lastChangeTime = 0;
		}

		currentTime = this.robot.getTime() - this.resetTime;

		double evtDistance = e.getDistance();

		double evtVelocity = e.getVelocity();

		// this is the angle from robot to enemy in degrees (relative to the
		// map), should always be between 0 and 360
		double evtRadar = (robot.getHeading() + e.getBearing()) % 360;

		// Java's % keeps the dividend's sign, so negative bearings are lifted into [0, 360).
		if (evtRadar < 0)
			evtRadar += 360;

		// Bearing in degrees with 0 along +y and clockwise positive, so x takes sin and y takes
		// cos.
		double enemyX = robot.getX() + evtDistance * Trig.sin(evtRadar);

		double enemyY = robot.getY() + evtDistance * Trig.cos(evtRadar);

		// if we have any waves, find out if they hit or missed
		long time = this.robot.getTime();

		Iterator waveIt = waves.iterator();

		while (waveIt.hasNext()) {
			Wave wave = (Wave) waveIt.next();

			// The wave has resolved once its radius, (time - fireTime - 1) * speed, reaches the
			// scan distance. At speed 11, fired at tick 100 with the enemy at 330 px, that happens
			// at tick 131.
			if ((time - wave.fireTime - 1) * wave.speed >= evtDistance) {
				double absoluteAngle = Trig.absoluteBearing(wave.originX,
						wave.originY, enemyX, enemyY);

				// If either stored angle carries the 10000 sentinel, hits are not scored. Instead
				// the actual offset is saved on the source snapshot as a guess factor: the offset
				// divided by asin(8 / speed). At speed 11 the divisor is about 46.7 degrees, so a
				// 14 degree offset gives 0.3.
				if (!(wave.active && wave.angle1 < 9999
						&& wave.angle2 < 9999)) {
					// guessfactor gamble
					double maxEscapeAngle = Math
							.toDegrees(Math.asin(8 / wave.speed));

					wave.sourceSnapshot.guessFactor = Trig
							.normalRelativeAngle((absoluteAngle - Trig
									.absoluteBearing(wave.originX, wave.originY,
											wave.sourceSnapshot.x,
											wave.sourceSnapshot.y)))
							/ maxEscapeAngle;

				} else {
					// modulation stuff

					double error1 = (Math.abs(Trig
							.normalRelativeAngle((absoluteAngle - wave.angle1))));

					double error2 = (Math.abs(Trig
							.normalRelativeAngle((absoluteAngle - wave.angle2))));

					// Tolerance shrinks with distance: 25 px at 250 px is about 5.7 degrees.
					double hitAngle = Math.toDegrees(hitRadius / evtDistance);

					// Both answers can score on the same wave when they are close together.
					if (error1 < hitAngle) {
						primaryHits++;
					}

					if (error2 < hitAngle)
						secondaryHits++;

				}

				// Removed once resolved, so each wave is scored at most once.
				waveIt.remove();
			}

		}

		// these next two bits store the enemy snapshot based on the most
		// recent nonzero velocity. this way if the enemy locks us,
		// the last few snapshots will continue to point the right direction
		lastNonZeroVelocity = (evtVelocity != 0) ? evtVelocity
				: lastNonZeroVelocity;

		// A reversing enemy has its heading turned 180 degrees, so the stored heading points along
		// its actual travel.
		double heading = (lastNonZeroVelocity < 0) ? (e.getHeading() + 180) % 360
				: e.getHeading();

		EnemySnapshot snapshot = new EnemySnapshot(enemyX, enemyY, heading,
				currentTime);

		// Any velocity change, including speed-only changes, restarts this timer.
		if (evtVelocity != previousVelocity)
			lastChangeTime = currentTime;

		// Ticks since the last change, capped at 40 and scaled to [0, 1]; 10 ticks gives 0.25.
		double timeSinceChange = Math.max(0.0, Math.min(40.0, currentTime
				- lastChangeTime))
				/ 40.0;

		// A sign flip or a stop records the time since the last such event, capped at 40 and
		// scaled by 40.
		if (evtVelocity * previousVelocity < 0 || evtVelocity == 0) {
			timeSinceReversal = (double) Math.min(
					40, currentTime - lastReversalTime) / 40;
			lastReversalTime = currentTime;
		}

		double lateralVelocity = Math.abs(evtVelocity
				* Math.sin(e.getHeadingRadians() - e.getBearingRadians()
						+ robot.getHeadingRadians()))
				/ 8;

		double averageDirValue = (averageDirection + 1) / 2;
		// Distance divided by 800 and capped at 8000 px; 400 px gives 0.5.
		double distanceForSet = Math.min(8000, e.getDistance()) / 800;

		double gunHeat = Math.min(1.5, robot.getGunHeat()) / 1.5;

		// Change in speed clamped to [-1, 2] and shifted into [0, 1]. Going from 6 to 8 gives 1.0,
		// and going from 8 to 6 clamps to -1, giving 0.
		double accelIndex = (Math.min(
				2,
				Math.max(-1, Math.abs(evtVelocity)
						- Math.abs(previousVelocity))) + 1) / 3;

		// Updated only after the reversal and acceleration checks above have read the old value.
		previousVelocity = evtVelocity;

		// velocity direction
		double bearingFactor = Math.abs(Trig
				.normalRelativeAngle(heading
						- robot.getHeading() - e.getBearing()))
				/ 180;

		// Uses the angle between the enemy's travel heading and the line from us to it.
		// bearingFactor above maps its size to [0, 1], where 0 is moving straight away and 1 is
		// straight toward us. This line keeps only its sign.
		double evtDirection = ((Trig.normalRelativeAngle(heading
				- robot.getHeading() - e.getBearing()) < 0) ? -1 : 1);

		snapshot.direction = evtDirection;

		// which direction is this robot moving versus the last time we
		// saw him?
		double angularChange = 0;

		// Skipped on the first tick after a reset, when previousHeading may belong to an older
		// time base. Turns are scaled by 10 degrees and signed by direction, then mapped to [0,
		// 1].
		if (currentTime > 0) {

			angularChange = Math
					.abs(Trig.normalRelativeAngle(previousHeading
							- e.getHeading())) / 10.0;

			angularChange *= evtDirection;

		}

		double angularChangeAdj = (angularChange + 1) / 2;

		previousHeading = e.getHeading();

		// the same wall distances are measured along the heading, the
		// opposite of the heading (heading + 180) and both sides

		// distance is in pixels (e.g., a 400 means 400 pixels to the wall)
		double headingToMax = 400;

		// Each of the four blocks measures the distance from the enemy along one ray to the field
		// edge, caps it at 400, and maps it so 1 is at the edge and 0 is 400 px or more away. A
		// ray pointing upward hits the top at (fieldHeight - y) / cos(angle). With y = 500, a
		// height of 600 and a ray at 60 degrees, that is 100 / 0.5 = 200, giving 0.5.
		double distanceToVertical = 0;
		double distanceToHorizontal = 0;

		// to top
		if (heading == 90 || heading == 270)
			distanceToVertical = Double.POSITIVE_INFINITY;
		else if (heading < 90 || heading > 270)
			distanceToVertical = (fieldHeight - enemyY)
					/ Trig.cos(heading);
		else
			distanceToVertical = (enemyY / Trig
					.cos(heading - 180));

		// to side
		if (heading == 180 || heading == 0)
			distanceToHorizontal = Double.POSITIVE_INFINITY;
		else if (heading < 180)
			distanceToHorizontal = (fieldWidth - enemyX)
					/ Trig.cos(heading - 90);
		else
			distanceToHorizontal = (enemyX / Trig
					.cos(heading - 180 - 90));

		double closestWallDistance = Math.min(distanceToVertical,
				distanceToHorizontal);

		// The cap keeps rays parallel to an edge, which give infinite distances, at the 400 px
		// limit.
		closestWallDistance = Math.min(closestWallDistance,
				headingToMax);

		double closestWallNorm = 1 - (closestWallDistance / headingToMax);

		// The same measurement run along the reverse of the heading.
		double oppositeAngle = (heading + 180) % 360;

		if (oppositeAngle < 0)
			oppositeAngle += 360;

		// to top
		if (oppositeAngle == 90 || oppositeAngle == 270)
			distanceToVertical = Double.POSITIVE_INFINITY;
		else if (oppositeAngle < 90 || oppositeAngle > 270)
			distanceToVertical = (fieldHeight - enemyY)
					/ Trig.cos(oppositeAngle);
		else
			distanceToVertical = (enemyY / Trig
					.cos(oppositeAngle - 180));

		// to side
		if (oppositeAngle == 180 || oppositeAngle == 0)
			distanceToHorizontal = Double.POSITIVE_INFINITY;
		else if (oppositeAngle < 180)
			distanceToHorizontal = (fieldWidth - enemyX)
					/ Trig.cos(oppositeAngle - 90);
		else
			distanceToHorizontal = (enemyX / Trig
					.cos(oppositeAngle - 180 - 90));

		double farWallDistance = Math.min(distanceToVertical,
				distanceToHorizontal);

		farWallDistance = Math.min(farWallDistance, headingToMax);

		double farWallNorm = 1 - (farWallDistance / headingToMax);

		// get our wall distances

		double faceRadarSign = (Trig.normalRelativeAngle((heading
				- robot.getHeading()) - e.getBearing()) > 0) ? 1
				: -1;

		// The perpendicular rays take their sides from faceRadarSign, so "left" and "right" swap
		// when the enemy orbits the other way.
		double leftAngle = (heading - (90 * faceRadarSign)) % 360;

		if (leftAngle < 0)
			leftAngle += 360;

		// to top
		if (leftAngle == 90 || leftAngle == 270)
			distanceToVertical = Double.POSITIVE_INFINITY;
		else if (leftAngle < 90 || leftAngle > 270)
			distanceToVertical = (fieldHeight - enemyY)
					/ Trig.cos(leftAngle);
		else
			distanceToVertical = (enemyY / Trig
					.cos(leftAngle - 180));

		// to side
		if (leftAngle == 180 || leftAngle == 0)
			distanceToHorizontal = Double.POSITIVE_INFINITY;
		else if (leftAngle < 180)
			distanceToHorizontal = (fieldWidth - enemyX)
					/ Trig.cos(leftAngle - 90);
		else
			distanceToHorizontal = (enemyX / Trig
					.cos(leftAngle - 180 - 90));

		double leftWallDistance = Math.min(distanceToVertical,
				distanceToHorizontal);

		leftWallDistance = Math.min(leftWallDistance, headingToMax);

		double leftWallNorm = 1 - (leftWallDistance / headingToMax);

		double rightAngle = (heading + (90 * faceRadarSign)) % 360;

		if (rightAngle < 0)
			rightAngle += 360;

		// to top
		if (rightAngle == 90 || rightAngle == 270)
			distanceToVertical = Double.POSITIVE_INFINITY;
		else if (rightAngle < 90 || rightAngle > 270)
			distanceToVertical = (fieldHeight - enemyY)
					/ Trig.cos(rightAngle);
		else
			distanceToVertical = (enemyY / Trig
					.cos(rightAngle - 180));

		// to side
		if (rightAngle == 180 || rightAngle == 0)
			distanceToHorizontal = Double.POSITIVE_INFINITY;
		else if (rightAngle < 180)
			distanceToHorizontal = (fieldWidth - enemyX)
					/ Trig.cos(rightAngle - 90);
		else
			distanceToHorizontal = (enemyX / Trig
					.cos(rightAngle - 180 - 90));

		double rightWallDistance = Math.min(distanceToVertical,
				distanceToHorizontal);

		rightWallDistance = Math.min(rightWallDistance, headingToMax);

		double rightWallNorm = 1 - (rightWallDistance / headingToMax);

		// Appends the new snapshot as the newest node in the log.
		if (logSize == 0) {
			this.latestEntry = this.oldestEntry = snapshot;
		} else {
			this.latestEntry.next = snapshot;
			snapshot.previous = latestEntry;
			this.latestEntry = snapshot;
		}

		logSize += 1;

		// Stay 0 when the log is too short to reach a window.
		double advance2 = 0.0;
		double advance4 = 0.0;
		double advance8 = 0.0;

		double advance16 = 0.0;
		double advance32 = 0.0;
		double advance64 = 0.0;

		double advance128 = 0.0;

		// The backward walk starts at the newest node. It stops at the head, at any node whose
		// time is not earlier (a time-base reset), or once the 128-tick window is filled. Each
		// window uses the first node at least that many ticks older.
		if (logSize > 1) {

			EnemySnapshot newestSnapshot = this.latestEntry;
			EnemySnapshot oldestScannedSnapshot = this.latestEntry;
			long latestTime = newestSnapshot.time;

			int lastIterations = 0;
			double scanWindow = 2;

			int difference = 128;

			double temp = 0.0;

			// walk back through the log and measure how far the enemy has
			// advanced along its heading over 2, 4, ... 128 ticks
			while (oldestScannedSnapshot.previous != null

					&& (oldestScannedSnapshot = oldestScannedSnapshot.previous).time < latestTime
					&& lastIterations < difference) {

				// Nodes closer than the current window are passed over; the walk continues to
				// older ones.
				if (latestTime - oldestScannedSnapshot.time < scanWindow) {
					continue;
				}

				// dist * cos(angle) is the displacement projected onto the current heading. The
				// atan2 term turns the x,y offset into a compass bearing. The window/gap ratio
				// scales it down when the chosen node is older than the window. Moving 10 px
				// straight ahead in exactly 2 ticks gives 10, clamped to [-3, 16] and mapped to
				// 13/19, about 0.68.
				if (scanWindow == 2) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					temp = Math.min(16, Math.max(-3, hitSpeed * dist));

					temp = (temp + 3) / 19;

					advance2 = temp;

					lastIterations = 2;
					// Each window runs once, then the next window takes over for older nodes.
					scanWindow = 4;

				} else if (scanWindow == 4) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Clamped to [-10, 32], then divided by the span of 42 to land in [0, 1].
					temp = Math.min(32, Math.max(-10, hitSpeed * dist));

					temp = (temp + 10) / 42;

					advance4 = temp;

					lastIterations = 4;
					scanWindow = 8;

				} else if (scanWindow == 8) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Range [-36, 64], span 100.
					temp = Math.min(64, Math.max(-36, hitSpeed * dist));

					temp = (temp + 36) / 100;

					advance8 = temp;

					lastIterations = 8;
					scanWindow = 16;

				} else if (scanWindow == 16) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Range [-100, 128], span 228.
					temp = Math.min(128, Math.max(-100, hitSpeed * dist));

					temp = (temp + 100) / 228;

					advance16 = temp;

					lastIterations = 16;
					scanWindow = 32;

				} else if (scanWindow == 32) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Range [-228, 256], span 484.
					temp = Math.min(256, Math.max(-228, hitSpeed * dist));

					temp = (temp + 228) / 484;

					advance32 = temp;

					lastIterations = 32;
					scanWindow = 64;

				} else if (scanWindow == 64) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Range [-484, 512], span 996.
					temp = Math.min(512, Math.max(-484, hitSpeed * dist));

					temp = (temp + 484) / 996;

					advance64 = temp;

					lastIterations = 64;
					scanWindow = 128;

				} else if (scanWindow == 128) {
					double dist = Math.sqrt(square(oldestScannedSnapshot.x
							- snapshot.x)
							+ square(oldestScannedSnapshot.y - snapshot.y));

					double angle = halfPi
							- Math.atan2(snapshot.y
									- oldestScannedSnapshot.y, snapshot.x
									- oldestScannedSnapshot.x)
							- Math.toRadians(snapshot.heading);

					double hitSpeed = scanWindow
							/ (latestTime - oldestScannedSnapshot.time)
							* Math.cos(angle);

					// Range [-996, 1024], span 2020.
					temp = Math.min(1024, Math.max(-996, hitSpeed * dist));

					temp = (temp + 996) / 2020;

					advance128 = temp;

					lastIterations = 128;
					// Setting lastIterations to 128 ends the loop, and window 0 matches no branch.
					scanWindow = 0;

				}
			}

		}

		int index = 0;

		features[index++] = distanceForSet; // normalized distance
		features[index++] = bearingFactor;
		features[index++] = Math.abs(evtVelocity / 8);
		features[index++] = advance2;
		features[index++] = advance4;
		features[index++] = advance8;
		features[index++] = closestWallNorm;
		features[index++] = farWallNorm;
		features[index++] = timeSinceChange;
		features[index++] = (evtDirection + 1) / 2;
		features[index++] = advance16;
		features[index++] = advance32;
		features[index++] = advance64;
		features[index++] = advance128;

		// The primary tree sees only the first 10 features, up to the direction flag; the four
		// long windows go only to the secondary tree.
		double[] primaryFeatures = new double[featureCount - 4];

		for (int i = 0; i < featureCount - 4; i++)
			primaryFeatures[i] = features[i];

		// The snapshot is the payload, so a search hit leads straight to a log node and its later
		// history.
		Cluster.Point primaryPoint = new Cluster.Point(snapshot,
				primaryFeatures);
		// Cloned because features is overwritten on the next scan.
		Cluster.Point secondaryPoint = new Cluster.Point(snapshot,
				features.clone());

		primaryQueue.add(primaryPoint);
		secondaryQueue.add(secondaryPoint);

		// the newest points wait in the queues, so the trees only hold
		// snapshots that have later history to simulate against
		while (primaryQueue.size() > maxQueueSize)
			primaryTree.add((Cluster.Point) primaryQueue.poll());

		while (secondaryQueue.size() > maxQueueSize)
			secondaryTree.add((Cluster.Point) secondaryQueue.poll());

		previousTime = currentTime;
	}

	public void reset() {
	}

	/**
	 * Returns an absolute angle in degrees from (targetX, targetY) toward the enemy's predicted
	 * spot, or 10000 when there is no log or no usable match. Each tree's neighbours are replayed
	 * with simulateWave. The offset that the most other matches fall within tolerance of wins. On
	 * the tick before the gun cools it also records a Wave holding both trees' answers.
	 */
	public double predictAngle(double targetX, double targetY) {
		if (latestEntry == null)
			return 10000;

		double guessAngle, bestWeight;

		double baseAngle = Trig.absoluteBearing(targetX, targetY,
				latestEntry.x, latestEntry.y);

		int size = searchSize;

		int i, pushIndex;

		// Copied so the search key does not change if features is rewritten.
		double[] testFeatures = features.clone();

		double[] filteredFeatures = new double[featureCount - 4];

		for (i = 0; i < featureCount - 4; i++) {
			filteredFeatures[i] = testFeatures[i];
		}

		Cluster primaryResult = primaryTree.findNearest(filteredFeatures, size,
				weights);

		// allocate arrays to hold the results
		int pointCount = primaryResult.size();
		EnemySnapshot[] resultPoint = new EnemySnapshot[pointCount];
		double[] distances = new double[pointCount];

		// pop all the points off the cluster contents stack and store them
		for (i = pointCount - 1; i >= 0; i--) {
			// Filled from the end, so the array holds the matches in reverse pop order.
			Cluster.Point temp = primaryResult.pop();

			distances[i] = temp.distance;
			resultPoint[i] = (EnemySnapshot) temp.data;
		}

		// allocate arrays to hold the results, but instead of making columns
		// -- offset, weight, range, rawWeight
		// we're gonna make rows of pushes -- one row for each push
		double[][] pushes = new double[pointCount][4];

		// start with a really high default value so a minimum value will
		// be obvious
		for (i = 0; i < pointCount; i++)
			pushes[i][0] = 1000.0;

		// Each row is one usable match: offset, tolerance, accumulated votes and its own vote of
		// 1.
		pushIndex = 0;
		EnemySnapshot enemySnapshot;

		bestWeight = 0.0;

		int bestIndex = 0;

		for (i = 0; i < pointCount && pushIndex < maxMatches; i++) {
			enemySnapshot = resultPoint[i];

			// Values of 1000 or more, including the infinity for no history or an off-field
			// landing, skip the match.
			if ((guessAngle = simulateWave(enemySnapshot, targetX,
					targetY, false)) < 1000) {

				pushes[pushIndex][0] = Trig
						.normalRelativeAngle(guessAngle - baseAngle);

				// assume range and bestWeight
				pushes[pushIndex][1] = this.escapeAngle;
				pushes[pushIndex][2] = 1;
				pushes[pushIndex][3] = 1;

				// Each new match trades votes with every earlier one. An earlier push gains a vote
				// when it lies within the new push's tolerance, and the new one gains a vote when
				// it lies within the earlier one's. For offsets 5, 6 and 20 with tolerance 3, push
				// 0 reaches 2 votes first. Push 1's tie does not replace it, so 5 wins. With one
				// match, bestIndex stays 0.
				for (int k = 0; k < pushIndex; k++) {
					// ignore ranges and offsets currently outlawed
					if (!(pushes[k][0] < 1000))
						continue;

					if (Math.abs(pushes[k][0] - pushes[pushIndex][0]) < this.escapeAngle) {
						pushes[k][2] += pushes[pushIndex][3];

						if (pushes[k][2] > bestWeight) {
							bestWeight = pushes[k][2];
							bestIndex = k;
						}

					}

					if (Math.abs(pushes[pushIndex][0] - pushes[k][0]) < pushes[k][1]) {
						pushes[pushIndex][2] += pushes[k][3];

						if (pushes[pushIndex][2] > bestWeight) {
							bestWeight = pushes[pushIndex][2];
							bestIndex = pushIndex;
						}

					}
				}

				pushIndex++;

			}

		}

		// No usable match leaves the sentinel.
		if (pushIndex == 0) {
			primaryError = 10000;

		} else {
			primaryError = pushes[bestIndex][0];
		}

		// The same vote run over the secondary tree with all 14 features.
		if (useSecondary) {
			size = secondarySearchSize;

			Cluster secondaryResult = secondaryTree.findNearest(testFeatures, size,
					weights);

			// allocate arrays to hold the results
			pointCount = secondaryResult.size();
			resultPoint = new EnemySnapshot[pointCount];
			distances = new double[pointCount];

			// pop all the points off the cluster contents stack and store them
			for (i = pointCount - 1; i >= 0; i--) {
				Cluster.Point temp = secondaryResult.pop();

				distances[i] = temp.distance;
				resultPoint[i] = (EnemySnapshot) temp.data;

			}

			// allocate arrays to hold the results, but instead of making
			// columns
			// -- offset, weight, range, rawWeight
			// we're gonna make rows of pushes -- one row for each push
			pushes = new double[pointCount][4];

			// start with a really high default value so a minimum value will
			// be obvious
			for (i = 0; i < pointCount; i++)
				pushes[i][0] = 1000.0;

			pushIndex = 0;

			bestWeight = 0.0;

			bestIndex = 0;

			for (i = 0; i < pointCount && pushIndex < secondaryMaxMatches; i++) {
				enemySnapshot = resultPoint[i];

				if ((guessAngle = simulateWave(enemySnapshot, targetX,
						targetY, false)) < 1000) {

					pushes[pushIndex][0] = Trig
							.normalRelativeAngle(guessAngle - baseAngle);

					// assume range and bestWeight
					pushes[pushIndex][1] = this.escapeAngle;
					pushes[pushIndex][2] = 1;
					pushes[pushIndex][3] = 1;

					for (int k = 0; k < pushIndex; k++) {
						// ignore ranges and offsets currently outlawed
						if (!(pushes[k][0] < 1000))
							continue;

						if (Math.abs(pushes[k][0] - pushes[pushIndex][0]) < this.escapeAngle) {
							pushes[k][2] += pushes[pushIndex][3];

							if (pushes[k][2] > bestWeight) {
								bestWeight = pushes[k][2];
								bestIndex = k;
							}

						}

						if (Math.abs(pushes[pushIndex][0] - pushes[k][0]) < pushes[k][1]) {
							pushes[pushIndex][2] += pushes[k][3];

							if (pushes[pushIndex][2] > bestWeight) {
								bestWeight = pushes[pushIndex][2];
								bestIndex = pushIndex;
							}

						}
					}

					pushIndex++;

				}

			}

			if (pushIndex == 0) {
				secondaryError = 10000;

			} else {
				secondaryError = pushes[bestIndex][0];
			}
		}

		// Counted and reported as out of range when both trees fail.
		if (primaryError > 9999 && secondaryError > 9999) {
			outOfRangeCount++;
			return 10000;
		}

		// The primary is used unless the secondary has an answer and either has scored more hits
		// or the primary had none.
		boolean usePrimary = !useSecondary || secondaryError > 9999
				|| !((secondaryHits > primaryHits) || (primaryError > 9999));

		// Tally of which tree supplied the returned answer.
		if (usePrimary)
			primaryShots++;
		else
			secondaryShots++;

		// True only on the tick when heat is positive but will be gone after one more cooling
		// step. The wave stores both answers, so each is scored whichever one was used.
		if (robot.getGunHeat() <= robot.getGunCoolingRate()
				&& robot.getGunHeat() > 0) {
			Wave wave = new Wave(robot.getTime(), bulletPower, targetX,
					targetY, baseAngle + primaryError, baseAngle
							+ secondaryError);

			waves.add(wave);

			// Gives the wave a snapshot on which to store a guess factor when an answer was
			// missing.
			wave.sourceSnapshot = this.latestEntry;

			latestEntry.isFired = true;

		}

		return baseAngle
				+ (usePrimary ? primaryError : secondaryError);

	}

	/**
	 * Replays the enemy's logged movement after a matched snapshot against a virtual shooter. The
	 * shooter is placed relative to that snapshot in the same relative geometry as now, rotated by
	 * the heading difference. The bullet radius grows by its speed once per later log node, not
	 * per tick. When it first covers the replayed enemy, that bearing is rotated back and
	 * projected from (targetX, targetY). The result is infinity if history runs out or the
	 * projected point leaves the field.
	 */
	private double simulateWave(EnemySnapshot enemySnapshot, double targetX,
			double targetY, boolean reverse) {
		// initialization
		this.escapeAngle = 0;

		EnemySnapshot testPoint = enemySnapshot;

		double bulletPush = 20.0 - 3.0 * this.bulletPower;

		double myDistance = Trig.distance(latestEntry.x, latestEntry.y,
				targetX, targetY);

		double traveled = 0.0;

		double baseAngle = Trig.absoluteBearing(latestEntry.x, latestEntry.y,
				targetX, targetY), guessAngle; // the angle to simulate

		double backAngle = baseAngle + 180;

		double startAngle = enemySnapshot.heading - latestEntry.heading;

		// if we're dealing with simulations based on a reverse direction
		if (reverse)
			startAngle += 180;

		double x = enemySnapshot.x + myDistance
				* Trig.sin(baseAngle + startAngle);
		double y = enemySnapshot.y + myDistance
				* Trig.cos(baseAngle + startAngle);

		double oldDistance;
		// Added once before the loop and again on each step, so the first test uses twice the
		// speed: 22 px at power 3.
		traveled += bulletPush;

		// this loop waits until the bullet reaches the enemy
		while (true) {
			testPoint = testPoint.next;

			// ran out of later history
			if (testPoint == null || testPoint.time < enemySnapshot.time)
				return Double.POSITIVE_INFINITY;

			traveled += bulletPush;

			// Compares squared distances so no square root is needed until a hit.
			if (square(traveled) < (oldDistance = Trig.distanceSq(x, y,
					testPoint.x, testPoint.y)))
				continue;

			// the bullet reached this enemy snapshot, just get the angle
			oldDistance = Math.sqrt(oldDistance);
			guessAngle = Trig.absoluteBearing(x, y, testPoint.x, testPoint.y);
			guessAngle = guessAngle - startAngle;

			// if we're simulating based on a reverse direction, mirror the
			// angle around the back bearing
			if (reverse) {
				// Reflects the angle across the back bearing: 2*back - angle.
				guessAngle = 2 * backAngle - guessAngle;
			}

			x = targetX + oldDistance * Trig.sin(guessAngle);
			y = targetY + oldDistance * Trig.cos(guessAngle);

			// wallMargin (18 px) is half a robot's 36 px width: the projected enemy center must stay
			// that far inside the walls.
			if (x < wallMargin || x > fieldWidth - wallMargin || y < wallMargin
					|| y > fieldHeight - wallMargin)
				return Double.POSITIVE_INFINITY;

			// A match's tolerance shrinks with the distance at which the bullet met the replayed
			// enemy.
			this.escapeAngle = Math.toDegrees(hitRadius / oldDistance);

			// Java's % keeps the sign, so the result lies in (-360, 360).
			return (guessAngle % 360);

		}

	}

	/**
	 * Builds an angle from a stored guess factor instead of a replay. Snapshots still carrying the
	 * initial 404 return 10000. Otherwise the bearing to the enemy is shifted by factor * asin(8 /
	 * speed) * latest direction. At speed 11 with factor 0.3 and direction -1, that is about -14
	 * degrees.
	 */
	private double estimateHitAngle(EnemySnapshot enemySnapshot,
			double targetX, double targetY) {
		if (enemySnapshot.guessFactor > 400)
			return 10000;

		this.escapeAngle = 0;

		double bulletPush = 20.0 - 3.0 * this.bulletPower;

		double myDistance = Trig.distance(latestEntry.x, latestEntry.y,
				targetX, targetY);

		double hitAngle = Trig.absoluteBearing(latestEntry.x, latestEntry.y,
				targetX, targetY)
				+ 180
				+ Math.toDegrees(Math.asin(8 / bulletPush))
				* enemySnapshot.guessFactor * latestEntry.direction;

		this.escapeAngle = Math.toDegrees(hitRadius / myDistance);

		return (hitAngle % 360);
	}

	/**
	 * Draws each pending wave as two rays of its current radius: bright red for the primary answer
	 * and dark red for the secondary.
	 */
	public void paint(Graphics2D g) {
		g.setColor(Color.RED);

		Iterator waveIt = waves.iterator();

		while (waveIt.hasNext()) {
			Wave wave = (Wave) waveIt.next();
			g.setColor(Color.RED);

			double radius = (this.robot.getTime() - wave.fireTime - 1)
					* wave.speed;

			g.setColor(Color.RED);

			g.drawLine((int) wave.originX, (int) wave.originY,
					(int) (wave.originX + Trig.sin(wave.angle1) * radius),
					(int) (wave.originY + Trig.cos(wave.angle1) * radius));

			g.setColor(Color.RED.darker().darker());

			g.drawLine((int) wave.originX, (int) wave.originY,
					(int) (wave.originX + Trig.sin(wave.angle2) * radius),
					(int) (wave.originY + Trig.cos(wave.angle2) * radius));

		}

	}

	/**
	 * Shannon entropy in bits of v after dividing by its sum. Zero entries are skipped as 0·log 0
	 * = 0, so all zeros gives 0. For [2, 1, 1]: 0.5·1 + 2·0.25·2 = 1.5 bits.
	 */
	public static final double entropy(double[] v) {
		double h = 0.0;
		double total = 0.0;

		for (int i = 0; i < v.length; i++)
			total += v[i];

		for (int i = 0; i < v.length; i++) {
			if (v[i] == 0) {
				continue;
			}
			h += -v[i] / total * Math.log(v[i] / total) / Math.log(2);
		}

		return h;
	}

	public static final double log2(int number) {
		return Math.log(number) / Math.log(2);
	}

	/**
	 * One log node. direction is ±1 relative to our line of sight, guessFactor keeps 404 until a
	 * wave sets it, and isFired marks a node that started a wave.
	 */
	private final class EnemySnapshot {
		public double x, y, heading, direction, guessFactor;

		public long time;

		public boolean isFired = false;

		public EnemySnapshot previous;
		public EnemySnapshot next;

		public EnemySnapshot(double x, double y, double heading, long time) {
			// 404 acts as a no-factor marker, above the 400 threshold checked in estimateHitAngle.
			this.guessFactor = 404;
			this.x = x;
			this.y = y;
			this.heading = heading;
			this.time = time;
		}
	}

	private final class Wave {
		public long fireTime;
		public double power;
		public double speed;

		public double originX, originY;
		/**
		 * Absolute degrees: angle1 from the primary tree, angle2 from the secondary.
		 */
		public double angle1;
		public double angle2;

		public EnemySnapshot sourceSnapshot;

		public boolean active = true;

		public Wave(long fireTime, double power, double originX,
				double originY, double angle1, double angle2) {
			this.power = power;
			// Bullet speed 20 - 3*power; power 3 gives 11.
			this.speed = 20 - 3 * this.power;

			this.fireTime = fireTime;
			this.originX = originX;
			this.originY = originY;
			this.angle1 = angle1;
			this.angle2 = angle2;

		}

	}

	private final static double square(final double value) {
		return value * value;
	}

	/**
	 * Smallest clockwise or counter-clockwise turn, in radians and chosen by dir, at which a
	 * bullet of the given reach meets any of the four fixed walls measured from the robot.
	 */
	double minWallAngle(double bulletDistance, double baseAngle, int dir) {
		return Math
				.min(Math.min(
						Math.min(
								wallAngle(topWall - robot.getY(),
										bulletDistance, baseAngle - halfPi, dir),
								wallAngle(rightWall - robot.getX(),
										bulletDistance, baseAngle + Math.PI, dir)),
						wallAngle(robot.getY() - bottomWall, bulletDistance,
								baseAngle + halfPi, dir)), wallAngle(robot.getX()
						- leftWall, bulletDistance, baseAngle, dir));
	}

	/**
	 * Returns infinity when the wall is beyond reach. Otherwise acos(-dir·d/b) gives the angle at
	 * which the reach crosses the wall line. With d = 100, b = 200 and dir 1: acos(-0.5) + pi/2 ≈
	 * 3.67, minus baseAngle, then wrapped.
	 */
	double wallAngle(double distance, double bulletDistance, double baseAngle,
			int dir) {
		if (bulletDistance <= distance)
			return Double.POSITIVE_INFINITY;

		return wrapTwoPi(dir
				* (Math.acos(-dir * distance / bulletDistance) + dir * halfPi - baseAngle));
	}

	/**
	 * Adds 2pi until non-negative, then reduces mod 2pi; -1 becomes about 5.28.
	 */
	private final static double wrapTwoPi(double a) {
		while (a < 0) {
			a += Math.PI * 2;
		}
		return a % (Math.PI * 2);
	}

	/**
	 * Divides by log2 of the length, so a uniform array scores 1.
	 */
	public static final double normalizedEntropy(double v[]) {
		return entropy(v) / log2(v.length);
	}

}
