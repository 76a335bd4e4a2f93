/*
 * Runs a small platform game in an AWT panel. The game is written in a script language that is
 * compiled into items kept in parallel static arrays, one slot per item id. init loads the sprites
 * and the keyword list, then initLang compiles the built-in definitions and the user's program
 * into those arrays and records the man's slot in ManId. A background thread in run repeats
 * moveEverything, paint and contact checks that decide whether the man exits, dies or is crushed.
 * The key and mouse handlers set KeyPressed, ManXd and GameMode, and can trigger a recompile. run
 * and initLang are synchronized, so a recompile happens only while the loop is waiting between
 * frames.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The panel is its own frame thread and its own input listener, so one instance owns the item
 * arrays, draws them and reacts to keys and clicks.
 */
public class Jplat extends Panel implements Runnable, KeyListener, MouseListener {

	/**
	 * Game coordinates measure y upward from the bottom edge, and an item's y is its top. Drawing
	 * converts to screen rows with ScreenHeight - y.
	 */
	static int ScreenWidth = 640, ScreenHeight = 480; //640, 480

	static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	static GraphicsDevice device = ge.getDefaultScreenDevice();

	/**
	 * When true, drawItem skips drawing the man.
	 */
	boolean NotReady = false;

	/**
	 * Action codes stored in I_Action and compared by inContact. Their values follow the order of
	 * ActionNames and of OptionValues row 2, so the index that getOption returns can be stored
	 * directly.
	 */
	final static int A_IGNORE = 0, A_STAND = 1, A_CLIMB = 2, A_DIE = 3, A_PUSH = 4,
			A_EXIT = 5, A_ACTIVATE = 6;

	Random RndGen = new Random();
	int Testing = 1;
	String Version = "1.0";
	/**
	 * getOption(k) matches the next word against OptionValues[k] and returns its index, and
	 * OptionNames[k] names that option in the error message. Row 3 is the move "then" action:
	 * moveItem's switch reads its indices 0..4 through the A_ constants. Row 4 is speed, used as 1
	 * + index pixels per step, so the blank entry makes "fast" index 3 and moves it 4.
	 */
	String[] OptionNames = { "font", "direction", "action", "action", "speed" };
	String[][] OptionValues = { { "small", "medium", "large" },
			{ "up", "down", "left", "right" },
			{ "ignore", "stand", "climb", "die", "push", "finish" },
			{ "reverse", "restart", "end", "stop", "back" },
			{ "slow", "medium", "", "fast" } };

	/**
	 * Every I_ array below has one entry per item slot. createVar stops allocating new slots at
	 * MAX_ITEMS - 1.
	 */
	final static int MAX_ITEMS = 500;
	static String[] I_Names = new String[MAX_ITEMS];
	static char[] I_Type = new char[MAX_ITEMS];
	static int[] I_Action = new int[MAX_ITEMS];
	static int[] I_Xinit = new int[MAX_ITEMS], I_Yinit = new int[MAX_ITEMS];
	static int[] I_Xpos = new int[MAX_ITEMS], I_Ypos = new int[MAX_ITEMS];
	static int[] I_Wait = new int[MAX_ITEMS], I_WaitCnt = new int[MAX_ITEMS];
	static String[] I_Str = new String[MAX_ITEMS];
	static int[] I_Num = new int[MAX_ITEMS];
	static String[] I_FileName = new String[MAX_ITEMS];
	static Image[] I_Img = new Image[MAX_ITEMS];
	static int[] I_ImgWidth = new int[MAX_ITEMS], I_ImgHeight = new int[MAX_ITEMS],
			I_ImgRepeatX = new int[MAX_ITEMS], I_ImgRepeatY = new int[MAX_ITEMS];
	static int[] I_MoveDir = new int[MAX_ITEMS];
	static boolean[] I_MoveReversed = new boolean[MAX_ITEMS];
	static boolean[] I_Unique = new boolean[MAX_ITEMS];
	/**
	 * A '-' marks a free slot, which inContact, moveItem and the rider scan skip. createVar stores
	 * 'U' or 'I' depending on its IsDef argument.
	 */
	static char[] I_UserDef = new char[MAX_ITEMS];
	static boolean[] I_Definition = new boolean[MAX_ITEMS];
	static int[] I_MoveLimit = new int[MAX_ITEMS], I_MoveAction = new int[MAX_ITEMS];
	static int[] I_MoveStart = new int[MAX_ITEMS], I_MoveSpeed = new int[MAX_ITEMS],
			I_StandingOn = new int[MAX_ITEMS], I_Yd = new int[MAX_ITEMS];
	static Color[] I_Colour = new Color[MAX_ITEMS];
	static int[] I_Font = new int[MAX_ITEMS];
	static int[] I_Ooo = new int[MAX_ITEMS];
	// I_Ooo is used to print items out of drawing order
	// And place extra items in the expected order
	static int[] I_ActStart = new int[MAX_ITEMS];
	/**
	 * Index of the activation that this item waits for before it moves, or -1 when it does not
	 * wait.
	 */
	static int[] I_ActWait = new int[MAX_ITEMS];
	/**
	 * MAX_ITEMS is the value getNextOooPrint returns when no draw-order level is left.
	 */
	int OooPrint = MAX_ITEMS;

	/**
	 * Named activations that link "start" items to "when" items. A_Start and A_Wait record that
	 * each side was seen during compiling, and A_Started is set while the game runs.
	 */
	final int MAX_ACTIVATE = 12;
	String[] A_Name = new String[MAX_ACTIVATE];
	boolean[] A_Start = new boolean[MAX_ACTIVATE], A_Wait = new boolean[MAX_ACTIVATE],
			A_Started = new boolean[MAX_ACTIVATE];
	int ActIdx = 0;

	static String[] ActionNames = { "ignore", "stand", "climb", "die", "push",
			"exit" };

	/**
	 * setError fills only entries 0 and 1 (source line and message), so ErrCnt is 0 or 2.
	 */
	static String[] Errors = new String[50];
	int ErrCnt = 0;
	/**
	 * The next automatic placement point for items that were given no position. finishPrevCommand
	 * moves it down by each placed item's height plus 5.
	 */
	int Ypos = 470, Xpos = 10;
	final static int PLAY = 0, EDIT = 1, COMPILE = 6;
	static int DisplayMode = PLAY;
	final static int RANDOM = -2, NOT_SET = -1;

	Thread t;

	/**
	 * LoopCnt counts frames only in GAME mode and times jumps and idling. AbsLoopCnt counts every
	 * pass and animates the button screen. LastPressed is the LoopCnt of the last key press.
	 */
	int LoopCnt = 0, AbsLoopCnt = 0, LastPressed = 0;
	final static int FALL = 0, STAND = 1, DIE = 2, CLIMB = 3, LEFT = 4, RIGHT = 5,
			CROUCH = 6, HIDE = 7;
	/**
	 * ManId is -1 whenever the script has no item named man.
	 */
	static int ManId = 0, ManYd = 0, ManXd = 0, FallStart = 0;

	static boolean Jumping = false;
	/**
	 * JumpCnt holds the LoopCnt at which a jump was requested, with 0 meaning no jump in progress.
	 * JumpFrom is passed to inContact as the item to exclude.
	 */
	static int JumpCnt = 0, JumpFrom = -1;
	static int SafeTime = 80;
	static int Level = 0;
	static int ManAction = STAND, LastManAction = STAND;
	/**
	 * After death the man shrinks for DieTime frames. moveMan then recompiles, which restarts the
	 * screen.
	 */
	int DieCnt = 0, DieTime = 100;
	/**
	 * Frames 1..19: 1-6 walking left, 7-8 falling, 9-11 climbing, 12-17 walking right, 18
	 * crouching, 19 standing. getManImage picks among them and never uses index 0.
	 */
	Image[] Man = new Image[100];
	boolean LoadedImages = false;
	boolean ShowGrid = false, ShowPos = false, ShowAll = false;
	final static int MAX_LOOPS = 20;
	static int[] LoopEnd = new int[MAX_LOOPS], LoopStep = new int[MAX_LOOPS];
	static int[] LoopLine = new int[MAX_LOOPS], LoopPos = new int[MAX_LOOPS];
	static int[] LoopVar = new int[MAX_LOOPS];
	static int[] LoopIterations = new int[MAX_LOOPS];
	static int LoopIdx = 0;
	String ErrMsg = "", StatusMsg = "";
	int KeyPressed = 0;
	static int Score = 0;
	/**
	 * Being false, this makes init take the panel's own Graphics and start in PLAY display mode.
	 */
	final boolean IsApplication = false;
	static boolean GamePaused = false, Started = false;
	/**
	 * Entering the panel with the mouse shows BUTTONS, which also halts moveEverything. EXIT ends
	 * the run loop.
	 */
	final int SPLASH = 0, GAME = 1, EDITING = 2, EXIT = 3, BUTTONS = 4;
	int GameMode = GAME;
	/**
	 * Button i sits in column i/2 and row i%2. For example, i = 3 has its left edge at 140 + 120 =
	 * 260 and its top at 130 + 60 = 190, and is 100 by 50.
	 */
	final int ButtonX = 140, ButtonY = 130, ButtonH = 50, ButtonW = 100, ButtonGap = 60,
			ButtonGapX = 120;
	final String[] ButtonNames = { "Edit", "Run", "Save", "Load", "Best", "Latest" };
	int[] ButtonStrOffset = { 35, 42, 35, 35, 35, 28 };
	Font ButtonFont = new Font("Courier New", Font.BOLD, 18);
	Font TinyButtonFont = new Font("Courier New", Font.BOLD, 14);
	String[] TinyButtonNames = { "Data", "Grid", "Pos" };
	Image Button = null, TinyButton = null, Title = null, ExitImg = null;
	Image OffScreenImage;
	Graphics og, g;
	/**
	 * I_Font values index these fonts. setSize estimates a text box from FontWidths and
	 * FontHeights, so "score" in medium is 5 * 12 = 60 wide and 18 high.
	 */
	Font[] AllowedFonts = { new Font("Courier New", Font.PLAIN, 12), //small
			new Font("Courier New", Font.PLAIN, 20), //medium
			new Font("Courier New", Font.PLAIN, 28) //large
	};
	int[] FontWidths = { 7, 12, 17 };
	int[] FontHeights = { 10, 18, 22 };

	URL CodeBase;
	int ShowTime = 0;
	long MaxTimeTaken = 0, TimeTaken = 0, TimeToSleep = 25;
	long TotalNumFrames = 0, TotalNumMoves = 0;
	long TimeStart = System.currentTimeMillis(), TimeEnd = System.currentTimeMillis();

	// Compiler
	static String Program = readFile("initial.txt");

	/**
	 * initLang compiles these built-in definitions before the program. Their items take the slots
	 * below UserDefs and are listed as system items.
	 */
	static String Definitions = readFile("definitions.txt");
	/**
	 * Line and Pos are the read cursor of nextWord within Lines. Loops, peeks and errors rewind or
	 * move it.
	 */
	int Pos = 0, Line = 0;
	String Command = "";
	/**
	 * nextWord sets this when the word just read was a quoted string; peekWord leaves it set too.
	 */
	boolean InQuotes = false;
	String[] Lines = new String[200];
	/**
	 * Idx is the next free slot and the item count. UserDefs is where program items start.
	 * ScreenIdx is the first slot after the first screen title, ScreenCnt counts screens seen so
	 * far, and ScreenReq is the screen to play.
	 */
	static int Idx = 0, UserDefs = 0, ScreenIdx = 0, ScreenCnt = 0, ScreenReq = 0;
	String[] KeyWords = new String[50];
	int KeyWordsIdx = 0;
	boolean PlaceToStand = false;
	boolean EndOfScript = false;
	/**
	 * Each of these characters is a one-character token, and its index is its binding priority in
	 * nextNumber.
	 */
	char[] MathsOps = { '!', '<', '>', '=', '+', '-', '*', '/', '%' };
	/**
	 * Each of these ends a word and is returned as its own token. A '#' at the start of a word
	 * instead makes nextWord skip the rest of the line as a comment.
	 */
	char[] OtherSeparators = { '-', '(', ')', ',', '#' };

	/**
	 * Builds a window around the panel, then calls init, which starts the frame thread, and start,
	 * which asks for keyboard focus.
	 */
	public static void main(String[] args) {

		// floating screen
		JFrame frame = new JFrame("JPlat");
		frame.setResizable(false);
		Jplat f = new Jplat();
		f.setSize(ScreenWidth, ScreenHeight + 30);
		frame.add(f);
		frame.pack();
		frame.setSize(ScreenWidth, ScreenHeight + 30);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Window window = new Window(frame);

		f.init();
		f.start();
	}

