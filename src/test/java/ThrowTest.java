/*
 * Rolls a ball in a fresh physics world and checks which pins fall and what the ball's recorded
 * path looks like. The roll helper resets the round with a mask of pins already down, aims, then
 * calls simulate(1000) until the world reports finished, failing if 1000 calls are not enough.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A throw in the physics world: Match(3) with the settings Body(33) and the recorder Body(2). */
public class ThrowTest {
	private static final int MIDDLE = 32768;

	private static Match roll(int from, int strength, int aim, short down) {
		Match world = new Match(3);
		world.resetRound(from, down);
		world.aimAt(from, strength, aim, 0);
		for (int i = 0; i < 1000 && !world.finished; i++) {
			world.simulate(1000);
		}
		assertTrue("the throw ends", world.finished);
		return world;
	}

	@Test
	public void straightAtTheHeadPinKnocksPinsDown() {
		Match world = roll(MIDDLE, MIDDLE, MIDDLE, (short) 0);
		assertTrue("the head pin falls", Body.isBitSet(world.knockedOutMask(), 0));
		assertTrue("the recorder saw the ball meet the pins", world.stage.impact > 0);
	}

	@Test
	public void gutterBallKnocksNone() {
		assertEquals(0, roll(MIDDLE, MIDDLE, -20000, (short) 0).knockedOutMask());
	}

	@Test
	public void pinsAlreadyDownStayDownAndTheRestStand() {
		// 1023 with bit 6 cleared is 959: every pin but the seventh starts down, and a gutter ball
		// must leave that mask unchanged.
		short leftOver = (short) (1023 & ~(1 << 6));
		assertEquals(leftOver, roll(MIDDLE, MIDDLE, -20000, leftOver).knockedOutMask());
	}

	@Test
	public void theRecorderGivesBackTheBallsPath() {
		Match world = roll(MIDDLE, MIDDLE, MIDDLE, (short) 0);
		Body recorder = world.stage;
		SceneNode early = new SceneNode(1);
		SceneNode late = new SceneNode(1);
		SceneNode rotation = new SceneNode(3);
		recorder.sample((byte) 0, 100, early, rotation);
		recorder.sample((byte) 0, 1500, late, rotation);
		assertTrue("the ball rolls towards the pins", late.posZ < early.posZ);
		// A time past the end of the recording maps to the recorder's last frame, limit.
		assertEquals(recorder.limit, recorder.frameAt(100000));
		assertNotEquals(0, rotation.posZ | rotation.posX | rotation.posY | rotation.counter);
	}
}
