/*
 * Runs a three-round battle of SurfingBot against SpinBot in the real engine, with target/ as the
 * engine's home. Before the battle it empties the bot's data folder and seeds two score files. A
 * listener gathers the bot's results and its console output each turn. Afterwards the test checks
 * that the bot's bullets did damage, that its output contains "Log size=", and that exactly one
 * score file remains, named with three digits below 200 and written during this run.
 */
package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/** One battle in the real engine, with the robots folder that the build prepares under target/. */
public class SurfingBotIT {
	@Test
	public void aimsHitsAndKeepsTheScoreAcrossBattles() throws Exception {
		File home = new File("target").getAbsoluteFile();
		File data = new File(home, "robots/.data/targeting/SurfingBot.data");
		// The folder must exist before listFiles, which returns null for a missing folder.
		data.mkdirs();
		for (File old : data.listFiles())
			old.delete();
		new File(data, "surfing.042").createNewFile();
		new File(data, "surfing.107").createNewFile();
		// Rounded down to whole seconds, so a file system that stores modification times in
		// seconds can't fail the last check.
		long start = System.currentTimeMillis() / 1000 * 1000;

		final List<BattleResults> results = new ArrayList<BattleResults>();
		final StringBuilder console = new StringBuilder();
		RobocodeEngine engine = new RobocodeEngine(home);
		engine.addBattleListener(new BattleAdaptor() {
			public void onBattleCompleted(BattleCompletedEvent event) {
				// Matched by prefix, since the engine's name for the robot may carry more after
				// the class name.
				for (BattleResults result : event.getIndexedResults())
					if (result.getTeamLeaderName().startsWith("targeting.SurfingBot"))
						results.add(result);
			}

			public void onTurnEnded(TurnEndedEvent event) {
				for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots())
					if (robot.getName().startsWith("targeting.SurfingBot"))
						console.append(robot.getOutputStreamSnapshot());
			}
		});
		// With true, runBattle waits for the battle to finish, so results and console are filled
		// before the checks.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("targeting.SurfingBot,sample.SpinBot")), true);
		engine.close();

		assertTrue(results.get(0).getBulletDamage() > 0);
		assertTrue(console.toString().contains("Log size="));
		File[] left = data.listFiles();
		assertEquals(1, left.length);
		// The pattern allows 000 to 199.
		assertTrue(left[0].getName().matches("surfing\\.[01]\\d\\d"));
		assertTrue(left[0].lastModified() >= start);
	}
}
