/*
 * Shows a vertical list of rows that can be scrolled, drawing the rows onto a canvas and moving a
 * current-row cursor in response to keys and pointer input. The cursor lives in items, and
 * topIndex marks the first row on screen. Navigation methods move the cursor and set scrollOffset,
 * scrollFromIndex and scrollSpan to start a slide, then call updateTextScroll, request a repaint
 * and notify listeners. tick() animates the slide and then the marquees that shift overlong text
 * on the current row, and paint reads that shared state. layout must run first because it sets
 * visibleCount, which paging, hit-testing and painting all depend on.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable list control that displays {@link ListRow} widgets.
 */
public class ItemList extends BaseCanvas {

	/**
	 * Holds the rows together with the cursor; its position is the current index that every
	 * navigation method reads and moves.
	 */
	private Component items = new Component();
	/**
	 * The one row marked in mark mode 1; onSelect sets it for a markable row in any mode except 2.
	 */
	private ListRow markedItem;
	/**
	 * Paint draws mark icons only for modes 1 and 2: in mode 1 only markedItem gets the focus
	 * icon, and in mode 2 each row shows its own mark.
	 */
	private int markMode;
	private int highlightColor = 0x00000000;
	private int textColor = 0x00FFFFFF;
	/**
	 * A negative value turns the gradient off. Layout passes the low 32 bits as the second color
	 * and the low byte of the upper word as the last argument to createGradientImage.
	 */
	private long gradientColor = -1;
	private Image backgroundImage = null;
	/**
	 * Layout builds a highlight image only when this is false, so an image given by the caller is
	 * never replaced; generated images leave the flag false and are rebuilt on each layout.
	 */
	private boolean hasBackgroundImage = false;
	/**
	 * Index of the first row drawn once no slide is running.
	 */
	private int topIndex;
	/**
	 * Number of rows that fit the height, one fewer in double-height mode to leave room for the
	 * current row's second line.
	 */
	private int visibleCount;
	/**
	 * During a slide, the old top row that drawing starts from; -1 otherwise.
	 */
	private int scrollFromIndex = -1;
	/**
	 * During a slide, how many rows past the first to draw; -1 means visibleCount.
	 */
	private int scrollSpan = -1;
	/**
	 * Pixel shift added to every row's y; tick moves it back toward 0.
	 */
	private int scrollOffset;
	/**
	 * Set to a quarter of the starting offset. For example, an offset of 60 gives 15, so it
	 * reaches 0 in four ticks and a fifth tick ends the slide.
	 */
	private int scrollStep = 3;
	private boolean scrolling = false;
	/**
	 * Marquee mode read by tick: 1 runs left and wraps to 0, 2 runs right and wraps to -range, -1
	 * detaches the list from its container, and any other value bounces.
	 */
	private int scrollDirection = 0;
	/**
	 * Range is how many pixels the current row's text is wider than its space; pos is its x shift,
	 * kept between -range and 0.
	 */
	private int mainScrollRange, mainScrollPos;
	private int scrollSpeed = 1;
	private int subScrollRange, subScrollPos;
	/**
	 * Time of the last marquee step, or of the start of the current pause.
	 */
	private long mainScrollTime, subScrollTime;
	private long pauseDuration = 5000L;
	private long scrollInterval = 50L;
	private boolean mainReversed, subReversed;
	private boolean mainPaused = false, subPaused;
	private ProgressBar scrollBar = new ProgressBar();
	private boolean scrollBarVisible = true;
	private Image focusIcon, normalIcon;
	private java.util.Vector pendingEvents = new java.util.Vector();
	private java.util.Vector listeners = new java.util.Vector();
	private boolean clipItems = false;
	private int itemSpacing = 2;
	/**
	 * In double height the current row takes two rows, with subtext and label on the second;
	 * showLabels right-aligns labels on the other rows.
	 */
	private boolean doubleHeight = true, showLabels = false;
	/**
	 * Where the pointer went down; cleared once a drag pages or a release is handled.
	 */
	private int[] pressPoint = null;

	public final void setItemSpacing(final int itemSpacing) {
		this.itemSpacing = itemSpacing;
	}

