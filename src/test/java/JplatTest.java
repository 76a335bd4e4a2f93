/*
 * Drives one Jplat panel in a visible JFrame through JUnit tests that run in the order their
 * @Order annotations set and share the game's static item arrays and program text. Each test
 * rebuilds the world through compile(), which puts play in EDITING and waits for the play thread
 * Game.t to start a timed wait before it writes ScreenReq and Program and calls initLang. Keys and
 * mouse clicks reach the listener methods directly. Menu clicks run on their own thread, because
 * the dialogs they open are modal. A global AWT listener records each dialog shown so dialog() and
 * press() can find and close it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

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
	/**
	 * Written by the AWT listener on the event thread and polled from test threads, hence
	 * volatile.
	 */
	static volatile JDialog Shown;
	/**
	 * A 640-wide standable box at height 20 that most programs start with, so the man has ground
	 * to stand on.
	 */
	static final String Floor = "box 640 by 20 at 0, 20 action stand\n";

	@BeforeAll
	static void startGame() {
		JFrame Frame = new JFrame("JPlat");
		Game = new Jplat();
		Game.setSize(Jplat.ScreenWidth, Jplat.ScreenHeight + 30);
		Frame.add(Game);
		Frame.pack();
		Frame.setSize(Jplat.ScreenWidth, Jplat.ScreenHeight + 30);
		Frame.setVisible(true);
		// Catches COMPONENT_SHOWN for any JDialog in the process; clickMenu clears Shown before
		// each click so dialog() sees only the new one.
		Toolkit.getDefaultToolkit().addAWTEventListener(E -> {
			if (E.getID() == ComponentEvent.COMPONENT_SHOWN && E.getSource() instanceof JDialog)
				Shown = (JDialog) E.getSource();
		}, AWTEvent.COMPONENT_EVENT_MASK);
		// init() then start() launch the play thread Game.t that atRunSleep watches.
		Game.init();
		Game.start();
		// Under Xvfb the pointer may start inside the window, which opens the menu.
		Game.GameMode = Game.GAME;
	}

	/**
	 * Waits, for 10 seconds at most, until run() begins to wait between two passes, so that no
	 * pass, which may reach an exit and raise ScreenReq, falls between what a test sets and the
	 * compile that reads it.
	 */
	static void atRunSleep() {
		// Both loops share one 10-second deadline and neither fails the test on timeout. If the
		// thread is already waiting, the first loop lets that wait end, so the second catches the
		// start of a fresh wait rather than the tail of one about to finish.
		long End = System.currentTimeMillis() + 10000;
		while (Game.t.getState() == Thread.State.TIMED_WAITING && System.currentTimeMillis() < End)
			Thread.onSpinWait();
		while (Game.t.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < End)
			Thread.onSpinWait();
	}

	/** Compiles Prog from screen 1 as Edit's Done does, with play held still meanwhile. */
	static void compile(String Prog) {
		// Mode goes to EDITING before the wait so the next pass sees it. ScreenReq is set to 0 so
		// initLang builds screen 1, and GAME is restored only after the compile.
		Game.GameMode = Game.EDITING;
		atRunSleep();
		Jplat.ScreenReq = 0;
		Jplat.Program = Prog;
		Game.initLang();
		Game.GameMode = Game.GAME;
	}

	/** The message of the error that compiling Prog records, or null. */
	static String error(String Prog) {
		compile(Prog);
		return Game.ErrCnt > 0 ? Jplat.Errors[1] : null;
	}

	/** The slot of the N-th item that the program itself adds. */
	static int item(int N) {
		// Slots below UserDefs belong to items the game itself defines, so item(0) is the first
		// item the program adds.
		return Jplat.UserDefs + N;
	}

	/** The slot of a live item by name, or -1. */
	static int find(String Name) {
		// Only slots below Idx are scanned and type 'X' slots are skipped; the first live match
		// wins.
		for (int i = 0; i < Jplat.Idx; ++i)
			if (Jplat.I_Type[i] != 'X' && Name.equals(Jplat.I_Names[i])) return i;
		return -1;
	}

	static String str(String Name) {
		int i = find(Name);
		return i < 0 ? null : Jplat.I_Str[i];
	}

	static int num(String Name) {
		// An unknown name gives find's -1, so the array read throws and the test fails there.
		return Jplat.I_Num[find(Name)];
	}

	/** The man's x, or -1 while run() compiles the screen again. */
	static int manX() {
		// ManId is read once so the sign check and the array index use the same value if run()
		// changes it meanwhile.
		int Man = Jplat.ManId;
		return Man < 0 ? -1 : Jplat.I_Xpos[Man];
	}

	static int manY() {
		int Man = Jplat.ManId;
		return Man < 0 ? -1 : Jplat.I_Ypos[Man];
	}

	static void key(int Code, boolean Down) {
		// The listener is called on the test thread rather than through the event queue, so its
		// effect is in place when key() returns; walkStopsAtAStandableBox asserts ManXd right
		// after a release.
		KeyEvent E = new KeyEvent(Game, Down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, Code, KeyEvent.CHAR_UNDEFINED);
		if (Down) Game.keyPressed(E);
		else Game.keyReleased(E);
	}

	static MouseEvent mouse(int Id, int X, int Y) {
		return new MouseEvent(Game, Id, System.currentTimeMillis(), 0, X, Y, 1, false);
	}

	/** Clicks X, Y on the menu from another thread, since a dialog it opens is modal. */
	static Thread clickMenu(int X, int Y) {
		// BUTTONS mode makes mouseClicked treat X, Y as a menu click.
		Game.GameMode = Game.BUTTONS;
		Shown = null;
		Thread Click = new Thread(() -> {
			atRunSleep();
			// mouseClicked returns only once a modal dialog it opened closes, so the caller joins
			// this thread after pressing a button.
			Game.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, X, Y));
		});
		Click.start();
		return Click;
	}

	/** Waits up to 10 seconds of play for Cond. */
	static void waitFor(String What, BooleanSupplier Cond) throws InterruptedException {
		long End = System.currentTimeMillis() + 10000;
		while (!Cond.getAsBoolean() && System.currentTimeMillis() < End) Thread.sleep(5);
		// Cond is checked once more after the deadline, so a condition met at the last moment
		// still passes; What is the failure message.
		assertTrue(Cond.getAsBoolean(), What);
	}

	/**
	 * The dialog that the last click opened, once its shown event has been handled: until then
	 * JOptionPane would take back a button pressed.
	 */
	static JDialog dialog(String Title) throws InterruptedException {
		waitFor(Title + " dialog", () -> Shown != null && Title.equals(Shown.getTitle()));
		return Shown;
	}

	/** The first component of Kind inside In, a button only when its text is Text. */
	static <T extends Component> T part(Container In, Class<T> Kind, String Text) {
		for (Component C : In.getComponents()) {
			// The cast to AbstractButton happens only when Text is given, so a Text must come with
			// a button Kind. The search is depth-first, a container before its children.
			if (Kind.isInstance(C) && (Text == null || Text.equals(((AbstractButton) C).getText())))
				return Kind.cast(C);
			T Found = C instanceof Container ? part((Container) C, Kind, Text) : null;
			if (Found != null) return Found;
		}
		return null;
	}

	static void press(JDialog Dialog, String Button, Thread Click) throws Exception {
		atRunSleep();
		// The button is clicked on the event thread through invokeAndWait, after play has settled
		// into a wait.
		SwingUtilities.invokeAndWait(() -> part(Dialog, AbstractButton.class, Button).doClick());
		Click.join(10000);
		// Fails if the menu thread has not finished within 10 seconds or the dialog still shows.
		assertFalse(Click.isAlive() || Dialog.isShowing());
	}

	@Test
	@Order(1)
	void startCompilesScreenOne() {
		// After @BeforeAll the built-in program has compiled with no error and placed the man and
		// the exit of screen 1.
		assertEquals(0, Game.ErrCnt);
		assertTrue(Jplat.ManId >= 0);
		assertEquals(find("man"), Jplat.ManId);
		assertEquals('M', Jplat.I_Type[Jplat.ManId]);
		int Exit = find("exit");
		assertEquals(595, Jplat.I_Xpos[Exit]);
		assertEquals(210, Jplat.I_Ypos[Exit]);
		assertEquals("Climb to the exit", str("screen"));
	}

	@Test
	void walkStopsAtAStandableBox() throws InterruptedException {
		// The box stands at x 300, 20 wide; the man starts at 200 and must stop at x 260 with no
		// sideways speed left.
		compile(Floor + "box 20 by 100 at 300, 120 action stand\nman at 200, 80\n");
		key(KeyEvent.VK_RIGHT, true);
		waitFor("Right walks him to the box", () -> manX() == 260 && Jplat.ManXd == 0);
		key(KeyEvent.VK_RIGHT, false);
		key(KeyEvent.VK_A, true);
		waitFor("A walks him left", () -> manX() < 240);
		key(KeyEvent.VK_A, false);
		key(KeyEvent.VK_LEFT, true);
		// Space is pressed while Left is held, then Left is released, to check that the walk still
		// stops.
		key(KeyEvent.VK_SPACE, true);
		key(KeyEvent.VK_LEFT, false);
		assertEquals(0, Jplat.ManXd, "releasing Left while Space is held stops the walk");
		key(KeyEvent.VK_SPACE, false);
	}

	@Test
	void jumpCrouchesRisesAndLands() throws InterruptedException {
		compile(Floor + "man at 200, 80\n");
		key(KeyEvent.VK_SPACE, true);
		// Space first crouches him, then lifts him above 150 before he falls back to the floor at
		// 80.
		waitFor("he crouches", () -> Jplat.ManAction == Jplat.CROUCH);
		waitFor("he rises", () -> manY() > 150);
		key(KeyEvent.VK_SPACE, false);
		waitFor("he lands on the floor", () -> manY() == 80 && Jplat.I_Yd[Jplat.ManId] == 0);
	}

	@Test
	void climbUpAndDown() throws InterruptedException {
		// A 200-high climbable box at x 200 overlaps the man at 190.
		compile(Floor + "box 20 by 200 at 200, 220 action climb\nman at 190, 80\n");
		key(KeyEvent.VK_UP, true);
		waitFor("Up climbs", () -> manY() > 140 && Jplat.ManAction == Jplat.CLIMB);
		key(KeyEvent.VK_UP, false);
		int Top = manY();
		key(KeyEvent.VK_DOWN, true);
		waitFor("Down descends", () -> manY() < Top - 20);
		key(KeyEvent.VK_DOWN, false);
	}

	@Test
	void crouchAndStandUp() throws InterruptedException {
		compile(Floor + "man at 200, 80\n");
		key(KeyEvent.VK_C, true);
		// Crouching drops the image height from 60 to 30; letting go of C gives STAND at once and
		// the full height back.
		waitFor("C crouches", () -> Jplat.ManAction == Jplat.CROUCH &&
				Jplat.I_ImgHeight[Jplat.ManId] == 30);
		key(KeyEvent.VK_C, false);
		assertEquals(Jplat.STAND, Jplat.ManAction);
		waitFor("he stands on the floor", () -> manY() == 80 &&
				Jplat.I_ImgHeight[Jplat.ManId] == 60);
	}

	@Test
	void dyingRestartsTheScreen() throws InterruptedException {
		compile(Floor + "box 20 by 20 at 260, 40 action die\nman at 200, 80\n");
		key(KeyEvent.VK_RIGHT, true);
		waitFor("the die box kills", () -> Jplat.ManAction == Jplat.DIE);
		key(KeyEvent.VK_RIGHT, false);
		waitFor("the screen restarts", () -> Jplat.ManAction == Jplat.STAND && manX() == 200);
		// The floor here is only 300 wide, so a man placed at x 400 falls through the bottom.
		compile("box 300 by 20 at 0, 20 action stand\nman at 400, 200\n");
		waitFor("falling off the screen kills", () -> Jplat.ManAction == Jplat.DIE);
		// This 10-high box at y 85 overlaps the man standing at 80, so he dies without moving.
		compile(Floor + "box 40 by 10 at 200, 85 action stand\nman at 200, 80\n");
		waitFor("a box on his head kills", () -> Jplat.ManAction == Jplat.DIE);
	}

	@Test
	void exitGoesToTheNextScreen() throws InterruptedException {
		// The man at 560 starts beside the exit at 595, so touching it needs no key.
		compile("screen \"One\"\n" + Floor + "man at 560, 80\nexit at 595, 70\n" +
				"screen \"Two\"\n" + Floor + "box 20 by 20 at 300, 40\nman at 10, 80\n");
		waitFor("touching the exit puts screen 2's items in place of screen 1's", () ->
				Jplat.ScreenReq == 1 && "Two".equals(str("screen")) && Jplat.Idx == item(2) &&
				Jplat.I_Xpos[item(1)] == 300);
		// A string item placed before the first screen stays in item(0) instead of being swapped
		// out with the screen.
		compile("\"Lives\" at 10, 400\nscreen \"One\"\n" + Floor + "man at 200, 80\n");
		assertEquals('S', Jplat.I_Type[item(0)], "an item before the first screen stays");
	}

	@Test
	void movingItemsFollowTheirPaths() throws InterruptedException {
		compile("box 100 by 10 at 100, 100 action stand move right 200 then stop\n" +
				"man at 120, 160\n" +
				"box 20 by 20 at 100, 440 move right 40 then reverse start 0\n" +
				"box 20 by 20 at 100, 410 move right 40 then restart start 0\n" +
				"box 20 by 20 at 100, 380 move right 40 then end\n" +
				"box 20 by 20 at 100, 350 move right 40 then stop\n" +
				"box 20 by 20 at 100, 320 move right 40 then back\n" +
				"box 20 by 20 at 300, 350 move up 40 then stop speed fast\n" +
				"box 20 by 20 at 300, 320 move right 40 then stop wait 20\n" +
				"box 20 by 20 at 300, 290 move right 100 then reverse start 130\n");
		int Reverse = item(1), Restart = item(2), End = item(3), Stop = item(4), Back = item(5),
				Fast = item(6), Wait = item(7);
		// Start 130 places the item partway along its path at compile time; the test expects an x
		// between 330 and 340 before any move.
		assertTrue(Jplat.I_Xpos[item(8)] >= 330 && Jplat.I_Xpos[item(8)] < 340);
		waitFor("fast goes 4 units a move", () -> Jplat.I_MoveLimit[Fast] == 0);
		// After its limit runs out, Fast sits at 386 and Stop has not yet reached 130, so the
		// per-move step differs between the two speeds.
		assertEquals(386, Jplat.I_Ypos[Fast]);
		assertTrue(Jplat.I_Xpos[Stop] < 130);
		assertEquals(300, Jplat.I_Xpos[Wait]);
		waitFor("stop", () -> Jplat.I_MoveLimit[Stop] == 0);
		// Stop halts at 139 and, below, Back returns to 99, as the test expects from a 40-unit
		// path starting at 100.
		assertEquals(139, Jplat.I_Xpos[Stop]);
		waitFor("end", () -> Jplat.I_Type[End] == 'U');
		waitFor("restart jumps back", () -> Jplat.I_Xpos[Restart] < 102);
		assertTrue(Jplat.I_MoveReversed[Reverse] && Jplat.I_Xpos[Reverse] > 120);
		waitFor("reverse comes back", () -> !Jplat.I_MoveReversed[Reverse] &&
				Jplat.I_Xpos[Reverse] < 102);
		waitFor("back returns once", () -> Jplat.I_MoveLimit[Back] == 0);
		assertEquals(99, Jplat.I_Xpos[Back]);
		waitFor("wait ends", () -> Jplat.I_Xpos[Wait] > 300);
		waitFor("the platform carries the man", () -> manX() > 200);
		assertEquals(160, manY());
		// Speed with no item before it, and start on an item with no move, each give a compile
		// error.
		assertEquals("Can't find item", error("speed fast\n"));
		assertEquals(" is not currently moving", error("box 20 by 20 at 100, 100 start 5\n"));
	}

	@Test
	void moveZeroGoesToTheScreenEdge() throws InterruptedException {
		// A distance of 0 sends the item toward the screen edge in its direction; with "then end"
		// the test checks only that both have moved and are still type 'B'.
		String Prog = Floor + "man at 10, 80\n" +
				"box 20 by 20 at 300, 300 move left 0 then end\n" +
				"box 20 by 20 at 300, 200 move down 0 then end\n";
		compile(Prog);
		waitFor("the boxes move left and down", () -> Jplat.I_Xpos[item(1)] < 290 &&
				Jplat.I_Ypos[item(2)] < 190 && Jplat.I_Type[item(1)] == 'B' &&
				Jplat.I_Type[item(2)] == 'B');
		// The same zero-distance moves with "then reverse" must also compile with no error.
		compile(Prog.replace("end", "reverse"));
		assertEquals(0, Game.ErrCnt);
	}

	@Test
	void activationStartsWaitingItems() throws InterruptedException {
		compile(Floor + "man at 200, 80\n" +
				"box 20 by 20 at 300, 300 move right 100 then stop when \"go\"\n" +
				"box 20 by 20 at 280, 40 start \"go\"\n");
		// More than 50 frames pass with the man not touching the start item, and the waiting box
		// has not moved.
		waitFor("some frames pass", () -> Game.LoopCnt > 50);
		assertEquals(300, Jplat.I_Xpos[item(1)]);
		key(KeyEvent.VK_RIGHT, true);
		waitFor("touching the start item starts it", () -> Jplat.I_Xpos[item(1)] > 300);
		key(KeyEvent.VK_RIGHT, false);
		// A start item with no matching "when" elsewhere is a compile error.
		assertEquals("start \"go\" is needed somewhere",
				error(Floor + "box 20 by 20 at 280, 40 start \"go\"\n"));
	}

	@Test
	void menuOpensAndResumes() {
		// Entering the panel opens the menu and leaving it resumes play; a click at 300, 300 opens
		// it and one at 600, 400 resumes.
		Game.mouseEntered(mouse(MouseEvent.MOUSE_ENTERED, 300, 300));
		assertEquals(Game.BUTTONS, Game.GameMode);
		Game.mouseExited(mouse(MouseEvent.MOUSE_EXITED, 300, 300));
		assertEquals(Game.GAME, Game.GameMode);
		Game.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 300, 300));
		assertEquals(Game.BUTTONS, Game.GameMode);
		Game.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 600, 400));
		assertEquals(Game.GAME, Game.GameMode);
	}

	@Test
	void editDoneCompilesAndCancelKeeps() throws Exception {
		String Old = Floor + "man at 200, 80\n", New = Old + "define lives 3\n";
		compile(Old);
		// The click at 150, 140 opens the Edit dialog, whose text area starts with the current
		// program.
		Thread Click = clickMenu(150, 140);
		JDialog Edit = dialog("Edit");
		JTextArea Text = part(Edit, JTextArea.class, null);
		assertEquals(Old, Text.getText());
		Text.setText(New);
		// Cancel leaves Program as it was; Done below stores the new text and compiles it, so
		// lives reads 3.
		press(Edit, "Cancel", Click);
		assertEquals(Old, Jplat.Program);
		Click = clickMenu(150, 140);
		Edit = dialog("Edit");
		part(Edit, JTextArea.class, null).setText(New);
		press(Edit, "Done", Click);
		assertEquals(New, Jplat.Program);
		assertEquals(3, num("lives"));
		assertEquals(Game.GAME, Game.GameMode);
	}

	@Test
	void runStartsAgainFromScreenOne() throws InterruptedException {
		compile("screen \"One\"\n" + Floor + "man at 200, 80\n" +
				"screen \"Two\"\n" + Floor + "man at 10, 80\n");
		Game.GameMode = Game.EDITING;
		atRunSleep();
		// ScreenReq 1 makes initLang build the second screen, "Two".
		Jplat.ScreenReq = 1;
		Game.initLang();
		assertEquals("Two", str("screen"));
		// The click at 150, 200 opens no dialog, so the thread is joined at once; it compiles from
		// screen 1 again.
		clickMenu(150, 200).join();
		assertEquals(0, Jplat.ScreenReq);
		assertEquals("One", str("screen"));
		assertEquals(Game.GAME, Game.GameMode);
		// A program that runs its innermost set 20000 times makes Run's compile slow enough that
		// play would show passes if it were not held.
		Jplat.Program = Floor + "man at 200, 80\ndefine n 0\nloop i 200\nloop j 100\n" +
				"set n 0 + n + 1\nend\nend\n";
		Game.GameMode = Game.BUTTONS;
		int Frames = Game.AbsLoopCnt;
		Game.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 150, 200));
		assertTrue(Game.AbsLoopCnt - Frames < 5, "no pass of play while Run rebuilds the items");
	}

	@Test
	void dataListsErrorAndItems() throws Exception {
		compile(Floor + "man at 200, 80\ndefine lives 3\nfoo\n");
		// The click at 20, 380 opens the Data dialog; its text begins with the recorded error and
		// then lists system items and program items.
		Thread Click = clickMenu(20, 380);
		JDialog Data = dialog("Data");
		String Text = part(Data, JTextArea.class, null).getText();
		press(Data, "Cancel", Click);
		assertTrue(Text.startsWith("Error:\n   Line 4: foo\n   Do not understand (foo)\n"), Text);
		assertTrue(Text.contains("System items:\n"), Text);
		assertTrue(Text.contains("man is image man_stand.png"), Text);
		assertTrue(Text.contains("Your items:\n"), Text);
		assertTrue(Text.contains("lives is number value=3"), Text);
	}

	@Test
	void gridAndPosToggleTheirOverlays() throws InterruptedException {
		Game.ShowGrid = false;
		// Clicks at 20, 410 and 20, 440 turn on the grid and position overlays; both are reset
		// afterwards so later tests draw none.
		clickMenu(20, 410).join();
		assertTrue(Game.ShowGrid);
		assertEquals(Game.GAME, Game.GameMode);
		Game.ShowPos = false;
		clickMenu(20, 440).join();
		assertTrue(Game.ShowPos);
		Game.ShowGrid = Game.ShowPos = false;
	}

	@Test
	void escapeQuits() {
		Jplat Idle = new Jplat(); // init() never ran, so no run() would call System.exit
		Idle.keyPressed(new KeyEvent(Idle, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		assertEquals(Idle.EXIT, Idle.GameMode);
	}

	@Test
	void expressions() {
		// The expected values show * before +, left-to-right subtraction (10-3-2 is 5), and
		// comparisons giving 1 or 0.
		compile("define a 2+3*4\ndefine b (2+3)*4\ndefine c -2*3\ndefine d 17%5\n" +
				"define e 3>2\ndefine f 2=3\ndefine g 2*(3+4)\ndefine h 10-3-2\ndefine i 2!=3\n");
		assertEquals(0, Game.ErrCnt);
		assertEquals(14, num("a"));
		assertEquals(20, num("b"));
		assertEquals(-6, num("c"));
		assertEquals(2, num("d"));
		assertEquals(1, num("e"));
		assertEquals(0, num("f"));
		assertEquals(14, num("g"));
		assertEquals(5, num("h"));
		assertEquals(1, num("i"));
		assertEquals("divide by 0", error("define h 6/0\n"));
		assertEquals("divide by 0", error("define h 6%0\n"));
	}

	@Test
	void loops() {
		// The expected sums are 10 for loop i 4, 18 for 2, 6, 10 with step 4, and 6 for a 3-by-2
		// nested loop.
		compile("define s 0\nloop i 4\nset s 0 + s + i\nend\n" +
				"define t 0\nloop i 2 to 10 step 4\nset t 0 + t + i\nend\n" +
				"define n 0\nloop i 3\nloop j 2\nset n 0 + n + 1\nend\nend\n");
		assertEquals(0, Game.ErrCnt);
		assertEquals(10, num("s"));
		assertEquals(18, num("t"));
		assertEquals(6, num("n"));
		assertEquals("Missing end statement", error("loop i 3\n"));
		assertEquals("Not in loop", error("end\n"));
	}

	@Test
	void namesDefineSetForgetAndUnique() {
		// "define b as a" takes a's value 5, so "set a 7" leaves b at 5. The second "unique" spot
		// takes the place of the first, so Idx stops at item(3) and spot sits at x 200.
		compile("define a 5\ndefine b as a\nset a 7\n" +
				"define spot box 10 by 10 action stand unique\nspot at 100, 100\nspot at 200, 100\n");
		assertEquals(0, Game.ErrCnt);
		assertEquals(5, num("b"));
		assertEquals(7, num("a"));
		assertEquals(item(3), Jplat.Idx);
		assertEquals(200, Jplat.I_Xpos[find("spot")]);
		assertEquals("Cannot find (a)", error("define a 5\nforget a\nset a 1\n"));
		assertEquals("This is a keyword (loop)", error("define loop 3\n"));
		assertTrue(error("define Big 1\n").startsWith("Names must start with a letter"));
	}

	@Test
	void valuesOfStringsImagesBoxesFontsAndColours() throws InterruptedException {
		// Numbers join strings as text, so "a" + 4 + "b" + 7 gives "a4b7".
		compile("define n 4\ndefine t \"a\" + n + \"b\" + 7\ndefine u \"x\"\nset u u + \"z\"\n" +
				"define pic image man_stand.png tile 2 by 3\n" +
				"define plain box\ndefine sized box 30 by 40\n" +
				"define label \"x\" font large colour 0x00FF80\n");
		assertEquals(0, Game.ErrCnt);
		assertEquals("a4b7", str("t"));
		assertEquals("xz", str("u"));
		// Tile 2 by 3 gives 80 by 180 for this image; a box with no size is 60 wide, and colour
		// 0x00FF80 is red 0, green 255, blue 128.
		assertEquals(80, Jplat.I_ImgWidth[find("pic")]);
		assertEquals(180, Jplat.I_ImgHeight[find("pic")]);
		assertEquals(60, Jplat.I_ImgWidth[find("plain")]);
		assertEquals(40, Jplat.I_ImgHeight[find("sized")]);
		assertEquals(2, Jplat.I_Font[find("label")]);
		assertEquals(new Color(0, 255, 128), Jplat.I_Colour[find("label")]);
		assertEquals("Can only apply fonts to strings and numbers",
				error("box 10 by 10 font small\n"));
		assertEquals("Cannot find image (nothere.png)", error("image nothere.png\n"));
		int Frames = Game.AbsLoopCnt;
		waitFor("play goes on", () -> Game.AbsLoopCnt > Frames + 5);
	}

	@Test
	void randomFollowsTheSeed() {
		// Seed 5 fixes the random sequence, so compiling the same text twice must give the same
		// size, place and colour.
		String Prog = "seed 5\nbox random by random at random, random colour random\n";
		compile(Prog);
		int Box = item(1), W = Jplat.I_ImgWidth[Box], X = Jplat.I_Xpos[Box];
		Color C = Jplat.I_Colour[Box];
		assertTrue(W >= 20 && W < 100 && X < Jplat.ScreenHeight &&
				Jplat.I_Ypos[Box] < Jplat.ScreenHeight);
		compile(Prog);
		assertEquals(W, Jplat.I_ImgWidth[Box]);
		assertEquals(X, Jplat.I_Xpos[Box]);
		assertEquals(C, Jplat.I_Colour[Box]);
	}

	@Test
	void firstErrorAndFallbackFloor() {
		// Only the first error is kept; ErrCnt counts its two entries, the line and the message.
		compile("box 0 by 5\nfoo\n");
		assertEquals(2, Game.ErrCnt);
		assertEquals("Line 1: box 0 by 5", Jplat.Errors[0]);
		assertEquals("Box dimensions should be > 0", Jplat.Errors[1]);
		// With no box in the program, the last item is a full-width standable box, and the man's
		// slot ends up with type 'X'.
		compile("man at 100, 200\n");
		int Last = Jplat.Idx - 1;
		assertEquals('B', Jplat.I_Type[Last]);
		assertEquals(Jplat.ScreenWidth, Jplat.I_ImgWidth[Last]);
		assertEquals(Jplat.A_STAND, Jplat.I_Action[Last]);
		assertEquals('X', Jplat.I_Type[Jplat.ManId]);
	}
}
