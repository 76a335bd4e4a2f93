import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the one game that main() would start: item data is static, so every test shares it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JplatTest {

	static Jplat Game;

	@BeforeAll
	static void startGame() {
		JFrame Frame = new JFrame("JPlat");
		Game = new Jplat();
		Game.setSize(Jplat.ScreenWidth, Jplat.ScreenHeight + 30);
		Frame.add(Game);
		Frame.pack();
		Frame.setSize(Jplat.ScreenWidth, Jplat.ScreenHeight + 30);
		Frame.setVisible(true);
		Game.init();
		Game.start();
		// Under Xvfb the pointer may start inside the window, which opens the menu.
		Game.GameMode = Game.GAME;
	}

	/** The slot of a live item by name, or -1. */
	static int find(String Name) {
		for (int i = 0; i < Jplat.Idx; ++i)
			if (Jplat.I_Type[i] != 'X' && Name.equals(Jplat.I_Names[i])) return i;
		return -1;
	}

	@Test
	@Order(1)
	void startCompilesScreenOne() {
		assertEquals(0, Game.ErrCnt);
		assertTrue(Jplat.ManId >= 0);
		assertEquals(find("man"), Jplat.ManId);
		assertEquals('M', Jplat.I_Type[Jplat.ManId]);
		int Exit = find("exit");
		assertEquals(595, Jplat.I_Xpos[Exit]);
		assertEquals(210, Jplat.I_Ypos[Exit]);
		assertEquals("Climb to the exit", Jplat.I_Str[find("screen")]);
	}
}