	public final void setGradientColor(final long c) {
		gradientColor = c;
	}

	public final void setBackgroundImage(final Image img) {
		if (img != null) {
			hasBackgroundImage = true;
		} else {
			hasBackgroundImage = false;
		}
		backgroundImage = img;
	}

	public final void setClipItems(final boolean clipItems) {
		this.clipItems = clipItems;
	}

	/**
	 * Adds an item to the list.
	 * 
	 * @param item
	 *            to add
	 */
	public final void addItem(final ListRow item) {
		// Only a row that add accepts gets this list as owner and a change notification.
		if (items.add(item)) {
			item.setOwner(this);
			notifyChanged(1, items.size());
		}
	}

	public final void setScrollBarVisible(final boolean v) {
		scrollBarVisible = v;
	}

	public final void setHighlightColor(final int color) {
		highlightColor = color;
	}

	public final void setTextColor(final int color) {
		textColor = color;
	}

	/**
	 * The cursor moves only if the index is valid. topIndex jumps forward only when the index is
	 * past the window and is then clamped to size - visibleCount; for example, 20 rows, 5 visible
	 * and index 18 give topIndex 18, clamped to 15.
	 */
	public final boolean scrollTo(final int index) {
		if (items.setPositionIfValid(index)) {
			if (index >= topIndex + visibleCount) {
				topIndex = index;
			}
			final int ext = items.size() - visibleCount;
			if (topIndex > ext) {
				if (ext > 0) {
					topIndex = ext;
				} else {
					topIndex = 0;
				}
			}
			notifyChanged(0, ext);
			return true;
		}
		return false;
	}

	/**
	 * Selects the specified item and scrolls the list to it.
	 * 
	 * @param item
	 *            the item to select
	 * @return true if the item could be selected
	 */
	public final boolean scrollToItem(final ListRow item) {
		return scrollTo(items.indexOf(item));
	}

	public final void clear() {
		items.clear();
		items.setPosition(0);
		topIndex = 0;
		notifyChanged(0, 0);
	}

	public final void setFocusIcon(final Image icon) {
		focusIcon = icon;
	}

	public final void setNormalIcon(final Image icon) {
		normalIcon = icon;
	}

	public final ListRow getCurrentItem() {
		return (ListRow) items.getCurrent();
	}

	/**
	 * Returns the index of the current item.
	 * 
	 * @return the index of the current item
	 */
	public final int getCurrentIndex() {
		return items.getPosition();
	}

	public final ListRow getItem(final int i) {
		return (ListRow) items.get(i);
	}

	/**
	 * Off the event thread the change is posted as a Task, which comes back through
	 * dispatchChanged on the event thread.
	 */
	private void notifyChanged(final int eventType, final int index) {
		if (!Navigator.getInstance().isEventThread()) {
			Navigator.getInstance().invokeLater(new Task(this, eventType, index));
		} else {
			for (int i = 0; i < pendingEvents.size(); i++) {
				pendingEvents.elementAt(i);
			}
		}
	}

	/**
	 * Listeners are called synchronously, in the order they were added.
	 */
	private void notifyListeners(final int previousIndex, final int newIndex) {
		for (Enumeration en = listeners.elements(); en.hasMoreElements();) {
			((ItemListener) en.nextElement()).onSelectionChanged(previousIndex, newIndex);
		}
	}

	public final void addListener(final ItemListener l) {
		listeners.addElement(l);
	}