	public void init() {

		// The thread starts before the buffer and images exist. paint draws nothing until og is
		// set and Started is true.
		t = new Thread(this);
		t.start();
		addMouseListener(this);
		OffScreenImage = createImage(ScreenWidth, ScreenHeight);
		og = OffScreenImage.getGraphics();
		// run later paints through this Graphics, so frames are drawn from the game thread as well
		// as by AWT.
		if (g == null & !IsApplication) g = getGraphics();
		addKeyListener(this);

		Man[1] = findImage("man_l1.png");
		Man[2] = findImage("man_l2.png");
		Man[3] = findImage("man_l3.png");
		Man[4] = findImage("man_l4.png");
		Man[5] = findImage("man_l5.png");
		Man[6] = findImage("man_l6.png");

		Man[7] = findImage("man_f1.png");
		Man[8] = findImage("man_f2.png");
		Man[9] = findImage("man_c1.png");
		Man[10] = findImage("man_c2.png");
		Man[11] = findImage("man_c3.png");
		Man[12] = findImage("man_r1.png");
		Man[13] = findImage("man_r2.png");
		Man[14] = findImage("man_r3.png");
		Man[15] = findImage("man_r4.png");
		Man[16] = findImage("man_r5.png");
		Man[17] = findImage("man_r6.png");
		Man[18] = findImage("man_cr1.png");
		Man[19] = findImage("man_stand.png");
		Button = findImage("button.png");
		TinyButton = findImage("tinyButton.png");
		Title = findImage("title.png");
		ExitImg = findImage("exit_right.png");

		// From here paint is allowed to draw, now that the off-screen buffer and sprites exist.
		Started = true;

		KeyWordsIdx = 0;

		try {
			// One keyword per line. checkIfKeyword rejects these words as names in define.
			InputStream inputStream = Jplat.class.getResourceAsStream("keywords.txt");
			BufferedReader buf = new BufferedReader(new InputStreamReader(inputStream));
			while ((KeyWords[KeyWordsIdx] = buf.readLine()) != null)
				KeyWordsIdx++;
			buf.close();
		} catch (IOException E) {
			System.out.println(E.getMessage());
			E.printStackTrace();
		}

		// Play starts from the first screen of the program.
		ScreenReq = 0;
		initLang();

		if (IsApplication) {
			DisplayMode = EDIT;
		} else {
			DisplayMode = PLAY;
		}

	}

	/**
	 * Returns every line of a class-path resource with a newline after each, so compileLang can
	 * split it back into lines. An IOException part way returns the text read so far.
	 */
	private static String readFile(String filename) {

		String Result = "", OneLine = "";
		InputStream inputStream;
		BufferedReader Buf = null;

		try {
			inputStream = Jplat.class.getResourceAsStream(filename);
			Buf = new BufferedReader(new InputStreamReader(inputStream));

			while ((OneLine = Buf.readLine()) != null)
				Result += OneLine + "\n";
			Buf.close();
		} catch (IOException E) {
			E.printStackTrace();
		}
		return Result;
	}

	/**
	 * Returns the item that touches a probe area of Item, or -1. AreaType selects the probe: 0 the
	 * whole box, 1 a strip at the feet, 2 a strip at the top, 3 the left edge, 4 the right edge.
	 * Only items whose action is ContactType, or that carry a start trigger, are candidates.
	 * Except is skipped and OnlyFor, when 0 or more, restricts the search to one item. When og is
	 * given, both rectangles are outlined for the ShowPos overlay.
	 */
	private int inContact(int Item, int ContactType, int AreaType, int Except,
			int OnlyFor, Graphics og) {

		int i, Found = -1, Xi, Yi, Wi, Hi, Xj, Yj, Wj, Hj;

		// Negative or free slots have no box, so there is no contact.
		if (Item < 0 || I_UserDef[Item] == '-') return -1;

		// Out-of-range codes are only printed; the search still runs.
		if (AreaType < 0 || AreaType > 4) System.out.println("Error areaType=" + AreaType);
		if (ContactType <= A_IGNORE || ContactType > A_ACTIVATE) System.out.println(
				"Error contactType=" + ContactType);

		Xi = I_Xpos[Item];
		Yi = I_Ypos[Item];
		Wi = I_ImgWidth[Item];
		Hi = I_ImgHeight[Item];

		if (AreaType == 1) //Standing on
		{
			// y is the top, so Yi - Hi is the bottom edge. The probe becomes a 6-high strip just
			// at the feet, inset 6 on the left and 10 on the right. For example, a 50x60 man at
			// (100,160) probes x 106..140 over y 94..100.
			Yi -= Hi; //the top of it
			Hi = 6;
			Xi += 6;
			Wi -= 16;
		} else if (AreaType == 2) //Under it
		{
			// A 6-high strip along the top edge, inset 12 at each side, catches something
			// overhead.
			Hi = 6;
			Xi += 12;
			Wi -= 24;
		} else if (AreaType == 3) // To the left of it
		{
			// A 4-wide strip on the left edge, trimmed 12 at the top and 12 at the bottom, so
			// floors and ceilings touching the corners are not mistaken for walls.
			Wi = 4;
			Yi -= 12;
			Hi -= 24;
		} else if (AreaType == 4) // To the right of it
		{
			Xi += Wi - 4;
			Wi = 4;
			Yi -= 12;
			Hi -= 24;
		}

		// Does anything touch it?
		for (i = 0; i < MAX_ITEMS; ++i)
		{
			// Candidates must be in use, visible, not the probing item or Except, and have the
			// wanted action or a start trigger.
			if (I_UserDef[i] != '-' && (I_Action[i] == ContactType ||
					I_ActStart[i] >= 0) && i != Item && i != Except && (OnlyFor <
					0 || i == OnlyFor) && forDisplay(i)) {
				Xj = I_Xpos[i];
				Yj = I_Ypos[i];
				Wj = I_ImgWidth[i];
				Hj = I_ImgHeight[i];

				// Inclusive overlap in x, then in y over [top - height, top]. Touching edges count
				// as contact.
				if (Xi + Wi >= Xj && Xi <= Xj + Wj)
				{
					if (Yi >= Yj - Hj && Yi - Hi <= Yj) {
						// Any overlap fires an activation trigger, even during a probe for another
						// action, and even from the debug probes in paint. After that, the item
						// counts only if its action also matches.
						if (I_ActStart[i] >= 0) {

							if (!A_Started[I_ActStart[i]]) {
								A_Started[I_ActStart[i]] = true;
							}
							if (I_Action[i] != ContactType) continue;
						}

						// For a feet probe, ignores standing items whose top is more than 50 above
						// the strip. This keeps a platform the man is passing through from
						// grabbing him.
						if (ContactType != A_STAND || AreaType != 1 || Yj <= Yi + 50) //Not too far below
						{
							// When several items touch, it keeps the highest floor, the lowest
							// ceiling, the leftmost left wall or the rightmost right wall. Area 0
							// takes the first hit.
							if (Found < 0 || (AreaType == 1 && I_Ypos[i] >
									I_Ypos[Found]) || (AreaType == 2 &&
									I_Ypos[i] < I_Ypos[Found]) || (AreaType == 3 &&
									I_Xpos[i] < I_Xpos[Found]) || (AreaType == 4 &&
									I_Xpos[i] > I_Xpos[Found])) {
								Found = i;
								if (AreaType == 0) return Found;
							}
						}
					}
				}
			}
		}
		// Debug outlines only, for calls from paint with ShowPos on.
		if (Found >= 0 && og != null) {

			og.drawRect(Xi, ScreenHeight - Yi, Wi, Hi);
			Xj = I_Xpos[Found];
			Yj = I_Ypos[Found];
			Wj = I_ImgWidth[Found];
			Hj = I_ImgHeight[Found];
			og.drawRect(Xj, ScreenHeight - Yj, Wj, Hj);
		}
		return Found;

	}

	/**
	 * Finds the activation by name or appends it. The start and wait flags are set on top of any
	 * earlier ones. Returns -1 after an error when all MAX_ACTIVATE entries are taken.
	 */
	private int setActivate(String Name, boolean IsStart, boolean IsWait) {
		int Idx, i;

		Idx = -1;
		for (i = 0; i < ActIdx; ++i) if (A_Name[i].equals(Name)) {
			Idx = i;
			break;
		}
		if (Idx < 0) {
			if (ActIdx < MAX_ACTIVATE) {
				Idx = ActIdx++;
				A_Name[Idx] = Name;
				A_Started[Idx] = A_Start[Idx] = A_Wait[Idx] = false;
			} else {
				setError("Too many activations");
			}

		}
		if (Idx >= 0 && IsStart) A_Start[Idx] = true;
		if (Idx >= 0 && IsWait) A_Wait[Idx] = true;
		return Idx;
	}

	/**
	 * Returns the smallest I_Ooo above PrevPrint among the current items, or MAX_ITEMS when none
	 * is left. With values {3, 7, -1} and PrevPrint 3, it returns 7.
	 */
	private int getNextOooPrint(int PrevPrint) {
		int Min, i;

		Min = MAX_ITEMS;
		for (i = 0; i < Idx; ++i) {
			if (I_Ooo[i] >= 0 && I_Ooo[i] > PrevPrint && I_Ooo[i] < Min) Min = I_Ooo[i];

		}
		return Min;

	}

	/**
	 * Draws one item according to its type, with y converted to a screen row. Text is drawn at
	 * baseline ScreenHeight + height - y because the stored y is the top of the text box.
	 */
	private void drawItem(Graphics og, int i) {
		int x, y;

		x = I_Xpos[i];
		y = I_Ypos[i];

		if (I_Type[i] == 'S' || I_Type[i] == 'N' || I_Type[i] == 'B') {
			// Slot 0 holds the default colour and font that "colour" and "font" set when no item
			// is selected.
			if (I_Colour[i] != null)
				og.setColor(I_Colour[i]);
			else
				og.setColor(I_Colour[0]);
			if (I_Type[i] == 'S' || I_Type[i] == 'N') {
				if (I_Font[i] >= 0)
					og.setFont(AllowedFonts[I_Font[i]]);
				else
					og.setFont(AllowedFonts[I_Font[0]]);
			}
		}
		// The sprite is chosen each frame from the man's action and position, and that also
		// refreshes his stored size.
		if (I_Type[i] == 'M') {

			if (
					ManAction == HIDE || ManId < 0 || NotReady) {
				//Do not draw
			} else {
				I_Img[i] = getManImage(x, y);
				if (ManAction == DIE) {
					// Frac shrinks from about 60 to 0 over the death, scaling the 60x60 source. At
					// DieCnt 50 of 100 the man is drawn 30x30.
					int Frac = 60 * (DieTime - DieCnt) / DieTime;
					og.drawImage(I_Img[i], x, ScreenHeight - y, x + Frac,
							ScreenHeight - y + Frac, 0, 0, 60, 60, this);
				} else
					og.drawImage(I_Img[i], x, ScreenHeight - y, this);
			}
		} else if (I_Type[i] == 'S' && I_Str[i].length() > 0) {
			og.drawString(I_Str[i], x, ScreenHeight + I_ImgHeight[i] - y);
		} else if (I_Type[i] == 'N')
			og.drawString("" + I_Num[i], x, ScreenHeight + I_ImgHeight[i] - y);
		else if (I_Type[i] == 'I') {
			// The first copy sits at x,y. Tiles then repeat to the right by the image width and
			// downward on screen by its height, so a 3-by-2 tile of a 32x32 image covers 96x64.
			int w = I_Img[i].getWidth(this);
			int h = I_Img[i].getHeight(this);
			og.drawImage(I_Img[i], x, ScreenHeight - y, this);
			if (I_ImgRepeatX[i] > 1 || I_ImgRepeatY[i] > 1) {
				int i2, j2;

				for (i2 = 0; i2 < I_ImgRepeatX[i] && i2 < ScreenWidth; ++i2) for (j2 =
						0; j2 < I_ImgRepeatY[i] && j2 < ScreenHeight; ++j2) {
					og.drawImage(I_Img[i], x + i2 * w, ScreenHeight - y + j2 * h,
							this);
				}
			}

		} else if (I_Type[i] == 'B') {
			og.fillRect(x, ScreenHeight - y, I_ImgWidth[i], I_ImgHeight[i]);
		}

		// Items whose start trigger has not fired yet sparkle with random 2x2 dots, two thirds of
		// them white. A 60x60 item gets 3600/400 + 10 = 19 dots each frame.
		if (I_ActStart[i] >= 0) {
			if (!A_Started[I_ActStart[i]]) {
				og.setColor(Color.white);

				int j;

				for (j = 0; j < (I_ImgHeight[i] * I_ImgWidth[i]) / 400 + 10; ++j) {
					if (rnd(3) < 2)
						og.setColor(Color.white);
					else
						og.setColor(Color.gray);
					og.fillRect(x + rnd(I_ImgWidth[i]) - 1, ScreenHeight - (y -
							rnd(I_ImgHeight[i])), 2, 2);
				}
			}
		}

		// Debug marker: a yellow cross at the item's top-left with its slot number.
		if (ShowPos) {
			og.setColor(Color.yellow);
			og.drawLine(x - 3, ScreenHeight - y, x + 3, ScreenHeight - y);
			og.drawLine(x, ScreenHeight - y - 3, x, ScreenHeight - y + 3);
			og.drawString("" + i, x + 4, ScreenHeight - y + 5);
		}

	}

