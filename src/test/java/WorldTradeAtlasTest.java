/*
 * Tests a Processing sketch by starting one instance for the whole class and driving it with
 * synthetic key and mouse events. Assertions then read back its fields and screen pixels. Each
 * read is wrapped in a FutureTask and queued; a registered post hook runs it on the animation
 * thread after a frame, so values are never read in the middle of a frame. Event positions are
 * given in design units and scaled by the sketch's sf field to window pixels. Before each test,
 * the pointer is parked at a corner and 'r' is pressed, so every test starts from 1870.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the sketch under Xvfb on data/data.xml and drives it with Processing events.
public class WorldTradeAtlasTest {
	/**
	 * The one sketch shared by all tests; any state that 'r' does not clear carries over from one
	 * test to the next.
	 */
	static WorldTradeAtlas1870_2013 s;
	/**
	 * Filled by the test thread and drained on the animation thread inside Post.post.
	 */
	static final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();

	// Runs queued reads on the animation thread, after a frame's events.
	public static class Post {
		public void post() {
			// The size is read first, so a job added while the queue is draining waits for the
			// next frame; since on blocks until its job has run, a single test thread keeps at
			// most one job queued.
			for (int n = jobs.size(); n > 0; n--) jobs.poll().run();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		s = new WorldTradeAtlas1870_2013();
		// The hook is registered before runSketch, so the first frame already drains the queue.
		s.registerMethod("post", new Post());
		PApplet.runSketch(new String[] { "WorldTradeAtlas1870_2013" }, s);
		// Thirty frames must be drawn before any test reads the sketch.
		frames(30);
	}

	@Before
	public void reset() {
		// Parks the pointer at a corner, away from nodes and bars, so hover effects from the
		// previous test cannot leak into this one.
		mouse(MouseEvent.MOVE, 5, 5, 0);
		key('r', 0);
	}

	/**
	 * Runs c on the animation thread and returns its result; a timeout after 20 seconds or an
	 * exception in c becomes an AssertionError.
	 */
	static <T> T on(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		jobs.add(f);
		try {
			return f.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("sketch stopped", e);
		}
	}

	static void frames(int n) {
		// Each no-op job completes in one post call, so this waits for n frames.
		for (int i = 0; i < n; i++) on(() -> null);
	}

	static void key(char k, int code) {
		// postEvent only queues the event, and the sketch handles it at the start of a later
		// frame; three frames leave time for both handling and redrawing.
		s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, code));
		frames(3);
	}

	static void arrow(int code) {
		// Arrow keys arrive as key CODED, with the arrow itself carried in the key code.
		key((char) PApplet.CODED, code);
	}

	static void mouse(int action, float x, float y, int button) {
		// With sf 0.8, design point (100, 50) becomes window pixel (80, 40).
		s.postEvent(new MouseEvent(null, 0, action, 0, Math.round(x * s.sf), Math.round(y * s.sf), button, 1));
		frames(3);
	}

	// A left click as a user makes it, in design units.
	static void click(float x, float y) {
		mouse(MouseEvent.MOVE, x, y, 0);
		mouse(MouseEvent.PRESS, x, y, PApplet.LEFT);
		mouse(MouseEvent.RELEASE, x, y, PApplet.LEFT);
		mouse(MouseEvent.CLICK, x, y, PApplet.LEFT);
	}

	// Toolbox button i: Play, <, >, +, -, G, T, C, R.
	static void button(int i) {
		// Buttons sit 30 units apart on y 770, starting at x 90; for example, i = 5 (G) is clicked
		// at x 240.
		click(90 + 30 * i, 770);
	}

	static WorldTradeAtlas1870_2013.Country node(String id) {
		return on(() -> {
			// Searches only the countries of the current year and returns null when the id is
			// absent.
			for (WorldTradeAtlas1870_2013.Country c : s.countries) if (c.getID().equals(id)) return c;
			return null;
		});
	}

	static int pixel(String id) {
		WorldTradeAtlas1870_2013.Country c = node(id);
		// Node coordinates are in design units while get reads window pixels, so this is only
		// correct at sf 1; the resize test converts them itself.
		return on(() -> s.get(Math.round(c.getX()), Math.round(c.getY())));
	}

	static int[] area(float x, float y, int w, int h) {
		// Cloning keeps the array as a snapshot, which later frames cannot change.
		return on(() -> s.get(Math.round(x), Math.round(y), w, h).pixels.clone());
	}

	static float row(String id) {
		for (int i = 0; i < s.allCountries.size(); i++)
			if (s.allCountries.get(i).endsWith("," + id)) return i * 15 + 7 - s.cList.yScroll;
		throw new AssertionError(id);
	}

	// Resizes the window as a user does, through its frame.
	static void resize(int w, int h) {
		Component c = (Component) s.getSurface().getNative();
		try {
			// The frame is resized on the Swing event thread through the window that holds the
			// sketch's native component.
			EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(c).setSize(w, h));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Waits up to 300 frames for the new width to arrive; if it never does, the test's
		// assertions fail instead.
		for (int i = 0; i < 300 && s.width != w; i++) frames(1);
		frames(3);
	}

	static float barX(int year) {
		// Spreads 1870 to 2013 over 650 units starting at x 40; for example, 1900 maps to 40 + 30
		// × 650 / 143 ≈ 176.4.
		return 40 + (year - 1870) * 650f / 143;
	}

	@Test
	public void opensOn1870WithItsNetwork() {
		assertEquals(985, s.width);
		assertEquals(806, s.height);
		assertEquals(1870, s.year);
		assertEquals(3, s.countries.size());
		assertEquals(56, s.allCountries.size());
		assertEquals(s.color(255, 200, 0), pixel("2"));
		assertEquals(s.markedc, (int) on(() -> s.get(Math.round(s.timeBar.ww1Start) + 3, 740)));
		assertEquals(s.per, (int) on(() -> s.get(670, 447)));
	}

	@Test
	public void spacePlaysAndTheFirstButtonPauses() {
		float x = node("2").getX();
		key(' ', 0);
		assertTrue(s.running);
		assertEquals(0.01f, s.v, 1e-6);
		frames(10);
		assertTrue(s.t > 1870.05f);
		assertNotEquals(x, node("2").getX(), 0.01);
		button(0);
		assertFalse(s.running);
		float t = s.t;
		frames(3);
		assertEquals(t, s.t, 0);
	}

	@Test
	public void speedKeysAndButtonsWhilePlaying() {
		key(' ', 0);
		key('+', 0);
		// Each step multiplies or divides by 1.25: 0.01 becomes 0.0125, then 0.015625.
		assertEquals(0.0125f, s.v, 1e-6);
		button(3);
		assertEquals(0.015625f, s.v, 1e-6);
		key('-', 0);
		assertEquals(0.0125f, s.v, 1e-6);
		button(4);
		assertEquals(0.01f, s.v, 1e-6);
	}

	@Test
	public void speedStaysWithinBoundsAndHoldsWhilePaused() {
		key('+', 0);
		// While paused, '+' leaves v at 0, and vold keeps the speed used for resuming.
		assertEquals(0f, s.v, 0);
		assertEquals(0.01f, s.vold, 0);
		key(' ', 0);
		key('-', 0);
		assertEquals(0.01f, s.v, 1e-6);
		for (int i = 0; i < 12; i++) key('+', 0);
		// Twelve steps of 1.25 from 0.01 would pass 0.146, so 0.10 is the cap.
		assertEquals(0.10f, s.v, 1e-6);
	}

	@Test
	public void arrowsAndButtonsStepWholeYears() {
		arrow(PApplet.RIGHT);
		assertEquals(1871, s.year);
		assertEquals(4, s.countries.size());
		button(2);
		assertEquals(1872f, s.t, 0);
		button(1);
		arrow(PApplet.LEFT);
		assertEquals(1870f, s.t, 0);
		assertEquals(3, s.countries.size());
	}

	@Test
	public void yearsStayWithin1870And2013AndPlayStopsAt2013() {
		arrow(PApplet.LEFT);
		assertEquals(1870f, s.t, 0);
		// x 689 lies just left of barX(2013) = 690.
		click(689, 740);
		assertEquals(2013f, s.t, 0);
		arrow(PApplet.RIGHT);
		assertEquals(2013f, s.t, 0);
		arrow(PApplet.LEFT);
		key(' ', 0);
		frames(150);
		assertFalse(s.running);
		assertEquals(2013f, s.t, 0);
		assertEquals(0f, s.v, 0);
	}

	@Test
	public void timeBarClickAndDragJumpToTheYearShown() {
		mouse(MouseEvent.MOVE, barX(1900), 740, 0);
		assertEquals(1900, s.timeBar.mouseYear());
		mouse(MouseEvent.PRESS, barX(1900), 740, PApplet.LEFT);
		assertEquals(1900f, s.t, 0);
		mouse(MouseEvent.DRAG, barX(1916), 740, PApplet.LEFT);
		assertEquals(1916f, s.t, 0);
		assertEquals(1916, s.year);
		// The data holds no countries for 1916.
		assertTrue(s.countries.isEmpty());
		mouse(MouseEvent.RELEASE, barX(1916), 740, PApplet.LEFT);
		// After the release, a drag no longer moves the time.
		mouse(MouseEvent.DRAG, barX(1950), 740, PApplet.LEFT);
		assertEquals(1916f, s.t, 0);
	}

	@Test
	public void clickMarksANodeAndItsPartnersAcrossYears() {
		WorldTradeAtlas1870_2013.Country usa = node("2");
		click(usa.getX(), usa.getY());
		assertTrue(s.marked.hasValue("2") && s.markedClean.hasValue("2"));
		assertTrue(s.nmarked.hasValue("200"));
		assertEquals(s.markedc, pixel("2"));
		assertEquals(s.per, pixel("200"));
		assertEquals(s.color(160, 90, 230), pixel("220"));
		arrow(PApplet.RIGHT);
		assertTrue(s.markedClean.hasValue("2"));
		assertEquals(s.markedc, pixel("2"));
	}

	@Test
	public void clickCyclesMarkedHiddenNormalOnNodeAndRow() {
		WorldTradeAtlas1870_2013.Country usa = node("2");
		click(usa.getX(), usa.getY());
		click(usa.getX(), usa.getY());
		assertTrue(s.hidden.hasValue("2"));
		assertFalse(s.marked.hasValue("2") || s.markedClean.hasValue("2") || s.nmarked.hasValue("200"));
		assertEquals(s.back, pixel("2"));
		click(usa.getX(), usa.getY());
		assertEquals(0, s.hidden.size() + s.marked.size());
		assertEquals(s.color(255, 200, 0), pixel("2"));
		// A click at (55, 770) opens the country list.
		click(55, 770);
		click(800, row("200"));
		assertTrue(s.markedClean.hasValue("200"));
		click(800, row("200"));
		assertTrue(s.hidden.hasValue("200") && !s.marked.hasValue("200"));
		click(800, row("200"));
		assertEquals(0, s.hidden.size() + s.marked.size());
	}

	@Test
	public void gKeyAndButtonToggleGdpLabels() {
		WorldTradeAtlas1870_2013.Country usa = node("2");
		click(usa.getX(), usa.getY());
		mouse(MouseEvent.MOVE, 5, 5, 0);
		// The strip above the node, captured with the pointer away, serves as the label-free
		// reference.
		int[] off = area(usa.getX() - 10, usa.getY() - 25, 20, 15);
		key('g', 0);
		assertTrue(s.gdpInfo);
		assertFalse(Arrays.equals(off, area(usa.getX() - 10, usa.getY() - 25, 20, 15)));
		button(5);
		assertFalse(s.gdpInfo);
	}

	@Test
	public void tKeyAndButtonToggleTradeValuesBetweenMarkedPartners() {
		WorldTradeAtlas1870_2013.Country usa = node("2"), gbr = node("200");
		click(usa.getX(), usa.getY());
		click(gbr.getX(), gbr.getY());
		mouse(MouseEvent.MOVE, 5, 5, 0);
		// A 10 by 16 box centred on the midpoint of the line between the two nodes.
		float x = (usa.getX() + gbr.getX()) / 2 - 5, y = (usa.getY() + gbr.getY()) / 2 - 8;
		int[] off = area(x, y, 10, 16);
		key('t', 0);
		assertTrue(s.tradeInfo);
		assertFalse(Arrays.equals(off, area(x, y, 10, 16)));
		button(6);
		assertFalse(s.tradeInfo);
	}

	@Test
	public void cKeyAndButtonToggleCommunityColours() {
		key('c', 0);
		assertEquals(s.nodes, pixel("2"));
		button(7);
		assertEquals(s.color(255, 200, 0), pixel("2"));
	}

	@Test
	public void haloFollowsThePointerAndALeftClickFixesIt() {
		WorldTradeAtlas1870_2013.Country gbr = node("200");
		mouse(MouseEvent.MOVE, 5, 5, 0);
		int[] labelled = area(gbr.getX() + 4, gbr.getY() - 6, 20, 12);
		// A right press starts ranging; the halo radius then follows the pointer's distance from
		// (365, 365), divided by 308.75, so a distance of 100 gives about 0.324.
		mouse(MouseEvent.PRESS, 365, 365, PApplet.RIGHT);
		assertTrue(s.ranging);
		mouse(MouseEvent.MOVE, 365 + 100, 365, 0);
		assertEquals(100 / 308.75f, s.textrange, 1e-3);
		mouse(MouseEvent.PRESS, 365 + 100, 365, PApplet.LEFT);
		assertFalse(s.ranging);
		mouse(MouseEvent.MOVE, 5, 5, 0);
		assertEquals(100 / 308.75f, s.textrange, 1e-3);
		assertFalse(Arrays.equals(labelled, area(gbr.getX() + 4, gbr.getY() - 6, 20, 12)));
		// A right press at this point leaves ranging off.
		mouse(MouseEvent.PRESS, 365, 50, PApplet.RIGHT);
		assertFalse(s.ranging);
	}

	@Test
	public void countryListScrollsMarksAbsentCountriesAndHighlights() {
		click(55, 770);
		assertTrue(s.cList.IsOpen());
		assertTrue(s.allCountries.get(0).startsWith("ARG ") && s.allCountries.get(55).startsWith("ZAF "));
		// One wheel notch scrolls this list to its end, 54 units down.
		mouse(MouseEvent.WHEEL, 800, 400, 0);
		assertEquals(54f, s.cList.yScroll, 0);
		arrow(PApplet.UP);
		assertEquals(0f, s.cList.yScroll, 0);
		mouse(MouseEvent.PRESS, 980, 400, PApplet.LEFT);
		mouse(MouseEvent.DRAG, 980, 780, PApplet.LEFT);
		mouse(MouseEvent.RELEASE, 980, 780, PApplet.LEFT);
		assertEquals(54f, s.cList.yScroll, 0);
		assertFalse(s.cList.IsScrolling());
		// With a scroll of 54, the last row (index 55) is centred at 55 × 15 + 7 − 54 = 778, so y
		// 785 hits it.
		click(800, 785);
		assertTrue(s.marked.hasValue("545"));
		// 545 is absent in 1870, so it is marked but not markedClean.
		assertFalse(s.markedClean.hasValue("545"));
		mouse(MouseEvent.MOVE, 800, row("200"), 0);
		assertTrue(on(() -> s.cList.IsOnThis("200")));
	}

	@Test
	public void countryMarkedWhileAbsentIsMarkedWhenItsYearComes() {
		click(55, 770);
		click(800, row("230"));
		assertTrue(s.marked.hasValue("230"));
		assertFalse(s.markedClean.hasValue("230"));
		arrow(PApplet.RIGHT);
		assertTrue(s.markedClean.hasValue("230"));
		assertTrue(s.nmarked.hasValue("220"));
		assertEquals(s.markedc, pixel("230"));
	}

	@Test
	public void rKeyAndButtonResetToTheStart() {
		WorldTradeAtlas1870_2013.Country usa = node("2");
		click(usa.getX(), usa.getY());
		click(55, 770);
		key(' ', 0);
		key('+', 0);
		key('g', 0);
		key('t', 0);
		key('c', 0);
		key('r', 0);
		assertEquals(1870f, s.t, 0);
		assertFalse(s.running || s.gdpInfo || s.tradeInfo || s.cList.IsOpen());
		assertTrue(s.communities);
		assertEquals(0, s.marked.size() + s.markedClean.size());
		key(' ', 0);
		assertEquals(0.01f, s.v, 1e-6);
		button(8);
		assertFalse(s.running);
		assertEquals(1870f, s.t, 0);
	}

	@Test
	public void nodeHalfwayBetweenYearsTurnsTheShortWay() {
		for (int i = 0; i < 4; i++) arrow(PApplet.RIGHT);
		key(' ', 0);
		frames(40);
		key(' ', 0);
		// Plays from 1874 for 40 frames, so t stops partway to 1875, which dt checks.
		float dt = s.t - 1874, th1 = s.dataxml.getChild("y1874/c200").getFloat("th");
		float th2 = s.dataxml.getChild("y1875/c200").getFloat("th");
		float r1 = s.dataxml.getChild("y1874/c200").getFloat("r"), r2 = s.dataxml.getChild("y1875/c200").getFloat("r");
		assertTrue(dt > 0.2f && dt < 0.9f);
		WorldTradeAtlas1870_2013.Country gbr = node("200");
		// This data case expects the angle to be interpolated after adding one full turn to th2,
		// so the node turns the short way.
		float th = th1 + (th2 + 2 * PApplet.PI - th1) * dt;
		assertEquals(s.xc + s.sc * 0.95f * (r1 + (r2 - r1) * dt) * PApplet.cos(th), gbr.getX(), 0.1);
		assertEquals(s.yc + s.sc * 0.95f * (r1 + (r2 - r1) * dt) * PApplet.sin(th), gbr.getY(), 0.1);
	}

	@Test
	public void resizedWindowScalesAndClicksStillHit() {
		// 788 / 985 = 0.8, and 645 / 806 is about 0.8.
		resize(788, 645);
		try {
			assertEquals(0.8f, s.sf, 1e-3);
			WorldTradeAtlas1870_2013.Country usa = node("2");
			click(usa.getX(), usa.getY());
			assertTrue(s.marked.hasValue("2"));
			// Node coordinates stay in design units, so the window pixel lies at 0.8 times them.
			assertEquals(s.markedc, (int) on(() -> s.get(Math.round(usa.getX() * 0.8f), Math.round(usa.getY() * 0.8f))));
			button(2);
			assertEquals(1871f, s.t, 0);
			mouse(MouseEvent.MOVE, barX(1900), 740, 0);
			mouse(MouseEvent.PRESS, barX(1900), 740, PApplet.LEFT);
			assertEquals(1900f, s.t, 0);
		} finally {
			// Restores the design size so later tests see 985 by 806 again.
			resize(985, 806);
		}
	}
}
