import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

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

	/** Compiles Prog from screen 1 as Edit's Done does, with play held still meanwhile. */
	static void compile(String Prog) {
		Game.GameMode = Game.EDITING;
		Jplat.ScreenReq = 0;
		Jplat.Program = Prog;
		Game.initLang();
		Game.GameMode = Game.GAME;
	}

	/** The slot of the N-th item that the program itself adds. */
	static int item(int N) {
		return Jplat.UserDefs + N;
	}

	/** Waits up to 10 seconds of play for Cond. */
	static void waitFor(String What, BooleanSupplier Cond) throws InterruptedException {
		long End = System.currentTimeMillis() + 10000;
		while (!Cond.getAsBoolean() && System.currentTimeMillis() < End) Thread.sleep(5);
		assertTrue(Cond.getAsBoolean(), What);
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

	@Test
	void moveZeroGoesToTheScreenEdge() throws InterruptedException {
		String Prog = "box 640 by 20 at 0, 20 action stand\nman at 10, 80\n" +
				"box 20 by 20 at 300, 300 move left 0 then end\n" +
				"box 20 by 20 at 300, 200 move down 0 then end\n";
		compile(Prog);
		waitFor("the boxes move left and down", () -> Jplat.I_Xpos[item(1)] < 290 &&
				Jplat.I_Ypos[item(2)] < 190 && Jplat.I_Type[item(1)] == 'B' &&
				Jplat.I_Type[item(2)] == 'B');
		compile(Prog.replace("end", "reverse"));
		assertEquals(0, Game.ErrCnt);
	}
}
