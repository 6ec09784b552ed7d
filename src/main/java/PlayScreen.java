import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends Menu
{
	/**
	 * Four per-group lists built with filterByGroup in the constructor; placeCard and the random
	 * deal index the same array by card.kind. It stays null when flag 8192 is unset.
	 */
	private EntityList[] stacks;
	/**
	 * The pile being shown and scrolled. It is set from stacks on screen 2, and it is set to null
	 * when screens 1 or 6 load and when animation 11 ends, which hides the pile.
	 */
	private EntityList currentStack;
	/**
	 * Five slots in two lines (indexes 0 to 2 and 3 to 4). It may be null from the constructor,
	 * but the screen 3 and 4 code and layout mode 512 read it without a null check.
	 */
	public EntityList tableau;
	/**
	 * Copy of the tableau taken at construction; syncTableau compares slots against it by
	 * reference to set changed.
	 */
	private EntityList savedTableau;
	/**
	 * A card lifted out of a stack or a tableau slot; while held it sits in neither list, and
	 * placeCard or a tableau swap puts it back.
	 */
	private Unlockable heldCard;
	public boolean changed;
	/**
	 * True when no tableau slot is null, as last computed by syncTableau.
	 */
	private boolean full;
	/**
	 * Bit n is set when stacks[n] holds a card whose isNew() is true; paintItems draws an animated
	 * marker for each set bit.
	 */
	private int filledMask;
	/**
	 * Button chosen on screen 6, kept in 0 to 2 by the key code; it is passed as the stack index
	 * when screen 2 opens.
	 */
	private int selectedButton;
	/**
	 * flags & 3840; the code handles the values 0, 256 and 512.
	 */
	private int layoutMode;
	/**
	 * Tableau cursor; handleKey clamps it so that the row is 0 or 1 and the column is below
	 * firstLineSlots - row.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Cursor position before the last key, used by animation 7 to slide the cursor from its old
	 * slot.
	 */
	private int prevRow;
	private int prevCol;
	/**
	 * 0 when idle; any other value names the running animation, and the input handlers do nothing
	 * until updateScroll sets it back to 0.
	 */
	private int animState;
	/**
	 * Advanced by 34 in each updateScroll call; the animation ends when it reaches animLength, so
	 * a length of 150 ends on the fifth call (34, 68, 102, 136, 170).
	 */
	private int animFrame;
	private int animLength;
	/**
	 * Low byte of flags, with 0 replaced by 255; canHold treats it as a mask of accepted card
	 * classes.
	 */
	private int baseFlags;
	private int flags;
	/**
	 * First index and length of a run of null pile entries found by startAnimation; the run is
	 * removed when animation 19 or 20 ends.
	 */
	private int removeIndex;
	private int removeCount;
	/**
	 * Wrapped text of the message box. Setting it to null forces paintMessage to wrap again, which
	 * it does only while no animation runs.
	 */
	private int[] cachedLabel;
	/**
	 * -1 when the last press hit nothing, 1 when it hit a pile card and 2 when it hit a tableau
	 * slot; it decides what a drag lifts and where a drop returns.
	 */
	private int dragMode;
	/**
	 * Offset of the press point inside the pressed card, so that a dragged card keeps the same
	 * point under the pointer.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Pointer position of the last press or drag step; handleDrag measures swipes from it and
	 * paintHeldCard draws the held card relative to it.
	 */
	private int touchX;
	private int touchY;

	/**
	 * Creates a play screen with a single stack.
	 */
	public PlayScreen(EntityList stack, int flags)
	{
		this(stack, null, flags);
	}

	/**
	 * Creates a play screen for the given deck and an optional tableau.
	 */
	public PlayScreen(EntityList deck, EntityList tableau, int flags)
	{
		// Runs first so that the grid and pile geometry exist before the screen opens.
		layout();
		this.flags = flags;
		baseFlags = flags & 255;
		if(baseFlags == 0)
		{
			baseFlags = 255;
		}

		// Cards already placed on the tableau are removed from the working copy of the deck, so
		// each card sits either in a slot or in a stack.
		if(tableau != null)
		{
			deck = deck.copy();
			deck.removeEntries(tableau);
		}

		int startScreen;
		// Flag 8192 selects per-group stacks and starts on the three-button chooser (screen 6);
		// otherwise the whole deck is one pile shown on screen 2.
		if((flags & 8192) != 0)
		{
			stacks = new EntityList[4];
			currentStack = null;
			this.tableau = tableau;
			if(this.tableau != null)
			{
				savedTableau = this.tableau.copy();
			}

			var suit = stacks.length;
			while(--suit >= 0)
			{
				// Reorder each group so that its active cards come first
				var group = deck.filterByGroup(suit);
				// Example: a group [a1, i1, a2, i2] with active a1 and a2 gives inactive [i1, i2],
				// the group cut to [a1, a2], and after the merge [a1, a2, i1, i2].
				var active = group.filterActive();
				var inactive = group.copy();
				inactive.removeEntries(active);
				group.removeEntries(inactive);
				group.mergeFrom(inactive);
				stacks[suit] = group;
			}

			startScreen = 6;
		}
		else
		{
			currentStack = deck;
			stacks = null;
			startScreen = 2;
		}

		// Bits 8 to 11 of flags choose how a chosen card is used: 0 ends the screen, 256 uses the
		// card, 512 moves it into the tableau.
		layoutMode = flags & 3840;
		switch(layoutMode)
		{
			case 0:
			case 256:
				showArrow = false;
				layoutType = 4;
				// Flag 4096 picks which command and soft key kind the right soft key sends in the
				// simple modes.
				if((flags & 4096) != 0)
				{
					rightCommandId = 20490;
					rightCommandKind = 4;
				}
				else
				{
					rightCommandId = 4101;
					rightCommandKind = 3;
				}

				break;
			// Tableau mode opens on the tableau cursor (screen 3) and queues the tutorial hints
			// until flag 2 is set.
			case 512:
				showArrow = true;
				layoutType = 4;
				startScreen = 3;
				if(!HG.hasFlag(2))
				{
					HG.clearHints();
					HG.showHint(409);
					HG.showHint(410);
					HG.showHint(411);
				}

				break;
		}

		openScreen(startScreen);
		// Pads the tableau to five slots and sets full and changed after the starting screen is
		// loaded.
		syncTableau();
	}

	public final void layout()
	{
		super.layout();
		// In this grid, lineCount counts the grid lines and firstLineSlots counts the slots in the
		// first line. Line n has firstLineSlots - n slots, so the lines hold 3 and 2 slots, five in
		// all. A slot's index is line * firstLineSlots + slot, giving 0 to 2 and 3 to 4.
		lineCount = 2;
		firstLineSlots = 3;
		// Example: a screen 240 wide, marginX 5 and slots 60 wide give min(10, (240 - 10 - 180) /
		// 2) = 10; on narrow screens the value can go negative, which makes slots overlap.
		gapX = Math.min(marginX << 1, (Gfx.screenWidth - (marginX << 1) - slotWidth * 3) / 2);
		// When the screen is not taller than four slots, the two lines overlap by half a card
		// height.
		gapY = Math.min(marginY << 1, Gfx.screenHeight > 4 * slotHeight ? marginY << 1 : -cardHeight / 2);
		// Centres the three-slot first line; with the numbers above, (240 - 180 - 20) / 2 = 20.
		originX = (Gfx.screenWidth - slotWidth * 3 - (gapX << 1)) / 2;
		// Lower edge of the two slot lines; onPointerPressed treats drops well below it as drops
		// on the pile.
		bottomY = 2 * marginY + 2 * slotHeight + gapY;
		boardTop = marginY;
		pileX = (Gfx.screenWidth - Gfx.getSpriteWidth(162)) / 2;
		// The pile sits one and a half message-box heights plus a card height above the bottom,
		// but never above boardTop.
		pileY = Math.max(Gfx.screenHeight - Gfx.getSpriteHeight(199) * 3 / 2 - Gfx.getSpriteHeight(162), boardTop);
		pileTargetY = pileY;
	}

	public final void loadScreen(int screen, int param, boolean push)
	{
		int length;
		HG.resetInput();
		screenId = screen;
		switch(screen)
		{
			case 1:
				// The direction pad cannot show a held card, so any held card goes back to its
				// stack first.
				if(heldCard != null)
				{
					placeCard(heldCard);
					heldCard = null;
				}

				switch(baseFlags)
				{
					case 1:
						break;
					default:
						if(!HG.hasFlag(2))
						{
							HG.showHint(412);
							HG.showHint(413);
						}
						break;
				}

				break;
			case 2:
				// param picks the group to browse; -1 keeps the pile already chosen.
				if(stacks != null && param != -1)
				{
					currentStack = stacks[param];
				}

				currentStack.removeEmpty();
				currentStack.commit();
				// Starts the spread-in animation and returns, so the stack scan below runs only
				// for screens 1 and 6.
				startAnimation(3, 300);
				cachedLabel = null;
				return;
			case 4:
				// Requires heldCard to be set; handleKey lifts the card before it opens screen 4.
				startAnimation(8, 150);
				heldCard.markSeen();
				cachedLabel = null;
				return;
			// Screen 6 falls through to the stack scan; any other screen only drops the cached
			// label.
			case 6:
			break;
				default:
			cachedLabel = null;
			return;
		}

		// With no pile shown, filledMask is rebuilt from the stacks; for example, new cards only
		// in stacks[2] give a mask of 4. This path needs stacks to be non-null.
		currentStack = null;
		filledMask = 0;
		length = stacks.length;
		while(--length >= 0)
		{
			stacks[length].removeEmpty();
			int size = stacks[length].size();
			while(--size >= 0)
			{
				if(stacks[length].get(size).isNew())
				{
					filledMask |= 1 << length;
				}
			}
		}

		if(!HG.hasFlag(2) && HG.hasPending(414))
		{
			// While tutorial hint 414 is pending, only the first stack is marked.
			filledMask = 1;
		}

		cachedLabel = null;
	}

	/**
	 * Starts an animation. Moving through the pile also looks for a run of empty
	 * slots next to the selection that gets collapsed when the animation ends.
	 */
	private void startAnimation(int animKind, int length)
	{
		animState = animKind;
		animFrame = 0;
		animLength = length;
		switch(animKind)
		{
			// Scrolling right: the mark advances when the animation ends. If the pile holds null
			// entries, the last run of them is removed instead, through state 19.
			case 1:
				currentStack.compact();
				var size = currentStack.size();
				scanBack:
				while(--size >= 0)
				{
					if(currentStack.get(size) == null)
					{
						// Example: [A, B, null, null, C, D] scanned from the end finds index 3,
						// then extends over index 2 and stops at B, leaving removeIndex 2 and
						// removeCount 2.
						removeIndex = size;
						removeCount = 1;
						animState = 19;
						while(--size >= 0)
						{
							if(currentStack.get(size) != null)
							{
								break scanBack;
							}

							removeIndex--;
							removeCount++;
						}
					}
				}

				if(animState == 19)
				{
					// Limits the run to the entries after the mark; with mark 4 in a pile of six,
					// min(2, 1) = 1.
					removeCount = Math.min(removeCount, currentStack.size() - currentStack.mark - 1);
				}

				cachedLabel = null;
				return;
			// Scrolling left: the first run of null entries from the front is removed through
			// state 20, capped by the number of entries before the mark.
			case 2:
				currentStack.compact();
				scanForward:
				for(var i = 0; i < currentStack.size(); i++)
				{
					if(currentStack.get(i) == null)
					{
						// Example: [null, null, A, B] gives removeIndex 0 and removeCount 2, and
						// the scan stops at A.
						removeIndex = i;
						removeCount = 0;
						animState = 20;
						while(i < currentStack.size())
						{
							if(currentStack.get(i) != null)
							{
								break scanForward;
							}

							removeCount++;
							i++;
						}
					}
				}

				if(animState == 20)
				{
					removeCount = Math.min(removeCount, currentStack.mark);
				}

				// With no gap to remove, the mark moves back at once and paintStack animates the
				// cards from their old places; the right scroll instead moves the mark when the
				// animation ends.
				if(animState == 2)
				{
					if(currentStack.mark > 0)
					{
						currentStack.mark--;
					}

					currentStack.commit();
				}

				cachedLabel = null;
				return;
			case 3:
				Gfx.playSound(8);
				return;
			case 14:
				currentStack.allocSlot();
				break;
			// Rejection feedback: paintStack and paintCursorCard make the card blink while this
			// state runs.
			case 21:
				Gfx.pause(200);
				break;
		}
	}

	private static void openCardMenu(Unlockable card)
	{
		Menu menu;
		// Opens the card's detail menu when it provides one; input is reset in both cases.
		if(card != null && (menu = card.createDetailMenu()) != null)
		{
			HG.setScreen(menu);
		}

		HG.resetInput();
	}

	/**
	 * Marks every card in every stack as seen; it does nothing in single-pile mode.
	 */
	public final void reset()
	{
		if(stacks != null)
		{
			var length = stacks.length;
			while(--length >= 0)
			{
				EntityList stack = stacks[length];
				var size = stack.size();
				while(--size >= 0)
				{
					if(stack.get(size) != null)
					{
						stack.get(size).markSeen();
					}
				}
			}
		}
	}

	/**
	 * Pads the tableau to five slots and updates whether it is full and whether it
	 * differs from the saved tableau.
	 */
	private void syncTableau()
	{
		if(tableau != null)
		{
			// Sets the tableau to exactly five slots before full and changed are computed.
			if(tableau.size() != 5)
			{
				tableau.setSize(5);
			}

			var size = tableau.size();
			// Scans from the last slot; the first null found makes full false, and reaching the
			// start makes it true.
			while(true)
			{
				if(--size < 0)
				{
					full = true;
					break;
				}

				if(tableau.get(size) == null)
				{
					full = false;
					break;
				}
			}
	
			// A size differing from the saved copy counts as changed without comparing slots.
			if(tableau.size() != savedTableau.size())
			{
				changed = true;
				return;
			}

			changed = false;
			var slot = tableau.size();
			while(--slot >= 0)
			{
				// Slots are compared by reference, so the same cards in different slots also count
				// as changed.
				if(tableau.get(slot) != savedTableau.get(slot))
				{
					changed = true;
				}
			}
		}
	}

	private void placeCard(Unlockable card)
	{
		// A card goes back to the stack of its kind in multi-stack mode, otherwise to the current
		// pile, into the slot chosen by allocSlot.
		EntityList stack = stacks != null ? stacks[card.kind] : currentStack;
		stack.replaceAt(stack.allocSlot(), card);
	}

	private boolean canHold(Unlockable card)
	{
		if(card == null)
		{
			return false;
		}

		if(!card.isUnlocked())
		{
			return false;
		}

		// Each card class has a bit (FoundationCard 1, Building 2, CellCard 4) and any other class
		// has none. Example: baseFlags 3 accepts foundation cards and buildings and rejects cell
		// cards.
		if((baseFlags & (card instanceof FoundationCard ? 1 : card instanceof Building ? 2 : card instanceof CellCard ? 4 : 0)) == 0)
		{
			return false;
		}

		return true;
	}

	public final int getLeftSoftKey()
	{
		switch(HG.currentHintId())
		{
			case 411:
				// While hint 411 is shown, the left key blinks: it is hidden during every other
				// 500-tick period.
				if((HG.ticks / 500 & 1) == 0)
				{
					return -1;
				}

				break;
		}

		switch(screenId)
		{
			case 1:
				if(layoutMode == 512)
				{
					return 9;
				}

				break;
			case 2:
				// No left soft key is shown while the pile's current entry is null.
				if(currentStack.current() == null)
				{
					return -1;
				}

				return 2;
			case 3:
			case 4:
				if(heldCard != null)
				{
					return 2;
				}

				return 10;
		}

		return super.getLeftSoftKey();
	}

	public final int getRightSoftKey()
	{
		switch(screenId)
		{
			case 1:
				return 3;
			case 2:
				if(layoutMode == 256)
				{
					return rightCommandKind;
				}

				return 3;
			case 3:
				if(layoutMode == 256)
				{
					return rightCommandKind;
				}

				// Outside layout 256 a held card gets its own right soft key; without one, the key
				// stays hidden until tutorial flag 2 is set and then depends on screenParam and on
				// whether the tableau changed.
				if(heldCard != null)
				{
					return 5;
				}

				if(!HG.hasFlag(2))
				{
					return -1;
				}

				switch(screenParam)
				{
					case 2:
					case 11:
						return 7;
					case 5:
						if(changed)
						{
							return 7;
						}

						return 3;
					default:
						if(changed)
						{
							return 11;
						}

						return 3;
				}
			case 4:
				return 1;
		}

		return super.getRightSoftKey();
	}

	/**
	 * Selects the card at the index and starts its use animation, or opens its menu
	 * if it is not active.
	 */
	private void useCard(int index)
	{
		// The cursor is set first because the animations and the completion code in updateScroll
		// act on currentStack.current().
		currentStack.cursor = index;
		Unlockable card = currentStack.get(index);
		if(!card.isUnlocked())
		{
			openCardMenu(card);
			return;
		}

		if(canHold(card))
		{
			// A building first flies to the focus target (state 5) and then chains to state 6;
			// other cards use state 4. Both states end in updateScroll, which applies the card.
			if((card instanceof Building))
			{
				startAnimation(5, 500);
			}
			else
			{
				startAnimation(4, 500);
			}

			Gfx.playSound(9);
			return;
		}

		startAnimation(21, 150);
	}

	public final boolean handleKey(int key, boolean repeat)
	{
		var handled = false;
		// Keys are ignored while an animation runs; the return value reports whether the key was
		// acted on.
		if(animState == 0)
		{
			Unlockable card;
			switch(screenId)
			{
				case 1:
					switch(key)
					{
						case 9:
							if(layoutMode == 512)
							{
								openScreen(3);
							}
							break;
						case 10:
							if(layoutMode == 512)
							{
								openScreen(3);
							}
							else
							{
								HG.sendCommand(rightCommandId, rightCommandParam);
							}
							break;
					}
					break;
				case 2:
					switch(key)
					{
						case 3:
							if(currentStack.mark > 0)
							{
								int delay;
								// Holding the key for more than 500 halves the scroll duration
								// from 300 to 150, so held keys scroll faster.
								if(HG.keyHeldTime(3) > 500)
								{
									delay = 150;
								}
								else
								{
									delay = 300;
								}

								startAnimation(2, delay);
								Gfx.playSound(6);
							}
							break;
						case 4:
							if(currentStack.mark < currentStack.size() - 1)
							{
								int delay;
								if(HG.keyHeldTime(4) > 500)
								{
									delay = 150;
								}
								else
								{
									delay = 300;
								}

								startAnimation(1, delay);
								Gfx.playSound(6);
							}
							break;
						case 6:
							// A holdable card is used according to the layout mode; a card that
							// cannot be held goes to useCard, which opens its menu when it is
							// locked or plays the rejection animation.
							if(canHold(card = currentStack.current()))
							{
								switch(layoutMode)
								{
									case 0:
										startAnimation(22, 300);
										break;
									case 256:
										useCard(currentStack.cursor);
										break;
									case 512:
										// The card leaves a null in the pile while it is held;
										// screen 4 then shows it on the tableau cursor.
										currentStack.replaceAt(currentStack.cursor, null);
										heldCard = card;
										openScreen(4);
										Gfx.playSound(9);
										break;
								}
							}
							else
							{
								useCard(currentStack.cursor);
							}

							handled = true;
							break;
						case 9:
							openCardMenu(currentStack.current());
							break;
						case 10:
							// The back key returns to the stack chooser in multi-stack mode; in
							// layout 0 it ends the screen through animation 22, which sends the
							// right command when it finishes.
							if(stacks != null)
							{
								if(layoutMode == 512)
								{
									openScreen(1);
								}
								else
								{
									openScreen(6);
								}
							}
							else if(layoutMode == 0)
							{
								startAnimation(22, 300);
							}
							else
							{
								HG.sendCommand(rightCommandId, rightCommandParam);
							}

							handled = true;
							break;
					}
					break;
				case 3:
				case 4:
					// The old cursor is saved before the arrow keys move it, so a real move can be
					// animated from the old slot.
					prevRow = cursorRow;
					prevCol = cursorCol;
					switch(key)
					{
						case 2:
							cursorRow--;
							break;
						case 3:
							cursorCol--;
							break;
						case 4:
							cursorCol++;
							break;
						case 5:
							cursorRow++;
							break;
					}

					if(heldCard != null)
					{
						switch(key)
						{
							case 6:
								// First-line slots (index 0 to 2) take only cards of kind 0 or 1;
								// the second line takes any card.
								var index = cursorRow * firstLineSlots + cursorCol;
								if(canHold(heldCard) && (index >= 3 || heldCard.kind < 2))
								{
									// Swaps the held card with the slot's occupant, so the
									// previous card, or null, becomes the held card.
									heldCard = tableau.replaceAt(index, heldCard);
									syncTableau();
									cachedLabel = null;
									handled = true;
									if(screenId == 4)
									{
										// A card lifted from the pile has now been placed; when
										// state 11 ends the pile is hidden and screen 3 shows the
										// tableau.
										startAnimation(11, 150);
										Gfx.playSound(9);
									}
								}
								else
								{
									startAnimation(21, 150);
								}
								break;
							case 9:
								openCardMenu(heldCard);
								break;
							case 10:
								// Cancelling returns the held card to its stack: from screen 4 it
								// flies back to the pile (state 9), otherwise it drops off the
								// screen (state 10).
								if(screenId == 4)
								{
									startAnimation(9, 150);
								}
								else
								{
									startAnimation(10, 150);
								}

								handled = true;
								break;
						}
					}
					else
					{
						switch(key)
						{
							case 6:
								var index = cursorRow * firstLineSlots + cursorCol;
								// With no card held, heldCard is null here, so the replaceAt call
								// lifts the slot's card and leaves the slot empty.
								if(heldCard != null || tableau.get(index) != null)
								{
									heldCard = tableau.replaceAt(index, heldCard);
									Gfx.playSound(9);
									syncTableau();
									cachedLabel = null;
									handled = true;
								}
								else
								{
									// Pressing fire on an empty slot opens the direction pad to
									// pick a stack to fill it from.
									openScreen(1);
									HG.clearSelection();
									HG.refresh();
									handled = true;
								}
								break;
							case 9:
								openScreen(1);
								HG.clearSelection();
								HG.refresh();
								handled = true;
								break;
							case 10:
								// The confirmation menu is offered only after tutorial flag 2 is
								// set; its items depend on screenParam and on whether the tableau
								// is full and changed.
								if(HG.hasFlag(2))
								{
									var menu = new Menu();
									var focusIndex = -1;
									menu.layoutType = 3;
									menu.showArrow = false;
									menu.rightCommandId = 4101;
									menu.rightCommandKind = 1;
									switch(screenParam)
									{
										case 2:
										case 5:
										case 11:
											TextItem nameText = new TextItem(HG.selectedCard.name, Graphics.HCENTER);
											TextItem text = new TextItem(HG.selectedCard.getValue(), Graphics.HCENTER);
											text.setStyle((byte) 0, 4473924, 0);
											menu.addItem(nameText);
											menu.addItem(text);
											menu.addItem(new Scale(10));
											break;
									}

									if(!full)
									{
										menu.addItem(new TextItem(186, Graphics.HCENTER));
										menu.addItem(new Scale(10));
									}

									switch(screenParam)
									{
										case 2:
										case 11:
											if(full)
											{
												menu.addItem(new GameWorld(191, 16));
												// When the tableau is full, the confirming item gets
												// focus; otherwise the last item does.
												focusIndex = menu.itemCount - 1;
											}

											menu.addItem(new GameWorld(184, 17));
											menu.addItem(new GameWorld(183, 4101));
											break;
										case 5:
											// A full and unchanged tableau needs no confirmation,
											// so openMenuScreen runs and menu is set to null to
											// skip setScreen.
											if(full && !changed)
											{
												menu = null;
												openMenuScreen();
												break;
											}

											if(full)
											{
												menu.addItem(new GameWorld(191, 16));
												focusIndex = menu.itemCount - 1;
											}

											menu.addItem(new GameWorld(185, 17));
											menu.addItem(new GameWorld(183, 4101));
											break;
										default:
											if(full && !changed)
											{
												menu = null;
												openMenuScreen();
												break;
											}

											if(full)
											{
												menu.addItem(new GameWorld(188, 16));
												focusIndex = menu.itemCount - 1;
											}

											menu.addItem(new GameWorld(185, 17));
											menu.addItem(new GameWorld(183, 4101));
											break;
									}

									if(menu != null)
									{
										HG.setScreen(menu);
										if(focusIndex != -1)
										{
											menu.selectItem(focusIndex);
										}
										else
										{
											menu.selectItem(menu.itemCount - 1);
										}
									}
								}
								break;
						}
					}

					// Clamps the row first, because the highest column depends on the row; for
					// example, row 0 column 2 moved down becomes row 1 column 1.
					cursorRow = Math.max(0, Math.min(cursorRow, lineCount - 1));
					cursorCol = Math.max(0, Math.min(cursorCol, firstLineSlots - 1 - cursorRow));
					if(prevCol != cursorCol || prevRow != cursorRow)
					{
						startAnimation(7, 150);
						cachedLabel = null;
					}
					break;
				case 6:
					switch(key)
					{
						case 3:
							// Repeats are ignored, so a held key moves the selection one button
							// per press.
							if(!repeat)
							{
								if(selectedButton > 0)
								{
									selectedButton--;
								}
								cachedLabel = null;
							}
							break;
						case 4:
							if(!repeat)
							{
								if(selectedButton < 2)
								{
									selectedButton++;
								}
								cachedLabel = null;
							}
							break;
						case 6:
						case 9:
							if(selectedButton >= 0 && selectedButton < 3)
							{
								// Opens the pile with the selected button as the stack index read
								// by loadScreen.
								openScreenWithParam(2, selectedButton);
								handled = true;
							}
							break;
						case 10:
							HG.sendCommand(rightCommandId, rightCommandParam);
							break;
					}
					break;
			}
		}

		return handled;
	}

	public final boolean isKeyConsumed(int key)
	{
		var consumed = false;
		// Handles the direction pad on screen 1, mapping left, right, up and down to stacks 0, 1,
		// 2 and 3.
		if(animState == 0)
		{
			switch(screenId)
			{
				case 1:
					var index = -1;
					switch(key)
					{
						case 2:
							index = 2;
							break;
						case 3:
							index = 0;
							break;
						case 4:
							index = 1;
							break;
						case 5:
							index = 3;
							break;
						case 6:
							if(layoutMode == 512)
							{
								if(HG.hasFlag(2))
								{
									// Return the tableau to the stacks and deal a new random one
									var size = tableau.size();
									while(--size >= 0)
									{
										Unlockable card;
										if((card = tableau.get(size)) != null)
										{
											// Every card on the tableau goes back to its stack
											// before the new deal.
											placeCard(card);
										}
									}

									tableau.removeAllElements();
									syncTableau();
									EntityList pool = new EntityList();
									pool.mergeFrom(stacks[0].filterActive());
									pool.mergeFrom(stacks[1].filterActive());
									pool.removeEmpty();
									pool.shuffle();
									// The first three slots are filled from the active cards of
									// stacks 0 and 1, which keeps slots 0 to 2 to kinds below 2.
									// Each dealt card is removed from its stack and from the pool,
									// so it cannot be dealt twice. With fewer active cards there,
									// the slots left over stay empty.
									var firstLineSlot = 3;
									// Slots are filled from the highest index down; removing the
									// card at a higher pool index does not shift the lower indexes
									// still to be read.
									while(--firstLineSlot >= 0)
									{
										var card = pool.get(firstLineSlot);
										tableau.replaceAt(firstLineSlot, card);
										if(card != null)
										{
											stacks[card.kind].removeElement(card);
											pool.removeElement(card);
										}
									}

									// The second line draws from the cards of stacks 0 and 1 left
									// in the pool plus the active cards of stacks 2 and 3,
									// shuffled again.
									pool.mergeFrom(stacks[2].filterActive());
									pool.mergeFrom(stacks[3].filterActive());
									pool.removeEmpty();
									pool.shuffle();
									var secondLineSlot = 2;
									while(--secondLineSlot >= 0)
									{
										var card = pool.get(secondLineSlot);
										tableau.replaceAt(secondLineSlot + 3, card);
										if(card != null)
										{
											stacks[card.kind].removeElement(card);
										}
									}

									var slot = tableau.size();
									while(--slot >= 0)
									{
										if(tableau.get(slot) != null)
										{
											tableau.get(slot).markSeen();
										}
									}

									Gfx.playSound(8);
									syncTableau();
									openScreen(3);
								}

								consumed = true;
								break;
							}

							// With only foundation cards allowed, fire applies the selected card
							// directly.
							if(baseFlags == 1)
							{
								HG.applyCard(HG.selectedCard);
							}
							break;
					}

					// While hint 414 is pending, only the left direction (stack 0) can be chosen.
					if(!HG.hasFlag(2) && HG.hasPending(414))
					{
						switch(index)
						{
							case 1:
							case 2:
							case 3:
								index = -1;
								break;
						}
					}

					// A direction whose stack is empty does nothing.
					if(index != -1 && stacks[index].size() > 0)
					{
						openScreenWithParam(2, index);
						consumed = true;
					}
					break;
			}
		}
		return consumed;
	}

	public final boolean handlePointer(int x, int y, boolean released, boolean longPress)
	{
		Unlockable card;
		// Pointer input is swallowed while an animation runs.
		if(animState != 0)
		{
			return true;
		}

		switch(screenId)
		{
			case 2:
			case 3:
				// On the pile or tableau screens, a tap while a card is held cancels it and sends
				// it back to its stack.
				if(heldCard != null)
				{
					startAnimation(10, 150);
					return true;
				}
				break;
			case 5:
				if(heldCard != null)
				{
					// In the drag screen, a new press drops the held card at the last drag
					// position.
					onPointerPressed(touchX, touchY);
					return true;
				}
				break;
		}

		// Taps in the bottom corners act as the soft keys 9 and 10 on release; a press there is
		// not consumed.
		if(y >= Gfx.screenHeight - Gfx.getSpriteHeight(22) - 1)
		{
			if(x <= Gfx.getSpriteWidth(22) + 1)
			{
				if(released)
				{
					handleKey(9, false);
					return true;
				}

				return false;
			}

			if(x >= Gfx.screenWidth - Gfx.getSpriteWidth(22) - 1)
			{
				if(released)
				{
					handleKey(10, false);
					return true;
				}

				return false;
			}
		}

		switch(HG.getMode())
		{
			case 4:
			case 6:
				// In modes 4 and 6, a release on the icon drawn at the top-right corner quits.
				if(released && x >= Gfx.screenWidth - Gfx.getSpriteWidth(15) - 1 && y <= Gfx.getSpriteHeight(15) + 1)
				{
					HG.setQuit(true);
					return true;
				}
				break;
		}

		switch(screenId)
		{
			case 1:
				int iconSize = Math.max(Gfx.getSpriteWidth(20), Gfx.getSpriteHeight(20));
				int sizeX = iconSize << 2;
				int sizeY = iconSize << 2;
				int startX = (Gfx.screenWidth - sizeX) / 2;
				int startY = (Gfx.screenHeight - sizeY) / 2 + 32;
				// The pad is a 3 by 3 grid of cells keyed as col << 4 | row: (0,1) left, (1,0) up,
				// (1,1) fire, (1,2) down, (2,1) right, with the corners ignored. Example: col 2,
				// row 1 gives 33, which sends key 4.
				var col = (x - startX) / (sizeX / 3);
				var row = (y - startY) / (sizeY / 3);
				if(released && col >= 0 && col < 3 && row >= 0 && row < 3)
				{
					switch(col << 4 | row)
					{
						case 1:
							isKeyConsumed(3);
							return true;
						case 16:
							isKeyConsumed(2);
							return true;
						case 17:
							isKeyConsumed(6);
							return true;
						case 18:
							isKeyConsumed(5);
							return true;
						case 33:
							isKeyConsumed(4);
							return true;
					}

					return false;
				}

				return false;
			case 4:
				return false;
			case 6:
				var centerX = Gfx.screenWidth / 2;
				var centerY = pileY + Gfx.getSpriteHeight(162) / 2;
				int btnSize = Math.max(Gfx.getSpriteWidth(20), Gfx.getSpriteHeight(20));
				var spacing = btnSize * 3 / 2;
				var btnHit = 0;
				if(y > centerY - btnSize / 2 && y < centerY + btnSize / 2)
				{
					// Buttons are centred at centerX + (b - 1) * spacing. Example: btnSize 20,
					// spacing 30 and centerX 120 make a tap at 120 give (0 + 30 + 10) / 30 = 1 and
					// a tap at 95 give 15 / 30 = 0.
					btnHit = (x - centerX + spacing + btnSize / 2) / spacing;
					if(btnHit >= 0 && btnHit <= 2)
					{
						// A tap on the already selected button confirms it; otherwise it only
						// moves the selection.
						if(selectedButton == btnHit)
						{
							handleKey(6, false);
						}
						else
						{
							selectedButton = btnHit;
							cachedLabel = null;
						}
					}

					return true;
				}

				return false;
			default:
				// Every other screen starts from a cleared press state; the pile and then the
				// tableau are hit-tested.
				cursorCol = 0;
				cursorRow = 0;
				dragMode = -1;
				touchX = 0;
				touchY = 0;
				if(currentStack != null && currentStack.size() != 0)
				{
					currentStack.cursor = -1;
					var stackX = pileX;
					var stackY = pileY;
					// Uses the same positions as paintStack, which draws lower indexes last, so
					// searching upward from 0 finds the card drawn on top.
					for(var i = 0; i < currentStack.size(); i++)
					{
						if((card = currentStack.get(i)) != null)
						{
							var cardCenterX = stackX + cardWidth / 2;
							var cardCenterY = stackY + cardHeight / 2;
							var offsetX = cardOffsetX(i);
							var cardX = cardCenterX + offsetX;
							var cardY = cardCenterY + cardOffsetY(cardX);
							var left = cardX - cardWidth / 2;
							if(x >= left && y >= cardY && x <= left + cardWidth && y <= cardY + cardHeight)
							{
								if(released)
								{
									switch(layoutMode)
									{
										case 0:
											startAnimation(22, 300);
											break;
										case 256:
											useCard(i);
											break;
										// In tableau mode a release on an unlocked card only
										// selects it; a locked card opens its menu through
										// useCard.
										case 512:
											if(!card.isUnlocked())
											{
												useCard(i);
											}
											currentStack.cursor = i;
											cachedLabel = null;
											break;
									}
									return true;
								}
								else
								{
									currentStack.cursor = i;
									dragOffsetX = x - left;
									dragOffsetY = y - cardY;
									touchX = x;
									touchY = y;
									cachedLabel = null;
									switch(layoutMode)
									{
										case 0:
											break;
										default:
											// A press on a pile card outside layout 0 arms a drag
											// and shows the pile screen; handleDrag decides
											// whether the card is lifted.
											dragMode = 1;
											screenId = 2;
											break;
									}
								}
								break;
							}
						}
					}
				}

				// The tableau is tested only when no pile card was pressed.
				if(dragMode == -1 && layoutMode == 512)
				{
					// The first pass only hits occupied slots, the second pass any slot
					int pass = 2;
					while(--pass >= 0)
					{
						int line = lineCount;
						while(--line >= 0)
						{
							var lineX = originX + line * (slotWidth + gapX) / 2;
							var lineY = boardTop + line * (slotHeight + gapY);
							var slot = firstLineSlots - line;
							while(--slot >= 0)
							{
								var cellX = lineX + slot * (slotWidth + gapX);
								if(x >= cellX && x <= cellX + slotWidth && y >= lineY && y <= lineY + slotHeight)
								{
									var slotIndex = line * firstLineSlots + slot;
									card = tableau.get(slotIndex);
									if(pass == 0 || card != null)
									{
										cursorCol = slot;
										cursorRow = line;
										dragOffsetX = x - cellX;
										dragOffsetY = y - lineY;
										touchX = x;
										touchY = y;
										cachedLabel = null;
										if(released)
										{
											// Releasing over an empty slot opens the direction pad
											// to choose a stack.
											if(card == null)
											{
												openScreen(1);
												return true;
											}
											else
											{
												if(card != null && longPress)
												{
													// A long press lifts the slot's card and sends it
													// straight back: into the pile when its stack is the
													// one shown (14), otherwise off the screen (16).
													screenId = 5;
													heldCard = tableau.replaceAt(slotIndex, null);
													syncTableau();
													if(stacks[card.kind] == currentStack)
													{
														startAnimation(14, 150);
													}
													else
													{
														startAnimation(16, 150);
													}
													return true;
												}
												else
												{
													if(screenId == 2)
													{
														openScreen(3);
													}
												}

												return false;
											}
										}

										// A press on a slot arms a drag of that slot's card.
										dragMode = 2;
										return false;
									}
								}
							}
						}
					}
				}

				return false;
		}
	}

	public final boolean handleDrag(int x, int y, int lastX, int lastY)
	{
		if(animState != 0)
		{
			return false;
		}

		switch(screenId)
		{
			case 4:
				break;
			case 5:
				touchX = x;
				touchY = y;
				break;
			default:
				// Measured from the press or the last lift, so one swipe is judged from its start.
				var deltaX = x - touchX;
				var deltaY = y - touchY;
				var absX = Math.abs(deltaX);
				var absY = Math.abs(deltaY);
				switch(dragMode)
				{
					case 1:
						// A mostly upward drag of a pressed pile card lifts it into the drag
						// screen, or plays the rejection blink when it cannot be held.
						if(absY > absX && deltaY < 0 && currentStack.cursor != -1)
						{
							if(canHold(currentStack.current()))
							{
								heldCard = currentStack.current();
								currentStack.replaceAt(currentStack.cursor, null);
								Gfx.playSound(9);
								openScreen(5);
								heldCard.markSeen();
								touchX = x;
								touchY = y;
							}
							else
							{
								startAnimation(21, 150);
								return true;
							}
						}
						break;
					case 2:
						// The check guards the slot index before the card is lifted; an empty slot
						// lifts nothing and the screen stays the same.
						if(cursorRow >= 0 && cursorRow < lineCount && cursorCol >= 0 && cursorCol < firstLineSlots - cursorRow)
						{
							var index = cursorRow * firstLineSlots + cursorCol;
							heldCard = tableau.replaceAt(index, null);
							syncTableau();
							if(heldCard != null)
							{
								Gfx.playSound(9);
								openScreen(5);
								touchX = x;
								touchY = y;
							}
						}
						break;
				}

				// Swipes count only over the pile, or when the drag began on a pile card.
				if(currentStack != null && currentStack.size() != 0 && (touchY > pileY || dragMode == 1))
				{
					// A horizontal swipe longer than half a card scrolls once: leftward acts as
					// key 4, rightward as key 3.
					if(absX > absY && absX > Gfx.getSpriteWidth(162) / 2)
					{
						if(deltaX < 0)
						{
							handleKey(4, false);
						}

						if(deltaX > 0)
						{
							handleKey(3, false);
						}

						return true;
					}

					// A long downward swipe drops the pile off the screen (state 23) outside modes
					// 4 and 6.
					if(absY > absX && deltaY > Gfx.getSpriteHeight(162) / 2 && HG.getMode() != 4 && HG.getMode() != 6)
					{
						startAnimation(23, 300);
						return true;
					}
				}
				break;
		}

		return false;
	}

	/**
	 * Drops the dragged card at the pointer position, placing it into the nearest
	 * tableau slot or sending it back.
	 */
	public final void onPointerPressed(int x, int y)
	{
		int placed = 0;
		switch(screenId)
		{
			case 5:
				// Uses the centre of the dragged card, not the pointer, to find the target.
				var dropX = x - dragOffsetX + cardWidth / 2;
				var dropY = y - dragOffsetY + cardHeight / 2;
				switch(layoutMode)
				{
					case 256:
						// In layout 256, a building dropped above the pile flies to the focus
						// target and is used (state 17); anything else returns to the pile.
						if(dropY < pileY && (heldCard instanceof Building))
						{
							startAnimation(17, 300);
						}
						else
						{
							startAnimation(14, 150);
						}
						break;
					case 512:
						var bestDist = Integer.MAX_VALUE;
						var bestCol = -1;
						var bestRow = -1;
						var line = lineCount;
						while(--line >= 0)
						{
							var startX = originX + line * (slotWidth + gapX) / 2;
							var startY = boardTop + line * (slotHeight + gapY);
							var slot = firstLineSlots - line;
							while(--slot >= 0)
							{
								var cellX = startX + slot * (slotWidth + gapX);
								// Each slot's hit box reaches marginX to the left and marginY
								// above the slot.
								var left = cellX - marginX;
								var right = left + marginX + slotWidth;
								var top = startY - marginY;
								var bottom = top + marginY + slotHeight;
								if(dropX >= left && dropX <= right && dropY >= top && dropY <= bottom)
								{
									// Chebyshev distance to the slot centre; for example, 8 pixels
									// right and 3 below gives 8. The nearest slot that contains
									// the drop wins.
									var dist = Math.max(Math.abs(dropX - (cellX + slotWidth / 2)), Math.abs(dropY - (startY + slotHeight / 2)));
									if(bestDist > dist)
									{
										bestDist = dist;
										bestCol = slot;
										bestRow = line;
									}
								}
							}
						}

						if(bestCol != -1 && bestRow != -1)
						{
							int index = bestRow * firstLineSlots + bestCol;
							// The same first-line rule as the key path; a rejected card stays held
							// and is sent back below.
							if(index >= 3 || heldCard.kind < 2)
							{
								heldCard = tableau.replaceAt(index, heldCard);
								cursorCol = bestCol;
								cursorRow = bestRow;
								Gfx.playSound(9);
								syncTableau();
							}

							// A displaced occupant, or the rejected card, goes back to its stack.
							if(heldCard != null)
							{
								if(stacks[heldCard.kind] == currentStack)
								{
									startAnimation(14, 150);
								}
								else
								{
									startAnimation(16, 150);
								}
							}

							placed = 1;
						}

						if(placed != 0)
						{
							// When nothing was sent back, the screen returns to the one the drag
							// started from.
							if(animState == 0)
							{
								switch(dragMode)
								{
									case 1:
										screenId = 2;
										break;
									case 2:
										screenId = 3;
										break;
								}
							}

							return;
						}

						// A drop well below the grid sends the card off screen unless its stack is
						// the pile shown; a tableau card dropped near the grid but outside every
						// slot returns to its slot (state 15).
						if(dropY > bottomY + cardHeight / 2)
						{
							if(stacks[heldCard.kind] != currentStack)
							{
								startAnimation(16, 150);
								return;
							}
						}
						else if(dragMode == 2)
						{
							startAnimation(15, 150);
							return;
						}

						startAnimation(14, 150);
						break;
				}
				break;
		}
	}

	public final void updateScroll()
	{
		var prevState = animState;
		// Duration units match those passed to startAnimation; the frame keeps growing past
		// animLength only for the last step.
		animFrame += 34;
		if(animFrame >= animLength)
		{
			// Cleared before the per-state work, so that any startAnimation in these cases starts a
			// new animation that is not overwritten.
			animState = 0;
			switch(prevState)
			{
				case 1:
					// The deferred half of the right scroll: the mark advances once the cards have
					// slid.
					if(currentStack.mark < currentStack.size() - 1)
					{
						currentStack.mark++;
					}

					currentStack.commit();
					break;
				case 3:
					switch(baseFlags)
					{
						case 1:
							if(!HG.hasFlag(1))
							{
								HG.showHint(406);
								HG.showHint(407);
								HG.showHint(408);
							}
							break;
						case 2:
							if(HG.focusTarget != null && HG.focusTarget.isMainLevel())
							{
								switch(HG.focusTarget.rootTileCount)
								{
									case 1:
										HG.showHint(389);
										HG.showHint(391);
										break;
									case 2:
										HG.showHint(397);
										HG.showHint(398);
										break;
								}
							}
							break;
						default:
							if(!HG.hasFlag(2))
							{
								HG.showHint(414);
								HG.showHint(415);
								HG.showHint(417);
							}
							break;
					}

					break;
				case 4:
				case 6:
					// useCard set the cursor, so current() is the card whose use animation just
					// ended.
					Unlockable card = currentStack.current();
					reset();
					if(card instanceof FoundationCard)
					{
						HG.setFlag(1);
						// The level starts once its deck is checked (command 16).
						HG.selectedCard = (FoundationCard) card;
						// Command 4 with parameter 2 is sent after the card becomes the selected
						// foundation.
						HG.sendCommand(4, 2);
					}

					if(card instanceof Building)
					{
						HG.focusTarget.selectBase((Building) card);
						if(HG.focusTarget.isMainLevel())
						{
							switch(HG.focusTarget.rootTileCount)
							{
								case 1:
									HG.showHint(392);
									HG.showHint(400);
									break;
								case 2:
									if(HG.hasPending(396))
									{
										HG.showHint(396);
										HG.focusTarget.units.removeEmpty();
									}
									break;
							}
						}
					}

					break;
				case 5:
					// A building finishes flying to the focus target and then falls away in state
					// 6.
					startAnimation(6, 700);
					break;
				case 9:
					screenId = 2;
					cachedLabel = null;
					placeCard(heldCard);
					heldCard = null;
					break;
				case 10:
					placeCard(heldCard);
					heldCard = null;
					break;
				case 11:
					screenId = 3;
					// The card was placed on the tableau, so the pile is hidden and screen 3 shows
					// the grid.
					currentStack = null;
					break;
				case 14:
				case 16:
					placeCard(heldCard);
					heldCard = null;
					if(currentStack != null)
					{
						currentStack.compact();
					}

					if(currentStack != null && currentStack.size() != 0)
					{
						// The pile screen is shown again only when a pile with entries exists;
						// otherwise the tableau screen is.
						screenId = 2;
					}
					else
					{
						screenId = 3;
					}
					break;
				case 15:
					var index = cursorCol + cursorRow * firstLineSlots;
					// Puts the returned card back in the cursor slot set when the drag began; the
					// slot's previous content, normally null, becomes heldCard.
					heldCard = tableau.replaceAt(index, heldCard);
					syncTableau();
					screenId = 3;
					if(currentStack != null)
					{
						currentStack.compact();
					}
					break;
				case 17:
					placeCard(heldCard);
					heldCard = null;
					startAnimation(6, 700);
					break;
				case 20:
					// Falls through to state 19: for a run before the mark, the mark first moves
					// back by the run length. Example: mark 5, removeIndex 2, count 2 gives mark
					// 3, and then entries 2 and 3 are removed.
					currentStack.mark = currentStack.mark - removeCount;
				case 19:
					while(--removeCount >= 0)
					{
						// Each removal shifts the later entries down, so the same index is removed
						// removeCount times.
						currentStack.removeElementAt(removeIndex);
					}
					break;
				case 23:
					// Outside layout 0, a downward swipe acts as the right soft key; in layout 0
					// it falls through to state 22 and sends the command.
					if(layoutMode != 0)
					{
						handleKey(10, false);
						break;
					}
				case 22:
					HG.sendCommand(rightCommandId, rightCommandParam);
					HG.resetInput();
					if((flags & 16384) != 0)
					{
						HG.exitLevel();
					}
					break;
			}
		}

		switch(screenId)
		{
			case 3:
			case 4:
				// Scroll the tableau so the cursor column stays on screen
				var cursorX = originX + cursorCol * (slotWidth + gapX);
				var shift = 0;
				if(cursorX < marginX)
				{
					shift = marginX - cursorX;
				}
				else if(cursorX + slotWidth > Gfx.screenWidth - marginX)
				{
					shift = Gfx.screenWidth - marginX - cursorX - slotWidth;
				}

				if(shift != 0)
				{
					originX += shift / 2;
				}

				// The first time the tableau is idle with no card held and no hint 414 pending,
				// its hints are queued and flag 2 is set, so they run once.
				if(animState == 0 && heldCard == null && !HG.hasFlag(2) && !HG.hasPending(414))
				{
					HG.showHint(418);
					HG.showHint(419);
					HG.showHint(420);
					HG.showHint(421);
					HG.showHint(422);
					HG.setFlag(2);
				}
				break;
		}

		switch(HG.getMode())
		{
			case 4:
			case 5:
			case 6:
				if(HG.focusTarget != null)
				{
					HG.focusTarget.updateFrame();
				}

				break;
			default:
				HG.updateInput();
				break;
		}
	}

	/**
	 * Horizontal offset for a card in the pile.
	 */
	private int cardOffsetX(int index)
	{
		// Offsets are measured from the mark. With step s, the card before the mark sits at
		// hiddenOffset, the one before that at hiddenOffset - s, the card after at visibleOffset,
		// the next at visibleOffset + s, and the mark itself at 0.
		var delta = index - currentStack.mark;
		if(delta < 0)
		{
			return hiddenOffset + (delta + 1) * cardStep;
		}

		if(delta > 0)
		{
			return visibleOffset + (delta - 1) * cardStep;
		}

		return 0;
	}

	/**
	 * Vertical offset that bends the pile along a sine curve.
	 */
	private static int cardOffsetY(int x)
	{
		// Fixed-point computation: the card's x position plus a quarter of the screen width is
		// scaled and passed to HG.sin. The result, times halfCardHeight, is the upward lift at
		// that x: half a card at the screen centre, none a quarter screen beyond either edge.
		return -HG.toInt(HG.mul(HG.sin(HG.mulDiv(HG.toFixed(x + quarterWidth), 205887, curveWidth)), halfCardHeight));
	}

	public final void paintItems(Graphics graphics)
	{
		switch(layoutType)
		{
			case 5:
				var iconWidth = Gfx.getSpriteWidth(23);
				var iconX = (Gfx.screenWidth - iconWidth) / 2;
				FoundationCard card;
				// The header icon prefers the held foundation card, then the pile's current one,
				// then the selected card, then the focus target's level.
				if(heldCard instanceof FoundationCard)
				{
					card = (FoundationCard) heldCard;
				}
				else if(currentStack != null && (currentStack.current() instanceof FoundationCard))
				{
					card = (FoundationCard) currentStack.current();
				}
				else
				{
					card = HG.selectedCard;
				}

				if(card != null)
				{
					card.paintCard(graphics, iconX, 0, 23, 24);
				}
				else if(HG.focusTarget != null)
				{
					var iconY = HG.getHudY(Gfx.getSpriteHeight(23));
					HG.focusTarget.level.paintCard(graphics, iconX, iconY, 23, 24);
				}
				else
				{
					Gfx.drawSprite(graphics, iconX, HG.getHudY(Gfx.getSpriteHeight(23)), 23);
				}
				break;
		}

		switch(layoutMode)
		{
			case 512:
				paintGrid(graphics);
				break;
		}

		switch(screenId)
		{
			case 1:
				// Dims the whole screen behind the direction pad.
				HG.fillAlpha(graphics, 0, 0, Gfx.screenWidth, Gfx.screenHeight, 2130706432);
				var centerX = Gfx.screenWidth / 2;
				var centerY = Gfx.screenHeight / 2 + 32;
				int iconSize = Math.max(Gfx.getSpriteWidth(20), Gfx.getSpriteHeight(20));
				int padX = Gfx.getSpriteWidth(5);
				int padY = Gfx.getSpriteHeight(5);
				int stepX = iconSize + padX * 3 / 2;
				int stepY = iconSize + padY * 3 / 2;
				int sizeX = iconSize << 2;
				int sizeY = iconSize << 2;
				int iconOffsetX = iconSize / 2 + padX * 3 / 4;
				int iconOffsetY = iconSize / 2 + padY * 3 / 4;
				var highlight = -1;
				var hasLeft = stacks[0].size() > 0;
				var hasRight = stacks[1].size() > 0;
				var hasUp = stacks[2].size() > 0;
				var hasDown = stacks[3].size() > 0;
				var showCenter = true;
				if(!HG.hasFlag(2))
				{
					showCenter = false;
				}

				Gfx.drawPanel(graphics, centerX - sizeX / 2, centerY - sizeY / 2, sizeX, sizeY, 7, 60, Gfx.getColor(27));
				if(showCenter)
				{
					Gfx.drawSprite(graphics, centerX, centerY, 20);
				}

				// Only non-empty stacks get an arrow; a pressed key switches the arrow sprite from
				// 5 to 6.
				if(hasLeft)
				{
					var arrow = HG.isKeyDown(3) ? 6 : 5;
					Gfx.drawSprite(graphics, centerX - stepX, centerY, 16, 1);
					Gfx.drawSprite(graphics, centerX - iconOffsetX, centerY, arrow, 1);
					if(Gfx.testBit(filledMask, 0))
					{
						// Markers for new cards cycle their frames every 100 ticks; each direction
						// adds its own offset, so the markers animate out of step.
						int frame = HG.ticks / 100 % Gfx.getSpriteInfo(154, 2);
						Gfx.drawSprite(graphics, centerX - stepX + iconSize / 3, centerY - iconSize / 3, 154, frame);
					}
				}

				if(hasRight)
				{
					var arrow = HG.isKeyDown(4) ? 6 : 5;
					Gfx.drawSprite(graphics, centerX + stepX, centerY, 17, 1);
					Gfx.drawSprite(graphics, centerX + iconOffsetX, centerY, arrow, 3);
					if(Gfx.testBit(filledMask, 1))
					{
						int frame = (HG.ticks / 100 + 1) % Gfx.getSpriteInfo(154, 2);
						Gfx.drawSprite(graphics, centerX + stepX + iconSize / 3, centerY - iconSize / 3, 154, frame);
					}
				}

				if(hasUp)
				{
					var arrow = HG.isKeyDown(2) ? 6 : 5;
					Gfx.drawSprite(graphics, centerX, centerY - stepY, 18, 1);
					Gfx.drawSprite(graphics, centerX, centerY - iconOffsetY, arrow, 2);
					if(Gfx.testBit(filledMask, 2))
					{
						int frame = (HG.ticks / 100 + 2) % Gfx.getSpriteInfo(154, 2);
						Gfx.drawSprite(graphics, centerX + iconSize / 3, centerY - stepY - iconSize / 3, 154, frame);
					}
				}

				if(hasDown)
				{
					var arrow = HG.isKeyDown(5) ? 6 : 5;
					Gfx.drawSprite(graphics, centerX, centerY + stepY, 19, 1);
					Gfx.drawSprite(graphics, centerX, centerY + iconOffsetY, arrow, 0);
					if(Gfx.testBit(filledMask, 3))
					{
						int frame = (HG.ticks / 100 + 3) % Gfx.getSpriteInfo(154, 2);
						Gfx.drawSprite(graphics, centerX + iconSize / 3, centerY + stepY - iconSize / 3, 154, frame);
					}
				}

				if(!HG.isPaused())
				{
					selectDirection:
					{
						// Pointer state 1 checks the keys first and then falls to the pointer test
						// below, state 2 tests only the pointer, and any other state shows no
						// highlight.
						switch(HG.getPointerState())
						{
							case 1:
								if(HG.isKeyDown(3))
								{
									highlight = 3;
									break;
								}

								if(HG.isKeyDown(4))
								{
									highlight = 4;
									break;
								}

								if(HG.isKeyDown(2))
								{
									highlight = 2;
									break;
								}

								if(HG.isKeyDown(5))
								{
									highlight = 5;
									break;
								}

								highlight = 6;
								break;
							case 2:
								break;
							default:
								break selectDirection;
						}

						int startX = (Gfx.screenWidth - sizeX) / 2;
						int startY = (Gfx.screenHeight - sizeY) / 2 + 32;
						var col = (HG.getPointerX() - startX) / (sizeX / 3);
						var row = (HG.getPointerY() - startY) / (sizeY / 3);
						if(HG.isPointerDown() && col >= 0 && col < 3 && row >= 0 && row < 3)
						{
							switch(col << 4 | row)
							{
								case 1:
									highlight = 3;
									break;
								case 16:
									highlight = 2;
									break;
								case 17:
									highlight = 6;
									break;
								case 18:
									highlight = 5;
									break;
								case 33:
									highlight = 4;
									break;
							}
						}
					}

					switch(highlight)
					{
						default:
						break;
						case 2:
						Gfx.drawSprite(graphics, centerX, centerY - stepY, 21);
						break;
						case 3:
						Gfx.drawSprite(graphics, centerX - stepX, centerY, 21);
						break;
						case 4:
						Gfx.drawSprite(graphics, centerX + stepX, centerY, 21);
						break;
						case 5:
						Gfx.drawSprite(graphics, centerX, centerY + stepY, 21);
						break;
						case 6:
						Gfx.drawSprite(graphics, centerX, centerY, 21);
						break;
					}
				}
				break;
			case 2:
				paintStack(graphics, 0, Integer.MAX_VALUE);
				paintCardInfo(graphics, currentStack.current());
				break;
			case 3:
				paintCursorCard(graphics);
				paintStack(graphics, 0, Integer.MAX_VALUE);
				// Indexes with 3, which equals firstLineSlots as set in layout().
				paintCardInfo(graphics, tableau.get(cursorRow * 3 + cursorCol));
				break;
			case 4:
				// The pile is drawn in two parts around its cursor, with the cursor card layered
				// between the parts.
				paintStack(graphics, currentStack.cursor, Integer.MAX_VALUE);
				paintCursorCard(graphics);
				paintStack(graphics, 0, currentStack.cursor);
				paintCardInfo(graphics, tableau.get(cursorRow * 3 + cursorCol));
				break;
			case 5:
				if(currentStack != null)
				{
					paintStack(graphics, currentStack.cursor, Integer.MAX_VALUE);
					paintHeldCard(graphics);
					paintStack(graphics, 0, currentStack.cursor);
					paintCardInfo(graphics, currentStack.current());
				}
				else
				{
					paintHeldCard(graphics);
				}
				break;
			case 6:
				var chooserX = Gfx.screenWidth / 2;
				var chooserY = pileY + Gfx.getSpriteHeight(162) / 2;
				int buttonSize = Math.max(Gfx.getSpriteWidth(20), Gfx.getSpriteHeight(20));
				int iconSpacing = buttonSize * 3 / 2;
				Gfx.drawSprite(graphics, chooserX - iconSpacing, chooserY, 16, 1);
				Gfx.drawSprite(graphics, chooserX, chooserY, 17, 1);
				Gfx.drawSprite(graphics, chooserX + iconSpacing, chooserY, 18, 1);
				// Only bits 0 to 2 have a button here; the chooser has three buttons.
				if(Gfx.testBit(filledMask, 0))
				{
					int frame = HG.ticks / 100 % Gfx.getSpriteInfo(154, 2);
					Gfx.drawSprite(graphics, chooserX - iconSpacing + buttonSize / 3, chooserY - buttonSize / 3, 154, frame);
				}

				if(Gfx.testBit(filledMask, 1))
				{
					int frame = (HG.ticks / 100 + 1) % Gfx.getSpriteInfo(154, 2);
					Gfx.drawSprite(graphics, chooserX + buttonSize / 3, chooserY - buttonSize / 3, 154, frame);
				}

				if(Gfx.testBit(filledMask, 2))
				{
					int frame = (HG.ticks / 100 + 2) % Gfx.getSpriteInfo(154, 2);
					Gfx.drawSprite(graphics, chooserX + iconSpacing + buttonSize / 3, chooserY - buttonSize / 3, 154, frame);
				}

				if(selectedButton >= 0 && selectedButton < 3)
				{
					Gfx.drawSprite(graphics, chooserX + (selectedButton - 1) * iconSpacing, chooserY, 21);
					String text = null;
					switch(selectedButton)
					{
						case 0:
							text = Gfx.getText(120);
							break;
						case 1:
							text = Gfx.getText(118);
							break;
						case 2:
							text = Gfx.getText(119);
							break;
					}
					// The selected button's index chooses the colours and panel, as a card's kind
					// does in paintCardInfo.
					paintMessage(graphics, text, selectedButton, Unlockable.getLightColor(selectedButton), Unlockable.getDarkColor(selectedButton));
				}

				break;
		}

		switch(HG.getMode())
		{
			case 4:
			case 6:
				Gfx.drawSprite(graphics, Gfx.screenWidth - 1 - Gfx.getSpriteWidth(15), 1, 15);
				break;
		}
	}

	private void paintStack(Graphics graphics, int from, int to)
	{
		var stackX = pileX;
		var stackY = pileY;
		if(currentStack == null)
		{
			return;
		}

		// Clamps the end index to the pile size; the loop draws from to - 1 down to from, so lower
		// indexes end up on top.
		if(to > currentStack.size())
		{
			to = currentStack.size();
		}

		switch(screenId)
		{
			case 3:
			case 4:
				stackY = pileTargetY;
				break;
		}

		switch(animState)
		{
			case 8:
			case 13:
				// States 8 and 13 move the pile from pileY toward pileTargetY, states 9 and 12
				// move it back, and state 11 slides it off the bottom.
				stackY = pileY + (pileTargetY - pileY) * animFrame / animLength;
				break;
			case 9:
			case 12:
				stackY = pileTargetY + (pileY - pileTargetY) * animFrame / animLength;
				break;
			case 11:
				stackY = pileTargetY + (Gfx.screenHeight - pileTargetY) * animFrame / animLength;
				break;
		}

		while(--to >= from)
		{
			Unlockable card = currentStack.get(to);
			// The held card is drawn by paintHeldCard, and empty entries are skipped.
			if(card == heldCard || card == null)
			{
				continue;
			}

			var selected = to == currentStack.cursor || to == currentStack.cursor + 1 || to == currentStack.mark || to == currentStack.mark + 1 || to == 0 || currentStack.get(to - 1) == null;
			var cardCenterX = stackX + cardWidth / 2;
			var cardCenterY = stackY + cardHeight / 2;
			var offsetX = cardOffsetX(to);
			var offsetY = 0;
			switch(animState)
			{
				case 1:
					// Right scroll: every card slides one step left; the mark card goes from 0 to
					// hiddenOffset and the next card from visibleOffset to 0. Halfway through, the
					// mark card sits at hiddenOffset / 2.
					if(to < currentStack.mark)
					{
						offsetX -= animFrame * cardStep / animLength;
					}

					if(to == currentStack.mark)
					{
						offsetX = hiddenOffset * animFrame / animLength;
					}

					if(to == currentStack.mark + 1)
					{
						offsetX = visibleOffset * (animLength - animFrame) / animLength;
					}

					if(to > currentStack.mark + 1)
					{
						offsetX -= animFrame * cardStep / animLength;
					}

					if(to == currentStack.mark + 2)
					{
						selected = true;
					}
					break;
				case 2:
					// Left scroll, run from the mark that startAnimation already moved back, so
					// the cards start one step to the right and end at their offsets.
					if(to < currentStack.mark)
					{
						offsetX -= (animLength - animFrame) * cardStep / animLength;
					}

					if(to == currentStack.mark)
					{
						offsetX = hiddenOffset * (animLength - animFrame) / animLength;
					}

					if(to == currentStack.mark + 1)
					{
						offsetX = visibleOffset * animFrame / animLength;
					}

					if(to > currentStack.mark + 1)
					{
						offsetX -= (animLength - animFrame) * cardStep / animLength;
					}

					if(to == currentStack.mark + 2)
					{
						selected = true;
					}
					break;
				case 3:
					var centerXTarget = (Gfx.screenWidth + cardWidth) / 2;
					// Spread-in: at frame 0 every card sits at centerXTarget, and each one then
					// moves out to its own offset.
					offsetX = centerXTarget + (offsetX - centerXTarget) * animFrame / animLength;
					break;
				case 5:
					// The used building moves toward the focus target, raised by its overflow, and
					// then falls through so the other cards slide right and off the screen.
					if(to == currentStack.cursor)
					{
						var focusX = HG.focusTarget.screenX(0) - 11 - 44;
						var focusY = HG.focusTarget.screenY(0) - 12 - 42;
						var tx = focusX - cardCenterX + cardWidth / 2;
						var ty = focusY - cardCenterY + cardHeight / 2 - ((Building) card).getOverflow();
						offsetX += (tx - offsetX) * animFrame / animLength;
						offsetY += ty * animFrame / animLength;
					}
				case 4:
				case 17:
					if(to != currentStack.cursor)
					{
						offsetX += ((Gfx.screenWidth + cardWidth) / 2 - offsetX) * animFrame / animLength;
					}
					break;
				case 6:
					// Only the used building is drawn; it falls from the focus target toward the
					// bottom, and the method returns right after it, so no other card is painted.
					if(to == currentStack.cursor)
					{
						Building building = (Building) card;
						int focusX = HG.focusTarget.screenX(0);
						int focusY = HG.focusTarget.screenY(0);
						int tx = focusX - 11 - 44;
						int ty = focusY - 12 - 42;
						int rx = tx - cardCenterX + cardWidth / 2;
						int ry = ty - cardCenterY + cardHeight / 2 - building.getOverflow();
						int fallY = ry + (Gfx.screenHeight - ry) * animFrame / animLength;
						int drawX = cardCenterX + (rx - cardWidth / 2);
						int drawY = cardCenterY + (fallY - cardHeight / 2);
						building.paintSecond(graphics, focusX, focusY, Gfx.getSpriteInfo(building.iconId, 2) / 2);
						graphics.translate(drawX, drawY);
						building.paintBackground(graphics);
						graphics.translate(-drawX, -drawY);
						Gfx.resetClip(graphics);
						building.paintLabel(graphics, focusX, focusY);
						graphics.translate(drawX, drawY);
						building.drawFrame(graphics, true, true);
						graphics.translate(-drawX, -drawY);
						return;
					}
					else
					{
						continue;
					}
				case 19:
					// Gap removal: the cards after the run slide left by removeCount positions,
					// ending where they stand once the run is removed.
					if(to > removeIndex)
					{
						offsetX += (cardOffsetX(to - removeCount) - offsetX) * animFrame / animLength;
					}

					if(to > currentStack.mark && to <= currentStack.mark + removeCount + 1)
					{
						selected = true;
					}
					break;
				case 20:
					// Mirror case: the cards before the run slide right by removeCount positions.
					if(to < removeIndex)
					{
						offsetX += (cardOffsetX(to + removeCount) - offsetX) * animFrame / animLength;
					}

					if(to < currentStack.mark && to >= currentStack.mark - removeCount)
					{
						selected = true;
					}
					break;
				case 21:
					// The cursor card is hidden on alternate 34-tick periods, which makes it
					// blink.
					if(to == currentStack.cursor && (HG.ticks / 34 & 1) == 0)
					{
						continue;
					}

					break;
				case 22:
					offsetX += (-(Gfx.screenWidth + cardWidth) / 2 - offsetX) * animFrame / animLength;
					break;
				case 23:
					offsetY = Gfx.screenHeight * animFrame / animLength;
					break;
			}

			int cx = cardCenterX + offsetX;
			int cy = cardCenterY + offsetY + cardOffsetY(cx);
			int left = cx - cardWidth / 2;
			// Cards left of the screen, right of it, or below it are not drawn.
			if(left + Gfx.getSpriteWidth(162) < 0 || left > Gfx.screenWidth || cy > Gfx.screenHeight)
			{
				continue;
			}

			card.paintIconAt(graphics, left, cy, to == currentStack.mark, selected);
			Gfx.resetClip(graphics);
			card.paintNewMarker(graphics, left, cy);
		}
	}

	private void paintHeldCard(Graphics graphics)
	{
		if(heldCard != null)
		{
			// Keeps the grabbed point of the card under the pointer.
			var x = touchX - dragOffsetX;
			var y = touchY - dragOffsetY;
			switch(animState)
			{
				case 14:
				{
					// Flies toward the pile slot that placeCard will fill, found through
					// allocSlot.
					var targetX = pileX + cardWidth / 2 + cardOffsetX(currentStack.allocSlot());
					var targetY = pileY + cardHeight / 2;
					currentStack.allocSlot();
					var cy = targetY + cardOffsetY(targetX);
					x += ((targetX - cardWidth / 2) - x) * animFrame / animLength;
					y += (cy - y) * animFrame / animLength;
					break;
				}
				case 15:
				{
					var targetY = boardTop + cursorRow * (slotHeight + gapY);
					var targetX = originX + cursorRow * (slotWidth + gapX) / 2;
					x += (targetX + cursorCol * (slotWidth + gapX) - x) * animFrame / animLength;
					y += (targetY - y) * animFrame / animLength;
					break;
				}
				case 16:
				{
					// Falls off the bottom of the screen toward the horizontal centre.
					var targetX = (Gfx.screenWidth - cardWidth) / 2;
					var targetY = Gfx.screenHeight;
					x += (targetX - x) * animFrame / animLength;
					y += (targetY - y) * animFrame / animLength;
					break;
				}
				case 17:
				{
					// Uses the same focus-target offsets as the building animations in paintStack.
					var targetX = HG.focusTarget.screenX(0) - 11 - 44;
					var targetY = HG.focusTarget.screenY(0) - 12 - 42;
					x += (targetX - x) * animFrame / animLength;
					y += (targetY - y) * animFrame / animLength;
					break;
				}
			}

			heldCard.paintIconAt(graphics, x, y, true, true);
			Gfx.resetClip(graphics);
		}
	}

	private void paintGrid(Graphics graphics)
	{
		// On the tableau screen, the card under the cursor is skipped below while pointer state is
		// 1; paintCursorCard draws it.
		var selectedIndex = screenId == 3 ? cursorRow * firstLineSlots + cursorCol : -1;
		for(var line = 0; line < lineCount; line++)
		{
			// Each line starts half a slot step further right, so the second line's two slots sit
			// between the first line's three.
			var x = originX + line * (slotWidth + gapX) / 2;
			var y = boardTop + line * (slotHeight + gapY);
			int slot;
			for(slot = 0; slot < firstLineSlots - line; slot++)
			{
				Gfx.drawSprite(graphics, x, y, 149);
				x += slotWidth + gapX;
			}
		}

		for(var line = 0; line < lineCount; line++)
		{
			var x = originX + line * (slotWidth + gapX) / 2;
			var y = boardTop + line * (slotHeight + gapY);
			var dir = 1;
			// Draw the first row right to left when overlapping slots would hide the cursor
			if(cursorCol == 0 && cursorRow == 0 && line == 0 && -gapX > slotWidth / 3)
			{
				x += (slotWidth + gapX) * (firstLineSlots - line - 1);
				dir = -1;
			}

			int slot;
			for(slot = 0; slot < firstLineSlots - line; slot++)
			{
				Unlockable card;
				var index = dir == 1 ? line * firstLineSlots + slot : line * firstLineSlots + firstLineSlots - slot - 1;
				if((card = tableau.get(index)) != null && (index != selectedIndex || HG.getPointerState() != 1))
				{
					card.paintIconAt(graphics, x + cardInsetX, y + cardInsetY, false, true);
				}

				// While a card of kind 2 or more is held, sprite 150 is drawn over the first-line
				// slots, which the drop and key code refuse for such a card.
				if(heldCard != null && heldCard.kind >= 2 && index < 3)
				{
					Gfx.drawSprite(graphics, x + slotWidth / 2, y + slotHeight / 2, 150);
				}

				x += dir * (slotWidth + gapX);
			}
		}

		Gfx.resetClip(graphics);
	}

	private void paintCursorCard(Graphics graphics)
	{
		int x = cardInsetX + originX + cursorRow * (slotWidth + gapX) / 2 + cursorCol * (slotWidth + gapX);
		var y = cardInsetY + boardTop + cursorRow * (slotHeight + gapY);
		// Also indexes with 3; on other screens the index is -1.
		int index = screenId == 3 || screenId == 4 ? cursorRow * 3 + cursorCol : -1;
		Unlockable card = tableau.get(index);
		if(card != null)
		{
			tableau.get(index).paintIconAt(graphics, x, y, false, true);
		}
		else
		{
			// An empty cursor slot shows the slot sprite only when no card is held.
			if(heldCard == null)
			{
				Gfx.drawSprite(graphics, x - cardInsetX, y - cardInsetY, 149);
			}
		}

		if(heldCard != null && heldCard.kind >= 2 && index < 3 && index != -1)
		{
			Gfx.drawSprite(graphics, x + slotWidth / 2, y + slotHeight / 2, 150);
		}

		int cardX;
		int cardY;
		switch(animState)
		{
			case 7:
				// Slides the cursor from the previous slot to the new one.
				var prevX = cardInsetX + originX + prevRow * (slotWidth + gapX) / 2 + prevCol * (slotWidth + gapX);
				var prevY = cardInsetY + boardTop + prevRow * (slotHeight + gapY);
				cardX = prevX + (x - prevX) * animFrame / animLength;
				cardY = prevY + (y - prevY) * animFrame / animLength;
				break;
			case 8:
				// States 8 and 9 move the cursor between the pile, offset by 16 and 18, and the
				// slot, in opposite directions.
				cardX = pileX - 16;
				cardY = pileY - 18;
				cardX += (x - cardX) * animFrame / animLength;
				cardY += (y - cardY) * animFrame / animLength;
				break;
			case 9:
				cardX = pileX - 16;
				cardY = pileY - 18;
				cardX = x + (cardX - x) * animFrame / animLength;
				cardY = y + (cardY - y) * animFrame / animLength;
				break;
			case 10:
				cardX = (Gfx.screenWidth - cardWidth) / 2 - 16;
				cardY = Gfx.screenHeight;
				cardX = x + (cardX - x) * animFrame / animLength;
				cardY = y + (cardY - y) * animFrame / animLength;
				break;
			default:
				cardX = x;
				cardY = y;
				break;
		}

		Gfx.resetClip(graphics);
		if(heldCard != null)
		{
			if(animState != 21 || (HG.ticks / 34 & 1) != 0)
			{
				// The held card is drawn 16 and 18 pixels from the cursor position; the same
				// offsets are subtracted in the pile targets above.
				heldCard.paintIconAt(graphics, cardX + 16, cardY + 18, true, true);
			}
		}
		else
		{
			Gfx.drawSprite(graphics, cardX, cardY, 158);
		}

		Gfx.resetClip(graphics);
	}

	/**
	 * Draws a message box for the selected card.
	 */
	private void paintCardInfo(Graphics graphics, Unlockable card)
	{
		// A null card draws no message box.
		if(card == null)
		{
			return;
		}

		paintMessage(graphics, card.label, card.kind, Unlockable.getLightColor(card.kind), Unlockable.getDarkColor(card.kind));
	}

	private void paintMessage(Graphics graphics, String text, int index, int fillColor, int textColor)
	{
		// Text width plus 14 pixels of padding, limited so that the box stays between the two soft
		// key icons with 5 pixels spare on each side.
		var width = Math.min(Gfx.measureText(text, Gfx.getFont(0)) + 10 + 4, Gfx.screenWidth - 2 * (Gfx.getSpriteWidth(22) + 5));
		var h = Gfx.getSpriteHeight(199);
		var boxX = (Gfx.screenWidth - width) / 2;
		// Places the box a third of its height above the screen bottom, partly off screen.
		var boxY = Gfx.screenHeight - (h << 2) / 3;
		if(cachedLabel == null && animState == 0)
		{
			// Wraps only while idle, so moving cards do not trigger new wrapping; the result is
			// kept until some code sets cachedLabel to null.
			cachedLabel = Gfx.wrapText(cachedLabel, text, 0, boxX + 5, boxY + 4, width - 10, h - 8, Graphics.HCENTER | Graphics.VCENTER, 2, fillColor, textColor);
		}

		if(cachedLabel != null)
		{
			// The panel sprite is 199 plus the colour index.
			Gfx.drawPanel(graphics, boxX, boxY, width, index + 199);
			Gfx.drawCachedText(graphics, cachedLabel, text, 0);
			Gfx.resetClip(graphics);
		}
	}

	private static final int quarterWidth = Gfx.screenWidth / 4;
	/**
	 * Fixed-point span of one and a half screen widths; cardOffsetY divides by it.
	 */
	private static final int curveWidth = HG.toFixed(Gfx.screenWidth + 2 * quarterWidth);
	private static final int halfCardHeight = HG.toFixed(Gfx.getSpriteHeight(162) / 2);
	/**
	 * A card before the mark is shifted left by its width minus the icon inset, so only the inset
	 * strip stays clear of the next card.
	 */
	private static final int hiddenOffset = -Gfx.getSpriteWidth(162) + Unlockable.getIconInset();
	private static final int visibleOffset = Gfx.getSpriteWidth(162) / 2;
	/**
	 * Each further card beyond the first neighbour moves one pixel less than the icon inset.
	 */
	private static final int cardStep = Unlockable.getIconInset() - 1;
	private int marginX = 5;
	private int marginY = 5;
	private int cardWidth = Gfx.getSpriteWidth(162);
	private int cardHeight = Gfx.getSpriteHeight(162);
	private int slotWidth = Gfx.getSpriteWidth(149);
	private int slotHeight = Gfx.getSpriteHeight(149);
	/**
	 * Centres a card inside a tableau slot sprite.
	 */
	private int cardInsetX = (slotWidth - cardWidth) / 2;
	private int cardInsetY = (slotHeight - cardHeight) / 2;
	private int gapX;
	private int gapY;
	private int originX;
	private int lineCount;
	private int firstLineSlots;
	private int bottomY;
	private int boardTop;
	private int pileX;
	private int pileY;
	private int pileTargetY;
}