	public final void removeListener(final ItemListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Row height is font height plus spacing; for example, font 12, spacing 2 and height 100 give
	 * 7 rows, or 6 in double height.
	 */
	protected final void layout() {
		Font font = getFont();
		if (font == null) {
			font = Font.getDefaultFont();
		}
		int h = font.getHeight() + itemSpacing;
		visibleCount = getHeight() / h;
		if (doubleHeight) {
			--visibleCount;
		}
		// The text ranges depend on the scroll bar's max value, which paint sets, so they reflect
		// the last frame.
		updateTextScroll();
		scrollBar.setWidth(5);
		scrollBar.setHeight(getHeight() - 2);
		scrollBar.setLocation(getWidth() - scrollBar.getWidth(), 1);
		int itemWidth = getWidth() - 3;
		final int itemHeight = font.getHeight() + itemSpacing;
		if (backgroundImage == null || !hasBackgroundImage) {
			// The highlight image's width leaves out the scroll bar when there are more rows than
			// fit.
			final int inset = itemWidth - 1 - (scrollBarVisible
					&& (items.size() - visibleCount) > 0 ? scrollBar.getWidth() : 0);
			h = doubleHeight ? (itemHeight << 1) : itemHeight;
			// Uses a gradient when enabled and different from the highlight color, or else a solid
			// image when the top byte is between 1 and 254; with top byte 0 no image is made here.
			if (gradientColor >= 0 && gradientColor != highlightColor) {
				backgroundImage = ColorUtil.createGradientImage(inset, h, highlightColor,
						(int) gradientColor, (int) (gradientColor >> 32) & 0x0000ff);
			} else if ((highlightColor >>> 24) > 0 && (highlightColor >>> 24) < 255) {
				backgroundImage = ColorUtil.createSolidImage(inset, h, highlightColor);
			}
		}
		super.layout();
	}

	protected final void paint(final Graphics g) {
		paintBackground(g);
		int a, clipX, clipY, clipW, clipH;
		ListRow item;
		// a becomes the right margin: 1 pixel, plus the bar's width when the bar is shown because
		// rows overflow.
		scrollBar.setVisible(false);
		a = 1;
		if (scrollBarVisible) {
			scrollBar.setValue(topIndex);
			scrollBar.setMaxValue(items.size() - visibleCount);
			if (scrollBar.getMaxValue() > 0) {
				scrollBar.setVisible(true);
				a += scrollBar.getWidth();
			}
		}
		if (scrollBar.isVisible()) {
			// Translates so the bar paints in its own coordinates, then undoes the translation.
			g.translate(scrollBar.getX(), scrollBar.getY());
			scrollBar.paint(g);
			g.translate(-scrollBar.getX(), -scrollBar.getY());
		}
		int y = (2 + itemSpacing) >> 1;
		int x = 0;
		Font font = getFont();
		if (font == null) {
			font = Font.getDefaultFont();
		}
		g.setFont(font);
		int textW = getWidth() - 3 - a;
		final int itemHeight = font.getHeight() + itemSpacing;
		// This local shadows the field: rows that are not current use the foreground, and the
		// current row uses the textColor field.
		int textColor = getForeground();
		boolean isCurrent = false;
		// pad is 10 raised to the digit count of the size. For example, 42 items give pad = 100.
		int digits = String.valueOf(items.size()).length();
		int j = 1;
		for (a = 0; a < digits; ++a) {
			j *= 10;
		}
		final int pad = j;
		// A slide draws scrollSpan rows so that both the old and new pages are covered.
		int span = scrollSpan > 0 ? scrollSpan : visibleCount;
		j = topIndex;
		// Drawing starts at the old top row, raised by the rows in between; for example, topIndex
		// 10, scrollFromIndex 5 and row height 14 lower y by 70.
		if (scrollFromIndex >= 0) {
			y -= (topIndex - scrollFromIndex) * itemHeight;
			j = scrollFromIndex;
		}
		final int first = j;
		// The loop is inclusive, so span + 1 rows are drawn.
		for (; j <= first + span; ++j) {
			isCurrent = false;
			// Rows entirely off screen are skipped, but y still advances.
			if (y + scrollOffset + itemHeight >= 0 && y + scrollOffset < getHeight()) {
				if ((item = (ListRow) items.get(j)) == null)
					;
				else {
					item.setBounds(2, y, textW, itemHeight);
					// The current row gets the highlight unless its top byte is 255. The image is
					// centred, or else a rectangle one or two rows tall is filled, and the text is
					// shifted by mainScrollPos.
					if (item == items.getCurrent()) {
						isCurrent = false;
						if (doubleHeight) {
							isCurrent = true;
						}
						if (highlightColor >>> 24 != 255) {
							a = (doubleHeight ? itemHeight << 1 : itemHeight);
							if (backgroundImage != null) {
								g.drawImage(backgroundImage,
										2 + ((textW - backgroundImage.getWidth()) >> 1),
										y + ((a - backgroundImage.getHeight()) >> 1)
												+ scrollOffset - (itemSpacing >> 1),
										0);
							} else {
								g.setColor(highlightColor);
								g.fillRect(2, y + scrollOffset - (itemSpacing >> 1), textW, a);
							}
						}
						g.setColor(this.textColor);
						x = mainScrollPos;
					} else {
						isCurrent = false;
						x = 0;
						g.setColor(textColor);
					}
					// iconWidth is one row height, or 0 when no icon is drawn, so
					// the text starts at x = 2.
					int iconWidth = itemHeight;
					// The icon is centred in a square cell one row high at the row's left.
					final int iconX = 2 + (iconWidth >> 1);
					final int iconY = (y + (iconWidth >> 1)) - (itemSpacing >> 1) + scrollOffset;
					if (item.isMarkable()) {
						if (markMode == 1) {
							if (item == markedItem) {
								if (focusIcon != null) {
									g.drawImage(focusIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
								} else {
									g.drawChar('F', iconX, y + scrollOffset, Graphics.TOP | Graphics.HCENTER);
								}
							} else if (normalIcon != null) {
								g.drawImage(normalIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
							}
						} else if (markMode == 2) {
							if (item.isMarked()) {
								if (focusIcon != null) {
									g.drawImage(focusIcon, iconX, iconY,
											Graphics.HCENTER | Graphics.VCENTER);
								} else {
									g.drawChar('F', iconX, y + scrollOffset, Graphics.TOP | Graphics.HCENTER);
								}
							} else if (normalIcon != null) {
								g.drawImage(normalIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
							}
						} else if (item.getIcon() != null) {
							g.drawImage(item.getIcon(), iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							iconWidth = 0;
						}
					} else if (item.getIcon() != null) {
						g.drawImage(item.getIcon(), iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						iconWidth = 0;
					}
					// The clip is saved so it can be restored after each row, since clipRect can
					// only narrow it.
					clipX = g.getClipX();
					clipY = g.getClipY();
					clipW = g.getClipWidth();
					clipH = g.getClipHeight();
					// Markable rows that are not current, with clipItems on, get a zero-padded
					// index in front of their text.
					if (clipItems && item.isMarkable() && !isCurrent) {
						item.setBounds(iconWidth + 2, y + scrollOffset, textW - iconWidth - 1, itemHeight);
						g.clipRect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
						if (showLabels && item.getLabel() != null) {
							g.drawString(item.getLabel(), textW - 1, y + scrollOffset,
									Graphics.TOP | Graphics.RIGHT);
							// Narrows the clip so the text stops 10 pixels short of the label.
							g.clipRect(iconWidth + 2, y + scrollOffset, textW - iconWidth - 10
									- font.stringWidth(item.getLabel()), itemHeight);
						}
						// Adding pad and then dropping the leading digit zero-pads the index. For
						// example, j = 7 and pad = 100 give "107." and then "07.".
						g.drawString(
								new StringBuffer().append(j + pad).append(".").append(item.getText()).toString()
										.substring(1),
								iconWidth + 2 + x, y + scrollOffset, 0);
					} else {
						// The double-height current row takes two rows: the label is right-aligned
						// on the second line, and the subtext there shifts by subScrollPos,
						// clipped short of the label.
						if (isCurrent && doubleHeight) {
							item.setBounds(iconWidth + 2, y + scrollOffset, textW - iconWidth - 1, itemHeight << 1);
							g.clipRect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
							if (item.getLabel() != null) {
								g.drawString(item.getLabel(), textW - 1, item.getY() + itemHeight,
										Graphics.TOP | Graphics.RIGHT);
							}
							if (item.getSubtext() != null) {
								if (item.getLabel() != null) {
									g.clipRect(item.getX(), item.getY(),
											item.getWidth() - 10 - font.stringWidth(item.getLabel()), item.getHeight());
								}
								g.drawString(item.getSubtext(), item.getX() + subScrollPos,
										item.getY() + itemHeight, Graphics.TOP | Graphics.LEFT);
							}
							// Resets to the whole item, so the label narrowing above does not cut
							// off the first line.
							g.setClip(clipX, clipY, clipW, clipH);
							g.clipRect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
						} else {
							item.setBounds(iconWidth + 2, y + scrollOffset, textW - iconWidth - 1, itemHeight);
							g.clipRect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
							if (showLabels && item.getLabel() != null) {
								g.clipRect(item.getX(), item.getY(),
										item.getWidth() - 10 - font.stringWidth(item.getLabel()), item.getHeight());
							}
						}
						g.drawString(item.getText(), item.getX() + x, item.getY(), 0);
					}
					g.setClip(clipX, clipY, clipW, clipH);
				}
			}
			// A double-height current row pushes the next row down by two heights.
			if (isCurrent) {
				y += itemHeight << 1;
			} else {
				y += itemHeight;
			}
		}
	}

	public final void setPauseDuration(final long p) {
		pauseDuration = p;
	}

	public final void setDoubleHeight(final boolean doubleHeight) {
		if (doubleHeight != this.doubleHeight) {
			this.doubleHeight = doubleHeight;
			// visibleCount and the highlight image height both depend on this mode, so a relayout
			// is needed.
			setNeedsLayout(true);
		}
	}

	public final void setShowLabels(final boolean showLabels) {
		this.showLabels = showLabels;
	}

	/**
	 * The per-frame step: advances the page slide, or else the marquees. Returns true when
	 * something moved and needs a repaint.
	 */
	public final boolean tick() {
		boolean moved = false;
		// A slide takes priority, and the marquees wait until it ends.
		if (scrolling) {
			if (scrollOffset > 0) {
				scrollOffset -= scrollStep;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else if (scrollOffset < 0) {
				scrollOffset += scrollStep;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			} else {
				// A tick that finds the offset already at 0 ends the slide, returning paint to
				// drawing from topIndex.
				scrolling = false;
				scrollSpan = -1;
				scrollFromIndex = -1;
			}
			moved = true;
		} else {
			// After a pause of pauseDuration, the marquee moves scrollSpeed pixels at most once
			// every scrollInterval.
			if (mainPaused) {
				if (mainScrollTime + pauseDuration < System.currentTimeMillis()) {
					mainScrollTime = System.currentTimeMillis();
					mainPaused = false;
				}
			} else if (mainScrollRange > 0 && mainScrollTime + scrollInterval < System.currentTimeMillis()) {
				mainScrollTime = System.currentTimeMillis();
				moved = true;
				switch (scrollDirection) {
				case -1:
					moved = false;
					final Container container = getContainer();
					if (container != null) {
						container.removeWidget(this);
					}
					break;
				// For example, range 30 and speed 1 step pos from 0 down to -30, then jump back to
				// 0 and pause.
				case 1:
					mainScrollPos -= scrollSpeed;
					if (mainScrollPos <= -mainScrollRange) {
						mainScrollPos = 0;
						mainPaused = true;
					}
					break;
				case 2:
					mainScrollPos += scrollSpeed;
					if (mainScrollPos > 0) {
						mainScrollPos = -mainScrollRange;
						mainPaused = true;
					}
					break;
				// Bounces: runs left to -range, pauses, runs back right past 0, and pauses again.
				default:
					if (!mainReversed) {
						mainScrollPos -= scrollSpeed;
						if (mainScrollPos <= -mainScrollRange) {
							mainReversed = true;
							mainPaused = true;
						}
					} else {
						mainScrollPos += scrollSpeed;
						if (mainScrollPos > 0) {
							mainReversed = false;
							mainPaused = true;
						}
					}
				}
			}
			// The subtext marquee follows the same rules with its own timer and pause.
			if (subPaused) {
				if (subScrollTime + pauseDuration < System.currentTimeMillis()) {
					subScrollTime = System.currentTimeMillis();
					subPaused = false;
				}
			} else if (subScrollRange > 0 && subScrollTime + scrollInterval < System.currentTimeMillis()) {
				subScrollTime = System.currentTimeMillis();
				moved = true;
				switch (scrollDirection) {
				case -1:
					moved = false;
					final Container container = getContainer();
					if (container != null) {
						container.removeWidget(this);
					}
					break;
				case 1:
					subScrollPos -= scrollSpeed;
					if (subScrollPos <= -subScrollRange) {
						subScrollPos = 0;
						subPaused = true;
					}
					break;
				case 2:
					subScrollPos += scrollSpeed;
					if (subScrollPos > 0) {
						subScrollPos = -subScrollRange;
						subPaused = true;
					}
					break;
				default:
					if (!subReversed) {
						subScrollPos -= scrollSpeed;
						if (subScrollPos <= -subScrollRange) {
							subReversed = true;
							subPaused = true;
						}
					} else {
						subScrollPos += scrollSpeed;
						if (subScrollPos > 0) {
							subReversed = false;
							subPaused = true;
						}
					}
				}
			}
		}
		return moved;
	}

	public void keyPressed(final int keyCode) {
		super.keyPressed(keyCode);
		scroll(keyCode);
	}

	/**
	 * -202 and -201 move the cursor forward and back; the rest happens only if the position really
	 * changed, so a move blocked at an end does nothing.
	 */
	public final void scroll(final int keyCode) {
		int previousIndex;
		if (keyCode == -202) {
			previousIndex = items.getPosition();
			items.moveNext();
			if (previousIndex != items.getPosition()) {
				adjustScroll();
				updateTextScroll();
				requestRepaint();
				notifyListeners(previousIndex, items.getPosition());
			}
		} else if (keyCode == -201) {
			previousIndex = items.getPosition();
			items.movePrev();
			if (previousIndex != items.getPosition()) {
				adjustScroll();
				updateTextScroll();
				requestRepaint();
				notifyListeners(previousIndex, items.getPosition());
			}
		} else if (keyCode == -203) {
			pageUp();
		} else if (keyCode == -204) {
			pageDown();
		}
	}

	/**
	 * For an enabled current row: in mode 2 a markable row toggles its mark, otherwise it becomes
	 * markedItem; fireItemSelected runs for every enabled row.
	 */
	public final void onSelect(final int keyCode) {
		if (keyCode == -205) {
			final ListRow item = getCurrentItem();
			if (item != null && item.isEnabled()) {
				if (item.isMarkable()) {
					switch (markMode) {
					case 2:
						item.setMarked(!item.isMarked());
						requestRepaint();
						break;
					default:
						markedItem = item;
						requestRepaint();
					}
				}
				fireItemSelected(item);
			}
		}
		super.onSelect(keyCode);
	}

	/**
	 * The press already moved the selection, so the release does not move it again.
	 */
	public final void keyReleased(final int keyCode) {
		super.keyReleased(keyCode);
	}

	public final void pageDown() {
		final int i = items.getPosition();
		// j equals i only when visibleCount is 0, and then nothing happens.
		int j = i + visibleCount;
		if (j != i) {
			// Past the end it jumps to the last row without a slide.
			if (j > items.size() - 1) {
				j = items.size() - 1;
				items.setPosition(j);
				topIndex = items.size() - visibleCount;
				if (topIndex < 0) {
					topIndex = 0;
				}
			} else {
				// Keeps the cursor on the same screen row. For example, i = 3, top 0, 5 visible
				// and 20 rows give j = 8, topIndex 5 and an offset of 5 row heights.
				final int x = i - topIndex;
				scrollFromIndex = topIndex;
				items.setPosition(j);
				j = items.getPosition() - i;
				int h = getFont() == null ? Font.getDefaultFont().getHeight() : getFont().getHeight();
				h += itemSpacing;
				scrollSpan = visibleCount << 1;
				topIndex = items.getPosition() - x;
				if (topIndex > items.size() - visibleCount) {
					topIndex = items.size() - visibleCount;
				}
				if (topIndex < 0) {
					topIndex = 0;
				}
				scrollOffset = j * h;
				scrollStep = Math.abs(scrollOffset) >> 2;
				scrolling = true;
			}
			updateTextScroll();
			requestRepaint();
			notifyListeners(i, items.getPosition());
		}
	}

	public final void pageUp() {
		final int i = items.getPosition();
		int j = i - visibleCount;
		if (j != i) {
			// Before the start it jumps to row 0 without a slide.
			if (j < 0) {
				j = 0;
				items.setPosition(j);
				topIndex = 0;
			} else {
				final int x = i - topIndex;
				items.setPosition(j);
				j = items.getPosition() - i;
				int h = getFont() == null ? Font.getDefaultFont().getHeight() : getFont().getHeight();
				h += itemSpacing;
				topIndex = items.getPosition() - x;
				scrollSpan = visibleCount << 1;
				if (topIndex < 0) {
					topIndex = 0;
				}
				// j is negative here, so the rows begin above their final place and slide down.
				scrollOffset = j * h;
				scrollStep = Math.abs(scrollOffset) >> 2;
				scrolling = true;
			}
			updateTextScroll();
			requestRepaint();
			notifyListeners(i, items.getPosition());
		}
	}

	private void adjustScroll() {
		// i is the cursor's row within the window.
		final int i = items.getPosition() - topIndex;
		int h = getFont() == null ? Font.getDefaultFont().getHeight() : getFont().getHeight();
		h += itemSpacing;
		// Above the window, the cursor becomes the top row and the offset is negative.
		if (i < 0) {
			scrollOffset = i * h;
			topIndex = items.getPosition();
			scrollSpan = Math.max(visibleCount + 1, -i);
		} else if (i >= visibleCount - 1) {
			scrollOffset = (i - visibleCount + 1) * h;
			scrollFromIndex = topIndex;
			topIndex = items.getPosition() - visibleCount + 1;
			scrollSpan = Math.max(visibleCount + 1, i);
		}
		scrollStep = Math.abs(scrollOffset) >> 2;
		scrolling = true;
	}

	/**
	 * Sets the index for the current item.
	 * 
	 * @param index
	 *            of the item to set to current.
	 */
	public final void setCurrentIndex(final int index) {
		final int previousIndex = items.getPosition();
		// Ignores indexes out of range and the index that is already current.
		if (index < 0 || index >= items.size() || index == previousIndex) {
			return;
		}
		items.setPosition(index);
		if (previousIndex != items.getPosition()) {
			adjustScroll();
			updateTextScroll();
			requestRepaint();
			notifyListeners(previousIndex, items.getPosition());
		}
		requestRepaint();
	}

	/**
	 * Returns the number of items in the list.
	 * 
	 * @return the number of items in the list
	 */
	public final int size() {
		return items.size();
	}

	/**
	 * Resets the text scrolling for the current item.
	 */
	public final void updateTextScroll() {
		// The space for text is the width minus 3, the margin and scroll bar, one pixel, and the
		// icon cell. For example, width 120, no bar, an icon and row height 14 leave 101, so text
		// 150 wide gives range 49.
		final ListRow current = (ListRow) items.getCurrent();
		int a = 0;
		if (current != null) {
			Font font = getFont();
			if (font == null) {
				font = Font.getDefaultFont();
			}
			final int w = 1 + (scrollBarVisible && scrollBar.getMaxValue() > 0 ? scrollBar.getWidth() : 0);
			final int viewWidth = getWidth() - 3 - w;
			if ((markMode == 1 || markMode == 2) && current.isMarkable() || current.getIcon() != null) {
				a = font.getHeight() + itemSpacing;
			}
			if ((a = viewWidth - a - 1) > 0) {
				mainScrollRange = (current.getText() != null ? font.stringWidth(current.getText()) : 0) - a;
				int subWidth;
				if (doubleHeight && current.getSubtext() != null) {
					subWidth = font.stringWidth(current.getSubtext());
					if (current.getLabel() != null) {
						// The subtext's space also loses the label width plus 10.
						a -= font.stringWidth(current.getLabel()) + 10;
					}
				} else {
					subWidth = 0;
				}
				subScrollRange = subWidth - a;
			}
		} else {
			// A range of 0 or less leaves its marquee still, because tick needs a positive range.
			mainScrollRange = subScrollRange = -1;
		}
		subScrollPos = mainScrollPos = 0;
		subReversed = mainReversed = false;
		// The container ticks the list from now on; direction -1 takes it off again.
		final Container container = getContainer();
		if (container != null) {
			container.addWidget(this);
		}
		// Each new current row starts paused, so its text waits pauseDuration before moving.
		subPaused = mainPaused = true;
		mainScrollTime = subScrollTime = System.currentTimeMillis();
	}

	public final void setScrollSpeed(final int scrollSpeed) {
		this.scrollSpeed = scrollSpeed;
	}

	public final void setScrollInterval(final long scrollInterval) {
		this.scrollInterval = scrollInterval;
	}

	public final int getMarkMode() {
		return markMode;
	}

	public final void setMarkMode(final int mode) {
		if (mode != markMode) {
			markMode = mode;
			// Switching to mode 0 clears the marks on all markable rows.
			if (mode == 0) {
				ListRow item;
				for (final Enumeration en = items.elements(); en.hasMoreElements();) {
					item = (ListRow) en.nextElement();
					if (item != null && item.isMarkable()) {
						item.setMarked(false);
					}
				}
			}
		}
		requestRepaint();
	}

	public final Enumeration getItems() {
		return items.elements();
	}

	public final void setScrollDirection(final int scrollDirection) {
		this.scrollDirection = scrollDirection;
	}

	public final boolean hasItemAt(final int x, final int y) {
		return items.hitTest(x, y);
	}

	public final ProgressBar getScrollBar() {
		return scrollBar;
	}

	public final void setScrollBar(final ProgressBar scrollBar) {
		this.scrollBar = scrollBar;
	}

	protected final void reset() {
		items.setPosition(0);
		super.reset();
	}

	public final int indexOf(final ListRow item) {
		return items.indexOf(item);
	}

	/**
	 * Selects the visible row whose bounds strictly contain the point; those bounds come from the
	 * last paint.
	 */
	public final void pointerPressed(final int x, final int y) {
		pressPoint = new int[] { x, y };
		Widget widget;
		for (int end = topIndex + visibleCount, i = topIndex; i < end; ++i) {
			if ((widget = getItem(i)) != null
					&& x > widget.getX() && x < widget.getX() + widget.getWidth()
					&& y > widget.getY() && y < widget.getY() + widget.getHeight()) {
				setCurrentIndex(i);
				requestRepaint();
				break;
			}
		}
		super.pointerPressed(x, y);
	}

	public final void pointerDragged(final int x, final int y) {
		// A mostly vertical drag of more than 10 pixels pages once per press, with dragging down
		// calling pageDown; other drags select the row under the pointer.
		if (pressPoint != null && Math.abs(pressPoint[0] - x) < 10) {
			if (y - pressPoint[1] > 10) {
				pageDown();
			} else if (pressPoint[1] - y > 10) {
				pageUp();
			}
			pressPoint = null;
		} else {
			Widget widget;
			for (int end = topIndex + visibleCount, i = topIndex; i < end; ++i) {
				if ((widget = getItem(i)) != null && x > widget.getX() && x < widget.getX() + widget.getWidth()
						&& y > widget.getY() && y < widget.getY() + widget.getHeight()) {
					setCurrentIndex(i);
					requestRepaint();
					break;
				}
			}
		}
		super.pointerDragged(x, y);
	}

	public final void pointerReleased(final int x, final int y) {
		Widget widget;
		// A release is handled only if no paging drag cleared the press, and only inside the
		// current row, where it acts like select key -205.
		if (pressPoint != null) {
			pressPoint = null;
			if ((widget = getCurrentItem()) != null && x > widget.getX()
					&& x < widget.getX() + widget.getWidth() && y > widget.getY()
					&& y < widget.getY() + widget.getHeight()) {
				onSelect(-205);
			}
		}
		super.pointerReleased(x, y);
	}

	/**
	 * Lets {@link Task} deliver a deferred change notification.
	 */
	static void dispatchChanged(final ItemList list, final int eventType, final int index) {
		list.notifyChanged(eventType, index);
	}

}