	/**
	 * Draws everything into OffScreenImage, then copies it to g in one call, so a frame never
	 * shows half drawn. The BUTTONS overlay is drawn instead of the game and returns early.
	 */
	public void paint(Graphics g) {

		long StartPaint = System.currentTimeMillis();
		int i = 0, j = 0;
		int x1, y1;

		if (
				DisplayMode == COMPILE) {
			//  Do nothing yet
		} else if (og != null && Started) {

			og.setColor(Color.black);
			og.fillRect(0, 0, ScreenWidth, ScreenHeight);

			if (GameMode == BUTTONS) {
				ShowPos = false;
				ShowGrid = false;

				// Cycles through all 19 man frames, changing every 10 passes of the run loop.
				i = (AbsLoopCnt / 10) % 19 + 1;
				og.drawImage(Man[i], 20, ScreenHeight - 435, this);
				og.drawImage(Title, 70, ScreenHeight - 430, this);
				og.drawImage(ExitImg, 590, ScreenHeight - 90, this);

				og.setFont(ButtonFont);
				for (i = 0; i < ButtonNames.length; ++i) {

					og.drawImage(Button, ButtonX + ButtonGapX * (i / 2), ButtonY +
							(i % 2) * ButtonGap, this);
					og.setColor(Color.yellow);
					og.drawString(ButtonNames[i], ButtonX + ButtonStrOffset[i] +
							ButtonGapX * (i / 2), ButtonY + 35 + (i % 2) * ButtonGap);
				}

				int BX = 60;

				og.setFont(TinyButtonFont);
				og.setColor(Color.lightGray);
				for (i = 0; i < 3; ++i) {
					og.drawImage(TinyButton, 10, 370 + i * 30, this);
					og.drawString(TinyButtonNames[i], 18 + (i == 2 ? 4 : 0), 370 + i *
							30 + 16);
				}

				int X = BX + 145, Y = 290;
				og.setColor(Color.lightGray);
				og.drawString("Create your own platform games", X - 5, Y);
				Y += 20;
				og.drawString("share them with others", X + 20, Y);

				g.drawImage(OffScreenImage, 0, 0, this);
				return;
			}
			//  Play Code

			if (!LoadedImages) {
				LoadedImages = true;
				StatusMsg = "";
				for (i = 0; i < MAX_ITEMS; ++i) {

					if (I_Type[i] == 'I' && (I_ImgWidth[i] <= 0 || I_ImgHeight[i] <= 0)) {
						if (I_Img[i] != null) {

							I_ImgWidth[i] = I_Img[i].getWidth(this);
							I_ImgHeight[i] = I_Img[i].getHeight(this);
							I_ImgWidth[i] *= I_ImgRepeatX[i];
							I_ImgHeight[i] *= I_ImgRepeatY[i];
						}
						StatusMsg = "Loading image " + I_Names[i];
						LoadedImages = false;
					}
				}
			}

			// Items with an I_Ooo level are drawn when j reaches that level instead of at their
			// own slot. Because j runs up to Idx inclusive, the man, whose level initLang sets to
			// Idx, is drawn after all other items.
			OooPrint = getNextOooPrint(-1);
			for (j = 0; j <= Idx; ++j) {
				if (j == OooPrint) {
					for (i = 0; i < Idx; ++i) {
						if (I_Ooo[i] == OooPrint && forDisplay(i)) drawItem(og, i);

					}
					OooPrint = getNextOooPrint(OooPrint);
				}
				if (j < Idx && I_Type[j] != 'X' && forDisplay(j) && I_Ooo[j] < 0)
					drawItem(og, j);

			}
			if (ErrCnt > 0) {
				og.setColor(Color.red);
				og.setFont(AllowedFonts[1]);
				x1 = 20;
				y1 = 20;
				og.drawString("Error:", x1, y1);
				y1 += 20;
				for (i = 0; i < ErrCnt; ++i) {
					og.drawString(Errors[i], x1, y1);
					y1 += 20;
				}
			}

			og.drawString(StatusMsg, 220, 440);

			// Outlines the four stand probes and the climb probe of the man against whatever they
			// touch.
			if (ShowPos) {

				inContact(ManId, A_STAND, 1, -1, -1, og);
				inContact(ManId, A_STAND, 2, -1, -1, og);
				inContact(ManId, A_STAND, 3, -1, -1, og);
				inContact(ManId, A_STAND, 4, -1, -1, og);
				inContact(ManId, A_CLIMB, 0, -1, -1, og);
			}
			// Gray lines every 10 units, white every 100. The labels on the left count y from the
			// bottom, as item positions do.
			if (ShowGrid) {
				og.setColor(Color.gray);
				for (i = 0; i < ScreenWidth; i += 10) {
					og.drawLine(i, 0, i, ScreenHeight);
				}
				for (i = 0; i < ScreenHeight; i += 10) {
					og.drawLine(0, i, ScreenWidth, i);
				}

				og.setColor(Color.white);
				for (i = 0; i < ScreenWidth; i += 100) {
					og.drawLine(i, 0, i, ScreenHeight);
					if (i > 0) og.drawString("" + i, i - 25, ScreenHeight - 20);
				}
				for (i = 0; i < ScreenHeight; i += 100) {
					og.drawLine(0, i, ScreenWidth, i);
					if (i > 0) og.drawString("" + i, 20, ScreenHeight - (i - 18));
				}

			}

			g.drawImage(OffScreenImage, 0, 0, this);

			checkTimes(StartPaint, "paint");
		}
	}

	/**
	 * Hidden when the item lies wholly off the left edge, has its top below the bottom edge, or is
	 * deleted. Items never placed keep x and y at -1, so they stay hidden.
	 */
	private boolean forDisplay(int Pos) {
		return Pos >= 0 && I_Xpos[Pos] + I_ImgWidth[Pos] >= 0 && I_Ypos[Pos] >=
				0 && I_Type[Pos] != 'X';
	}

	/**
	 * Picks the sprite for the current action and stores its size as the man's box. While a frame
	 * is still loading, the size falls back to 50 by 60.
	 */
	private Image getManImage(int x, int y) {

		int i = 1, abs_i;

		if (ManAction == DIE) {

			i = 1 + rnd(19);
		} else if (ManAction == STAND) {

			// Walking frames change every 4 units of x. For left they run 1,1,3,3,5,5 (x = 8 gives
			// (4 % 6) / 2 * 2 = 4, so frame 5), and for right 12, 14 or 16. Falling alternates 7
			// and 8 every 5 units of y, and climbing cycles 9..11 every 10.
			i = 19;
		} else if (ManAction == LEFT) // left
			i = 1 + ((x / 2) % 6) / 2 * 2;
		else if (ManAction == RIGHT) //right
			i = 12 + ((x / 2) % 6) / 2 * 2;
		else if (ManAction == FALL)
			i = 7 + (y / 5) % 2;
		else if (ManAction == CLIMB)
			i = 9 + (y / 10) % 3;
		else if (ManAction == CROUCH)
			i = 18;
		abs_i = Math.abs(i);
		if (abs_i < 1) abs_i = 1;
		I_ImgHeight[ManId] = Man[abs_i].getHeight(this);
		I_ImgWidth[ManId] = Man[abs_i].getWidth(this);
		if (I_ImgHeight[ManId] <= 0) I_ImgHeight[ManId] = 60;
		if (I_ImgWidth[ManId] <= 0) I_ImgWidth[ManId] = 50;

		return Man[abs_i];
	}

	/**
	 * Key events only reach the panel once it has focus, so start asks for it.
	 */
	public void start() {
		if (!IsApplication) {
			if (!isVisible()) setVisible(true);
			requestFocus();
			requestFocusInWindow();
			requestFocus();
		}

	}

	public void destroy() {
		testMsg(0, "destry");
	}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	/**
	 * The button overlay shows while the mouse is over the panel. Since moveEverything runs only
	 * in GAME mode, the game stands still meanwhile.
	 */
	public void mouseEntered(MouseEvent e) {
		GameMode = BUTTONS;
	}

	public void mouseExited(MouseEvent e) {
		GameMode = GAME;
	}

