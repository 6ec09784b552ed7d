/*
 * Builds and runs list-style menu screens: loadScreenData reads a resource of screen records once,
 * loadScreen turns one record into items and commands, and layout measures margins, item offsets
 * and the scroll range before painting or input. Vertical scrolling is tracked as the content
 * coordinate at the view's centre, eased by updateScroll and driven by keys, taps and drags. The
 * static paint methods draw the background, an animated header whose open or closed transition is
 * shared by all menus, the framed item list and the soft-key and scroll icons. Wrapped label text
 * is cached in static state, and a separate set of static methods drives an optional screen set up
 * by initMoreGames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Menu {
	/** Id of the loaded screen, -1 when none. */
	public int screenId = -1;

	/**
	 * Chooses the margin scheme in layout and the painting path in paintScreen, paintFrame and
	 * paintScrollArrows; reset sets it to 1, and loadScreen replaces it with the first byte of the
	 * screen record.
	 */
	public int layoutType = -1;
	/**
	 * Parameter given to loadScreen; it is saved in history entries and restored by goBack.
	 */
	public int screenParam = -1;
	/**
	 * Carried along with history entries so goBack can restore it with the screen it belongs to.
	 */
	private Object extraData = null;
	private String title = null;
	/**
	 * Wrapped form of title, built lazily by paintFrame; setTitle nulls it so a new title is
	 * wrapped again.
	 */
	private int[] titleLines = null;
	public boolean showArrow = true;

	/**
	 * Sum of all item heights, kept by recalcOffsets.
	 */
	private int contentHeight;
	/**
	 * Top of the item area; items wholly above it are skipped by paintItems and taps above it are
	 * ignored.
	 */
	private int viewTop;
	public int leftMargin;
	public int rightMargin;
	/**
	 * Space left below the view; viewBottom is the screen height minus this value.
	 */
	private int bottomMargin;
	public int contentTop;
	public int contentLeft;
	public int contentRight;
	/**
	 * Lowest y that items may paint to; paintItems clips every item against it.
	 */
	private int viewBottom;
	public int contentWidth;
	public int viewHeight;

	/**
	 * True while updateScroll is still easing toward scrollTarget; paintLabel then draws text
	 * directly instead of from the shared cache.
	 */
	private boolean moved;
	/**
	 * Drives the scroll-down icon in paintScrollArrows; recomputed on every updateScroll.
	 */
	private boolean canScrollDown;
	private boolean canScrollUp;

	/** Soft key icon frame shown for each command. */
	public int leftCommandKind;
	/**
	 * Command sent to HG by the left soft key, or -1 when the key falls back to activating the
	 * selected item.
	 */
	public int leftCommandId;
	/**
	 * Second argument sent with leftCommandId; read from screen records only.
	 */
	private int leftCommandParam;

	/**
	 * Icon frame for the right soft key when rightCommandId is set.
	 */
	public int rightCommandKind;
	public int rightCommandId;
	public int rightCommandParam;

	/**
	 * Command sent by the fire key and by a released tap that no item handled; -1 lets fire
	 * activate the selected item instead.
	 */
	public int fireCommandId;
	private int fireCommandParam;

	/**
	 * Whether the item at selectedIndex is shown as selected; clearSelection drops this flag but
	 * keeps selectedIndex so selectNearest can return to it.
	 */
	private boolean hasSelection;
	private int selectedIndex;
	/**
	 * Content y that the view centre eases toward; clampScroll keeps it between viewHeight / 2 and
	 * contentHeight - viewHeight / 2.
	 */
	private int scrollTarget;
	/**
	 * Content y currently at the view centre; paintItems, hit-testing and visibility checks all
	 * subtract it.
	 */
	private int scrollPosition;
	/**
	 * Drag speed in pixels per tick, set by handleDrag and decayed by updateScroll.
	 */
	private int scrollVelocity;

	public int itemCount;
	private Item[] items;
	/**
	 * Top of each item in content coordinates, with one extra slot holding contentHeight so
	 * itemOffsets[i + 1] is always the bottom of item i.
	 */
	private int[] itemOffsets;

	/**
	 * Set by layout and cleared by reset and refresh; while false, layout redoes its work and
	 * setSelection only records the index.
	 */
	private boolean laidOut;

	/**
	 * Saved screens as arrays of screen id, screen parameter, selected index and extraData, pushed
	 * by loadScreen and popped by goBack.
	 */
	private Stack history = null;

	/**
	 * Rectangle of the item being painted, published by paintItems for item paint code and the
	 * label helpers to read.
	 */
	public static int drawX;
	public static int drawY;
	/** Vertical center of the current item being painted. */
	public static int itemCenterY;
	public static int itemWidth;
	public static int itemHeight;

	/** Screen definitions read from the /mt resource. */
	private static byte[][] screenData = null;
	/**
	 * Wrapped label text shared by every menu; only one cached label is valid at a time, and
	 * cacheValid tells whether it may be reused.
	 */
	private static int[] textCache = null;
	private static boolean cacheValid = false;
	/**
	 * Tick at which the current layout-3 screen became active, or -1; paintFrame fades its
	 * backdrop in from this point.
	 */
	private static int fadeStart = -1;

	/**
	 * Header animation state shared by all menus: 1 and 2 are resting states, 3 animates toward 2
	 * and 4 animates toward 1, each over 256 ticks from transitionStart.
	 */
	private static int transitionState = 1;
	private static int transitionStart = -1;

	/**
	 * Created by initMoreGames; while it is null every more-games method does nothing or returns
	 * false.
	 */
	private static t moreGames = null;
	private static boolean moreGamesShown = false;

	/**
	 * Reads every screen record from the /mt resource into screenData the first time it is called;
	 * later calls return at once. Each record starts with two bytes, then for each row copies one
	 * byte, the row's column count, and (count - 3) groups of four bytes. loadScreen later reads a
	 * copied record as one layout byte, an item count, then per item a type byte, an extra byte
	 * and 32-bit ints, so the reordering puts the type before the count.
	 */
	public static void loadScreenData() {
		if (screenData != null) {
			return;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(Gfx.openResource("/mt"));
			// Counts are read as signed bytes, so the resource keeps them below 128.
			int count = in.readByte();
			screenData = new byte[count][];
			for (int i = 0; i < count; i++) {
				// The record is stored at its position in the resource, and loadScreen indexes
				// screenData by screen id, so the resource must list screens in id order.
				int id = in.readByte();
				int rows = in.readByte();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(id);
				out.write(rows);
				for (int j = 1; j <= rows; j++) {
					int cols = in.readByte();
					// The byte following the column count is written first; readItems reads it as
					// the item type and the column count as the extra byte.
					out.write(in.read());
					out.write(cols);
					// Each column beyond the first three adds four bytes, which readItems consumes
					// as one readInt; for example a slider row has a count of 8 for its five ints.
					for (int k = 3; k < cols; k++) {
						int a = in.read();
						int b = in.read();
						int c = in.read();
						int d = in.read();
						out.write(a);
						out.write(b);
						out.write(c);
						out.write(d);
					}
				}
				byte[] data = out.toByteArray();
				screenData[i] = data;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// When the resource failed to open, in is null and the inner catch absorbs the
			// resulting NullPointerException from close.
			try {
				in.close();
			} catch (Throwable t) {
			}
		}
	}

	/** Creates a centered message box with a single text item and the given commands. */
	public static Menu createMenu(String text, int leftCommand, int rightCommand, int fireCommand) {
		// The menu is laid out and made the current screen through HG.setScreen before it is
		// returned, so callers may still change commands afterward but must call refresh if they
		// change items.
		Menu menu = new Menu();
		TextItem item = new TextItem(text, Graphics.HCENTER);
		menu.addItem(item);
		if (leftCommand != -1) {
			menu.leftCommandId = leftCommand;
			menu.leftCommandKind = 0;
		}
		// Without a right command the right soft key and fire key both fall back to command 4101.
		if (rightCommand != -1) {
			menu.rightCommandId = rightCommand;
			menu.rightCommandKind = 1;
		} else {
			menu.rightCommandId = 4101;
			menu.rightCommandKind = 1;
		}
		if (fireCommand != -1) {
			menu.fireCommandId = fireCommand;
		} else {
			menu.fireCommandId = 4101;
		}
		menu.leftMargin = menu.rightMargin = 8;
		menu.bottomMargin = menu.viewTop = Gfx.screenHeight / 6;
		// Layout type 3 makes layout() replace the margins and view top with values based on
		// sprite 7, then centre the content vertically.
		menu.layoutType = 3;
		menu.showArrow = false;
		menu.layout();
		HG.setScreen(menu);
		return menu;
	}

	/** Creates a message box with the default text and commands. */
	public static Menu createDefaultMenu() {
		// Uses text 192 with no left command and command 4101 on the right soft key and fire key.
		return createMenu(Gfx.getText(192), -1, 4101, 4101);
	}

	/** Creates an empty menu. */
	public Menu() {
		// Starts with no screen loaded and an empty item array of capacity 8.
		reset();
	}

	/** Create and lay out a screen from the built-in resource definitions. */
	public Menu(int screenId) {
		// Loads without pushing history, so a menu built this way starts with no back step.
		loadScreen(screenId, -1, false);
	}

	/**
	 * Returns the menu to its empty state before a new screen is loaded; it also invalidates the
	 * shared label cache, which every menu uses.
	 */
	private void reset() {
		setTitle(null);
		viewTop = 0;
		leftMargin = rightMargin = bottomMargin = 0;
		contentWidth = viewHeight = 0;
		canScrollDown = canScrollUp = false;
		leftCommandKind = 0;
		leftCommandId = -1;
		rightCommandKind = 0;
		rightCommandId = -1;
		fireCommandId = -1;
		leftCommandParam = rightCommandParam = fireCommandParam = -1;
		hasSelection = false;
		selectedIndex = -1;
		scrollTarget = scrollPosition = 0;
		layoutType = 1;
		showArrow = true;
		laidOut = false;
		itemCount = 0;
		itemOffsets = null;
		items = new Item[8];
		cacheValid = false;
	}

	/** Determine layout of menu content area. */
	public void layout() {
		// Once laid out, repeated calls do nothing; refresh clears laidOut to force a new layout
		// after items or sizes change.
		if (laidOut) {
			return;
		}
		// One slot more than the item count so the final slot can hold the total height.
		itemOffsets = new int[itemCount + 1];
		contentHeight = 0;
		switch (layoutType) {
		// Layout 6 leaves room at the bottom for two rows of sprite 199 and one of sprite 5.
		case 6:
			rightMargin = 5;
			leftMargin = 5;
			bottomMargin = (Gfx.getSpriteHeight(199) << 1) + Gfx.getSpriteHeight(5);
			viewTop = Gfx.screenHeight / 32;
			break;
		case 3:
			rightMargin = leftMargin = Gfx.getSpriteWidth(7) * 3 / 2;
			viewTop = bottomMargin = Gfx.getSpriteHeight(7) * 3 / 2;
			showArrow = false;
			break;
		case 7:
			leftMargin = rightMargin = Gfx.getSpriteWidth(7) << 1;
			viewTop = bottomMargin = Gfx.screenHeight / 4;
			showArrow = false;
			break;
		// Margins are computed for header state 2 regardless of transitionState, with viewTop
		// adding getTransitionSlide(2), which is one and a half times the height of font 1.
		case 8: {
			int top = Gfx.screenHeight / 16;
			if (getTransitionOffset(2) >= 0) {
				top += Gfx.getSpriteHeight(0);
			}
			viewTop = top + getTransitionSlide(2);
			leftMargin = Gfx.screenWidth / 32;
			rightMargin = Gfx.screenWidth / 32;
			bottomMargin = Gfx.getSpriteHeight(22);
			break;
		}
		default:
			// For example, with sprite 22 16 pixels high and sprite 11 40 pixels high: max(24, 20)
			// = 24, then 24 * 7 / 8 = 21 pixels of bottom margin.
			int bottom = Gfx.getSpriteHeight(22) * 3 / 2;
			bottom = Math.max(bottom, Gfx.getSpriteHeight(11) / 2) * 7 / 8;
			viewTop = Gfx.getSpriteHeight(10);
			leftMargin = Gfx.screenWidth / 32;
			rightMargin = Gfx.screenWidth / 32;
			bottomMargin = bottom;
			viewTop += Gfx.getSpriteHeight(0);
			break;
		}
		// The content area sits 4 pixels below viewTop and 2 pixels inside each side margin.
		contentTop = viewTop + 4;
		contentLeft = leftMargin + 2;
		contentRight = Gfx.screenWidth - rightMargin - 2;
		viewBottom = Gfx.screenHeight - bottomMargin;
		contentWidth = contentRight - contentLeft;
		viewHeight = viewBottom - contentTop;
		for (int i = 0; i < itemCount; i++) {
			// Items are told their owner before they lay out, since their size can depend on this
			// menu's contentWidth and viewHeight.
			items[i].owner = this;
			items[i].layout();
		}
		recalcOffsets();
		// Only the down flag is set here; updateScroll recomputes both flags on every tick.
		if (contentHeight > viewHeight) {
			canScrollDown = true;
			canScrollUp = false;
		}
		switch (layoutType) {
		case 6:
			break;
		case 3:
			alignContent(Graphics.VCENTER);
			break;
		case 7:
			alignContent(Graphics.BOTTOM);
			break;
		default:
			break;
		}
		laidOut = true;
		// In control mode 2 no item starts selected; in mode 1 the first selectable item is chosen
		// unless a selection was already requested before layout.
		switch (HG.controlMode()) {
		case 2:
			setSelection(-1, -1);
			clearSelection();
			break;
		case 1:
			if (selectedIndex == -1) {
				setSelection(findInitialSelection(), -1);
			}
			break;
		default:
			break;
		}
		// scrollPosition snaps to the clamped target so a newly laid out menu does not ease into
		// place.
		clampScroll(scrollTarget);
		scrollPosition = scrollTarget;
	}

	public final void refresh() {
		// Saves selection and scroll so a relayout keeps the user's place.
		boolean hadSelection = hasSelection;
		int selected = selectedIndex;
		int scroll = scrollPosition;
		laidOut = false;
		layout();
		if (hadSelection) {
			// setSelection may move the scroll target to the reselected item, but scrollPosition
			// is reset below, so the view eases from its old position.
			setSelection(selected, -1);
		} else {
			// Restores the raw fields because layout may have chosen a selection in control mode 1
			// that the user did not have.
			hasSelection = hadSelection;
			selectedIndex = selected;
		}
		scrollPosition = scroll;
	}

	/**
	 * Shrinks the view to the content height plus 2 when the content is shorter. Mode VCENTER
	 * centers it, TOP keeps it at the top, BOTTOM pushes it to the bottom. Content that already
	 * fills the view is left alone.
	 */
	private void alignContent(int mode) {
		// Example: viewHeight 200 and contentHeight 100 give extra = 98 and a new viewHeight of
		// 102; VCENTER then moves contentTop down and viewBottom up by 49 each, keeping viewBottom
		// - contentTop at 102.
		if (contentHeight + 2 >= viewHeight) {
			return;
		}
		int extra = viewHeight - contentHeight - 2;
		viewHeight -= extra;
		switch (mode) {
		case Graphics.VCENTER:
			int half = extra / 2;
			contentTop += half;
			viewTop += half;
			viewBottom -= half;
			bottomMargin -= half;
			break;
		case Graphics.TOP:
			viewBottom -= extra;
			bottomMargin -= extra;
			break;
		case Graphics.BOTTOM:
			contentTop += extra;
			viewTop += extra;
			break;
		default:
			break;
		}
	}

	public final void openScreen(int id) {
		// Pushes the current screen so the right soft key or goBack can return to it.
		loadScreen(id, -1, true);
	}

	public final void openMenuScreen() {
		// Loads screen 9 without saving the current screen in history.
		loadScreen(9, -1, false);
	}

	public final void openScreenWithParam(int id, int param) {
		loadScreen(id, param, true);
	}

	public void loadScreen(int id, int param, boolean push) {
		// screenData must already be loaded by loadScreenData; any exception, such as a null
		// screenData or an id past its end, ends the call silently after reset has run.
		try {
			// Nothing is saved when no screen is loaded yet, so the first screen never gets a back
			// step.
			if (push && screenId != -1) {
				if (history == null) {
					history = new Stack();
				}
				history.push(new Object[] {
						new Integer(screenId), new Integer(screenParam), new Integer(selectedIndex), extraData
				});
			}
			// Clearing everything first means commands, title and items come only from the new
			// screen record and prepareScreen.
			reset();
			screenId = id;
			screenParam = param;
			// Screen id -1 or an undefined entry gives an empty menu that prepareScreen can still
			// fill in.
			if (id != -1 && screenData[id] != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(screenData[id]));
				layoutType = in.readByte();
				readItems(this, in);
			}
			// prepareScreen runs before layout so items it inserts or removes are measured with
			// the rest.
			prepareScreen(this, id);
			layout();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the previous screen with its parameter, selection and extraData, or asks HG to
	 * leave the menu when there is nothing to go back to.
	 */
	public final void goBack() {
		if (history == null || history.size() <= 0) {
			HG.exitScreen();
			return;
		}
		Object[] state = (Object[]) history.pop();
		// Loaded without pushing, so going back does not add a new history entry.
		loadScreen(((Integer) state[0]).intValue(), ((Integer) state[1]).intValue(), false);
		// The selection is restored after loadScreen has laid out, so setSelection also scrolls to
		// the restored item.
		setSelection(((Integer) state[2]).intValue(), -1);
		extraData = state[3];
		if (HG.controlMode() == 2) {
			clearSelection();
		}
		// Snaps the scroll so the restored screen appears at once without easing.
		scrollPosition = scrollTarget;
	}

	private boolean hasHistory() {
		return history != null && history.size() > 0;
	}

	public final boolean hasMenuInHistory(int id) {
		if (history != null) {
			for (int i = history.size(); --i >= 0;) {
				// Only entries whose screen id is 9 are matched; the id parameter does not take part
				// in the comparison.
				if (((Integer) ((Object[]) history.elementAt(i))[0]).intValue() == 9) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dropping titleLines makes paintFrame wrap the new title on its next paint.
	 */
	public final void setTitle(String s) {
		title = s;
		titleLines = null;
	}

	/**
	 * Returns the icon frame paintScrollArrows draws for the left soft key: leftCommandKind when a
	 * command is set, frame 0 when the selected item is visible, else -1 for no icon.
	 */
	public int getLeftSoftKey() {
		Item item = getSelectedItem();
		if (leftCommandId != -1) {
			return leftCommandKind;
		} else if (item != null && item.visible) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Frame 3 is shown when no right command is set but history exists, since the right key then
	 * runs goBack.
	 */
	public int getRightSoftKey() {
		if (rightCommandId != -1) {
			return rightCommandKind;
		} else if (hasHistory()) {
			return 3;
		} else {
			return -1;
		}
	}

	public final void addItem(Item item) {
		// The array grows four slots at a time, for example from 8 to 12, and references are
		// copied, not the items.
		if (itemCount >= items.length) {
			Item[] newItems = new Item[items.length + 4];
			System.arraycopy(items, 0, newItems, 0, items.length);
			items = newItems;
		}
		items[itemCount] = item;
		itemCount++;
		return;
	}

	private void insertItem(Item item, int index) {
		if (itemCount >= items.length) {
			Item[] newItems = new Item[items.length + 4];
			System.arraycopy(items, 0, newItems, 0, items.length);
			items = newItems;
		}
		// Shifts items after index one slot to the right; for example with 3 items and index 1,
		// items[3] takes items[2], items[2] takes items[1], then the new item goes in at 1.
		int i = itemCount++;
		while (i > index) {
			items[i] = items[--i];
		}
		items[index] = item;
	}

	/**
	 * Shifts later items one slot left over the removed one; callers must relayout afterward, as
	 * offsets are not updated here.
	 */
	private void removeItem(int index) {
		itemCount--;
		while (index < itemCount) {
			items[index] = items[++index];
		}
	}

	public final Item getItem(int index) {
		return items[index];
	}

	public final Item getSelectedItem() {
		// Checks against the array length, not itemCount, and returns null whenever there is no
		// selection.
		if (hasSelection && selectedIndex >= 0 && selectedIndex < items.length) {
			return items[selectedIndex];
		} else {
			return null;
		}
	}

	private int selectedOrMinusOne() {
		if (hasSelection) {
			return selectedIndex;
		} else {
			return -1;
		}
	}

	/**
	 * An item can take the selection if it is marked visible, or if it is taller than a third of
	 * the view, so it must be scrolled through with the keys.
	 */
	private boolean isSelectable(int index) {
		return items[index].visible || items[index].height > viewHeight / 3;
	}

	/**
	 * Returns the first item that is selectable or that brings the running height past a third of
	 * the view, or 0 when the list is empty or no item qualifies; setSelection and handleKey treat
	 * this index as the lowest allowed selection.
	 */
	private int findInitialSelection() {
		int h = 0;
		for (int i = 0; i < itemCount; i++) {
			h += items[i].height;
			if (isSelectable(i) || h > viewHeight / 3) {
				return i;
			}
		}
		return 0;
	}

	private boolean isItemVisible(int index) {
		if (index < 0 || index >= itemCount) {
			return false;
		}
		// Converts the item's top to view coordinates; for example offset 120, viewHeight 100 and
		// scrollPosition 150 give y = 20, so the item is on screen.
		int y = itemOffsets[index] + viewHeight / 2 - scrollPosition;
		return y + items[index].height > 0 && y < viewHeight;
	}

	public final void selectItem(int index) {
		setSelection(index, -1);
	}

	/**
	 * direction is the key that caused the move, or -1 for programmatic changes; it affects sound
	 * and scrolling when entering a tall item from below.
	 */
	private void setSelection(int index, int direction) {
		// Index -1 is allowed through and deselects, while any index past the last item leaves the
		// selection unchanged.
		if (itemCount <= 0 || index >= itemCount) {
			return;
		}
		int h = 0;
		int min = findInitialSelection();
		int max = itemCount - 1;
		// Finds the highest allowed index by scanning upward from the end with the same rule
		// findInitialSelection uses from the top.
		for (int i = itemCount - 1; i >= 0; i--) {
			h += items[i].height;
			if (isSelectable(i) || h > viewHeight / 3) {
				max = i;
				break;
			}
		}
		if (index != -1) {
			if (index < min) {
				index = min;
			}
			if (index >= max) {
				index = max;
			}
		}
		// Before layout, offsets and heights are not ready, so only the index is stored and layout
		// uses it later.
		if (!laidOut) {
			selectedIndex = index;
			return;
		}
		Item oldSelection = selectedIndex != -1 ? items[selectedIndex] : null;
		Item newSelection = index != -1 ? items[index] : null;
		int oldIndex = selectedIndex;
		selectedIndex = index;
		// Both the old and new item are laid out again because their height may change with
		// selection, and offsets are rebuilt to match.
		if (oldIndex != index || !hasSelection) {
			hasSelection = true;
			if (oldSelection != null) {
				oldSelection.layout();
			}
			if (newSelection != null) {
				newSelection.layout();
			}
			recalcOffsets();
		}
		if (newSelection != null) {
			// A visible item is centred in the view; a tall non-visible item entered from a
			// visible one has its top placed at the view centre.
			if (newSelection.visible) {
				clampScroll(itemOffsets[index] + newSelection.height / 2);
			} else if (oldSelection != null && oldSelection.visible) {
				clampScroll(itemOffsets[index]);
				// Entering a tall item from the item just below, with key 2, places its bottom at
				// the view centre instead so the user continues from where they were.
				if (oldIndex == index + 1 && direction == 2) {
					clampScroll(scrollTarget + newSelection.height);
				}
			}
		}
		// Only moves caused by a key onto a visible item play sound 6.
		if (newSelection != null && newSelection.visible && direction != -1) {
			Gfx.playSound(6);
		}
		cacheValid = false;
	}

	/**
	 * Relays out the item so it can drop its selected look; selectedIndex is kept for
	 * selectNearest.
	 */
	private void clearSelection() {
		Item selectedItem = getSelectedItem();
		if (selectedItem != null) {
			selectedItem.layout();
			recalcOffsets();
		}
		hasSelection = false;
	}

	/**
	 * Picks a selection when a key arrives with none shown: the previous selection if on screen,
	 * else the first allowed item if on screen, else the item spanning the view centre, else item
	 * 0.
	 */
	private void selectNearest() {
		if (selectedIndex != -1 && isItemVisible(selectedIndex)) {
			setSelection(selectedIndex, -1);
			return;
		}
		int initial = findInitialSelection();
		if (isItemVisible(initial)) {
			setSelection(initial, -1);
			return;
		}
		for (int i = itemCount; --i >= 0;) {
			int offset = itemOffsets[i];
			int bottom = offset + items[i].height;
			if (offset <= scrollPosition && bottom >= scrollPosition) {
				setSelection(i, -1);
				return;
			}
		}
		setSelection(0, -1);
	}

	private boolean activateItem(int index) {
		if (index >= 0 && index < itemCount) {
			// apply is the item's own action; the result tells the caller whether the input was
			// consumed.
			return items[index].apply();
		} else {
			return false;
		}
	}

	/**
	 * Target is the content y at the view centre; the lower bound is applied last, so short
	 * content always gets viewHeight / 2. For example viewHeight 100 and contentHeight 60 give an
	 * upper bound of 10 and a final target of 50, which puts the first item at contentTop.
	 */
	private void clampScroll(int target) {
		scrollTarget = target;
		if (scrollTarget > contentHeight - viewHeight / 2) {
			scrollTarget = contentHeight - viewHeight / 2;
		}
		if (scrollTarget < viewHeight / 2) {
			scrollTarget = viewHeight / 2;
		}
	}

	public void updateScroll() {
		// A drag fling moves by the velocity and keeps 80% of it each tick with truncation, for
		// example 20, 16, 12, 9, 7, 5, 4, 3, 2, 1, 0; reaching either end stops it at once.
		if (scrollVelocity != 0) {
			scrollPosition += scrollVelocity;
			scrollVelocity = (scrollVelocity << 3) / 10;
			if (scrollPosition > contentHeight - viewHeight / 2) {
				scrollPosition = contentHeight - viewHeight / 2;
				scrollVelocity = 0;
			}
			if (scrollPosition < viewHeight / 2) {
				scrollPosition = viewHeight / 2;
				scrollVelocity = 0;
			}
			// A fling drops the selection, and the resting point becomes the new target so easing
			// does not pull back.
			if (hasSelection && scrollVelocity != 0) {
				clearSelection();
			}
			scrollTarget = scrollPosition;
			cacheValid = false;
		} else {
			// Halving a difference of one truncates to zero, so these steps snap the last pixel;
			// for example a gap of 10 goes 5, 3, 2, 1, then 0.
			if (scrollPosition - scrollTarget == 1) {
				scrollPosition--;
			}
			if (scrollPosition - scrollTarget == -1) {
				scrollPosition++;
			}
			scrollPosition += (scrollTarget - scrollPosition) / 2;
			moved = scrollPosition != scrollTarget;
			if (moved) {
				cacheValid = false;
			}
		}
		canScrollUp = true;
		canScrollDown = true;
		if (scrollPosition <= viewHeight / 2) {
			canScrollUp = false;
		}
		// Content shorter than the view can never scroll down.
		if (scrollPosition >= contentHeight - viewHeight / 2 || viewHeight > contentHeight) {
			canScrollDown = false;
		}
	}

	private void recalcOffsets() {
		contentHeight = 0;
		for (int i = 0; i < itemCount; i++) {
			Item item = items[i];
			// Null slots are skipped without writing their offset.
			if (item != null) {
				itemOffsets[i] = contentHeight;
				contentHeight += item.height;
			}
		}
		itemOffsets[itemCount] = contentHeight;
	}

	public void paintItems(Graphics g) {
		// The first item's top in screen coordinates; when scrollPosition equals viewHeight / 2 it
		// sits at contentTop.
		int y = contentTop + viewHeight / 2 - scrollPosition;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < itemCount; i++) {
			Item item = items[i];
			int h = item.height;
			// Items wholly above viewTop are skipped but still advance y.
			if (y + h > viewTop) {
				drawX = contentLeft;
				drawY = y;
				itemCenterY = y + h / 2;
				itemWidth = contentWidth;
				itemHeight = h;
				int cx = drawX;
				int cy = drawY;
				int cw = itemWidth;
				int ch = itemHeight;
				// Trims the clip to the visible part of the item so partly scrolled items do not
				// draw over the header or footer.
				if (cy < contentTop) {
					cy = contentTop;
					ch -= contentTop - drawY;
				}
				if (cy + ch > viewBottom) {
					ch -= (cy + ch) - viewBottom;
				}
				g.clipRect(cx, cy, cw, ch);
				item.paint(g);
				// Restores the caller's clip after every item because clipRect only narrows it.
				g.setClip(clipX, clipY, clipW, clipH);
			}
			y += h;
			// Painting stops at the first item starting below viewBottom.
			if (y > viewBottom) {
				break;
			}
		}
	}

	public boolean handleKey(int key, boolean repeat) {
		boolean handled = false;
		Item current = getSelectedItem();
		// The selected item sees the key first; its result is kept, but navigation below still
		// runs, and a wrap sets handled to true regardless.
		if (current != null) {
			handled = current.handleKey(key);
		}
		switch (key) {
		case 2:
			if (!hasSelection) {
				selectNearest();
			} else {
				cacheValid = false;
				if (itemCount == 0) {
					break;
				}
				// A tall non-visible item scrolls 16 pixels per press until the view passes its
				// top, then the selection moves to the previous item.
				Item selectedItem = items[selectedIndex];
				if (!selectedItem.visible) {
					scrollTarget -= 16;
					if (scrollTarget < itemOffsets[selectedIndex] || scrollTarget < viewHeight / 2) {
						// At the first allowed item a fresh press wraps to the last item, while a
						// held key just pins the view to the top.
						if (selectedIndex > 0 && selectedIndex > findInitialSelection()) {
							setSelection(selectedIndex - 1, key);
						} else if (!repeat) {
							setSelection(itemCount - 1, key);
							handled = true;
						} else {
							clampScroll(viewHeight / 2);
						}
					}
					clampScroll(scrollTarget);
				} else if (repeat) {
					break;
				} else {
					int next = selectedIndex - 1;
					if (next >= 0) {
						// Without a selectable item above, the direct neighbour is kept.
						int i = next;
						while (i > 0 && !isSelectable(i)) {
							i--;
						}
						if (isSelectable(i)) {
							next = i;
						}
					}
					// Moving above the first allowed item wraps to the last one.
					if (next < 0 || next < findInitialSelection()) {
						next = itemCount - 1;
						handled = true;
					}
					setSelection(next, key);
				}
			}
			break;
		case 5:
			if (!hasSelection) {
				selectNearest();
			} else {
				cacheValid = false;
				if (itemCount == 0) {
					break;
				}
				Item selectedItem = items[selectedIndex];
				if (!selectedItem.visible) {
					scrollTarget += 16;
					// Uses the next slot in itemOffsets, which exists even for the last item
					// because the array holds one extra entry.
					if (scrollTarget >= itemOffsets[selectedIndex + 1] || scrollTarget > contentHeight - viewHeight / 2) {
						if (selectedIndex < itemCount - 1) {
							setSelection(selectedIndex + 1, key);
						} else if (!repeat) {
							// At the last item a fresh press wraps to item 0, while a held key
							// pins the view to the bottom.
							setSelection(0, key);
							handled = true;
						} else {
							clampScroll(contentHeight - viewHeight / 2);
						}
					}
					clampScroll(scrollTarget);
				} else if (repeat) {
					break;
				} else {
					int next = selectedIndex + 1;
					if (next < itemCount) {
						// Without a selectable item below, the direct neighbour is kept.
						int i = next;
						while (i < itemCount && !isSelectable(i)) {
							i++;
						}
						if (i < itemCount) {
							next = i;
						}
					}
					// Moving past the last item wraps to item 0.
					if (next >= itemCount) {
						next = 0;
						handled = true;
					}
					setSelection(next, key);
				}
			}
			break;
		case 6:
			// A fire command takes precedence over activating the selected item.
			if (fireCommandId != -1 && !repeat) {
				HG.sendCommand(fireCommandId, -1);
				handled = true;
			} else if (itemCount != 0 && !repeat) {
				handled = activateItem(selectedIndex);
			}
			break;
		case 9:
			// A left command is sent first; only when the key is not yet handled is the selected
			// item activated.
			if (leftCommandId != -1) {
				HG.sendCommand(leftCommandId, leftCommandParam);
				handled = true;
			}
			if (!handled) {
				handled = activateItem(selectedIndex);
			}
			break;
		case 10:
			if (rightCommandId != -1) {
				HG.sendCommand(rightCommandId, rightCommandParam);
				handled = true;
			}
			// The right key falls back to goBack, matching the frame 3 icon getRightSoftKey shows
			// in that case.
			if (!handled && hasHistory()) {
				handled = true;
				goBack();
			}
			break;
		default:
			break;
		}
		return handled;
	}

	public boolean isKeyConsumed(int key) {
		return false;
	}

	/**
	 * Taps count only inside the item area; a tap on an unselected visible item selects it, and a
	 * release on the selected item activates it.
	 */
	public boolean handlePointer(int x, int y, boolean released, boolean longPress) {
		boolean handled = false;
		if (x > leftMargin && x < contentRight && y > viewTop && y < viewBottom) {
			// Converts the screen y to content y; for example contentTop 40, viewHeight 200,
			// scrollPosition 100 and a tap at y 90 give 90 + 100 - 100 - 40 = 50.
			y += scrollPosition - viewHeight / 2 - contentTop;
			Item hit = null;
			int hitIndex = -1;
			for (int i = 0; i < itemCount; i++) {
				Item item = items[i];
				int offset = itemOffsets[i];
				// Both ends are inclusive, so a y on the boundary between two items hits the
				// earlier one.
				if (y >= offset && y <= offset + item.height) {
					hit = item;
					hitIndex = i;
					break;
				}
			}
			// Touching any other item, or empty space, drops the current selection.
			if (hitIndex != selectedOrMinusOne()) {
				clearSelection();
			}
			if (hitIndex != -1) {
				// The item gets the first chance at the touch, with only the x position.
				handled = hit.handleTouch(x);
				if (!handled) {
					if (selectedOrMinusOne() == hitIndex) {
						if (released) {
							handled = activateItem(hitIndex);
						}
					} else if (hit.visible) {
						setSelection(hitIndex, -1);
						HG.sendPointer(x, y, 4);
					}
				}
				// Stops any easing so the view stays where the user touched.
				scrollTarget = scrollPosition;
			}
			// A release inside the item area that nothing handled sends the fire command.
			if (!handled && released && fireCommandId != -1) {
				HG.sendCommand(fireCommandId, fireCommandParam);
				handled = true;
			}
		}
		return handled;
	}

	public void onPointerPressed(int x, int y) {
	}

	public boolean handleDrag(int pressX, int pressY, int dragX, int dragY) {
		int dx = Math.abs(dragX - pressX);
		int dy = Math.abs(dragY - pressY);
		// The selected item gets the press x whenever the drag point is inside the item area.
		if (getSelectedItem() != null && dragX > leftMargin && dragX < contentRight && dragY > viewTop && dragY < viewBottom) {
			getSelectedItem().handleDrag(pressX);
		}
		// Only drags that are more vertical than horizontal scroll, with a velocity equal to the
		// whole vertical distance since the press.
		if (dy > dx) {
			scrollVelocity = dragY - pressY;
			cacheValid = false;
		}
		return false;
	}

	/**
	 * Text is drawn directly when caching is off, while scrolling, or while this menu is not the
	 * current screen. Otherwise it is wrapped once into textCache, shared by all menus, and
	 * redrawn from it until cacheValid is cleared.
	 */
	public final void paintLabel(Graphics g, String text, int font, int anchor, int mode, int color, int outline, boolean cached) {
		if (!cached || moved || HG.getCurrentScreen() != this) {
			g.setClip(drawX, contentTop, itemWidth, viewHeight);
			int textX = drawX;
			int centerY = itemCenterY;
			// RIGHT aligns the text right and HCENTER centers it. Text wider than the item is
			// forced to LEFT, with HCENTER and RIGHT cleared.
			if ((anchor & Graphics.LEFT) == 0) {
				// Measures with font 2, the font every branch of this method draws with.
				if (Gfx.measureText(text, Gfx.getFont(2)) < itemWidth) {
					if ((anchor & Graphics.RIGHT) != 0) {
						textX += itemWidth;
					} else if ((anchor & Graphics.HCENTER) != 0) {
						textX += itemWidth / 2;
					}
				} else {
					anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
				}
			}
			// In mode 1 the direct path shifts the text one pixel left when the caller asked for
			// caching.
			if (mode == 1 && cached) {
				textX--;
			}
			Gfx.drawText(g, textX, centerY, text, 2, anchor, mode, color, outline);
		} else {
			// cacheValid set to true means the cache is up to date. Scrolling, selection changes
			// and reset clear it so the text is wrapped again.
			if (!cacheValid) {
				cacheValid = true;
				// The old cache array is passed back to wrapText along with the item rectangle.
				textCache = Gfx.wrapText(textCache, text, 2, drawX, drawY, itemWidth, itemHeight, anchor, mode, color, outline);
			}
			Gfx.drawCachedText(g, textCache, text, 2);
			Gfx.resetClip(g);
		}
	}

	public final void paintCenteredText(Graphics g, String text, int font, int anchor, int mode, int color, int outline, int startY) {
		String[] lines = new String[1];
		lines[0] = text;
		int lineHeight = Gfx.getFontHeight(2);
		// Horizontal centre of the content area; each line is placed below startY at the height of
		// font 2.
		int cx = (contentLeft + contentRight) / 2;
		for (int i = 0; i < lines.length; i++) {
			Gfx.drawText(g, cx, startY + i * Gfx.getFontHeight(2), lines[i], 2, Graphics.TOP | Graphics.HCENTER, mode, color, outline);
		}
	}

	/**
	 * Draws every line, starting at drawX and drawY of the item being painted.
	 */
	public final void paintTextLines(Graphics g, String[] lines, int font, int align, int mode, int color, int outline) {
		paintTextLinesClipped(g, lines, 0, lines.length, font, align, mode, color, outline);
	}

	/**
	 * Draws lines start to start + count - 1 downward from drawY, aligned within itemWidth; a
	 * count running past the array is cut to the array's end.
	 */
	public final void paintTextLinesClipped(Graphics g, String[] lines, int start, int count, int font, int align, int mode, int color, int outline) {
		int lineHeight = Gfx.getFontHeight(font);
		int end = start + count;
		int cx = drawX;
		int cy = drawY;
		if ((align & Graphics.HCENTER) != 0) {
			cx += itemWidth / 2;
		} else if ((align & Graphics.RIGHT) != 0) {
			cx += itemWidth;
		}
		if (end > lines.length) {
			end = lines.length;
		}
		for (int i = start; i < end; i++) {
			if (cy + lineHeight > contentTop) {
				Gfx.drawText(g, cx, cy, lines[i], font, align, mode, color, outline);
			}
			cy += lineHeight;
			if (cy > viewBottom) {
				break;
			}
		}
	}

	/**
	 * Reads one screen's item records from the stream produced by loadScreenData: item types add
	 * an Item, type 1 sets the title and types 2 and 3 set the left and right commands with kind,
	 * id and parameter.
	 */
	private static void readItems(Menu menu, DataInputStream in) throws IOException {
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			int type = in.readByte();
			// The extra byte is the record's column count; item types replace it with their first
			// int.
			int extra = in.readByte();
			Item item = null;
			switch (type) {
			case 109: {
				extra = in.readInt();
				// The (byte) casts keep only the low 8 bits of each int.
				item = new Scale((byte) extra);
				break;
			}
			case 108: {
				extra = in.readInt();
				int min = in.readInt();
				int max = in.readInt();
				int step = in.readInt();
				int steps = in.readInt();
				item = new Slider((byte) extra, min, max, step, steps);
				break;
			}
			case 104: {
				extra = in.readInt();
				byte index = (byte) in.readInt();
				byte group = (byte) in.readInt();
				byte value = (byte) in.readInt();
				item = new ToggleOption(extra, index, group, value);
				break;
			}
			case 110: {
				extra = in.readInt();
				byte anchor = (byte) in.readInt();
				byte style = (byte) in.readInt();
				item = new TextItem(extra, anchor, style);
				break;
			}
			case 101: {
				int textId = in.readInt();
				int command = in.readInt();
				int param = in.readInt();
				item = new GameWorld(textId, command, param);
				break;
			}
			case 1:
				menu.setTitle(Gfx.getText(in.readInt()));
				break;
			case 2:
				menu.leftCommandKind = in.readInt();
				menu.leftCommandId = in.readInt();
				menu.leftCommandParam = in.readInt();
				break;
			case 3:
				menu.rightCommandKind = in.readInt();
				menu.rightCommandId = in.readInt();
				menu.rightCommandParam = in.readInt();
				break;
			default:
				break;
			}
			// Only item types reach addItem; title and command records change the menu directly.
			if (item != null) {
				menu.addItem(item);
			}
		}
	}

	/**
	 * Adjusts a freshly loaded screen by id before layout: adds the more-games entry and version
	 * text, removes buttons that do not apply, and runs side effects such as banner state and
	 * quitting.
	 */
	private static void prepareScreen(Menu menu, int screenId) {
		if (moreGames != null) {
			t mg = moreGames;
			// The entry is added only when initMoreGames completed with a url or at least one
			// game.
			if (menu != null && mg.state != -1 && (mg.url != null || mg.gameCount != 0)) {
				switch (menu.screenId) {
				case 9:
					int pos = menu.itemCount;
					// Inserted as the third item, or first when the screen has no items.
					if (pos > 0) {
						pos = 2;
					}
					if (mg.state == 0) {
						menu.insertItem(new GameWorld(mg.gameId, 24577), pos);
					} else {
						menu.insertItem(new GameWorld(mg.gameId, 24578), pos);
					}
					break;
				default:
					break;
				}
			}
		}
		switch (screenId) {
		case 8:
			menu.insertItem(new TextItem("(c) " + "10-06-2010 11:42:14".substring(6, 10)), 0);
			// Inserts the MIDlet-Version application property as the fourth item.
			menu.insertItem(new TextItem(((MIDlet) HG.midlet).getAppProperty("MIDlet-Version")), 3);
			break;
		case 10: {
			Gfx.setBannerState(3);
			// Walks backward so removing an item does not shift the ones still to be checked.
			for (int i = menu.itemCount; --i >= 0;) {
				Item item = menu.items[i];
				if (item instanceof GameWorld) {
					GameWorld button = (GameWorld) item;
					if (button.text.equals(Gfx.getText(304)) && HG.mainLevel.isUnlocked()) {
						menu.removeItem(i);
					}
					if (button.text.equals(Gfx.getText(245))
							&& (!HG.hasItem(0) || HG.mainLevel.isUnlocked())) {
						menu.removeItem(i);
					}
				}
			}
			break;
		}
		case 9: {
			// Opening screen 9 clears the main level.
			HG.mainLevel = null;
			// A banner state of 0 is left unchanged; any other state becomes 1.
			if (Gfx.getBannerState() != 0) {
				Gfx.setBannerState(1);
			}
			// Walks backward so removals keep earlier indices valid.
			for (int i = menu.itemCount; --i >= 0;) {
				Item item = menu.items[i];
				if (item instanceof GameWorld) {
					GameWorld button = (GameWorld) item;
					if (button.text.equals(Gfx.getText(307)) && !HG.hasItem(0)) {
						menu.removeItem(i);
					}
					if (button.text.equals(Gfx.getText(245)) && !HG.hasItem(0)) {
						menu.removeItem(i);
					}
				}
			}
			break;
		}
		case 12:
			break;
		case 13:
			// Screen 13 quits the application through HG as soon as it is loaded.
			HG.quit();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the top part of the screen with color 10 and the bottom with color 11, and draws a row
	 * of sprite 9 tiles between them; for example screenHeight 320 and a 20-pixel tile give bands
	 * of height 151 with the tiles starting at y 151.
	 */
	public static void paintBackground(Graphics g) {
		int tileW = Gfx.getSpriteWidth(9);
		int tileH = Gfx.getSpriteHeight(9);
		int h = (Gfx.screenHeight - tileH) / 2 + 1;
		int top = 0;
		g.setColor(Gfx.getColor(10));
		g.fillRect(0, top, Gfx.screenWidth, h);
		g.setColor(Gfx.getColor(11));
		g.fillRect(0, Gfx.screenHeight - h, Gfx.screenWidth, h);
		for (int x = 0; x < Gfx.screenWidth; x += tileW) {
			Gfx.drawSprite(g, x, h, 9);
		}
	}

	/**
	 * Returns the y of the header arrow sprite for a state: 2 in state 1, minus the sprite height
	 * in state 2, and in states 3 and 4 a value moved linearly over 256 ticks. For example with a
	 * 30-pixel sprite and 128 ticks elapsed, state 3 gives -16 and state 4 gives -14.
	 */
	private static int getTransitionOffset(int state) {
		int s = Gfx.getSpriteHeight(0);
		switch (state) {
		case 1:
			s = 2;
			break;
		case 2:
			s = -s;
			break;
		case 3:
			s = -(HG.ticks - transitionStart) * (s + 2) / 256;
			break;
		case 4:
			s = -s + (HG.ticks - transitionStart) * (s + 2) / 256;
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Returns the extra header depth, one and a half times the height of font 1 in state 2, 0 in
	 * state 1, growing linearly in state 3 and shrinking in state 4 over 256 ticks.
	 */
	private static int getTransitionSlide(int state) {
		int s = Gfx.getFontHeight(1) * 3 / 2;
		switch (state) {
		case 1:
			s = 0;
			break;
		case 3:
			s = (HG.ticks - transitionStart) * s / 256;
			break;
		case 4:
			s -= (HG.ticks - transitionStart) * s / 256;
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Draws the animated header and backdrop for the current transitionState and returns the y
	 * where the footer tiles start.
	 */
	private static int paintHeader(Graphics g) {
		// Finishes a transition that has run 256 ticks, so the drawing below uses the resting
		// state.
		if (HG.ticks - transitionStart >= 256) {
			switch (transitionState) {
			case 3:
				transitionState = 2;
				break;
			case 4:
				transitionState = 1;
				break;
			}
		}
		int top = getTransitionOffset(transitionState);
		int slide = getTransitionSlide(transitionState);
		top += Gfx.getSpriteHeight(0) + slide;
		g.setColor(Gfx.getColor(12));
		g.fillRect(0, 0, Gfx.screenWidth, top);
		int frameH = Gfx.getSpriteHeight(10);
		int tileW = Gfx.getSpriteWidth(10);
		g.setColor(Gfx.getColor(10));
		g.fillRect(0, top, Gfx.screenWidth, frameH);
		// Shifts the frame tiles by one pixel every 100 ticks, wrapping by the tile width.
		int x = -HG.ticks / 100 % tileW;
		for (; x < Gfx.screenWidth; x += tileW) {
			Gfx.drawSprite(g, x, top, 10);
		}
		int frameTop = top + frameH;
		int backTop = frameTop;
		int backBottom = frameTop;
		int footerH = Math.max(Gfx.getSpriteHeight(22) * 3 / 2, Gfx.getSpriteHeight(11) / 2);
		// In state 1 the backdrop stops at the footer; in state 2 it fills the screen; states 3
		// and 4 move between the two over 256 ticks.
		switch (transitionState) {
		case 2:
			backTop = Gfx.screenHeight;
			backBottom = Gfx.screenHeight;
			break;
		case 1:
			backTop = Gfx.screenHeight - footerH;
			break;
		case 3:
			if (HG.ticks - transitionStart >= 256) {
				transitionState = 2;
				backTop = Gfx.screenHeight;
				backBottom = Gfx.screenHeight;
			} else {
				slide = (HG.ticks - transitionStart) * footerH / 256;
				backTop = Gfx.screenHeight + slide - footerH;
				backBottom += (HG.ticks - transitionStart) * (Gfx.screenHeight - backBottom) / 256;
			}
			break;
		case 4:
			if (HG.ticks - transitionStart >= 256) {
				transitionState = 1;
				backTop = Gfx.screenHeight - footerH;
			} else {
				slide = (HG.ticks - transitionStart) * footerH / 256;
				backTop = Gfx.screenHeight - slide;
				backBottom = backBottom + Gfx.screenHeight - (HG.ticks - transitionStart) * (Gfx.screenHeight - backBottom) / 256;
			}
			break;
		}
		g.setColor(Gfx.getColor(10));
		g.fillRect(0, frameTop, Gfx.screenWidth, backTop - frameTop);
		int tile = Gfx.getSpriteWidth(9);
		g.setColor(Gfx.getColor(11));
		g.fillRect(0, backBottom + 1, Gfx.screenWidth, Gfx.screenHeight - backBottom);
		for (x = 0; x < Gfx.screenWidth; x += tile) {
			Gfx.drawSprite(g, x, backBottom, 9);
		}
		// No hills are drawn while the scene is fully open.
		if (transitionState != 2) {
			// drop moves the hills and dot down while opening and back up while closing.
			int drop = 0;
			switch (transitionState) {
			case 3:
				drop = (HG.ticks - transitionStart) * (backTop - frameTop) / 256;
				break;
			case 4:
				drop = (backTop - frameTop) - (HG.ticks - transitionStart) * (backTop - frameTop) / 256;
				break;
			default:
				drop = 0;
				break;
			}
			// period advances every 34 ticks and shifts the hill sprites left, wrapping every
			// spacing pixels.
			int period = HG.ticks / 34;
			int dotW = Gfx.getSpriteWidth(12);
			int dotH = Gfx.getSpriteHeight(12);
			int spacing = (Math.max(dotW, Math.max(Gfx.getSpriteWidth(13), Gfx.getSpriteWidth(14))) << 2) / 3;
			int baseY = frameTop - Math.max(dotH, Math.max(Gfx.getSpriteHeight(13), Gfx.getSpriteHeight(14))) / 2
					+ (backTop - frameTop) / 2;
			int amplitude = HG.toFixed((backTop - frameTop) / 3);
			for (int i = -spacing; i < Gfx.screenWidth + spacing; i += spacing) {
				int hy = baseY + HG.toInt(HG.mul(amplitude, HG.angle((i / spacing + period / spacing) * 173)));
				int flip = 0;
				// Every third hill is drawn with transform 512, and hills alternate between
				// sprites 13 and 14.
				if (((i / spacing + period / spacing) % 3) != 0) {
					flip = 0;
				} else {
					flip = 512;
				}
				Gfx.drawSprite(g, i - period % spacing, hy + drop,
						((i / spacing + period / spacing) % 2) == 0 ? 13 : 14, flip);
			}
			int available = backTop - frameTop - Math.max(dotH, Math.max(Gfx.getSpriteHeight(13),
					Gfx.getSpriteHeight(14))) - 4;
			// The dot's vertical swing is the tallest hill sprite's height, limited to half of the
			// space between frame and footer.
			int dotAmplitude = Math.min(Math.max(dotH, Math.max(Gfx.getSpriteHeight(13), Gfx.getSpriteHeight(14))), available / 2);
			int cx = HG.toInt(HG.mul(HG.toFixed(Gfx.screenWidth / 16), HG.angle(period + 90)));
			int cy = HG.toInt(HG.mul(HG.toFixed(dotAmplitude), HG.angle(period * 3)));
			Gfx.drawSprite(g, Gfx.screenWidth / 16 + cx, baseY + cy + drop, 12);
		}
		int footerTileW = Gfx.getSpriteWidth(11);
		// The footer tiles scroll left one pixel every 17 ticks.
		x = -HG.ticks / 17 % footerTileW;
		for (; x < Gfx.screenWidth; x += footerTileW) {
			Gfx.drawSprite(g, x, backTop, 11);
		}
		g.setColor(Gfx.getColor(13));
		g.fillRect(0, backTop + Gfx.getSpriteHeight(11), Gfx.screenWidth, Gfx.screenHeight - backTop);
		return backTop;
	}

	/**
	 * Paints the backdrop for the menu's layout type and pushes the shared header animation:
	 * layout 8 drives it toward state 2, while 3 and the default drive it back toward state 1.
	 */
	public static void paintScreen(Graphics g, Menu menu) {
		switch (menu.layoutType) {
		case 4:
		case 5:
		case 6:
		case 7:
			paintBackground(g);
			break;
		case 3:
		default:
			paintHeader(g);
			switch (transitionState) {
			case 2:
				transitionState = 4;
				transitionStart = HG.ticks;
				break;
			case 3:
				transitionState = 4;
				// Reversing midway sets the start so the elapsed time becomes 256 minus the time
				// already run; for example after 64 ticks of state 3, state 4 starts with 192
				// elapsed and continues from near the same point.
				transitionStart = HG.ticks - (256 - (HG.ticks - transitionStart));
				break;
			case 1:
			case 4:
				break;
			default:
				break;
			}
			break;
		case 8: {
			paintHeader(g);
			switch (transitionState) {
			case 1:
				transitionState = 3;
				transitionStart = HG.ticks;
				break;
			case 4:
				transitionState = 3;
				transitionStart = HG.ticks - (256 - (HG.ticks - transitionStart));
				break;
			}
			break;
		}
		}
	}

	/**
	 * Paints the title, the layout's frame or dimming, the header arrow, and then the items.
	 */
	public static void paintFrame(Graphics g, Menu menu) {
		if (menu.layoutType == 8 && menu.title != null) {
			int titleY = Gfx.getFontHeight(1) / 4;
			int titleH = Gfx.getFontHeight(1) + 10;
			int color = Gfx.getColor(14);
			int outline = Gfx.getColor(15);
			if (menu.title != null) {
				if (menu.titleLines == null) {
					// The title is wrapped with font 1 across the full width only when titleLines
					// is null and is then reused on later frames.
					menu.titleLines = Gfx.wrapText(menu.titleLines, menu.title, 1, 0, titleY, Gfx.screenWidth, titleH,
							Graphics.HCENTER | Graphics.VCENTER, 0, color, outline);
				}
				Gfx.drawCachedText(g, menu.titleLines, menu.title, 1);
				Gfx.resetClip(g);
			}
		}
		// fadeStart is set once when a layout-3 screen becomes the active current screen and
		// cleared when it is not.
		if (HG.isActive() && HG.getCurrentScreen().layoutType == 3) {
			if (fadeStart == -1) {
				fadeStart = HG.ticks;
			}
		} else {
			fadeStart = -1;
		}
		switch (menu.layoutType) {
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 3:
			int alpha = 127;
			int elapsed = HG.ticks - fadeStart;
			if (elapsed < 256) {
				// The dimming ramps from 0 to 127 over 256 ticks; for example 128 ticks give 63,
				// shifted into the top byte as 0x3F000000.
				alpha = 127 * elapsed / 256;
			}
			alpha = alpha << 24;
			HG.fillAlpha(g, 0, 0, Gfx.screenWidth, Gfx.screenHeight, alpha);
			Gfx.drawPanel(g, menu.contentLeft, menu.contentTop, menu.contentWidth, menu.viewHeight, 7, 60,
					Gfx.getColor(27));
			break;
		default:
			if (menu.showArrow) {
				int top = getTransitionOffset(transitionState);
				// The arrow is skipped once it has slid fully above the screen.
				if (top > -Gfx.getSpriteHeight(0)) {
					Gfx.drawSprite(g, Gfx.screenWidth / 2, top, 0);
				}
			}
			break;
		}
		menu.paintItems(g);
	}

	public static void paintScrollArrows(Graphics g, Menu menu) {
		Gfx.resetClip(g);
		int offset = 0;
		switch (menu.layoutType) {
		// Layout 6 falls into the layout 3 case with its offset already set; layout 3 itself
		// computes an offset that places the arrows just below viewBottom.
		case 6:
			offset = -Gfx.getSpriteHeight(199) * 3 / 2;
		case 3:
			if (offset == 0) {
				offset = -Gfx.screenHeight + menu.viewBottom + Gfx.getSpriteHeight(5) + 2;
			}
			break;
		case 4:
		case 5:
		default:
			break;
		}
		int left = menu.getLeftSoftKey();
		int right = menu.getRightSoftKey();
		if (menu.canScrollDown) {
			// Sprite 5 frame 0 is drawn right of centre for scrolling down and frame 2 left of
			// centre for scrolling up.
			Gfx.drawSprite(g, Gfx.screenWidth / 2 + 2, Gfx.screenHeight - 2 + offset, 5, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (menu.canScrollUp) {
			Gfx.drawSprite(g, Gfx.screenWidth / 2 - 2 - Gfx.getSpriteWidth(5), Gfx.screenHeight - 2 + offset, 5, 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		// Soft-key icons come from sprite 22, using the frames chosen by getLeftSoftKey and
		// getRightSoftKey, and are left out when those return -1.
		if (left != -1) {
			Gfx.drawSprite(g, 1, Gfx.screenHeight - 1, 22, left, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != -1) {
			Gfx.drawSprite(g, Gfx.screenWidth - 1, Gfx.screenHeight - 1, 22, right, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public static byte[] createDefaultParams() {
		// Builds an 11-byte array with slots 4 and 5 set to 50, slot 6 to 1 and slot 8 to -1;
		// every other slot stays 0.
		byte[] data = new byte[11];
		data[8] = -1;
		data[6] = 1;
		data[7] = 0;
		data[4] = 50;
		data[5] = 50;
		return data;
	}

	public static boolean isMoreGamesActive() {
		if (moreGames != null) {
			return moreGamesShown;
		} else {
			return false;
		}
	}

	/**
	 * Drops the more-games images and marks the screen as not shown.
	 */
	public static void resetMoreGames() {
		if (moreGames != null) {
			t mg = moreGames;
			mg.icon = null;
			mg.logo = null;
		}
		moreGamesShown = false;
	}

	public static void initMoreGames() {
		try {
			// Any failure, including a missing class, is caught below and leaves moreGames as it
			// was, so the more-games methods stay inactive.
			moreGames = (t) Class.forName("t").newInstance();
			if (moreGames != null) {
				t mg = moreGames;
				mg.props = new Hashtable();
				// A failed property load sets state -1, which keeps prepareScreen from adding the
				// more-games entry.
				if (!mg.loadProps()) {
					mg.state = -1;
				} else {
					String tmp = null;
					tmp = mg.getProp("moregames.name");
					if (tmp != null) {
						mg.gameId = Gfx.parseInt(tmp, false);
					} else {
						mg.gameId = 288;
					}
					// The url comes from the decoded value of moregames.url.jad.key, or else
					// directly from moregames.url.
					mg.url = Gfx.decodeUrl(mg.getProp("moregames.url.jad.key"));
					if (mg.url == null) {
						mg.url = mg.getProp("moregames.url");
					}
					if (mg.url != null) {
						if (t.isBlank(mg.url) || !mg.hookImages) {
							mg.state = 0;
							return;
						}
					} else {
						if (mg.getProp("moregames.hook.images.and.link") != null) {
							if (mg.getProp("moregames.hook.images.and.link").equals("true")) {
								mg.hookImages = true;
							}
						}
						int verify = 0;
						// Counts consecutive moregames.game.N.name entries starting at 1, stopping
						// at the first missing number.
						for (int i = 0; (tmp = mg.getProp("moregames.game." + ++i + ".name")) != null; mg.gameCount++) {
							tmp = mg.getProp(mg.getProp("moregames.game." + i + ".link.jad.key"));
							if (mg.hookImages && !t.isBlank(tmp) && !t.isBlank(mg.getProp("moregames.game." + i + ".link"))) {
								verify++;
							}
						}
						// When every game has both link properties and images are hooked,
						// gameCount goes back to 0 and setup stops here.
						if (verify == mg.gameCount && mg.hookImages) {
							mg.gameCount = 0;
							return;
						}
						// An operator entry adds one more slot after the games.
						if (mg.getProp("moregames.operator.name") != null) {
							mg.gameCount++;
						}
						if (mg.getProp("moregames.text.visit") != null) {
							mg.visitText = mg.getProp("moregames.text.visit");
						}
						if (mg.getProp("moregames.text.back") != null) {
							mg.backText = mg.getProp("moregames.text.back");
						}
						if (mg.getProp("moregames.device.platformrequest") != null) {
							mg.platformRequest = mg.getProp("moregames.device.platformrequest").equals("true");
						}
						if (mg.getProp("moregames.text.exitapp") != null) {
							mg.exitApp = true;
						}
						if (mg.hookImages) {
							while (mg.getGame(mg.index) == null) {
								mg.index++;
							}
						}
						tmp = mg.getProp("moregames.color.game.bg");
						if (tmp != null) {
							// Colors are read as hex; a value that does not parse throws, which
							// the outer catch turns into an early return with the setup
							// incomplete.
							mg.colors[0] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[0] = 0;
						}
						tmp = mg.getProp("moregames.color.game.desc");
						if (tmp != null) {
							mg.colors[1] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[1] = 0xffffff;
						}
						tmp = mg.getProp("moregames.color.operator.bg");
						if (tmp != null) {
							mg.colors[2] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[2] = 0;
						}
						tmp = mg.getProp("moregames.color.operator.desc");
						if (tmp != null) {
							mg.colors[3] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[3] = 0xffffff;
						}
						tmp = mg.getProp("moregames.color.na.bg");
						if (tmp != null) {
							mg.colors[4] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[4] = 0;
						}
						tmp = mg.getProp("moregames.color.na.desc");
						if (tmp != null) {
							mg.colors[5] = Integer.parseInt(tmp, 16);
						} else {
							mg.colors[5] = 0xffffff;
						}
						// State 2 marks that the game list was fully set up.
						mg.state = 2;
					}
				}
			}
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Key 1 opens the url when one is set and keeps the screen shown; any other key calls close
	 * and hides it.
	 */
	public static void handleMoreGamesKey(int key) {
		if (moreGames != null) {
			t mg = moreGames;
			boolean keepShown = false;
			switch (key) {
			case 1:
				keepShown = true;
				if (mg.url == null || mg.url.length() == 0) {
					break;
				}
				Gfx.openUrl(mg.url);
				break;
			default:
				mg.close();
				break;
			}
			moreGamesShown = keepShown;
		}
	}

	public static void tickMoreGames() {
		if (moreGames != null) {
			t mg = moreGames;
			// While scrollTimer is positive it counts down 34 per tick before the name list starts
			// scrolling.
			if (mg.names == null || mg.scrollTimer > 0) {
				mg.scrollTimer -= 34;
				return;
			}
			// The names scroll one pixel per tick only when they are taller than the clip area.
			if (mg.names.length * Gfx.getFontHeight(1) > mg.clipH) {
				mg.scrollPos++;
			}
		}
	}

	public static void hideMoreGames() {
		if (moreGames != null) {
			moreGames.close();
		}
	}

	public static void paintMoreGames(Graphics g) {
		if (moreGames != null) {
			t mg = moreGames;
			Gfx.resetClip(g);
			// The background and text colors default to the game colors; the operator slot
			// switches to the operator pair or the na pair.
			Gfx.clearColor(g, mg.colors[0]);
			g.setColor(mg.colors[1]);
			if (!mg.hidden) {
				if (mg.getProp("moregames.operator.name") != null && mg.index == mg.gameCount) {
					if (mg.platformRequest) {
						Gfx.clearColor(g, mg.colors[2]);
						g.setColor(mg.colors[3]);
					} else {
						Gfx.clearColor(g, mg.colors[4]);
						g.setColor(mg.colors[5]);
					}
					if (mg.icon != null) {
						g.drawImage(mg.icon, Gfx.screenWidth, Gfx.screenHeight - mg.bandHeight, Graphics.BOTTOM | Graphics.RIGHT);
					}
				} else {
					if (mg.icon != null) {
						g.drawImage(mg.icon, Gfx.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			if (mg.names != null && mg.names.length > 0) {
				// Two blank slots follow the last name so the list loops with a gap; for example
				// lineHeight 10 and scrollPos 25 start drawing 5 pixels above clipY at entry 2.
				int lineHeight = Gfx.getFontHeight(1),
						numItems = mg.names.length + 2,
						yDraw = mg.clipY - (mg.scrollPos % lineHeight),
						itemIdx = (mg.scrollPos / lineHeight) % numItems;
				g.setClip(mg.clipX, mg.clipY, mg.clipW, mg.clipH);
				g.setFont(Gfx.getFont(1));
				for (int i = 0; i < numItems; i++) {
					if (itemIdx < mg.names.length) {
						Gfx.drawText(g, Gfx.screenWidth >> 1, yDraw, mg.names[itemIdx], 1, Graphics.TOP | Graphics.HCENTER, 0, mg.colors[1], 0);
					}
					yDraw += lineHeight;
					if (++itemIdx >= numItems) {
						itemIdx = 0;
					}
				}
			}
			// canVisit is set when the current game has a direct link or a link named by its jad
			// key; the operator slot and the hidden flag then depend on platformRequest.
			int canVisit = 0;
			String tmp = null;
			if (mg.getProp("moregames.game." + mg.index + ".link") != null) {
				canVisit = 1;
			}
			tmp = mg.getProp("moregames.game." + mg.index + ".link.jad.key");
			if (tmp != null && mg.getProp(tmp) != null) {
				canVisit = 1;
			}
			if (mg.getProp("moregames.operator.link") != null && mg.index == mg.gameCount) {
				if (mg.platformRequest) {
					canVisit = 1;
				} else {
					canVisit = 0;
				}
			}
			if (mg.hidden && !mg.platformRequest) {
				canVisit = 0;
			}
			// With hooked images, only entries that getGame returns count toward the navigation
			// arrows.
			int available = mg.gameCount;
			if (mg.hookImages) {
				available = 0;
				for (int i = 0; i <= mg.gameCount; i++) {
					if (mg.getGame(i) != null) {
						available++;
					}
				}
			}
			// Side arrows show only when more than one game is available.
			if (mg.logo != null && available > 1 && mg.gameCount > 1 && !mg.hidden) {
				g.setClip(0, 0, mg.sideWidth, Gfx.screenHeight);
				g.drawImage(mg.logo, 0 - 5 * mg.sideWidth, (Gfx.screenHeight >> 1) - (mg.bandHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.setClip(Gfx.screenWidth - mg.sideWidth, 0, mg.sideWidth, Gfx.screenHeight);
				g.drawImage(mg.logo, Gfx.screenWidth - mg.sideWidth - 4 * mg.sideWidth, (Gfx.screenHeight >> 1) - (mg.bandHeight >> 1), Graphics.TOP | Graphics.LEFT);
			}
			if (canVisit != 0 && mg.logo != null) {
				g.setClip(0, Gfx.screenHeight - mg.bandHeight, mg.sideWidth, mg.bandHeight);
				g.drawImage(mg.logo, 0 * mg.sideWidth, Gfx.screenHeight - mg.bandHeight, Graphics.TOP | Graphics.LEFT);
			} else if (canVisit != 0 && mg.logo == null && mg.visitText != null) {
				g.setClip(0, Gfx.screenHeight - mg.bandHeight, Gfx.screenWidth, mg.bandHeight);
				g.drawString(mg.visitText, 0, Gfx.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (mg.logo != null) {
				g.setClip(Gfx.screenWidth - mg.sideWidth, Gfx.screenHeight - mg.bandHeight, mg.sideWidth, mg.bandHeight);
				g.drawImage(mg.logo, Gfx.screenWidth - mg.sideWidth - 1 * mg.sideWidth, Gfx.screenHeight - mg.bandHeight, Graphics.TOP | Graphics.LEFT);
			} else if (canVisit != 0 && mg.logo == null && mg.visitText != null) {
				g.setClip(0, Gfx.screenHeight - mg.bandHeight, Gfx.screenWidth, mg.bandHeight);
				g.drawString(mg.backText, Gfx.screenWidth, Gfx.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Gives the key to moreGames first; an unhandled key 10 while shown hides the screen.
	 */
	public static boolean handleMoreGamesInput(int key) {
		if (moreGames == null) {
			return false;
		}
		boolean handled = moreGames.handleKey(key);
		if (!handled && moreGames != null && key == 10 && moreGamesShown) {
			moreGamesShown = false;
			handled = true;
		}
		return handled;
	}

	/**
	 * Maps taps to keys: the left and right middle bands send 3 and 4, the bottom-left and
	 * bottom-right corners send 9 and 10; each zone is twice sideWidth wide.
	 */
	public static boolean isMoreGamesTap(int x, int y) {
		if (moreGames == null) {
			return false;
		}
		t mg = moreGames;
		if (x >= 0 && x <= mg.sideWidth << 1 && y >= (Gfx.screenHeight >> 1) - mg.bandHeight && y <= (Gfx.screenHeight >> 1) + mg.bandHeight) {
			return mg.handleKey(3);
		} else if (x >= Gfx.screenWidth - (mg.sideWidth << 1) && x <= Gfx.screenWidth && y >= (Gfx.screenHeight >> 1) - mg.bandHeight && y <= (Gfx.screenHeight >> 1) + mg.bandHeight) {
			return mg.handleKey(4);
		} else if (x >= 0 && x <= mg.sideWidth << 1 && y >= Gfx.screenHeight - (mg.bandHeight << 1) && y <= Gfx.screenHeight) {
			return mg.handleKey(9);
		} else if (x >= Gfx.screenWidth - (mg.sideWidth << 1) && x <= Gfx.screenWidth && y >= Gfx.screenHeight - (mg.bandHeight << 1) && y <= Gfx.screenHeight) {
			return mg.handleKey(10);
		}
		return false;
	}

	static {
		// Puts the shared static state back to its starting values: no fade, header at rest in
		// state 1, no screen data and an invalid text cache.
		fadeStart = -1;
		transitionState = 1;
		transitionStart = -1;
		screenData = null;
		textCache = null;
		cacheValid = false;
	}
}