	/**
	 * A click during play only shows the buttons. Otherwise the click is tested against the six
	 * buttons, the three small buttons at x 10..120 and the exit image. Edit and Run recompile
	 * from the first screen.
	 */
	public void mouseClicked(MouseEvent e) {

		int x = 0, y = 0, i = 0;
		Object[][] ObjMsg = { { "Done", "Cancel" }, { "Cancel" } };

		x = e.getX();
		y = e.getY();

		if (GameMode ==
				GAME) {

			GameMode = BUTTONS;
		} else {

			if (
					isButton(x, y, 0)) {
				GameMode = EDITING;

				JTextArea textArea = new JTextArea(Program, 20, 40);
				JScrollPane scrollPane = new JScrollPane(textArea);
				textArea.setTabSize(2);

				int Confirm = JOptionPane.showOptionDialog(
						SwingUtilities.getWindowAncestor(this), scrollPane, "Edit",
						JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, ObjMsg[0], ObjMsg[0][1]);

				GameMode = GAME;
				// showOptionDialog returns the index of the chosen option, so "Done" (index 0)
				// compares equal to YES_OPTION and "Cancel" does not.
				if (Confirm == JOptionPane.YES_OPTION) {
					ScreenReq = 0;
					Program = textArea.getText();
					initLang();
					paint(g);
				}
				return;
			} else if (isButton(x, y, 1)) {
				ScreenReq = 0;
				GameMode = GAME;
				paint(g);
				initLang();
				return;
			} else if (isButton(x, y, 2)) {
				testMsg(0, "Save");

			} else if (isButton(x, y, 3))
				testMsg(0, "Load");
			else if (isButton(x, y, 4))
				testMsg(0, "Best");
			else if (isButton(x, y, 5))
				testMsg(0, "Latest");
			else if (x >= 10 && x <= 120)
			{
				if (y >= 370 && y <= 395) {
					// Data

					JTextArea textArea = new JTextArea(Program, 20, 40);
					JScrollPane scrollPane = new JScrollPane(textArea);

					String Msg = "";

					// Annotate errors

					if (ErrCnt > 0) {
						Msg += "Error:\n";
						for (i = 0; i < ErrCnt; ++i) Msg += "   " + Errors[i] + "\n";
						Msg += "\n";
					}

					Msg += "System items:\n";
					// System items appear only when ShowAll is on or they are unique. Every
					// program item is listed, and a heading is inserted when the listing reaches
					// UserDefs.
					for (i = 0; i < Idx; ++i) if (
							ShowAll || i >= UserDefs || I_Unique[i]) {
						if (i == UserDefs) Msg += "\nYour items:\n";
						Msg += "   " + i + ") ";
						if (i >= UserDefs && I_Unique[i]) Msg += "unique ";
						if (I_Definition[i])
							Msg += (i >= UserDefs ? "definition " : "") + I_Names[i] +
									" is " + typeName(i);
						else
							Msg += I_Names[i];
						if (I_Type[i] == 'I')
							Msg += " " + I_FileName[i];
						else if (I_Type[i] == 'B')
							Msg += " " + I_ImgWidth[i] + " x " + I_ImgHeight[i];
						else if (I_Type[i] == 'N')
							Msg += " value=" + I_Num[i];
						else if (I_Type[i] == 'S')
							Msg += " value=" + I_Str[i];
						if (I_Action[i] > 0)
							Msg += " action=" + ActionNames[I_Action[i]];
						if (forDisplay(i))
							Msg += " x=" + I_Xpos[i] + " y=" + I_Ypos[i] + (isMoving(
									i) ? " moving" : "") + " w=" + I_ImgWidth[i] + " h=" +
									I_ImgHeight[i];
						else
							Msg += " hide";
						if (I_Ooo[i] >= 0) Msg += " ooo=" + I_Ooo[i];
						Msg += "\n";

					}

					textArea = new JTextArea(Msg, 20, 40);
					scrollPane = new JScrollPane(textArea);

					JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(
							this), scrollPane, "Data", JOptionPane.DEFAULT_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, ObjMsg[1],
							ObjMsg[1][0]);
				} else if (y >= 400 && y <= 425) {
					ShowGrid = !ShowGrid;
					GameMode = GAME;
					paint(g);
				} else if (y >= 430 && y <= 455) {
					ShowPos = !ShowPos;
					GameMode = GAME;
					paint(g);
				}
			} else if (x >= 590 && y >= ScreenHeight - 90 && y <= ScreenHeight -
					40) {
				GameMode = GAME;
				paint(g);
			}

		}

	}

	/**
	 * Hit test for button i with the same grid as paint, inclusive on all edges, and only while
	 * the buttons are showing.
	 */
	private boolean isButton(int x, int y, int i) {
		return GameMode == BUTTONS && x >= ButtonX + ButtonGapX * (i / 2) &&
				x <= ButtonX + ButtonGapX * (i / 2) + ButtonW && y >= ButtonY + (i %
				2) * ButtonGap && y <= ButtonY + (i % 2) * ButtonGap + ButtonH;
	}

	/**
	 * Requests read.php next to CodeBase with ScreenName as the p parameter and reads the reply.
	 * Any exception is ignored.
	 */
	private void writeScreen(String ScreenName) {

		URL u;
		BufferedReader in;
		String Result = "";

		try {
			u = new URL(CodeBase.toString() + "read.php" + "?p=" + ScreenName);

			in = new BufferedReader(new InputStreamReader(u.openStream()));
			String str;
			while ((str = in.readLine()) != null)
				Result += str;
		} catch (Exception E) {}

	}

	/**
	 * Returns the lines of read.php next to CodeBase joined without separators. Any exception ends
	 * the read and returns what was gathered.
	 */
	private String readScreen() {

		String Result = "", str;
		BufferedReader in;
		URL u;

		try {
			u = new URL(CodeBase.toString() + "read.php");

			in = new BufferedReader(new InputStreamReader(u.openStream()));
			while ((str = in.readLine()) != null)
				Result += str;
		} catch (Exception E) {}
		return Result;
	}

	/**
	 * Each pass moves everything, paints, then checks the man. Touching an exit advances ScreenReq
	 * and recompiles. Touching a die item, or leaving the screen at the bottom or either side,
	 * kills him, as does being pinned by a floor and a ceiling, or between two walls that are not
	 * what he stands on. The outcomes that continue skip the wait and the counters.
	 */
	public synchronized void run() {
		int SavedAction = 0;

		LoopCnt = 0;
		AbsLoopCnt = 0;
		while (GameMode != EXIT) {
			TimeStart = System.currentTimeMillis();
			if (GameMode == GAME) moveEverything();
			if (ManAction == FALL) {
				if (SavedAction != 0) ManAction = SavedAction;
				SavedAction = ManAction;
			}

			if (g != null) paint(g);
			// The exit test comes first, so reaching the exit on the same frame as a hazard still
			// advances.
			if (ManId < 0) {} else if (inContact(ManId, A_EXIT, 0, -1, -1,
					null) >= 0)
			{
				++ScreenReq;
				initLang();
				continue;
			} else if (ManAction == DIE) {} else if (inContact(ManId, A_DIE, 0, -1, -1,
					null) >= 0 || I_Ypos[ManId] < 0 || I_Xpos[ManId] >
					ScreenWidth || I_Xpos[ManId] + I_ImgWidth[ManId] < 0) // Die if touched
			{

				ManAction = DIE;
				continue;

			} else if (inContact(ManId, A_STAND, 1, -1, -1, null) >= 0 &&
					inContact(ManId, A_STAND, 2, -1, -1, null) >= 0) {

				ManAction = DIE;
				continue;
			} else {

				int LX = inContact(ManId, A_STAND, 3, -1, -1, null);
				// LX is excluded from the right-hand probe, so one item cannot count as both
				// walls.
				int RX = inContact(ManId, A_STAND, 4, LX, -1, null);

				if (LX >= 0 && RX >= 0 && (LX != I_StandingOn[ManId] &&
						RX != I_StandingOn[ManId]))

				{
					setManAction(ManAction, DIE);
					continue;
				}
			}

			// Waits only for the part of 10 ms the frame did not use; a slow frame runs straight
			// on. Waiting lets go of the lock, so a compile from the event thread runs between
			// passes.
			long Sleep = 10 - (System.currentTimeMillis() - TimeStart);
			if (Sleep > 0) {
				try {
					wait(Sleep);
				} catch (InterruptedException E) {}
			}

			// LoopCnt stands still outside GAME mode, which freezes jump timing while the buttons
			// show.
			if (GameMode == GAME) ++LoopCnt;
			++AbsLoopCnt;
		}

		// Reached only after Escape sets GameMode to EXIT.
		System.exit(0);
	}

	/**
	 * Debug text: slot, type, position, size and vertical speed, or "unknown" for a negative slot.
	 */
	private String describe(int What) {
		return (What < 0) ? "unknown=" + What : What + ") " + I_Type[What] + " x=" +
				I_Xpos[What] + " y=" + I_Ypos[What] + " w=" + I_ImgWidth[What] +
				" h=" + I_ImgHeight[What] + " yd=" + I_Yd[What];
	}

	/**
	 * Records the key for moveMan and stops at Escape. Space, and up or W while on a ladder, are
	 * handled in moveMan, so they must not reach the walking branches. Left or A, and right or D,
	 * set a walk of 2 units per frame.
	 */
	public void keyPressed(KeyEvent keyEvent) {
		char KeyChar;

		KeyChar = (char) keyEvent.getKeyCode();
		KeyPressed = KeyChar;
		LastPressed = LoopCnt;

		// Quit by pressing escape
		if (KeyPressed == KeyEvent.VK_ESCAPE) GameMode = EXIT;
		else if (ManId < 0 || ManAction == DIE) {} else if ((KeyPressed ==
				KeyEvent.VK_SPACE || ((KeyPressed == KeyEvent.VK_UP ||
				KeyPressed == KeyEvent.VK_W) && inContact(ManId, A_CLIMB, 0, -1, -1,
				null) >= 0))) {} else if (KeyPressed == KeyEvent.VK_LEFT ||
				KeyPressed == KeyEvent.VK_A) ManXd = -2;
		else if (KeyPressed == KeyEvent.VK_RIGHT || KeyPressed == KeyEvent.VK_D)
			ManXd = 2;

	}

	/**
	 * Releasing a walking key stops horizontal motion but leaves KeyPressed. Other releases clear
	 * it. Releasing the held key while crouched raises the man by the 30 units that crouching
	 * lowered and stands him up.
	 */
	public void keyReleased(KeyEvent keyEvent) {
		char KeyChar;

		KeyChar = (char) keyEvent.getKeyCode();
		if (KeyChar == KeyEvent.VK_SPACE) KeyPressed = 0;
		else if (KeyChar == KeyEvent.VK_LEFT || KeyChar == KeyEvent.VK_RIGHT ||
				KeyChar == KeyEvent.VK_A || KeyChar == KeyEvent.VK_D)
			ManXd = 0;
		else if (KeyPressed == KeyChar) {
			KeyPressed = 0;

			if (ManAction == CROUCH && ManId >= 0) {
				I_Ypos[ManId] += 30;

				ManAction = STAND;
			}
		} else
			KeyPressed = 0;

	}

	public void keyTyped(KeyEvent keyEvent) {}

	/**
	 * Component.update clears the background before painting; paint covers the whole area itself,
	 * so painting directly avoids flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Prints when Level is below Testing, so level 0 messages print while Testing is 1.
	 */
	private void testMsg(int Level, String Msg) {

		if (Level < Testing) System.out.println(Msg);
	}

	/**
	 * A dead man or a missing man ignores action changes. Otherwise the image and box are
	 * refreshed before the new action is stored.
	 */
	private void setManAction(int CurrentAction, int NewAction) {

		if (CurrentAction == DIE || ManId < 0) return;

		if (CurrentAction == FALL && NewAction != FALL) {
			if (FallStart > 0 && FallStart - I_Ypos[ManId] > 180) {
				ManAction = DIE;
				DieCnt = 1;
			}
		}
		I_Img[ManId] = getManImage(I_Xpos[ManId], I_Ypos[ManId]);

		ManAction = NewAction;

	}

	/**
	 * Advances the death timer once per call and recompiles after DieTime frames. Without a man it
	 * just resets the action to STAND.
	 */
	private void manDie() {

		if (ManAction != DIE) return;

		if (ManId < 0) {
			ManAction = STAND;
			return;
		}
		++DieCnt;
		if (DieCnt > DieTime) initLang();
	}

	/**
	 * Moves items in slot order. The man always goes through moveMan; any other item moves only
	 * when visible, moving and not held by a wait.
	 */
	private void moveEverything() {

		int i;

		for (i = 0; i < Idx; ++i) {
			if (i == ManId) {

				moveMan();
			} else if (forDisplay(i) && isMoving(i) && !isWaitingToMove(i))

				moveItem(i);
		}
	}

	/**
	 * Handles one frame for the man: crouching, walking, ladders, walls, jump phases, gravity and
	 * landing, in that order. Every vertical step stops at the first surface it meets.
	 */
	private void moveMan() {
		int i, Floor, Ladder, Wall, Landing, Dir;

		Floor = inContact(ManId, A_STAND, 1, -1, -1, null);
		Ladder = inContact(ManId, A_CLIMB, 0, -1, -1, null);
		// Both probes have already returned -1 when there is no man, so the early return comes
		// after them.
		if (ManId < 0) return;

		if (ManAction == DIE) {

			++DieCnt;
			if (DieCnt > DieTime) initLang();
			return;
		}

		// Crouching needs a floor and either C, or down/S while not on a ladder. The return skips
		// every other movement this frame.
		if (Floor >= 0 && ManAction != CROUCH && (KeyPressed == KeyEvent.VK_C ||
				(Ladder < 0 && (KeyPressed == KeyEvent.VK_DOWN || KeyPressed ==
				KeyEvent.VK_S)))) {
			setManAction(ManAction, CROUCH);
			return;
		} else if (ManXd < 0 && JumpCnt == 0) {
			I_Xpos[ManId] += ManXd;
			ManAction = LEFT;
		} else if (ManXd > 0 && JumpCnt == 0) {
			I_Xpos[ManId] += ManXd;
			ManAction = RIGHT;
		}

		// Ladder is climbable. On it, up/W and down/S move 2 units per frame, clear Yd and line
		// the man's x up with the ladder's x. The return skips jumping and gravity for that frame.
		if (Ladder >= 0 && JumpCnt == 0)
		{

			// Recording the ladder lets run's squeeze test ignore it as a wall.
			I_StandingOn[ManId] = Ladder;

			if (KeyPressed == KeyEvent.VK_UP || KeyPressed == KeyEvent.VK_W) {
				//Climb
				setManAction(ManAction, CLIMB);
				I_Ypos[ManId] += 2;
				I_Xpos[ManId] = I_Xpos[Ladder] + (I_ImgWidth[ManId] - I_ImgWidth[ManId]) /
						2;
				I_Yd[ManId] = 0;
				I_StandingOn[ManId] = Ladder;
				return;
			} else if (KeyPressed == KeyEvent.VK_DOWN || KeyPressed == KeyEvent.VK_S) {
				//Descend
				setManAction(ManAction, CLIMB);
				I_Ypos[ManId] -= 2;
				I_Xpos[ManId] = I_Xpos[Ladder] +
						(I_ImgWidth[ManId] - I_ImgWidth[ManId]) / 2;
				I_Yd[ManId] = 0;
				I_StandingOn[ManId] = Ladder;
				return;

			}
		} else {

			// A wall contact pushes the man back to the wall's edge and stops the walk. Walls are
			// ignored during the 10-frame crouch at the start of a jump.
			I_StandingOn[ManId] = Floor;

			Wall = inContact(ManId, A_STAND, 3, -1, -1, null);
			if (Wall >= 0 && (JumpCnt == 0 || LoopCnt > JumpCnt + 10)) {
				I_Xpos[ManId] = I_Xpos[Wall] + I_ImgWidth[Wall];
				ManXd = 0;
				setManAction(ManAction, STAND);
			}
			Wall = inContact(ManId, A_STAND, 4, -1, -1, null);
			if (Wall >= 0 && (JumpCnt == 0 || LoopCnt > JumpCnt + 10)) {
				I_Xpos[ManId] = I_Xpos[Wall] - I_ImgWidth[ManId];
				ManXd = 0;
				setManAction(ManAction, STAND);
			}
		}

		// Keeps the man's top at floor top plus his height, so his feet rest on the floor while he
		// stands or walks.
		if (Floor >= 0) I_Ypos[ManId] = I_Ypos[Floor] + I_ImgHeight[ManId];

		// Up/W (when not on a ladder) or space on a floor starts a jump at this frame.
		if (JumpCnt == 0 && Floor >= 0 && ((Ladder < 0 && (KeyPressed ==
				KeyEvent.VK_UP || KeyPressed == KeyEvent.VK_W)) || KeyPressed ==
				KeyEvent.VK_SPACE))
		{
			JumpCnt = LoopCnt;
		}
		// After 30 frames without a new key press, walking or falling switches back to standing.
		if (LastPressed + 30 < LoopCnt && (ManAction == FALL || ManAction ==
				LEFT || ManAction == RIGHT)) {

			setManAction(ManAction, STAND);
		}

		// Jump phases counted from the request frame. For a press at LoopCnt 100: crouch on frames
		// 100..109, launch with speed 15 at 110, stand from 113, and JumpCnt is cleared after 120.
		if (JumpCnt != 0) {
			if (LoopCnt == JumpCnt + 10) {
				//Start of jump ie the actual point to increase your height
				I_Yd[ManId] = 15;
				I_Ypos[ManId] += I_Yd[ManId];

				I_StandingOn[ManId] = -1;
			} else if (LoopCnt < JumpCnt + 10) { // Crouch before jumping
				setManAction(ManAction, CROUCH);
				if (Floor >= 0) I_Ypos[ManId] = I_Ypos[Floor] + I_ImgHeight[ManId];
			} else if (LoopCnt > JumpCnt + 20) {
				JumpCnt = 0;
			} else if (LoopCnt > JumpCnt + 12) {
				setManAction(ManAction, STAND);
			}
		}

		// Gravity runs on even frames while the man is neither on a floor nor on a ladder. Speed
		// falls by 1 down to -10, and the falling frames show once it is below -8.
		if (Floor < 0 && Ladder < 0 && LoopCnt % 2 == 0) {

			if (I_Yd[ManId] > -10) --I_Yd[ManId];
			if (I_Yd[ManId] < -8) ManAction = FALL;
		}

		// On even frames the man moves one unit at a time, up to |Yd| units. Going up he stops
		// when his whole box meets a standing item; going down he stops at his feet strip and
		// snaps onto the landing. The checks pause during the crouch phase of a jump.
		if (I_Yd[ManId] != 0 && LoopCnt % 2 == 0) {
			Dir = (I_Yd[ManId] > 0) ? 1 : -1;
			for (i = 0; i < Math.abs(I_Yd[ManId]); ++i) {

				I_Ypos[ManId] += Dir;

				if (JumpCnt == 0 || LoopCnt > JumpCnt + 10) {

					if ((Dir > 0 && inContact(ManId, A_STAND, 0, JumpFrom, -1, null) >=
							0) || (Dir < 0 && inContact(ManId, A_STAND, 1, JumpFrom, -1,
							null) >= 0)) {

						I_Yd[ManId] = 0;
						if (Dir < 0) {
							Landing = inContact(ManId, A_STAND, 1, JumpFrom, -1, null);

							I_Ypos[ManId] = I_Ypos[Landing] + I_ImgHeight[ManId];

						}

						return;
					}
				}
			}
		}

	}

	/**
	 * Holds an item still until its activation has fired, then for I_WaitCnt further frames,
	 * counting one down on each call.
	 */
	private boolean isWaitingToMove(int Pos) {

		if (I_ActWait[Pos] >= 0 && !A_Started[I_ActWait[Pos]])

			return true;
		else if (I_WaitCnt[Pos] > 0) {

			--I_WaitCnt[Pos];
			return true;
		}
		return false;
	}

	/**
	 * Moves a travelling item by 1 + speed units on every other frame; the frames alternate
	 * between neighbouring slots. I_MoveStart is the distance travelled along the path. On
	 * reaching the limit the item pauses for I_Wait frames, and its end action decides what
	 * follows. Stand items carry the man along when he is beside them, and move every slot whose
	 * I_StandingOn is this item.
	 */
	private void moveItem(int Pos) {

		int dx = 0, dy = 0, m, hx;

		if ((LoopCnt + Pos) % 2 == 0) return;

		if (I_WaitCnt[Pos] > 0) {
			--I_WaitCnt[Pos];
			return;
		}

		m = 1 + I_MoveSpeed[Pos]; // bigger is faster
		// On the way back the distance shrinks. At 0 the item turns forward again after its wait;
		// with "back" (A_PUSH) the limit becomes 0, so it stops at its start.
		if (I_MoveReversed[Pos]) {
			I_MoveStart[Pos] -= m;
			if (I_MoveStart[Pos] <= 0) {
				I_MoveReversed[Pos] = false;
				I_WaitCnt[Pos] = I_Wait[Pos];
				if (I_MoveAction[Pos] == A_PUSH) I_MoveLimit[Pos] = 0;
			}
		} else {
			I_MoveStart[Pos] += m;
			if (I_MoveStart[Pos] >= I_MoveLimit[Pos]) {
				I_WaitCnt[Pos] = I_Wait[Pos];
				// reverse bounces back; restart jumps home by the distance travelled and counts
				// again from 0; end sets type 'U', which isMoving rejects and no drawItem branch
				// draws; stop clears the limit so it halts; back returns once. With limit 100 and
				// speed 0, restart jumps home after 100 single steps.
				switch (I_MoveAction[Pos]) {
					case A_IGNORE:
						I_MoveReversed[Pos] = true;
						break;
					case A_STAND:
						switch (I_MoveDir[Pos]) {
							case 0:
								I_Ypos[Pos] -= I_MoveStart[Pos];
								break;
							case 1:
								I_Ypos[Pos] += I_MoveStart[Pos];
								break;
							case 2:
								I_Xpos[Pos] += I_MoveStart[Pos];
								break;
							case 3:
								I_Xpos[Pos] -= I_MoveStart[Pos];
								break;
						} // send start pos to new position
						I_MoveStart[Pos] = 0; // to original position
						break;
					case A_CLIMB:
						I_Type[Pos] = 'U';
						break;
					case A_DIE:
						I_MoveLimit[Pos] = 0;
						break;
					case A_PUSH:
						I_MoveReversed[Pos] = true;
						break;
					default:
						break;
				}
			}

		}

		if (I_MoveLimit[Pos] > 0) {

			// Direction 0 is up (+y), 1 down, 2 left (-x), 3 right, and the direction flips while
			// reversed.
			switch (I_MoveDir[Pos]) {
				case 0:
					dy = m;
					break; // up
				case 1:
					dy = -m;
					break; // down
				case 2:
					dx = -m;
					break; // left
				case 3:
					dx = m;
					break; // right
			}
			if (I_MoveReversed[Pos]) {
				dx = -dx;
				dy = -dy;
			}
			I_Xpos[Pos] += dx;
			I_Ypos[Pos] += dy;

			// If item is next to the man moving it
			if (ManId >= 0) {
				if (dx < 0 && (inContact(ManId, A_STAND, 4, -1, Pos, null) >= 0)) I_Xpos[ManId] =
						I_Xpos[Pos] - I_ImgWidth[ManId];

				else if (dx > 0 && (inContact(ManId, A_STAND, 3, -1, Pos, null) >= 0)) I_Xpos[ManId] =
						I_Xpos[Pos] + I_ImgWidth[Pos];
			}

			// If Man is standing on the item move the item
			for (hx = 0; hx < MAX_ITEMS; ++hx) {
				if (I_UserDef[hx] != '-' && I_StandingOn[hx] == Pos) {
					I_Xpos[hx] += dx;
					I_Ypos[hx] += dy;
				}
			}

		}

	}

	private void checkTimes(long Start, String What) {

		long TimeTaken = System.currentTimeMillis() - Start;
		String Msg = "";
	}

	/**
	 * Returns 0..Max-1. Random.nextInt requires Max to be positive.
	 */
	public int rnd(int Max) {
		return RndGen.nextInt(Max);
	}

	/**
	 * Same test as moveMan's crouch condition: a floor under the feet and either C, or down/S off
	 * a ladder.
	 */
	private boolean isTryingToCrouch() {

		if (ManId < 0) return false;
		if (inContact(ManId, A_STAND, 1, -1, -1, null) < 0) return false;
		if (((KeyPressed == KeyEvent.VK_DOWN || KeyPressed == KeyEvent.VK_S) &&
				inContact(ManId, A_CLIMB, 0, -1, -1, null) < 0) || KeyPressed ==
				KeyEvent.VK_C)
			return true;
		else
			return false;

	}

	/**
	 * True while down/S is held and the man touches a climbable item.
	 */
	private boolean isTryingToDescend() {
		if (ManId < 0) return false;

		if ((KeyPressed == KeyEvent.VK_DOWN || KeyPressed == KeyEvent.VK_S) &&
				inContact(ManId, A_CLIMB, 0, -1, -1, null) >= 0)
			return true;
		else
			return false;

	}

	/**
	 * True while up/W is held and the man touches a climbable item.
	 */
	private boolean isTryingToClimb() {
		if (ManId < 0) return false;

		if ((KeyPressed == KeyEvent.VK_UP || KeyPressed == KeyEvent.VK_W) &&
				inContact(ManId, A_CLIMB, 0, -1, -1, null) >= 0)
			return true;
		else
			return false;

	}

	private boolean isAffectedByGravity(int Pos) {
		return (I_Type[Pos] == 4 || Pos == ManId);
	}

	// Sets defaults arising from use of compact notation
	private void finishPrevCommand(int Pos, boolean ContinueType,
			boolean Warn) {
		// Definitions and untyped items are neither placed nor started.
		if (Pos < 0) return;
		if (I_Definition[Pos] || I_Type[Pos] == 'U') {

		} else {
			// A start of -1 picks a random distance below the limit, and the item is then shifted
			// that far along its path. For example, a right-moving item with start 30 begins 30 to
			// the right of its "at" position.
			if (I_MoveStart[Pos] != 0) {
				if (I_MoveStart[Pos] == -1)
					I_MoveStart[Pos] = rnd(I_MoveLimit[Pos]); // random start
				adjustByStartPos(Pos);
			}
			// Items with no position are stacked down the left side. The first goes at (10,470),
			// and an 18-high one moves the next point to 470 - 23 = 447.
			if (I_Xpos[Pos] < 0 && I_Ypos[Pos] < 0) {
				I_Xpos[Pos] = Xpos;
				I_Ypos[Pos] = Ypos;
				Ypos -= I_ImgHeight[Pos] + 5;
			}
			if (Warn && I_Type[Pos] == 'U') setError(
					"Previous item has not been set to anything");
		}

	}

	/**
	 * Resets every slot and counter, compiles the definitions and then the program, fills in
	 * defaults, and prepares the man for the screen chosen by ScreenReq. Being synchronized, it
	 * runs between the frames of run.
	 */
	public synchronized void initLang() {

		int i, j;

		UserDefs = 0;
		Idx = 0;
		Line = 0;
		Pos = 0;
		ActIdx = 0;
		ErrCnt = 0;
		DieCnt = 0;
		ManId = -1;
		ManAction = STAND;
		Ypos = 470;
		Xpos = 10;

		// All slots become free and deleted with no draw-order level. Without this, items from the
		// previous compile would keep drawing.
		for (j = 0; j < I_UserDef.length; ++j) {
			I_UserDef[j] = '-';
			I_Type[j] = 'X';
			I_Ooo[j] = -1;
		}
		// Slot 0 holds the defaults that drawItem falls back on: gray, large font.
		i = createVar("Start of program", 'S', -1, false, -1);
		I_Colour[i] = Color.gray;
		I_Font[i] = 2;
		// Items the definitions create end at the returned Idx. That value becomes UserDefs, the
		// first slot the program can use.
		UserDefs = compileLang(Definitions, Idx);

		if (ErrCnt == 0) {

			// When the definitions provide a seed item, it is seeded from the clock before the
			// program runs. A positive seed set later in the program reseeds through setMagicVar.
			i = findItem("seed");
			if (i >= 0) {
				I_Num[i] = ((int) System.currentTimeMillis() % 10000);
				RndGen.setSeed(I_Num[i]);
			}

			compileLang(Program, UserDefs);

			// Without positive width and height values, they default to the screen size.
			if (getValueNum("width") <= 0 || getValueNum("height") <= 0) {
				i = findItem("width");
				if (i >= 0) I_Num[i] = ScreenWidth;
				i = findItem("height");
				if (i >= 0) I_Num[i] = ScreenHeight;

			}

			// Man frames still loading make paint keep rechecking image sizes and show a status
			// line.
			for (j = 1; j < 20; ++j) if (Man[j].getWidth(this) == 0 ||
					Man[j].getHeight(this) == 0) {


				LoadedImages = false;

				StatusMsg = "Loading man images (" + j + ")";

			}

			if (ErrCnt == 0) {
				// Check if there is anywhere to stand
				PlaceToStand = false;
				for (j = 0; j < Idx; ++j) if (forDisplay(j) && I_Action[j] ==
						A_STAND) {
					PlaceToStand = true;
					break;
				}
				if (!PlaceToStand) {
					if (EndOfScript) {
						// Add a floor along the bottom of the screen
						i = createVar("", 'B', -1, false, -1);
						I_ImgWidth[i] = ScreenWidth;
						I_ImgHeight[i] = 10;

						I_Xpos[i] = 0;
						I_Ypos[i] = 0;
						I_Action[i] = A_STAND;
						I_Colour[i] = Color.black;
					}

					i = findItem("exit");
					if (i >= 0) I_Type[i] = 'X';
					if (ManId >= 0) I_Type[ManId] = 'X';

					return;
				}

				// The man is placed at (10,370) if the script left him off screen, and starts with
				// zero vertical speed.
				if (ManId >= 0) {
					I_Wait[ManId] = 100;
					I_WaitCnt[ManId] = 100;
					I_Type[ManId] = 'M';
					I_Yd[ManId] = 0;
					if (!forDisplay(ManId)) {
						I_Xpos[ManId] = 10;
						I_Ypos[ManId] = 370;
					}

					// draw the man after the other items
					if (I_Ooo[ManId] == -1 || I_Ooo[ManId] < UserDefs) I_Ooo[ManId] =
							Idx;

				}
				ManAction = STAND;
				LoopCnt = 0;
				ManYd = 0;
				ManXd = 0;
			}

		}

	}

	/**
	 * Frees every slot from Start on and clears all draw-order levels. Items named man and exit,
	 * if found, return to their default positions.
	 */
	private void cleanData(int Start) {

		int i;

		for (i = 0; i < MAX_ITEMS; ++i) {
			if (i >= Start) {
				I_UserDef[i] = '-';
				I_Type[i] = 'X';
			}
			I_Ooo[i] = -1;
		}

		i = findItem("man");
		if (i >= 0) {
			I_Yd[i] = 0;
			I_Xpos[i] = 10;
			I_Ypos[i] = 370;
		}
		i = findItem("exit");
		if (i >= 0) {
			I_Yd[i] = 0;
			I_Xpos[i] = 595;
			I_Ypos[i] = 260;
		}

	}

	/**
	 * Compiles Script into items starting at slot Start and returns the new Idx. Id is the current
	 * item; ContinueProgram true means that item is complete, so the next value (number, quoted
	 * text, image, box, defined name) starts a new item instead of filling it. Keywords change the
	 * current item. The first error stops the loop, because setError moves the cursor past the
	 * last line.
	 */
	private int compileLang(String Script, int Start) {
		int Previous = -1, i, j;
		boolean IsBuiltIn = (Start == 0);
		int Id = -1;
		String Word = "", Word2 = "";
		boolean ContinueProgram = false, IsDefining = false;

		Command = "";
		ErrCnt = 0;
		Line = 0;
		Pos = 0;
		LoopIdx = 0;
		EndOfScript = false;
		ScreenCnt = ScreenIdx = 0;
		JumpCnt = 0;
		Idx = Start;
		cleanData(Start);

		// Lines keeps the raw text, so errors can quote a line and loops can jump back by line and
		// position.
		Lines = Script.split("[\n]");

		Word = nextWord();

		while ((Word.length() > 0 || InQuotes) && ErrCnt == 0) {

			Command = Word.toLowerCase();

			// A quoted string fills a current untyped or string item, or becomes a new string
			// item. Any "+" parts after it are appended.
			if (InQuotes) {
				// Add to the current string or start a new one
				if (ContinueProgram || Id < 0 || !(I_Type[Id] == 'S' ||
						I_Type[Id] == 'U'))
					finishPrevCommand(Id, ContinueProgram, false);

				if (Id >= 0 && !ContinueProgram) {
					checkTypes(Id, 'S');
				} else {
					Id = createVar("", 'S', -1, IsBuiltIn, -1);
				}

				I_Str[Id] = Word + anyExtraStr();
				setMagicVar(Id);
				setSize(Id);
				ContinueProgram = true;
			} else if (Command.equals("define")) {
				finishPrevCommand(Id, ContinueProgram, true);

				Word = nextWord();
				IsDefining = true;
				Id = findItem(Word);

				if (Id >= 0) {
					setError("This is already defined (" + Word + ")");
					break;
				}
				// Names must be lower case, start with a letter and continue with letters, digits
				// or underscores. Built-in scripts skip this check.
				if (!Word.matches("^[a-z][a-z0-9_]*$") && !IsBuiltIn) {
					setError(
							"Names must start with a letter and can be followed by letters, digits or an underscore (" +
							Word + ")");
					break;
				}
				if (checkIfKeyword(Word)) {
					setError("This is a keyword (" + Word + ")");
					break;
				}

				// "define x as y" copies y's type and settings into the new definition through
				// createVar; plain "define x" leaves it untyped.
				if (peekWord().equals("as")) {
					nextWord(); // Get away "as"
					Word2 = nextWord();
					i = findItem(Word2);

					if (i < 0) {
						setError("What is a (" + Word2 + ")");
					} else
					{
						Id = createVar(Word, 'U', i, IsBuiltIn, -1);
						I_Names[Id] = Word;
					}
				} else {
					Id = createVar(Word, 'U', -1, IsBuiltIn, -1);
					I_Type[Id] = 'U';
				}

				if (Id >= 0) I_Definition[Id] = true;

				ContinueProgram = false;
			} else if (Command.equals("set")) {
				finishPrevCommand(Id, ContinueProgram, true);

				String SetName = nextWord();
				Id = findItem(SetName);
				IsDefining = false;
				ContinueProgram = false;
				if (Id < 0) {
					setError("Cannot find (" + SetName + ")");
					break;
				}
			} else if (Command.equals("forget")) {

				finishPrevCommand(Id, ContinueProgram, true);

				String Name = nextWord();
				Id = findItem(Name);
				ContinueProgram = true;
				IsDefining = false;
				if (Id < 0) {
					setError("Cannot find (" + Name + ")");
					break;
				}
				I_Type[Id] = 'X';
				Id = -1;
			} else if (Command.equals("image")) {

				// An image becomes a new item unless the current item is an unfinished untyped or
				// image item, in which case it fills that item.
				Word = nextWord();
				if (
						ContinueProgram || Id < 0 || (I_Type[Id] == 'N' ||
						I_Type[Id] == 'S' || I_Type[Id] == 'B')) {
					finishPrevCommand(Id, ContinueProgram, false);
					Id = createVar("", 'I', -1, IsBuiltIn, -1);

				} else
					checkTypes(Id, 'I');

				if (Id >= 0) {
					I_FileName[Id] = Word;
					I_Img[Id] = findImage(Word);
					// An image that cannot be read is an error, and its item is dropped so that
					// nothing sizes or draws it.
					if (I_Img[Id] == null) {
						setError("Cannot find image (" + Word + ")");
						I_Type[Id] = 'X';
					}
				}
				setSize(Id);
				setMagicVar(Id);
				ContinueProgram = true;

			} else if (Command.equals("tile")) {
				checkImage(Id);
				if (Id >= 0) {
					I_ImgRepeatX[Id] = nextNumber(0);

					Word2 = nextWord();
					if (!Word2.equals("by")) setError(
							"Expecting tile number by number but found (" + Word2 +
							")");

					I_ImgRepeatY[Id] = nextNumber(0);
					if (I_ImgRepeatX[Id] <= 0 || I_ImgRepeatY[Id] <= 0) setError(
							"tile values must be 1 or more");
					setSize(Id);
				}
			} else if (Command.equals("action")) {
				checkDefinedType(Id);
				if (Id >= 0) {
					I_Action[Id] = getOption(2);
				}
			} else if (Command.equals("at")) // Do not finish
			{

				checkDefinedType(Id);
				if (Id >= 0) {
					// Command is switched to aty before both numbers are read, so "random" in
					// either position gives 0..ScreenHeight-1.
					Command = "aty";
					I_Xpos[Id] = nextNumber(0);
					if (peekWord().equals(",")) nextWord();
					I_Ypos[Id] = nextNumber(0);

				}
				ContinueProgram = true;
			} else if (Command.equals("move")) {
				checkDefinedType(Id);
				if (!forDisplay(Id) && !IsDefining) {
					setError("Say where you want the item on screen");
				} else if (Id >= 0) {
					I_MoveDir[Id] = getOption(1);
					I_MoveLimit[Id] = nextNumber(0);

					if (I_MoveLimit[Id] == 0) {
						switch (I_MoveDir[Id]) {
							case 0:
								I_MoveLimit[Id] = ScreenHeight + I_ImgHeight[Id];
								break;
							case 1:
								I_MoveLimit[Id] = I_Ypos[Id];
								break;
							case 2:
								I_MoveLimit[Id] = I_Xpos[Id] + I_ImgWidth[Id];
								break;
							case 3:
								I_MoveLimit[Id] = ScreenWidth + I_ImgWidth[Id];
								break;
						}
					} // Go out of screen

					Word = nextWord();
					if (!Word.equals("then")) setError(
							"Expecting move dir limit THEN action");

					I_MoveAction[Id] = getOption(3);
					I_MoveStart[Id] = ((I_MoveAction[Id] <= A_STAND) ? -1 : 0);

				}

			} else if (Command.equals("when")) {
				checkItemMoving(Id);
				String WhenName = nextWord() + anyExtraStr();
				if (Id >= 0) {
					i = setActivate(WhenName, false, true);
					I_ActWait[Id] = i;
				}

			} else if (Command.equals("start")) {
				if (Id >= 0) {
					// Only the InQuotes flag matters here: peekWord leaves it set when the next
					// word is quoted.
					Word = peekWord();
					if (InQuotes) {
						i = setActivate(nextWord() + anyExtraStr(), true,
								false);
						I_ActStart[Id] = i;
					} else {
						checkItemMoving(Id);
						j = nextNumber(0);
						// Inside a definition, or on an item that does not move (an error above),
						// the start is stored as given. For a placed item, -1 picks a random start
						// and other values wrap into the limit: 130 with a limit of 100 starts 30
						// along.
						if (IsDefining || !isMoving(Id)) I_MoveStart[Id] = j;
						else {

							if (j == -1) {
								I_MoveStart[Id] = rnd(I_MoveLimit[Id]);
							} else {
								I_MoveStart[Id] = j % I_MoveLimit[Id];
							}
						}

					}
				}
			} else if (Command.equals("wait")) {
				checkItemMoving(Id);
				if (Id >= 0) {
					// The wait is given in tens of frames, so "wait 3" holds the item 30 frames at
					// each end.
					I_Wait[Id] = 10 * nextNumber(0);
					I_WaitCnt[Id] = I_Wait[Id];
				}
			} else if (Command.equals("speed"))
			{
				checkItemMoving(Id);
				if (Id >= 0) I_MoveSpeed[Id] = getOption(4);
			}
			else if (
					Command.equals("box")) {
				if (
						!ContinueProgram && Id >= 0 && !(I_Type[Id] == 'N' ||
						I_Type[Id] == 'S' || I_Type[Id] ==
						'I')) {
					checkTypes(Id, 'B');
				} else {
					finishPrevCommand(Id, ContinueProgram, false);
					Id = createVar("", 'B', -1, IsBuiltIn, -1);
				}

				I_ImgRepeatX[Id] = 1;
				I_ImgRepeatY[Id] = 1;

				{
					// Reads ahead one word to look for "by", then rewinds, so "box 40 by 20" gives
					// 40x20 and a bare "box" gives 60x60.
					int SavePos = Pos, SaveLine = Line;

					Word2 = nextWord();
					if (peekWord().equals("by"))

					{
						Pos = SavePos;
						Line = SaveLine;
						I_ImgWidth[Id] = nextNumber(0);
						Word2 = nextWord();
						I_ImgHeight[Id] = nextNumber(0);
					} else {
						Pos = SavePos;
						Line = SaveLine;
						I_ImgWidth[Id] = 60;
						I_ImgHeight[Id] = 60;
					}
					if (I_ImgWidth[Id] <= 0 || I_ImgHeight[Id] <= 0) setError(
							"Box dimensions should be > 0");
					ContinueProgram = true;
				}

			}
			else if (Command.equals("unique")) {
				if (Id >= 0) I_Unique[Id] = true;
				else
					setError("What exactly is unique?");
			}
			else if (Command.equals("loop")) {
				// "loop i 5" counts i from 1 to 5; "loop i 2 to 8 step 3" gives 2, 5, 8. The
				// cursor after the header is saved so that "end" can jump back to it.
				finishPrevCommand(Id, ContinueProgram, true);

				Word = nextWord(); // name

				if (!isDefined(Word)) {
					Id = createVar(Word, 'N', -1, false, -1);
				} else {
					Id = findItem(Word);

					if (I_Type[Id] != 'N')

					setError(
							"Expecting a number not a " + typeName(Id) + " (" + Word +
							")");
				}

				LoopVar[LoopIdx] = Id;
				LoopIterations[LoopIdx] = 0;
				I_Num[Id] = 1;
				LoopEnd[LoopIdx] = nextNumber(0);
				LoopStep[LoopIdx] = 1;

				if (peekWord().equals("to")) {
					nextWord(); // get away "to"
					I_Num[Id] = LoopEnd[LoopIdx];
					LoopEnd[LoopIdx] = nextNumber(0);
					if (peekWord().equals("step")) {
						nextWord(); // get away "step"
						LoopStep[LoopIdx] = nextNumber(0);

					}
				}
				I_Str[Id] = "" + I_Num[Id];
				LoopLine[LoopIdx] = Line;
				LoopPos[LoopIdx] = Pos;

				if (LoopIdx >= MAX_LOOPS - 1)
				{
					setError("Too many nested loops");
				} else
					++LoopIdx;
				Id = -1;

			} else if (Command.equals("end"))
			{
				// Steps the innermost loop variable and jumps back while it has not passed its
				// end. More than 1000 passes is an error, and a finished loop is popped off the
				// stack.
				finishPrevCommand(Id, ContinueProgram, true);

				if (LoopIdx <= 0) setError("Not in loop");
				else if (LoopIterations[LoopIdx - 1] > 1000) {
					setError("Too many iterations");
				} else {
					++LoopIterations[LoopIdx - 1];
					i = LoopVar[LoopIdx - 1];
					I_Num[i] += LoopStep[LoopIdx - 1];
					I_Str[i] = "" + I_Num[i];

					if (I_Num[i] <= LoopEnd[LoopIdx - 1] && ErrCnt == 0) {
						Line = LoopLine[LoopIdx - 1];
						Pos = LoopPos[LoopIdx - 1];
					} else {
						--LoopIdx;
					}
					Id = -1;
				}
			} else if (Command.equals("font"))
			{

				// A font with no current item sets the default in slot 0.
				i = getOption(0);
				if (
						Id >= 0 && !(I_Type[Id] == 'S' ||
						I_Type[Id] == 'N')) {
					setError("Can only apply fonts to strings and numbers");
				} else if (Id >= 0) {
					I_Font[Id] = i;
				} else
					I_Font[0] = i;

			} else if (Command.equals("colour") || Command.equals("color"))
			{
				// The number is 0xRRGGBB, so 0xFF8000 becomes (255,128,0). -1 picks a random
				// colour.
				i = nextNumber(0);
				if (i == -1) i = rnd(0x1000000);

				if (
						Id >= 0 && !(I_Type[Id] == 'S' ||
						I_Type[Id] == 'N' || I_Type[Id] == 'B')) {
					setError("Can only apply colours to strings, numbers or boxes");
				} else if (Id >= 0) {

					I_Colour[Id] = new Color(i / 65536, (i / 256) % 256, i % 256);
				} else
					I_Colour[0] = new Color(i / 65536, (i / 256) % 256, i % 256);

			} else if (isDefined(Command)) // User has defined so
			{
				// A defined name either refers to the same item (unique items, or non-definitions
				// when nothing is being filled) or supplies a value. It fills a pending untyped
				// item of matching type, or, for a definition, creates a new copy of it.
				Previous = findItem(Command);

				if (
						ContinueProgram || Id < 0 || !(I_Type[Id] == I_Type[Previous] ||
						I_Type[Id] == 'U')) {

					finishPrevCommand(Id, ContinueProgram, false);
				}

				// A unique item is reused and given the current Idx as its draw-order level, so it
				// is drawn where it is mentioned. Naming screen once the wanted screen is passed
				// ends the script.
				if (I_Unique[Previous]) {
					if (Command.equals("screen") && ScreenReq < ScreenCnt) {
						Line = Lines.length;
					} else
						I_Ooo[Previous] = Idx;
					Id = Previous;
					ContinueProgram = false;

				} else {

					if (Id >= 0 && !ContinueProgram) {
						checkTypes(Id, I_Type[Previous]);
						if (I_Type[Id] == 'N') {
							I_Num[Id] = I_Num[Previous];

							setSize(Id);
						} else if (I_Type[Id] == 'S') {
							I_Str[Id] = I_Str[Previous] + anyExtraStr();
							setSize(Id);
						} else if (I_Type[Id] == 'I') {
							I_Img[Id] = I_Img[Previous];
							I_ImgWidth[Id] = I_ImgWidth[Previous];
							I_ImgHeight[Id] = I_ImgHeight[Previous];
							setSize(Id);
						}
						ContinueProgram = true;

					} else {
						if (I_Definition[Previous]) Id = createVar("", I_Type[Previous], Previous,
								IsBuiltIn, -1);
						else Id = Previous;
						String ExtraStr = anyExtraStr();
						ContinueProgram = (ExtraStr.length() > 0);
						I_Str[Id] += ExtraStr;
					}
				}

			} else if (isNumeric(Command)) // Assume number
			{

				// A number fills a pending untyped or number item, or becomes a new number item.
				// The whole expression starting at this word is evaluated.
				if (
						ContinueProgram || Id < 0 || !(I_Type[Id] == 'N' ||
						I_Type[Id] == 'U')) {
					finishPrevCommand(Id, ContinueProgram, false);

				}
				if (ContinueProgram || Id < 0) {

					Id = createVar("", 'N', -1, IsBuiltIn, -1);

				} else
					checkTypes(Id, 'N');
				I_Num[Id] = nextNumber(Command, 0);
				setMagicVar(Id);
				setSize(Id);
				ContinueProgram = true;
			}
			else {
				setError("Do not understand (" + Command + ")");
			}

			Word = nextWord();
		} // while
		// Reached by reading every line, by a later screen cutting the script short, or by an
		// error.
		if (Line >= Lines.length) EndOfScript = true;
		finishPrevCommand(Id, ContinueProgram, true);

		// Check finished with block
		if (LoopIdx > 0) setError("Missing end statement");

		// Every activation name needs both a start and a when. The first one missing either is
		// reported, naming the missing keyword.
		for (i = 0; i < ActIdx; ++i) {
			if (!A_Wait[i] || !A_Start[i]) {

				setError((!A_Wait[i] ? "start" : "action") + " \"" + A_Name[i] +
						"\" is needed somewhere");
				break;
			}

		}
		return Idx;
	}

	/**
	 * True for strings and numbers that have no name, such as values written directly in the
	 * script.
	 */
	private boolean isLiteral(int Id) // No name and is a number or string
	{
		if (Id < 0) return false;
		return ((I_Type[Id] == 'S' || I_Type[Id] == 'N') &&
				I_Names[Id].equals(""));

	}

	/**
	 * Frees every slot from ScreenIdx on. A unique item declared past ScreenIdx gives its type
	 * back to a deleted unique item of the same name in an earlier slot.
	 */
	private void clearUserDefs() {

		int IdTo, Cnt;

		// Transfer unique items
		//clear old definitions
		Idx = ScreenIdx;
		for (IdTo = ScreenIdx; IdTo < MAX_ITEMS; ++IdTo) {
			if (I_Unique[IdTo]) {
				for (Cnt = 0; Cnt < ScreenIdx; ++Cnt) {
					if (I_Type[Cnt] == 'X' && I_Unique[Cnt] && I_Names[Cnt].equals(
							I_Names[IdTo])) {
						I_Type[Cnt] = I_Type[IdTo];
						break;
					}

				}

			}
			if (I_UserDef[IdTo] != '-') I_UserDef[IdTo] = '-';

		}

	}

	/**
	 * Gives special meaning to names. A screen title marks a screen boundary, a positive seed
	 * reseeds Random, and man records ManId with nothing under him.
	 */
	private void setMagicVar(int Id)
	{

		if (                   Id<0) return;
		if (I_Names[Id].equals("screen") && I_Str[Id].length() > 0) {
			// system var
			if (ScreenIdx == 0) ScreenIdx = Idx;

			if (ScreenReq == ScreenCnt) {
				Idx = ScreenIdx;
				clearUserDefs();
				++ScreenCnt;
				cleanData(Idx);
			} else if (ScreenReq > ScreenCnt) {
				++ScreenCnt;
				clearUserDefs();
			} else if (ScreenReq < ScreenCnt) {
				Line = Lines.length; // to end

			}
			// The title is centred horizontally at the top of the screen.
			setSize(Id);
			I_Xpos[Id] = ScreenWidth / 2 - I_ImgWidth[Id] / 2;
			I_Ypos[Id] = ScreenHeight - I_ImgHeight[Id];

		} else if (I_Names[Id].equals("seed") && I_Num[Id] > 0) {
			RndGen.setSeed(I_Num[Id]);
		} else if (I_Names[Id].equals("man")) {
			ManId = Id;
			I_StandingOn[ManId] = -1;

		}

	}

	/**
	 * Sets an item's box. Text uses the fixed font metrics, and images use the image size times
	 * the tile counts. Any other typed item is an error, except deleted ones, which are left
	 * alone.
	 */
	private void setSize(int Pos) {

		String S = "";
		int j = 0;

		if (Pos < 0) {
			setError("No item to set size for");
			return;
		}
		if (I_Type[Pos] == 'X') return;
		if (I_Type[Pos] == 'S')
			S = I_Str[Pos];
		else if (I_Type[Pos] == 'N')
			S = "" + I_Num[Pos];
		else if (I_Type[Pos] == 'I') {
			// Width and height are -1 while an image is loading; paint fills in sizes that are not
			// positive once it has loaded.
			I_ImgWidth[Pos] = I_Img[Pos].getWidth(this) * I_ImgRepeatX[Pos];
			I_ImgHeight[Pos] = I_Img[Pos].getHeight(this) * I_ImgRepeatY[Pos];
			return;
		} else {
			setError("Setting size for type " + Pos + I_Type[Pos]);
			return;
		}

		// Items without a font use the default in slot 0, and an index past the table falls back
		// to small.
		if (I_Font[Pos] < 0) j = I_Font[0];
		else j = I_Font[Pos];
		if (j >= FontWidths.length) j = 0;
		I_ImgWidth[Pos] = S.length() * FontWidths[j];
		I_ImgHeight[Pos] = FontHeights[j];

	}

	/**
	 * Shifts the item by the distance already travelled, in its move direction: up adds to y, down
	 * subtracts, left subtracts from x, right adds.
	 */
	private void adjustByStartPos(int Pos) {

		switch (I_MoveDir[Pos]) {
			case 0:
				I_Ypos[Pos] += I_MoveStart[Pos];
				break;
			case 1:
				I_Ypos[Pos] -= I_MoveStart[Pos];
				break;
			case 2:
				I_Xpos[Pos] -= I_MoveStart[Pos];
				break;
			case 3:
				I_Xpos[Pos] += I_MoveStart[Pos];
				break;
		}
	}

	/**
	 * Reports a missing current item, or one whose type is still unknown.
	 */
	private void checkDefinedType(int Id) {

		if (Id < 0) {
			setError("Can't find item");
		} else if (I_Type[Id] == 'U') {
			setError("What type of thing is " + I_Names[Id]);
		}
	}

	/**
	 * Reports a missing item, an untyped one, or one that has no move.
	 */
	private void checkItemMoving(int Id) {
		if (Id < 0) {
			setError("Can't find item");
		} else if (I_Type[Id] == 'U') {
			setError("Unknown type for " + I_Names[Id]);
		} else if (!isMoving(Id)) {
			setError(I_Names[Id] + " is not currently moving");
		}

	}

	/**
	 * Reports a missing item, one that is not an image, or an image without pixels or size.
	 */
	private void checkImage(int Id) {
		if (Id < 0) {
			setError("Can't find item");
		} else if (I_Type[Id] != 'I') {
			setError(I_Names[Id] + " is not an image");
		} else if (I_Img[Id] == null || I_ImgWidth[Id] == 0 ||
				I_ImgHeight[Id] == 0) {
			setError(I_Names[Id] + " has no image");
		}
	}

	/**
	 * An untyped item takes the given type. An item already of another type is an error.
	 */
	private void checkTypes(int Id, char Type) {
		if (Id < 0) {
			setError("Can't find item");
		} else if (!(I_Type[Id] == 'U' || I_Type[Id] == Type)) {
			setError("Expecting a " + typeName(Id) + " but found a " + Type);

		} else if (I_Type[Id] == 'U') I_Type[Id] = Type;

	}

	/**
	 * Only exact, case-sensitive matches count. Unfilled entries after the last keyword never
	 * match.
	 */
	private boolean checkIfKeyword(String Str) {

		for (String Word : KeyWords)
		{
			if (Str.equals(Word)) return true;
		}
		return false;
	}

	/**
	 * Reads the next word and then rewinds Line and Pos. InQuotes still describes the peeked word,
	 * which the start branch of compileLang relies on.
	 */
	private String peekWord() {

		int SaveLine, SavePos;
		String Word = "";

		SavePos = Pos;
		SaveLine = Line;

		Word = nextWord();

		Pos = SavePos;
		Line = SaveLine;
		return Word;

	}

	/**
	 * Returns the next token and advances the cursor, moving across lines. A quoted string comes
	 * back without its quotes and sets InQuotes; a '#' skips to the next line; each operator or
	 * separator character is a token of its own. Other words run until whitespace, a quote, a
	 * separator or the line end, so "x+1" gives "x", "+", "1". Past the last line it returns "".
	 */
	private String nextWord()
	{
		char C;
		boolean Done = false;
		String Result = "";

		InQuotes = false; // only allowed on first word

		C = ' ';

		if (Line >= Lines.length) return "";

		while (Pos < Lines[Line].length()) {
			C = Lines[Line].charAt(Pos);
			if (Character.isWhitespace(C)) Pos++;
			else
				break;
		}

		while (Character.isWhitespace(C)) {

			if (Pos < Lines[Line].length()) {

				Pos++;
				C = Lines[Line].charAt(Pos);
			} else {
				Pos = 0;
				Line++;
				return nextWord();
			}
		}

		// An unclosed quote is an error and returns "", which ends the compile loop.
		if (C == '"') {

			InQuotes = true;
			char D;
			do {
				Pos++;
				if (Pos >= Lines[Line].length()) {
					setError("No end quote");
					return "";
				}
				D = Lines[Line].charAt(Pos);
				if (D == '"') break; //Done
				else
					Result += D;
			} while (true);
			Pos++;
			return Result;
		} else if (C == '#') //Comment
		{
			Line++;
			Pos = 0;
			return nextWord();
		}

		for (char Op : MathsOps) {
			if (C == Op) {
				Pos++;
				return "" + C;
			}
		}

		for (char Op : OtherSeparators) {
			if (C == Op) {
				Pos++;
				return "" + C;
			}

		}
		do {
			if (Pos >= Lines[Line].length()) break;

			char P = Lines[Line].charAt(Pos);

			for (char Op : MathsOps) if (P == Op) {
				Done = true;
			}
			for (char Op : OtherSeparators) if (P == Op) {
				Done = true;
			}
			if (P == '"') Done = true;
			else if (Character.isWhitespace(P)) Done = true;
			if (Done) return Result;
			else
			if (P != '"') Result += P;
			Pos++;
		} while (!Done);

		return Result;

	}

	/**
	 * Moving means the item has a type and a nonzero move limit; end and stop actions clear one of
	 * these.
	 */
	private boolean isMoving(int Pos) {
		return Pos >= 0 && I_Type[Pos] != 'U' && I_MoveLimit[Pos] != 0;
	}

	/**
	 * True for words that can begin a number expression: minus, an opening bracket, "!", "random",
	 * decimal or hex digits, or the name of a number item.
	 */
	private boolean isNumeric(String W) {

		boolean Result;
		String Num = W.toLowerCase();

		if (Num.equals("-") || Num.equals("(")) Result = true;
		else if (Num.equals("")) Result = false;
		else if (Num.equals("!")) Result = true;
		else if (Num.equals("random")) Result = true;
		else if (Num.matches("^-?[0-9]+$")) Result = true;
		else if (Num.matches("^0[xX][0-9a-fA-F]+$")) Result = true;
		else if (isDefined(Num)) {
			int i = findItem(Num);
			Result = (I_Type[i] == 'N');

		} else Result = false;
		return Result;

	}

	/**
	 * Priority is the operator's index in MathsOps, or -1 for anything else.
	 */
	private int getMathOpPriority(String MathsOp) {
		int j;

		for (j = 0; j < MathsOps.length; ++j)
		if (MathsOp.equals("" + MathsOps[j])) return j;

		return -1;

	}

	/**
	 * Evaluates an expression beginning with token N by precedence climbing. An operator's
	 * priority is its index in MathsOps (! < > = + - * / %), and higher binds tighter; ! followed
	 * by = is not-equal. Only operators at or above ThisOp are taken, and an operator reads its
	 * right side one priority up, so 10-3-2 is (10-3)-2. For 2+3*4: after 2, + (4) reads 3 at 5,
	 * sees * (6) ≥ 5 and takes 3*4, giving 14.
	 */
	private int nextNumber(String N, int ThisOp) {

		int Result = 0, LookAhead, j;
		String PeekStr;
		int Val;
		String Left = N.toLowerCase();

		// Unary minus reads its operand with a priority above every operator, so "-2*3" negates
		// only 2, and this call's loop then multiplies to -6.
		if (Left.equals("-")) Result = -nextNumber(MathsOps.length);
		else if (Left.equals("")) return 0;
		else if (Left.equals("(")) {
			// A bracket reads with priority -1, so every operator up to the closing bracket is
			// included.
			Result = nextNumber(-1);
			String Bracket = nextWord();
			if (!Bracket.equals(")")) setError("Expecting closing bracket but found " +
					Bracket);
		} else if (Left.equals("!")) {
			// Logical not over the rest of the expression: "!x = 3" is 1 unless x equals 3.
			Result = nextNumber(0) > 0 ? 0 : 1;
		} else if (Left.equals("random")) {
			// The range of random depends on the command: a box side is 20..99, a colour any
			// 24-bit value, a y position 0..ScreenHeight-1, and anything else 0..ScreenWidth-1.
			if (Command.equals("box")) Result = 20 + rnd(80);
			else if (Command.equals("colour") || Command.equals("color"))
				Result = rnd(0x1000000);
			else if (Command.equals("aty"))
				Result = rnd(ScreenHeight);
			else
				Result = rnd(ScreenWidth);
		}
		else if (Left.matches("^0[xX][0-9a-fA-F]+$")) {
			Result = Integer.parseInt(Left.replaceAll("0[xX]", ""), 16);
		} else if (isDefined(Left)) {
			j = findItem(N);
			if (I_Type[j] == 'N')
				Result = I_Num[j];
			else
				setError("Expecting a numeric variable (" + Left + ")");
		} else if (Left.matches("^[0-9]+$"))
			Result = Integer.parseInt(Left);
		else
			setError("Expecting number but found (" + Left + ")");

		do {
			PeekStr = peekWord();

			LookAhead = getMathOpPriority(PeekStr);
			// Stops at a token that is not an operator, or at one binding more loosely than this
			// level, leaving it for the caller.
			if (LookAhead < 0 || PeekStr.length() == 0) break;
			if (LookAhead < ThisOp) break;
			nextWord(); // actually get away whatever it was so the peek comes to a stop
			// '!' and '=' are separate tokens, so not-equal is joined back together here.
			if (PeekStr.equals("!") && peekWord().equals("=")) PeekStr += nextWord();
			++LookAhead; // the right side binds tighter, so equal operators group left to right
			if (PeekStr.equals("+"))
				Result += nextNumber(LookAhead);
			else if (PeekStr.equals("-"))
				Result -= nextNumber(LookAhead);
			else if (PeekStr.equals("*"))
				Result *= nextNumber(LookAhead);
			else if (PeekStr.equals("/")) {

				Val = nextNumber(LookAhead);
				if (Val == 0) {
					setError("divide by 0");
					return 0;
				} else
					Result /= Val;

			} else if (PeekStr.equals("%")) {
				Val = nextNumber(LookAhead);
				if (Val == 0) {
					setError("divide by 0");
					return 0;
				} else
					Result %= Val;
			} else if (PeekStr.equals(">"))
				Result = ((Result > nextNumber(LookAhead)) ? 1 : 0);
			else if (PeekStr.equals("<"))
				Result = ((Result < nextNumber(LookAhead)) ? 1 : 0);
			else if (PeekStr.equals("="))
				Result = ((Result == nextNumber(LookAhead)) ? 1 : 0);
			else if (PeekStr.equals("!="))
				Result = ((Result != nextNumber(LookAhead)) ? 1 : 0);
			else if (PeekStr.equals("and"))
				Result = ((Result > 0 && nextNumber(LookAhead) > 0) ? 1 : 0);
			else if (PeekStr.equals("or"))

				Result = ((Result > 0 || nextNumber(LookAhead) > 0) ? 1 : 0);

		} while (LookAhead >= 0);
		return Result;
	}

	/**
	 * Reads the next token and evaluates the expression that begins with it.
	 */
	private int nextNumber(int ThisOp) {
		String N;

		N = nextWord();
		return nextNumber(N, ThisOp);
	}

	/**
	 * Guesses the type of the next word without consuming it: image, box, the type of a defined
	 * name, number, and otherwise string.
	 */
	private char nextType() {

		String Word = peekWord();

		if (Word.equals("image")) return 'I';
		else if (Word.equals("box")) return 'B';
		else if (isDefined(Word)) {
			int Pos = findItem(Word);
			return I_Type[Pos];
		} else if (isNumeric(Word)) return 'N';
		else
			return 'S';
	}

	/**
	 * Appends each "+ part" that follows: text of string items, number items, quoted words and
	 * number expressions. A number is read as a whole expression, so "a" + 2 + 3 gives "a5".
	 */
	private String anyExtraStr() {

		String PlusStr, Word, S = "";
		int i;

		PlusStr = peekWord();
		while (PlusStr.equals("+")) {
			nextWord(); // +
			Word = nextWord();
			if (isDefined(Word)) {
				i = findItem(Word);
				if (I_Type[i] == 'S') S += I_Str[i];
				else if (I_Type[i] == 'N') //Auto to string
					S += I_Num[i];
				else
					setError("Expecting a string but found " + Word);
			} else if (isNumeric(Word)) //Auto to string
				S += nextNumber(Word, 0);
			else if (InQuotes) S += Word;
			else {
				setError("Expecting a string but found " + Word);
				break;
			}
			PlusStr = peekWord();

		}
		return S;
	}

	/**
	 * Accepts an option word, "random", or a number within range (-1 means random). Anything else
	 * reports the valid words and returns 1. For direction, "left" returns 2.
	 */
	private int getOption(int OptionId) {
		String[] Options = OptionValues[OptionId];
		String Word = peekWord();
		int i = 0, j = 0;
		String OptionString = "";

		for (j = 0; j < Options.length; ++j) if (Word.equals(Options[j])) {
			nextWord();
			return j;
		}
		if (Word.toLowerCase().equals("random")) {
			nextWord();
			return rnd(Options.length);
		} else if (isNumeric(Word)) {
			i = nextNumber(0);
			if (i >= 0 && i < Options.length) return i;
			else if (i == -1)
				return rnd(Options.length);
		}
		for (j = 0; j < Options.length; ++j) {
			if (OptionString.length() > 0) OptionString += ",";
			OptionString += Options[j];
		}
		setError(
				"Valid " + OptionNames[OptionId] + "s are " + OptionString + " or a" +
				" number between 0 and " + (Options.length - 1) + ">" + Word +
				"<");
		return 1;

	}

	/**
	 * Name of an item's type for messages, with negative or untyped items reported as unknown.
	 */
	private String typeName(int Pos) {
		if (!(Pos < 0 || I_Type[Pos] == 'U')) {
			if (I_Type[Pos] == 'S') return "string";
			else if (I_Type[Pos] == 'N') return "number";
			else if (I_Type[Pos] == 'I') return "image";
			else if (I_Type[Pos] == 'B') return "box";
			else if (I_Type[Pos] == 'M') return "man";
			else if (I_Type[Pos] == 'X') return "deleted";
			else
				return "unknown";
		} else
			return "unknown type";
	}

	/**
	 * Returns a slot for a new item, either the next free one or Dest, and fills every field from
	 * template Item or from defaults. Copies of a template with a random start draw their own
	 * start. When the array is full it reports an error and reuses slot Idx.
	 */
	private int createVar(String Name, char VarType, int Item, boolean IsDef,
			int Dest) {

		int Var;

		if (Idx >= MAX_ITEMS - 1) {
			setError("Too many items to work with");
			Var = Idx; //Need some destination
		} else

		if (Dest < 0) //Need to allocate
		{
			Var = Idx++;
		} else

		if (I_Type[Dest] == 'U' || I_Type[Dest] == I_Type[Item]) Var = Dest;
		else {
			Var = Dest;
			setError("Variables are different types");
		}

		I_Type[Var] = (Item >= 0) ? I_Type[Item] : VarType;
		I_Action[Var] = (Item >= 0) ? I_Action[Item] : A_IGNORE;
		I_Xpos[Var] = (Item >= 0) ? I_Xpos[Item] : -1;
		I_Ypos[Var] = (Item >= 0) ? I_Ypos[Item] : -1;
		I_Str[Var] = (Item >= 0) ? I_Str[Item] : "";
		I_Img[Var] = (Item >= 0) ? I_Img[Item] : null;

		I_ImgWidth[Var] = (Item >= 0) ? I_ImgWidth[Item] : 0;
		I_ImgHeight[Var] = (Item >= 0) ? I_ImgHeight[Item] : 0;
		I_ImgRepeatX[Var] = (Item >= 0) ? I_ImgRepeatX[Item] : 1;
		I_ImgRepeatY[Var] = (Item >= 0) ? I_ImgRepeatY[Item] : 1;
		I_MoveDir[Var] = (Item >= 0) ? I_MoveDir[Item] : 0;
		I_MoveReversed[Var] = false;
		I_MoveLimit[Var] = (Item >= 0) ? I_MoveLimit[Item] : 0;
		I_MoveAction[Var] = (Item >= 0) ? I_MoveAction[Item] : 0;
		I_MoveStart[Var] = (Item >= 0) ? I_MoveStart[Item] : 0;
		I_MoveSpeed[Var] = (Item >= 0) ? I_MoveSpeed[Item] : 0;
		I_Wait[Var] = (Item >= 0) ? I_Wait[Item] : 0;
		I_WaitCnt[Var] = 0;

		I_FileName[Var] = (Item >= 0) ? I_FileName[Item] : "";
		I_UserDef[Var] = (IsDef ? 'U' : 'I');
		I_Num[Var] = (Item >= 0) ? I_Num[Item] : 0;
		I_Unique[Var] = (Item >= 0) ? I_Unique[Item] : false;
		I_Definition[Var] = false;
		I_Colour[Var] = (Item >= 0) ? I_Colour[Item] : null;
		I_Font[Var] = (Item >= 0) ? I_Font[Item] : -1;
		I_Ooo[Var] = -1;
		I_ActStart[Var] = (Item >= 0) ? I_ActStart[Item] : -1;
		I_ActWait[Var] = (Item >= 0) ? I_ActWait[Item] : -1;
		I_Names[Var] = (Item >= 0) ? I_Names[Item] : Name;
		if (Item >= 0 && I_MoveStart[Var] == -1)
			I_MoveStart[Var] = rnd(I_MoveLimit[Var]);
		return Var;
	}

	/**
	 * Records only the first error, with the 1-based line number and text. It then moves the
	 * cursor past the last line, so nextWord returns "" and compiling stops.
	 */
	private void setError(String Msg) {

		if (ErrCnt > 0) return; // show only first error
		if (Line >= Lines.length) Line = Lines.length - 1;
		Errors[0] = "Line " + (Line + 1) + ": " + Lines[Line];
		Errors[1] = Msg;
		ErrCnt = 2;
		Line = Lines.length;
		Pos = 0;
	}

	private boolean isDefined(String Name)
	{
		return findItem(Name) >= 0;

	}

	/**
	 * Case-insensitive search over the current items, skipping deleted ones. The earliest slot
	 * with the name wins.
	 */
	private int findItem(String Name)
	{
		int i;

		for (i = 0; i < Idx; ++i)
		if (I_Type[i] != 'X' && I_Names[i].toUpperCase().equals(Name.toUpperCase()))
			return i;

		return -1;
	}

	/**
	 * Returns -1 when no item has the name.
	 */
	private int getValueNum(String Name) {
		int i;

		i = findItem(Name);
		if (i < 0) return -1;
		return I_Num[i];

	}

	/**
	 * Returns "" when no item has the name.
	 */
	private String getValue(String Name) {
		int i;

		i = findItem(Name);

		if (i >= 0) return I_Str[i];
		else
			return "";

	}

	/**
	 * Loads an image resource resolved against this class's location.
	 */
	private Image findImage(String FileName) {
		Image I = null;

		// A missing resource leaves I null, as a read error does.
		try {
			URL Resource = getClass().getResource(FileName);
			if (Resource != null) I = ImageIO.read(Resource);
		} catch (IOException E) {
			E.printStackTrace();
		}

		return I;
	}

}
