/*
 * Builds, scrolls and draws a menu list on a Java ME lcdui Graphics canvas, and turns key events
 * into results. A caller runs setup, then setHeader, setItem or setItemWithOptions and the item
 * setters, then layout. After that, each frame passes keys to handleKey, calls update to advance
 * marquees and pending page scrolls and to collect any result, and calls paint. layoutMode 0 shows
 * one line per item with a moving selection; other modes wrap text into rows of a fixed pitch and
 * scroll by pages whose offsets layout stores in lineStarts. Fonts, the arrow image and the
 * animators are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
	private static Font titleFont;
	private static Font itemFont;
	private static Image arrowImage;
	/**
	 * Created once by setup and shared by every instance; update advances only this animator and
	 * animC.
	 */
	private static Animator animA;
	/**
	 * Supplies the title bar: layoutTitle adopts its height when the title fits there, and paint
	 * and drawTitle use its position and height.
	 */
	private static Animator titleBar;
	private static Animator animC;
	private static Animator animD;
	private int itemCount;
	private int[] itemTypes;
	/**
	 * Four ints per item, in the order x, y, width, height; y is measured from the top of the
	 * content area before scrolling, and x is set only when items are centered.
	 */
	private int[] itemBounds;
	private int[] itemIconWidths;
	private int[] choiceLabelWidths;
	private int[] choiceIconWidths;
	private int[] itemTextWidths;
	/**
	 * Per-item flag set by setItemFlag: 0 draws normally; 1 is skipped by selection, draws icon 2
	 * in a darker text color, and trailing items with 1 are left out of totalHeight.
	 */
	private int[] itemStates;
	/**
	 * Per-item icons indexed by state: 0 normal, 1 selected, 2 for flag 1; in layoutMode 0 every
	 * icon widens the shared icon column.
	 */
	private Image[][] itemIcons;
	private String[] itemTexts;
	/**
	 * Text of each item split into display lines by layoutRows; itemTexts is nulled once split, so
	 * later layouts reuse these lines instead of rewrapping.
	 */
	private String[][] itemLines;
	private String[][] choiceLabels;
	private String title;
	/**
	 * For modes other than 0, how many text rows an item's first icon spans; text on those rows is
	 * indented by the icon width.
	 */
	private int[] itemIconRows;
	private Image[][] choiceIcons;
	/**
	 * Current choice per item for types 4 and 5; allocated together with choiceCounts,
	 * choiceLabels and choiceIcons by setItemOptions, and null until a choice item is added after
	 * setup.
	 */
	private int[] choiceIndexes;
	private int[] choiceCounts;
	private Image titleIcon;
	private String[] titleLines;
	private int titleTextWidth;
	private int[] titleBounds;
	/**
	 * Value reported in resultBuffer[1] when an item is activated with action 1.
	 */
	private int[] itemReturnValues;
	private int titleIconWidth;
	private int titleHeight;
	public int selectedIndex;
	private int alignFlags;
	/**
	 * Two key codes that refresh shows as soft keys and handleKey matches; -1 marks an unused
	 * slot.
	 */
	private final int[] selectKeys = new int[2];
	private int contentWidth;
	public int contentTop;
	private int width;
	private int borderColor;
	private int paddingX;
	private int[][] columnRowHeights;
	private String[][][] columnLines;
	private String[][] columnTexts;
	private Image[][] columnIcons;
	private int[][] columnWidths;
	private int insetWidth;
	private int lineHeight;
	private int height;
	private int shadowColor;
	private int pageStep;
	private int fontHeight;
	public int textColor;
	private int highlightColor;
	private int dimColor;
	private int focusTextColor;
	/**
	 * 0 gives a one-line-per-item list with a selection; other values wrap text and scroll by
	 * pages, and 2 also draws a framed background.
	 */
	private int layoutMode;
	private static int timeAccum;
	private int pendingScroll;
	private int totalHeight;
	public int viewportHeight;
	private int titleAlign;
	private int titleScrollX;
	private int titleScrollDir;
	private int titleScrollSaved;
	/**
	 * Scratch state for adjustScroll; the title and the selected item each copy their own saved
	 * position, direction and timer into and out of these fields.
	 */
	private int marqueeX;
	private int marqueeDir;
	private int marqueeTimer;
	private int selScrollX;
	private int selScrollDir;
	private int selScrollSaved;
	/**
	 * Result pair {action, value} returned by update; the same array is reused, so its contents
	 * change with the next result.
	 */
	private final int[] resultBuffer = new int[2];
	private int scrollOffset;
	private int scrollIndex;
	/**
	 * Scroll offsets at which each page begins, built by layout for modes other than 0 and stepped
	 * through by update.
	 */
	private int[] lineStarts;
	private int upArrowX;
	private int upArrowY;
	private int downArrowY;
	private int itemsPerPage;
	private Font currentFont;
	private boolean hasTitle;
	private boolean hasFooter;
	/**
	 * Per table item, one entry per column: -1 sizes the column to its widest cell, and any other
	 * value is a percentage of the width left over.
	 */
	private int[][] columnPercents;
	public static boolean hidden = false;
	/**
	 * Indexed by key code; a positive value makes that key return {1, value} from handleKey. Key
	 * codes of 40 or more fall outside the array.
	 */
	private int[] itemCodes = new int[40];
	/**
	 * Set when handleKey stores a result; further keys are ignored until update hands the result
	 * out and clears this flag.
	 */
	private boolean hasResult;
	public static MenuOption[] optionList;
	public boolean isActive;
	private boolean titleFits = true;
	static {
		titleFont = Font.getFont(0, 1, 16);
		itemFont = Font.getFont(0, 0, 8);
		animA = null;
		titleBar = null;
		animC = null;
		animD = null;
		optionList = null;
	}
	/**
	 * Prepares the instance for count items. It loads the shared resources on first use, clears
	 * any previous items, resets selection, scroll and colors, and allocates the per-item arrays.
	 * It must run before the item setters and layout, which index the arrays made here.
	 */
	public final void setup(int type, int count, int align){
		if (arrowImage == null) {
			arrowImage = Assets.loadImage(65599);
		}
		if (animA == null) {
			animA = new Animator(Assets.openLoader(-1, true));
		}
		if (animC == null) {
			animC = new Animator(Assets.openLoader(-1, true));
		}
		if (titleBar == null) {
			titleBar = new Animator(Assets.openLoader(-1, true));
		}
		if (animD == null) {
			animD = new Animator(Assets.openLoader(-1, true));
		}
		// Runs against the previous itemCount and arrays, before they are replaced below, so the
		// old items are released first.
		clearAll();
		// Forces setItemOptions to allocate fresh choice arrays sized to the new count.
		choiceIndexes = null;
		layoutMode = type;
		selectedIndex = 0;
		scrollOffset = 0;
		pendingScroll = 0;
		alignFlags = align;
		isActive = true;
		titleAlign = 0x1;
		borderColor = 0x16795;
		shadowColor = 0x5cb774;
		highlightColor = 0xffff00;
		dimColor = 0x187b8d;
		focusTextColor = 0xffffff;
		if (type == 1) {
			textColor = 0;
		} else {
			textColor = 0xffffff;
		}
		itemTypes = new int[count];
		// -1 marks an empty slot: setItem clears an occupied slot before reusing it, and
		// isSelectable rejects an empty one.
		for(int i=0;i<count;i++){
			itemTypes[i]=-1;
		}
		itemTexts = new String[count];
		itemLines = new String[count][];
		itemReturnValues = new int[count];
		itemStates = new int[count];
		itemIcons = new Image[count][];
		itemCount = count;
		titleScrollDir = 1;
		hasTitle = false;
		selScrollDir = 1;
		selectKeys[0] = selectKeys[1] = -1;

		// Item text is measured with this font, and its height sets the row pitch fontHeight + 4.
		setFont(itemFont);
	}
	/**
	 * index picks slot 0 or 1. handleKey makes slot 0 cycle choices and confirm, and slot 1 report
	 * itemCodes or the key itself.
	 */
	public final void setKeyCode(int key, int index){
		selectKeys[index]=key;
	}
	public final void setHeader(String text, Image icon) {
		hasTitle = true;
		title = text;
		titleIcon = icon;
		titleAlign = 0x1;
	}
	/**
	 * Text and icons are only measured at layout, so the list must be laid out again after
	 * changes; code is the value handed back when the item is activated.
	 */
	public final void setItem(int index, int type, String text, Image[] icons, int code) {
		if (itemTypes[index] != -1) {
			clearItem(index);
		}
		itemTypes[index] = type;
		itemReturnValues[index] = code;
		itemIcons[index] = icons;
		itemTexts[index] = text;
	}
	/**
	 * The item gets type 5 with selected as its return value and starts on choice 0; the choice
	 * count is the longer of the two arrays, e.g. three labels and no icons give 3.
	 */
	public final void setItemWithOptions(int index, String label, Image[] icons, String[] choices, Image[] choiceIcons,
			int selected) {
		int count = Math.max((choices != null ? choices.length : 0),
				(choiceIcons != null ? choiceIcons.length : 0));
		setItem(index, 5, label, icons, selected);
		setItemOptions(index, choices, choiceIcons, 0, count);
	}
	/**
	 * If the removed item held the selection, the selection moves to the next selectable item,
	 * falling back to the previous one, or to -1 when there is none.
	 */
	private void clearItem(int index) {
		int type;
		if (((type = itemTypes[index]) != -1) && (selectedIndex == index)) {
			if ((selectedIndex = nextSelectable(index)) == -1) {
				selectedIndex = prevSelectable(index);
			}
		}
		if (itemIcons != null) {
			itemIcons[index] = null;
		}
		if (choiceIcons != null) {
			choiceIcons[index] = null;
		}
		itemLines[index] = null;
		itemTypes[index] = -1;
	}
	/**
	 * Computes title and item geometry for the given size, resets scrolling, and reselects the
	 * first selectable item at or after the current one. For modes other than 0 it also fills
	 * lineStarts with page offsets.
	 */
	public final void layout(int width, int height) {
		this.width = width;
		this.height = height;
		paddingX = 4;
		contentWidth = width - (paddingX << 1);
		layoutTitle();
		layoutItems();
		itemsPerPage = viewportHeight / lineHeight;
		// Searching from selectedIndex - 1 makes the current item the first candidate: index 0
		// gives nextSelectable(-1), whose first try is item 0.
		selectedIndex=nextSelectable(Math.max(selectedIndex-1,-1));
		scrollOffset = 0;
		scrollIndex = 0;
		if (selectedIndex != -1) {
			setSelected(selectedIndex);
		}
		if (layoutMode != 0) {
			// collect the scroll offsets at which each page starts
			int offset=0,next;
			Vector offsets = new Vector();
			// Each pass records a page start, then finds the first item that reaches the page end
			// next = offset + pageStep, and may move that page end up so the item breaks at a
			// better place.
			for(int i=0;offset<totalHeight;){
				offsets.addElement(new Integer(offset));
				next=offset+pageStep;
				// Skips items that end before the page end; i keeps its value across pages, since
				// pages only move forward.
				while(i<itemCount&&itemBounds[i*4+1]+itemBounds[i*4+3]<next)
					i++;
				if(i==itemCount){
					break;
				}
				int top=itemBounds[i*4+1];
				int type;
				// A table breaks at a row boundary: walk up from its bottom one row at a time
				// until the remaining part ends at or above the page end.
				if((type=itemTypes[i])==6){
					int bottom=top+itemBounds[i*4+3];
					int j;
					j=columnRowHeights[i].length-1;
					do{
						bottom-=columnRowHeights[i][j];
						if(bottom<=next){
							next=bottom;
							break;
						}
					}while(j-- >= 0);
				}else if((type==1)&&((next-top)/(fontHeight+4))<itemIconRows[i]){
					next=top;
				}
				// When the break would not move past offset, as for an icon item that starts the
				// page, the page advances by a full pageStep so offset still grows.
				if(next<=offset){
					offset+=pageStep;
				}else{
					offset=next;
				}
			}
			lineStarts=new int[offsets.size()];
			for(int i=0;i<lineStarts.length;i++){
				lineStarts[i]=((Integer)offsets.elementAt(i)).intValue();
			}
			return;
		}
	}
	/**
	 * Measures the title. Height is the larger of the title font and the icon plus 2, raised to
	 * the title bar animator's height when it fits there. The text box is the widest line capped
	 * at the room beside the icon, plus 4, and it is centered when titleAlign bit 0 is set.
	 * Example: width 176, an icon 16 wide and text 200 wide give 20 + min(200, 152) + 4 = 176.
	 */
	private void layoutTitle() {
		if (hasTitle) {
			int iconW = 0, iconH = 0, textW = 0;
			if (titleIcon != null) {
				iconW = titleIcon.getWidth() + 4;
				iconH = titleIcon.getHeight();
			}
			titleIconWidth = iconW;
			titleHeight = Math.max(titleFont.getHeight(), iconH) + 2;
			titleFits = true;
			if ((titleBar != null) && (titleHeight <= titleBar.getHeight())) {
				titleHeight = titleBar.getHeight();
			}else {
				// paint then draws a gradient bar with a black underline instead of the animator.
				titleFits = false;
			}
			int titleWidth = width;
			textW = iconW;
			if (title != null) {
				titleLines = new String[]{title};
			}
			if (titleLines != null) {
				int max = 0;
				for (int i = 0; i < titleLines.length; i++) {
					String line = titleLines[i];
					max = Math.max(max, titleFont.stringWidth(line));
				}
				titleTextWidth = Math.min(max, titleWidth - textW - 4) + 4;
				textW += titleTextWidth;
				// The text now lives in titleLines; clearing title stops a later layout from
				// rebuilding it, so setHeader is needed to change it.
				title = null;
			}
			int offset = 0;
			if ((titleAlign & 0x1) != 0) {
				offset = (width - textW) >> 1;
			}
			titleBounds = new int[]{offset, 0, textW, titleHeight};
		} else {
			titleHeight = 0;
		}
		return;
	}
	/**
	 * Measures every item, then sizes the viewport below the title. The viewport is first sized
	 * without scroll arrows. If the content overflows, or if the arrow-reduced space still holds
	 * at least three rows, a second pass reserves arrow space, places the arrows and recomputes
	 * item positions. The second pass always ends the loop.
	 */
	private void layoutItems() {
		// The arrow image holds the up arrow in its top half and the down arrow in its bottom
		// half, so each arrow takes half its height plus 2.
		int arrowH = (arrowImage.getHeight() >> 1) + 2;
		int iconW = 0, iconH = 0;
		boolean hasChoice=false;
		for (int i = 0; i < itemCount; i++) {
			hasChoice |= (itemTypes[i] == 4) | (itemTypes[i] == 5);
		}
		// In layoutMode 0 all items share one icon column as wide as the widest icon plus 4, and
		// rows as tall as the tallest item or choice icon plus 2.
		if (layoutMode == 0) {
			Image[] icons;
			for (int i = 0; i < itemCount; i++) {
				if ((icons = itemIcons[i]) != null) {
					for (int j = 0; j < icons.length; j++) {
						if (icons[j] != null) {
							iconW = Math.max(iconW, icons[j].getWidth() + 4);
							iconH = Math.max(iconH, icons[j].getHeight() + 2);
						}
					}
				}
				if (itemTypes[i] == 5 && (icons = choiceIcons[i]) != null) {
					for (int j = 0; j < icons.length; j++) {
						if (icons[j] != null) {
							iconH = Math.max(iconH, icons[j].getHeight() + 2);
						}
					}
				}
			}
		}
		itemBounds = new int[(itemCount << 2)];
		itemIconWidths = new int[itemCount];
		itemTextWidths = new int[itemCount];
		if (layoutMode != 0) {
			itemIconRows = new int[itemCount];
		}
		if (hasChoice) {
			choiceIconWidths = new int[itemCount];
			choiceLabelWidths = new int[itemCount];
		}
		// Row height for mode 0, and the unit setSelected scrolls by; for other modes iconH stays
		// 0, so this is fontHeight + 2.
		lineHeight = Math.max(iconH, fontHeight + 2);
		layoutRows(iconW, iconH);
		int yOffset=0;
		if (!hasTitle) {
			// Without a title the items start 8 pixels lower.
			yOffset += 8;
		}
		// alignFlags bit 0 centers each item horizontally within the content width.
		if ((alignFlags & 0x1) != 0) {
			for (int i = 0; i < itemCount; i++) {
				itemBounds[(i << 2)] = (contentWidth - itemBounds[(i << 2) + 2]) >> 1;
			}
		}
		if (hasFooter) {
			contentTop = titleHeight + yOffset + 2 + itemFont.getHeight();
		} else {
			contentTop = titleHeight + yOffset;
		}
		// Viewport height is limited both by the list's own height less an 8-pixel margin and by
		// the screen height above the soft key bar.
		int magicVal1 = Math.min((height - contentTop - 8), (Assets.getScreenHeight() - contentTop - Assets.getSoftkeyHeight()));
		// leaves room for the scroll arrows
		int magicVal2 = Math.min((height - contentTop - 8 - arrowH), (Assets.getScreenHeight() - contentTop - Assets.getSoftkeyHeight())) - arrowH;
		int add = magicVal1 - insetWidth;
		int add2 = magicVal2 - insetWidth;
		if (hasFooter) {
			add -= (2 + itemFont.getHeight());
			add2 -= (2 + itemFont.getHeight());
		}
		boolean needArrow=false;
		do {
			if (hasFooter) {
				contentTop = titleHeight + yOffset + 2 + itemFont.getHeight();
			} else {
				contentTop=titleHeight+yOffset;
			}
			if(needArrow){
				contentTop+=arrowH;
				viewportHeight=add2;
				upArrowX=paddingX+((contentWidth-arrowImage.getWidth())>>1);
				upArrowY=contentTop-(arrowImage.getHeight()>>1)-1;
				downArrowY=(contentTop+viewportHeight+1);
			}else{
				viewportHeight=add;
			}
			if (layoutMode != 0) {
				contentTop += 1;
				viewportHeight -= 2;
			}
			if (layoutMode != 0) {
				// The page step is the whole rows of fontHeight + 4 that fit the viewport, e.g. a
				// viewport of 100 and a pitch of 16 give 6 rows, 96.
				pageStep = ((viewportHeight) / (fontHeight + 4)) * (fontHeight + 4);
			}
			int prevBound=0;
			for(int i=0;i<itemCount;i++){
				// Stacks items top to bottom. In modes other than 0 each next start is rounded up
				// to the row pitch, e.g. pitch 16 turns an end of 20 into 32, which keeps rows
				// aligned with pageStep.
				itemBounds[(i*4)+1]=prevBound;
				prevBound+=itemBounds[(i*4)+3];
				if((layoutMode!=0)&&(prevBound!=0)){
					prevBound=(((prevBound-1)/(fontHeight+4))+1)*(fontHeight+4);
				}
			}
			if(itemCount>0){
				int last;
				// totalHeight ends at the last item whose state is not 1, so trailing items with
				// state 1 do not count toward scrolling, and a list of them only has none.
				for(last=itemCount-1;last>=0;last--){
					if(itemStates[last]!=1)
						break;
				}
				totalHeight=last<0?0:itemBounds[(last*4)+1]+itemBounds[(last*4)+3];
			}
			if(needArrow){
				needArrow=false;
			}else if(totalHeight>viewportHeight){
				needArrow=true;
			}else if((layoutMode==0)&&((add2/lineHeight)>=3)){
				needArrow=true;
			}else if((layoutMode!=0)&&((add2/(fontHeight+4))>=3)){
				needArrow=true;
			}
		}while(needArrow);
		return;
	}
	/**
	 * Lays out a table item whose cells are stored row by row in columnTexts or columnIcons.
	 * Columns marked -1 take their widest cell, percentage columns share the width left, and the
	 * last column takes any remainder; cells in percentage columns are wrapped to their column
	 * width. Each row is as tall as its tallest cell plus 4, rounded up to the row pitch, and the
	 * item's height is the sum of its rows.
	 */
	private void layoutColumns(int index) {
		int paddingHorizontal = 4;
		int contentWidthWithoutPadding = contentWidth - paddingHorizontal;
		int totalColumnWidth = 0;
		int[] columnWidthPercentages = columnPercents[index];
		int columnCount = columnWidthPercentages.length;
		int itemCount = 0;
		if (columnTexts[index] != null) {
			itemCount = columnTexts[index].length;
		} else if (columnIcons[index] != null) {
			itemCount = columnIcons[index].length;
		}
		// Cells beyond the last full row are dropped by the integer division.
		int rowCount = itemCount / columnCount;
		int[] columnWidths = new int[columnCount];
		int[] rowHeights = new int[rowCount];
		String[][] columnLines = new String[itemCount][];
		this.columnWidths[index] = columnWidths;
		columnRowHeights[index] = rowHeights;
		this.columnLines[index] = columnLines;
		int availableWidth = contentWidthWithoutPadding;

		// First pass: calculate widths for columns sized to their content (marked -1)
		for (int i = 0; i < columnCount; i++) {
			if (columnWidthPercentages[i] == -1) {
				int maxWidth = 0;
				for (int j = i; j < itemCount; j += columnCount) {
					if (columnTexts[index] != null && columnTexts[index][j] != null) {
						String text = columnTexts[index][j];
						maxWidth = Math.max(maxWidth, currentFont.stringWidth(text));
						columnLines[j] = new String[]{text};
					}
					if (columnIcons[index] != null && columnIcons[index][j] != null) {
						maxWidth = Math.max(maxWidth, columnIcons[index][j].getWidth());
					}

				}
				maxWidth += 0;
				columnWidths[i] = maxWidth;
				availableWidth -= maxWidth;
			}
		}

		// Second pass: calculate widths for percentage-based columns
		for (int i = 0; i < columnCount; i++) {
			if (columnWidthPercentages[i] != -1) {
				// Example: a usable width of 164 and a -1 column of 40 leave 124, so two 50%
				// columns get 62 each.
				columnWidths[i] = (availableWidth * columnWidthPercentages[i]) / 100;
			}
		}

		// Adjust the last column to account for any remaining width
		int remainingWidth = contentWidthWithoutPadding;
		for (int i = 0; i < columnCount; i++) {
			remainingWidth -= columnWidths[i];
		}
		// Absorbs rounding, e.g. three 33% columns of a usable 120 get 39 each, and the last gets
		// 3 more.
		columnWidths[columnCount - 1] += remainingWidth;

		// Process text and calculate row heights
		int j = 0;// current cell index
		for (int i = 0; i < rowCount; i++) {
			int maxHeightInRow = 0;
			int k;

			for (k = 0; k < columnCount; k++) {
				if (columnWidthPercentages[k] != -1) {
					int columnWidthWithoutPadding = columnWidths[k];
					if (columnTexts[index] != null && columnTexts[index][j] != null) {
						String text = columnTexts[index][j];
						String[] wrappedText = wrapText(text, currentFont, columnWidthWithoutPadding);
						columnLines[j] = wrappedText;
					}
				}

				if (columnIcons[index] != null && columnIcons[index][j] != null) {
					maxHeightInRow = Math.max(maxHeightInRow, columnIcons[index][j].getHeight());
				} else if (columnTexts[index] != null && columnTexts[index][j] != null) {
					maxHeightInRow = Math.max(maxHeightInRow, columnLines[j].length * fontHeight);
				}
				j++;
			}

			maxHeightInRow += 4;
			// Example: pitch 16 and a two-line cell with fontHeight 12 give 24 + 4 = 28, rounded
			// up to 32.
			int columnRowHeight = ((maxHeightInRow - 1) / (fontHeight + 4) + 1) * (fontHeight + 4);
			columnRowHeights[index][i] = columnRowHeight;
			// Accumulates the row heights; the total becomes the item height below.
			totalColumnWidth += columnRowHeight;
		}

		// A table always spans the full content width.
		itemBounds[(index << 2) + 2] = contentWidthWithoutPadding + paddingHorizontal;
		itemBounds[(index << 2) + 3] = totalColumnWidth;
	}
	/**
	 * Sizes every non-table item. In mode 0 the icon column and row height are shared, text stays
	 * on one line and the height becomes lineHeight. In other modes the item's first icon sits
	 * beside the first rows of wrapped text, and the height is the number of lines times the
	 * pitch. Choice items reserve room on the right for the widest choice icon and label, and
	 * stretch to the full content width.
	 */
	private void layoutRows(int iconW, int iconH) {
		for (int i = 0; i < itemCount; i++) {
			if (itemTypes[i] == 6) {
				layoutColumns(i);
			} else {
				int iconWidth = 0;
				int iconHeight = 0;
				if (layoutMode == 0) {
					iconWidth = iconW;
					iconHeight = iconH;
				} else if (itemIcons[i] != null) {
					// Only the first icon is measured, so it sets the size for every state.
					iconWidth = itemIcons[i][0].getWidth() + 4;
					iconHeight = itemIcons[i][0].getHeight();
				}
				itemIconWidths[i] = iconWidth;
				int totalWidth = 0;
				int totalHeight = iconHeight;
				if (itemTypes[i] == 5) {
					int maxChoiceIconWidth = 0;
					Image[] choiceIcons;
					if ((choiceIcons = this.choiceIcons[i]) != null) {
						for (int j = 0; j < choiceIcons.length; j++) {
							if (choiceIcons[j] != null) {
								maxChoiceIconWidth = Math.max(maxChoiceIconWidth, choiceIcons[j].getWidth() + 4);
							}
						}
					}
					choiceIconWidths[i] = maxChoiceIconWidth;
					int maxChoiceWidth = 0;
					if (choiceLabels[i] != null) {
						for (int j = 0; j < choiceLabels[i].length; j++) {
							String choiceLabel;
							if ((choiceLabel = choiceLabels[i][j]) != null) {
								maxChoiceWidth = Math.max(maxChoiceWidth, currentFont.stringWidth(choiceLabel));
							}
						}
						maxChoiceWidth += 4;
					}
					choiceLabelWidths[i] = maxChoiceWidth;
					totalWidth = totalWidth + (maxChoiceIconWidth + maxChoiceWidth);
				}
				int additionalWidth = 0;
				int numAdditionalRows = 0;
				// Turns the icon height into whole pitch rows, e.g. a 20-pixel icon with pitch 16
				// spans 2 rows.
				if (layoutMode != 0) {
					if (itemIcons[i] != null) {
						additionalWidth = itemIcons[i][0].getWidth() + 4;
						numAdditionalRows = itemIcons[i][0].getHeight();
						numAdditionalRows = ((numAdditionalRows - 1) / (fontHeight + 4)) + 1;
					}
					itemIconRows[i] = numAdditionalRows;
				}
				if (layoutMode == 0) {
					totalWidth += iconWidth;
				}
				String[] itemTextLines = itemLines[i];
				if (itemTexts[i] != null) {
					// Mode 0 never wraps; longer text scrolls as a marquee when selected.
					if (layoutMode == 0) {
						itemTextLines = new String[]{itemTexts[i]};
					} else {
						int availableWidth = contentWidth - 4 - totalWidth;
						itemTextLines = wrapText(itemTexts[i], currentFont, availableWidth, additionalWidth,
								numAdditionalRows);
					}
				}
				if (itemTextLines != null) {
					int maxLineWidth = 0;
					for (int j = 0; j < itemTextLines.length; j++) {
						String line = itemTextLines[j];
						int lineWidth = currentFont.stringWidth(line);
						if (j < numAdditionalRows) {
							lineWidth += additionalWidth;
						}
						maxLineWidth = Math.max(maxLineWidth, lineWidth);
					}
					// The text box is the widest line, counting the icon indent, capped at the
					// space left, plus 4.
					int availableSpace = Math.min((contentWidth - totalWidth - 4), maxLineWidth);
					itemTextWidths[i] = availableSpace + 4;
					totalWidth = totalWidth + itemTextWidths[i];
					int lineHeight;
					if (i == -2 || layoutMode == 0) {
						lineHeight = fontHeight + 2;
					} else {
						// e.g. 3 lines with fontHeight 12 give 3 * 4 + 12 * 3 = 48.
						lineHeight = (itemTextLines.length * 4) + (fontHeight * itemTextLines.length);
					}
					totalHeight = Math.max(totalHeight, lineHeight);
					// Drops the source text so relayout keeps these lines; new text needs setItem.
					itemTexts[i] = null;
					itemLines[i] = itemTextLines;
				} else if (itemIcons[i] == null) {
					// An item with neither text nor icons takes no height, even though mode 0
					// preset the shared icon height.
					totalHeight = 0;
				}
				if (layoutMode != 0 && (itemTextLines == null)) {
					totalWidth += iconWidth;
				}
				if ((itemTypes[i] == 5) || (itemTypes[i] == 4)) {
					totalWidth = contentWidth;
				}
				// lineHeight here is the field, so every non-empty mode-0 item gets the same row
				// height.
				if ((layoutMode == 0) && totalHeight > 0) {
					totalHeight = lineHeight;
				}
				itemBounds[(i << 2) + 2] = totalWidth;
				itemBounds[(i << 2) + 3] = totalHeight;
			}
		}
		return;
	}
	/**
	 * A white border switches the highlight and title gradient colors to a lighter set; other
	 * borders keep the colors setup chose.
	 */
	public final void setColors(int borderClr, int shadowClr) {
		this.borderColor = borderClr;
		this.shadowColor = shadowClr;
		if (this.borderColor == 0xffffff) {
			highlightColor = 0x90c0d6;
			dimColor = 0xffffff;
			focusTextColor = 0xffffff;
		}
	}
	/**
	 * Resets the key display through Assets and shows the configured soft keys again; in paged
	 * modes it also returns to the first page.
	 */
	public final void refresh() {
		Assets.clearKeys();
		if (selectKeys[0] != -1) {
			Assets.showSoftKey(selectKeys[0], 0);
		}
		if (selectKeys[1] != -1) {
			Assets.showSoftKey(selectKeys[1], 0);
		}
		if (layoutMode != 0) {
			scrollOffset = 0;
			scrollIndex = 0;
		}
	}
	/**
	 * Clears every item slot and the title lines and icon; the title text itself is kept.
	 */
	private void clearAll() {
		if (itemTypes != null) {
			for (int i = 0; i < itemCount; i++) {
				clearItem(i);
			}
		}
		titleLines = null;
		titleIcon = null;
	}
	private void setFont(Font font) {
		currentFont = font;
		fontHeight = font.getHeight();
	}
	public static void setItemFont(Font font) {
		itemFont = font;
	}
	public static void setTitleFont(Font font) {
		titleFont = font;
	}
	/**
	 * Advances two shared animators, applies one pending page scroll, and moves the title and
	 * selection marquees. It returns the result pair once if handleKey stored one, and null
	 * otherwise.
	 */
	public final int[] update(int deltaTime) {
		if (animA != null) {
			animA.update(deltaTime);
		}
		if (animC != null) {
			animC.update(deltaTime);
		}
		timeAccum += deltaTime;
		// Pages move only when content overflows: 2 goes back one page and 1 goes forward, clamped
		// to the ends of lineStarts.
		if ((pendingScroll != 0) && (totalHeight > viewportHeight)) {
			if (pendingScroll == 2) {
				scrollIndex = Math.max(0, scrollIndex - 1);
			} else if (pendingScroll == 1) {
				scrollIndex = Math.min((lineStarts.length - 1), scrollIndex + 1);
			}
			scrollOffset = lineStarts[scrollIndex];
			pendingScroll = 0;
		}
		if (hasTitle && (titleLines != null)) {
			adjustTitleScroll(deltaTime);
		}
		for (int i = 0; i < itemCount; i++) {
			adjustItemScroll(i, deltaTime);
		}
		if (!hasResult) {
			return null;
		}
		hasResult = false;
		return resultBuffer;
	}
	/**
	 * Draws the background, title, visible items and scroll arrows at the given offset, then
	 * restores the caller's clip. Mode 0 draws only items that lie wholly inside the viewport;
	 * other modes draw any item that overlaps it and let drawItem clip it at the page end.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(0, offsetY, Assets.getScreenWidth(), height);
		int titleFrameX = offsetX;
		int titleFrameY = offsetY;
		int titleFrameW = width;
		int titleFrameH = height;
		// Mode 2 gets a bordered frame; the others get a vertical gradient from borderColor to
		// shadowColor in 4-pixel bands.
		if (layoutMode == 2) {
			drawFrame(g, titleFrameX, titleFrameY, titleFrameW, titleFrameH, false, false);
		} else {
			fillGradient(g, titleFrameX, titleFrameY, titleFrameW, titleFrameH, borderColor, shadowColor, 4);
		}
		if (hasTitle) {
			if (!hidden) {
				if (isActive) {
					if (titleLines != null) {
						// The animator bar is used only when the title fits its height; otherwise
						// a gradient spans the screen width, underlined in black.
						if ((titleBar != null) && titleFits) {
							titleBar.draw(g, titleBar.getX(), titleBar.getY());
						} else {
							fillGradient(g, 0, offsetY, Assets.getScreenWidth(), titleHeight, dimColor,
										focusTextColor, 2);
							if (!titleFits) {
								g.setColor(0);
								g.fillRect(0,offsetY+titleHeight-1,(Assets.getScreenWidth()),1);
							}
						}
					}
				} else {
					fillGradient(g, titleFrameX, offsetY, titleFrameW, titleHeight, dimColor, focusTextColor, 2);
				}
			} else if (!hidden) {
				fillGradient(g, titleFrameX, offsetY, titleFrameW, titleHeight, dimColor, focusTextColor, 2);
			}
			int titleBarX = titleFrameX + titleBounds[0];
			drawTitle(g, titleBarX, titleBounds[3]);
		}
		// alignFlags bit 1 centers short content vertically in the viewport.
		if ((alignFlags & 0x2) != 0 && totalHeight < viewportHeight) {
			offsetY += (viewportHeight - totalHeight) >> 1;
		}
		int x;
		int y;
		if (layoutMode == 0) {
			for (int i = 0; i < itemCount; i++) {
				x = (paddingX) + itemBounds[(i << 2) + 0];
				if (layoutMode != 2) {
					if(DCValley3D.screenId==3){
						y=itemBounds[(i<<2)+1]-scrollOffset+0;
					}else{
						y=itemBounds[(i<<2)+1]-scrollOffset;
					}
				} else {
					y = itemBounds[(i * 4) + 1] - scrollOffset;
				}
				int itemWidth = itemBounds[(i * 4) + 2];
				int itemHeight = itemBounds[(i * 4) + 3] - 2;
				// In this mode, items crossing the viewport edge are skipped rather than clipped.
				if ((y < 0) || (y + itemHeight > viewportHeight)) {
					continue;
				}
				x += offsetX;
				y += (offsetY + contentTop);
				g.setClip((offsetX + paddingX), (offsetY + contentTop), contentWidth, viewportHeight);
				drawItem(g, i, x, y, itemWidth, itemHeight);
			}
		} else {
			for (int i = 0; i < itemCount; i++) {
				x = (paddingX) + itemBounds[(i * 4) + 0];
				y = (contentTop + itemBounds[(i * 4) + 1]) - scrollOffset;
				int itemWidth = itemBounds[(i * 4) + 2];
				int itemHeight = itemBounds[(i * 4) + 3] - 1;
				if ((y + itemHeight < contentTop) || (y >= (contentTop + viewportHeight))) {
					continue;
				}
				g.setClip((offsetX + paddingX), (offsetY + contentTop), contentWidth, (viewportHeight));
				x += offsetX;
				y += offsetY;
				drawItem(g, i, x, y, itemWidth, itemHeight);
			}
		}
		if (canScrollUp()) {
			x = offsetX + upArrowX;
			y = offsetY + upArrowY;
			// The clip keeps only the top half of the arrow image, the up arrow.
			g.setClip(x, y, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
			g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (canScrollDown()) {
			x = offsetX + upArrowX;
			y = offsetY + downArrowY;
			g.setClip(x, y, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
			// Drawing half a height higher brings the bottom half, the down arrow, under the clip.
			g.drawImage(arrowImage, x, (y - (arrowImage.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	private boolean canScrollUp() {
		return (totalHeight > viewportHeight) && (scrollOffset > 0);
	}
	private boolean canScrollDown() {
		return (totalHeight > viewportHeight) && ((scrollOffset + viewportHeight) < totalHeight);
	}
	/**
	 * Selection and drawing see the new flag at once; totalHeight changes only at the next layout.
	 */
	public final void setItemFlag(int index, int flag){
		itemStates[index]=flag;
	}
	/**
	 * Needs the choice arrays made by setItemWithOptions; without them choiceIndexes is null and
	 * this throws.
	 */
	public final void setItemState(int index, int state){
		choiceIndexes[index]=state;
	}
	public final int getItemState(int index){
		return choiceIndexes[index];
	}
	/**
	 * A value above 0 makes key code index produce {1, value}; index must be below 40.
	 */
	public final void setItemCode(int index, int value){
		itemCodes[index]=value;
	}
	/**
	 * Uses the last width and height; item and title text are not rewrapped, because layout
	 * cleared their sources.
	 */
	public final void relayout() {
		layout(this.width, this.height);
	}
	public static void clearScreen(Graphics g) {
		g.setColor(5, 67, 75);
		g.fillRect(0, 0, Assets.getScreenWidth(), (Assets.getScreenHeight()));
		return;
	}
	/**
	 * The second setClip replaces the first, so unless hidden is set the clip ends up covering the
	 * list's width and height from the origin; x, y, w, h and isSelected do not change that
	 * result.
	 */
	private void restrictClip(Graphics g, int x, int y, int w, int h, boolean isSelected) {
		if (!hidden) {
			g.setClip(x, y, w, h);
			g.setClip(0, 0, width, height);
		}
		return;
	}
	/**
	 * Draws a panel: a 1-pixel black drop shadow, a fill, a black outline and two inner outlines
	 * whose colors come from state2, then state1, then a default set. Unless panelOverGame is set,
	 * L-shaped marks 7 pixels long sit 3 pixels inside each corner. The clip is first opened to
	 * the whole screen and left that way.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean state1, boolean state2) {
		g.setClip(0, 0, Assets.getScreenWidth(), (Assets.getScreenHeight()));
		int borderColor = 0xffffff;
		int midColor;
		int shadowColor;
		if (state2) {
			shadowColor = 0xffe84c;
			midColor = 0xf78b00;
			borderColor = 0xffe84c;
		} else if (state1) {
			shadowColor = 0xffa284;
			midColor = 0xc55734;
		} else {
			shadowColor = 0xa6ffff;
			midColor = 0x41899e;
		}
		g.setColor(0);
		g.fillRect(x + 1, y + 1, w, h);
		g.setColor(borderColor);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(shadowColor);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(midColor);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		if (!DCValley3D.panelOverGame) {
			final int frameLength = 7;
			final int frameOffset = 3;
			g.setColor(midColor);
			g.fillRect((x + frameOffset), (y + frameOffset), frameLength, 1);
			g.fillRect((x + frameOffset), (y + frameOffset), 1, frameLength);
			g.fillRect((x + w - frameOffset - frameLength), (y + frameOffset), frameLength, 1);
			g.fillRect((x + w - frameOffset - 1), (y + frameOffset), 1, frameLength);
			g.fillRect((x + frameOffset), (y + h - frameOffset - 1), frameLength, 1);
			g.fillRect((x + frameOffset), (y + h - frameOffset - frameLength), 1, frameLength);
			g.fillRect((x + w - frameOffset - frameLength), (y + h - frameOffset - 1), frameLength, 1);
			g.fillRect((x + w - frameOffset - 1), (y + h - frameOffset - frameLength), 1, frameLength);
		}
		return;
	}
	/**
	 * Fills a vertical gradient in bands step pixels tall; each band takes the color of its top
	 * row, interpolated over h - 1. Example: h 10 and step 4 give bands at rows 0, 4 and 8, the
	 * last only 2 tall, with row 8 at 8/9 of the way to color2. Equal colors get a plain fill.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step) {
		if (color1 != color2) {
			int r1 = (color1 & 0xff0000) >> 16;
			int g1 = (color1 & 0xff00) >> 8;
			int b1 = color1 & 0xff;
			int r2 = (color2 & 0xff0000) >> 16;
			int g2 = (color2 & 0xff00) >> 8;
			int b2 = color2 & 0xff;
			int rDiff = r2 - r1;
			int gDiff = g2 - g1;
			int bDiff = b2 - b1;
			for (int i = 0; i < h; i += step) {
				// Shortens the last band so it ends at h.
				if ((i + step) > h) {
					step = h - i;
				}
				g.setColor(r1 + (((i) * rDiff) / (h - 1)), g1 + (((i) * gDiff) / (h - 1)), b1 + (((i) * bDiff) / (h - 1)));
				g.fillRect(x, y + i, w, step);
			}
		} else {
			g.setColor(color1);
			g.fillRect(x, y, w, h);
		}
	}
	/**
	 * Splits text into lines that fit maxWidth, with the first extraRows lines narrowed by indent.
	 * Text is cut into segments at each backslash-n marker. Within a segment each line is filled
	 * one character at a time, then broken at its last space, which is dropped; failing that, just
	 * after its last '.' or '/'; failing that, before the overflowing character. Example with
	 * 6-pixel characters and maxWidth 40: one two reaches 42 on its last letter, so it breaks into
	 * one and two.
	 */
	private static String[] wrapText(String text, Font font, int maxWidth, int indent, int extraRows) {
		// Empty text still yields one empty line, so lines[0] exists for callers.
		if (text.length() == 0) {
			return new String[]{text};
		}
		char[] breakChars = new char[]{'.', '/'};
		int start = 0;
		int end = 0;
		int textLength = text.length();
		Vector wrappedText = new Vector();
		int rowCount = 0;
		while (end < textLength) {
			// a literal backslash followed by 'n' marks a forced line break
			if ((end = text.indexOf("\\n", start)) == -1) {
				end = textLength;
			}
			boolean breakAnyword = false;
			while (!breakAnyword) {
				int index = start;
				int width = 0;
				int lastSpaceIndex = -1;
				int availableWidth = maxWidth;
				// Only the first extraRows lines leave room for the icon beside them.
				if (rowCount < extraRows) {
					availableWidth -= indent;
				}
				// Adds characters until the width reaches the limit, so the last one added may
				// overflow it.
				while (((width < availableWidth) && (index < end))) {
					char c = text.charAt(index);
					width += font.stringWidth("" + c);
					index++;
					if (c == 32) {
						lastSpaceIndex = index;
					}
				}
				// The rest of the segment fits on this line, which ends the segment.
				if(index==end&&width<=availableWidth){
					breakAnyword=true;
				}else if (lastSpaceIndex == -1) {
					// no space on this line: break after the last '.' or '/' if there is one
					index--;
					int breakIndex = index;
					while (breakIndex > start) {
						char c = text.charAt(breakIndex);
						boolean isBreakChar = false;
						for (int k = breakChars.length - 1; k >= 0; k--) {
							if (c == breakChars[k]) {
								isBreakChar = true;
								break;
							}
						}
						if (isBreakChar) {
							index = breakIndex + 1;
							break;
						}
						breakIndex--;
					}
					if (index <= start) {
						// Not even one character fits: the line takes one anyway, and ends the
						// segment when that was its last.
						index = Math.min(start + 1, end);
						breakAnyword = index == end;
					}
				} else {
					// Points at the space, so the line ends just before it.
					index = lastSpaceIndex - 1;
				}
				wrappedText.addElement(text.substring(start, index));
				rowCount++;
				// After a segment ends, skip the two-character marker; after a space break, skip
				// the space. A trailing marker therefore adds one empty last line.
				if(breakAnyword&&index<textLength){
					index+=2;
				}else if(lastSpaceIndex!=-1){
					index++;
				}
				start=index;
			}
		}
		String[] textArray = new String[wrappedText.size()];
		for (int i = 0; i < textArray.length; i++) {
			textArray[i] = (String) wrappedText.elementAt(i);
		}
		return textArray;
	}
	private static String[] wrapText(String text, Font font, int maxWidth) {
		return wrapText(text, font, maxWidth, 0, 0);
	}
	/**
	 * Returns the next selectable item after currentIndex, wrapping past the end and skipping
	 * types other than 0, 3, 4 and 5 and items with flag 1; it returns -1 when the list is empty
	 * or no item qualifies. Example: with 4 items and only item 1 selectable, starting from 2 it
	 * tries 3, 0, then 1.
	 */
	private int nextSelectable(int currentIndex) {
		if (itemCount == 0) {
			return -1;
		}
		int i = itemCount;
		do {
			currentIndex = (currentIndex + 1) % itemCount;
			if (i-- <= 0) {
				return -1;
			}
		} while (!isSelectable(currentIndex) || (itemStates[currentIndex]==1));
		return currentIndex;
	}
	/**
	 * Runs the same search backwards; -1 is treated as 0, so the first candidate is the last item.
	 */
	private int prevSelectable(int index) {
		if (itemCount == 0) {
			return -1;
		}
		if(index==-1)
				index=0;
		int i = itemCount;
		do {
			index = (index + itemCount - 1) % itemCount;
			if (i-- <= 0) {
				return -1;
			}
		} while (!isSelectable(index) || (itemStates[index]==1));
		return index;
	}
	/**
	 * On the first choice item after setup, allocates the four parallel choice arrays for all
	 * items; later calls only fill this slot.
	 */
	private void setItemOptions(int index, String[] labels, Image[] icons, int selectedIndex, int count) {
		if (choiceIndexes == null) {
			choiceIndexes = new int[itemCount];
			choiceCounts = new int[itemCount];
			choiceLabels = new String[itemCount][];
			choiceIcons = new Image[itemCount][];
		}
		choiceLabels[index] = labels;
		choiceIndexes[index] = selectedIndex;
		choiceCounts[index] = count;
		choiceIcons[index] = icons;
	}
	/**
	 * Draws an item icon, or the title icon for key -2, centered in a w-wide column. Flag 0 picks
	 * icon 1 when the item is selected and icon 0 otherwise; flag 1 picks icon 2; other flags draw
	 * nothing.
	 */
	private void drawIcon(Graphics g, int key, int x, int y, int w, int h) {
		Image icon = null;
		if (key == -2) {
			icon = titleIcon;
		} else if (itemIcons[key] != null) {
			if (itemStates[key] == 0) {
				if (selectedIndex == key) {
					icon = itemIcons[key][1];
				} else {
					icon = itemIcons[key][0];
				}
			} else if (itemStates[key] == 1) {
				icon = itemIcons[key][2];
			}
		}
		if (icon != null) {
			x += ((w >> 1) - (icon.getWidth() / 2));
			// Mode 0 centers the icon vertically in the row. Other modes center it within its own
			// rows only when the text runs past them; otherwise it stays at the top.
			if (layoutMode == 0) {
				y += ((h >> 1) - (icon.getHeight() / 2));
			} else if ((key != -2) && (itemLines[key] != null) && itemLines[key].length > itemIconRows[key]) {
				y += ((itemIconRows[key] * (fontHeight + 4) - icon.getHeight()) / 2);
			}
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Draws item text, or the title for index -2. The title and mode-0 items draw one vertically
	 * centered line, scrolled by the marquee when wider than the box. Other modes draw each
	 * wrapped line at the row pitch, indenting rows beside the icon and centering the rest when
	 * alignFlags bit 0 is set.
	 */
	private void drawLabel(Graphics g, int index, int x, int y, int w, int h) {
		String[] labelLines;
		if (index == -0x2) {
			labelLines = titleLines;
		} else {
			labelLines = itemLines[index];
		}
		if (labelLines != null) {
			x += 0x2;
			int itemHeight;
			Font font;
			if (index == -0x2) {
				itemHeight = titleFont.getHeight();
				font = titleFont;
				g.setFont(font);
			} else {
				itemHeight = fontHeight;
				font = currentFont;
				g.setFont(font);
			}
			// Selection takes precedence over the title and flag colors; a flag other than 0 or 1
			// keeps whatever color was set before.
			if (index == selectedIndex) {
				g.setColor(0xea7f00);
			} else if (index == -0x2) {
				g.setColor(0x731401);
			} else if (itemStates[index] == 0){
				g.setColor(textColor);
			}else if(itemStates[index] == 1){
				g.setColor(0x5d3301);
			}
			if ((index == -0x2) || (layoutMode == 0)) {
				int textY = y + ((h - itemHeight) >> 1);
				int textWidth;
				boolean isFittable = (textWidth = font.stringWidth(labelLines[0])) <= w - 4;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				if (!isFittable) {
					// clip to the label area and scroll the text as a marquee
					int right = clipX + clipW;
					int bottom = clipY + clipH;
					int newClipX = Math.max(clipX, x);
					int newY = Math.max(clipY, y);
					int newRight = Math.max(newClipX, Math.min(right, x + (w - 4)));
					int newBottom = Math.max(newY, Math.min(bottom, (y + h)));
					g.setClip(newClipX, newY, newRight - newClipX, newBottom - newY);
					if (index == -0x2) {
						// Negative marquee positions leave the text at its start, and larger ones
						// are capped at the overflow, so both ends act as pauses. Example: text
						// 150 wide in a title box of 104 overflows by 50, and the marquee runs
						// from -25 to 75.
						if (titleScrollX >= 0) {
							x -= Math.min(textWidth - (titleTextWidth - 4), titleScrollX);
						}
					} else if (index == selectedIndex) {
						if (selScrollX >= 0) {
							x -= Math.min(textWidth - (itemTextWidths[index] - 4), selScrollX);
						}
					}
				}
				g.drawString(labelLines[0], x, textY, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			} else {
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();
				int lineHeight = itemHeight + 4;
				int startY = y;
				int startOffset = 0;
				// Only lines inside the clip are drawn: startOffset skips rows above it, and the
				// end count covers rows reaching past its bottom, with one more when the clip
				// height is a whole number of rows.
				if (startY < clipY) {
					startOffset = (clipY - startY) / lineHeight;
				}
				int endOffset = ((clipY + clipH) - startY) / lineHeight;
				endOffset++;
				if ((clipH % lineHeight) == 0) {
					endOffset++;
				}
				int end = Math.min(startOffset + endOffset, itemLines[index].length);
				int startX = x;
				int startY2 = y;
				int icon = 0;
				int offset = 0;
				if (layoutMode != 0) {
					offset = itemIconWidths[index];
					icon = itemIconRows[index];
				}
				for (int i = startOffset; i < end; i++) {
					String line = itemLines[index][i];
					int offLineX = startX;
					int offLineY = startY2 + (lineHeight * i);
					// Rows beside the icon are indented by the icon column width.
					if (i < icon) {
						offLineX += offset;
					} else if ((alignFlags & 1) != 0) {
						int pageX = offLineX + ((w - font.stringWidth(line)) >> 1) - 2;
						pageX -= 6;
						offLineX = pageX;
					}
					g.drawString(line, offLineX, offLineY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		return;
	}
	private void drawTitle(Graphics g, int x, int height) {
		// Places the title text to the right of the icon, its top one eighth of the title bar
		// animator's height down.
		drawLabel(g, -2, (x += titleIconWidth), titleBar.getHeight() >> 3, titleTextWidth, height);
		return;
	}
	/**
	 * Draws one item's icon, its label and, for type 5, its current choice. In paged modes the
	 * clip is cut at the start of the next page, so an item crossing the page end shows only the
	 * part on this page.
	 */
	private void drawItem(Graphics g, int index, int x, int y, int w, int h){
		if (layoutMode != 0) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int currentY = y + scrollOffset;
			int nextY = totalHeight;
			if (scrollIndex < (lineStarts.length - 1)) {
				nextY = lineStarts[scrollIndex + 1];
			}
			// currentY - y equals scrollOffset, so the allowed height is the extent of the current
			// page.
			g.setClip(clipX, clipY, clipW, Math.min(clipH, nextY - (currentY - y)));
		}
		int currentItemWidth = itemTextWidths[index];
		int itemWidth = itemIconWidths[index];
		// In paged modes text starts at the item's left edge, and drawLabel indents only the rows
		// beside the icon.
		if ((layoutMode != 0) && (currentItemWidth > 0)) {
			itemWidth = 0;
		}
		// An inactive list marks the selected row with a highlightColor bar; the active branch
		// only adjusts the clip.
		if ((layoutMode == 0) && (index == selectedIndex)) {
			if (isActive) {
				int left_offset = 0;
				if ((itemIcons != null) && (itemIcons[index] != null) && (itemIcons[index][0] != null)) {
					left_offset = itemIcons[index][0].getWidth();
				}
				restrictClip(g, x + left_offset, y, contentWidth - left_offset, h, true);
			} else {
				g.setColor(highlightColor);
				g.fillRect(paddingX, y, contentWidth, h);
			}
		} else if (isSelectable(index) && isActive) {
			int left_offset = 0;
			if ((itemIcons != null) && (itemIcons[index] != null) && (itemIcons[index][0] != null)) {
				left_offset = itemIcons[index][0].getWidth();
			}
			restrictClip(g, x + left_offset, y, contentWidth - left_offset, h, false);
		}
		if ((DCValley3D.currentMenuIndex == 0) && (DCValley3D.screenId == 3)) {
			drawIcon(g, index, x, y + 0, itemIconWidths[index], h);
		} else {
			drawIcon(g, index, x, y, itemIconWidths[index], h);
		}
		if ((DCValley3D.currentMenuIndex == 0) && (DCValley3D.screenId == 3)) {
			drawLabel(g, index, (x + itemWidth), (y + 0), currentItemWidth + 20, h);
		} else {
			drawLabel(g, index, (x + itemWidth), y, currentItemWidth + 20, h);
		}
		if (itemTypes[index] == 5) {
			drawChoice(g, index, x, y, w, h);
		}
		return;
	}
	/**
	 * Draws the current choice right-aligned in the item: its icon centered in the choice icon
	 * column, then its label 2 pixels after, both centered vertically.
	 */
	private void drawChoice(Graphics g, int index, int x, int y, int w, int h) {
		int icon_x= x + w - choiceLabelWidths[index] - choiceIconWidths[index];
		int curSelected=choiceIndexes[index];
		Image icon;
		if ((choiceIcons[index] != null) && ((icon = choiceIcons[index][curSelected]) != null)) {
			g.drawImage(icon, (icon_x + (choiceIconWidths[index] >> 1)), (y + (h >> 1)), Graphics.HCENTER | Graphics.VCENTER);
		}
		String label;
		if ((choiceLabels[index] != null) && ((label = choiceLabels[index][curSelected]) != null)) {
			g.setFont(currentFont);
			g.drawString(label, (icon_x + choiceIconWidths[index] + 2), (y + ((h - fontHeight) >> 1)), Graphics.TOP | Graphics.LEFT);
		}
		return;
	}
	/**
	 * Moves the shared marquee one pixel per 40 ms of elapsed time, bouncing between -25 and the
	 * text's overflow plus 25. Text that fits resets the position to 0.
	 */
	private void adjustScroll(int deltaTime, int textWidth, int borderSpace) {
		textWidth -= (borderSpace - 4);
		if (textWidth <= 0) {
			marqueeX = 0;
			return;
		}
		textWidth += 25;
		// Leftover time carries over in marqueeTimer: a timer of 10 and a delta of 100 give three
		// steps and leave 30.
		for (marqueeTimer -= deltaTime; marqueeTimer < 0; marqueeTimer += 40) {
			if (marqueeDir == 1) {
				marqueeX += 1;
			} else {
				marqueeX -= 1;
			}
			if (marqueeX > textWidth) {
				marqueeX = textWidth;
				marqueeDir = 0;
			} else if (marqueeX < -25) {
				marqueeX = -25;
				marqueeDir = 1;
			}
		}
		return;
	}
	/**
	 * Swaps the title's own marquee state into the shared fields, steps it, and saves it back.
	 */
	private void adjustTitleScroll(int deltaTime) {
		if (titleLines != null) {
			marqueeTimer = titleScrollSaved;
			marqueeX = titleScrollX;
			marqueeDir = titleScrollDir;
			adjustScroll(deltaTime, titleFont.stringWidth(titleLines[0]), titleTextWidth);
			titleScrollX = marqueeX;
			titleScrollDir = marqueeDir;
			titleScrollSaved = marqueeTimer;
		}
		return;
	}
	/**
	 * Only the selected item's marquee runs; its position, direction and timer are swapped into
	 * and out of the shared fields.
	 */
	private void adjustItemScroll(int index, int deltaTime) {
		if ((index != selectedIndex) || (itemLines[index] == null)) {
			return;
		}
		marqueeTimer = selScrollSaved;
		String[] lines;
		if ((lines = itemLines[index]) != null) {
			marqueeX = selScrollX;
			marqueeDir = selScrollDir;
			int lineWidth = currentFont.stringWidth(lines[0]);
			adjustScroll(deltaTime, lineWidth, itemTextWidths[index]);
			selScrollX = marqueeX;
			selScrollDir = marqueeDir;
		}
		selScrollSaved = marqueeTimer;
		return;
	}
	/**
	 * Types 0, 3, 4 and 5 can take the selection; empty slots marked -1 and other types cannot.
	 */
	private boolean isSelectable(int index) {
		if ((itemTypes[index] == 0) || (itemTypes[index] == 3) || (itemTypes[index] == 4) || (itemTypes[index] == 5)) {
			return true;
		}
		return false;
	}
	/**
	 * Turns a key into a result pair in resultBuffer for update to hand out. The pair is {1, the
	 * selection's return value} when an item is activated, {0, key} for a plain key, or {1,
	 * itemCodes[key]} when that key has a positive code. type 3 matches the select keys; type 0
	 * maps the key through Assets.mapKey to move the selection, change a choice, confirm, or queue
	 * a page scroll.
	 */
	public final void handleKey(int key, int type) {
		int action = -1;
		// Keys are dropped while an earlier result waits in the buffer.
		if (hasResult) {
			return;
		}
		switch (type) {
			case 3 :
				if (layoutMode == 0) {
					if (key == selectKeys[0]) {
						// Choice items advance by one, wrapping to 0 after the last choice.
						if ((itemTypes[selectedIndex] == 4) || (itemTypes[selectedIndex] == 5)) {
							choiceIndexes[selectedIndex] = ((choiceIndexes[selectedIndex] + 1)
									% choiceCounts[selectedIndex]);
						}
						action = 1;
						break;
					}
					if (key == selectKeys[1]){
						if(itemCodes[key]>0){
							resultBuffer[0]=1;
							resultBuffer[1]=itemCodes[key];
							hasResult=true;
							return;
						}
						action=0;
					}
				}else{
					if(itemCodes[key]>0){
						resultBuffer[0]=1;
						resultBuffer[1]=itemCodes[key];
						hasResult=true;
						return;
					}
					action=0;
				}
				break;
			case 0 :
				int keyCode = Assets.mapKey(key);
				if (((layoutMode == 0)&&(((itemTypes[selectedIndex]==4) || (itemTypes[selectedIndex]==5))))) {
					int oldChoice = choiceIndexes[selectedIndex];
					if (keyCode == 52) {
						choiceIndexes[selectedIndex] = choiceIndexes[selectedIndex] - 1;
					} else if (keyCode == 54) {
						choiceIndexes[selectedIndex] = choiceIndexes[selectedIndex] + 1;
					}
					// Adding the count before the modulo keeps the index non-negative, e.g. count
					// 3 and choice -1 give 2. Only a changed choice reports action 1.
					choiceIndexes[selectedIndex] = ((choiceIndexes[selectedIndex] + choiceCounts[selectedIndex]) % choiceCounts[selectedIndex]);
					if (choiceIndexes[selectedIndex] != oldChoice) {
						action = 1;
					}
				}
				// In mode 0, code 53 confirms a type-0 item or advances a choice item; in modes 1
				// and 2 it reports select key 0.
				if (keyCode == 53) {
					if(layoutMode==0){
						if(itemTypes[selectedIndex]==0){
							action=1;
						}else if((itemTypes[selectedIndex]!=5)&&(itemTypes[selectedIndex]!=4)){

						}else{
							choiceIndexes[selectedIndex]=(choiceIndexes[selectedIndex]+1)%choiceCounts[selectedIndex];
							action=1;
						}
					}else{
						if(((layoutMode == 2)||(layoutMode == 1))&&(selectKeys[0] != -1)){
							if(itemCodes[selectKeys[0]]>0){
								resultBuffer[0]=1;
								resultBuffer[1]=itemCodes[selectKeys[0]];
								hasResult=true;
								return;
							}
							resultBuffer[0]=0;
							resultBuffer[1]=selectKeys[0];
							hasResult=true;
							return;
						}
					}
				}
				else if (keyCode == 50) {
					// Mode 0 moves the selection and refreshes the soft keys; other modes queue a
					// page scroll for update.
					if (layoutMode == 0) {
						int nextIndex;
						if ((nextIndex = prevSelectable(selectedIndex)) != -1) {
							setSelected(nextIndex);
							refresh();
						}
					} else {
						pendingScroll = 2;
					}
				} else if (keyCode == 56) {
					if (layoutMode == 0) {
						int prevIndex;
						if ((prevIndex = nextSelectable(selectedIndex)) != -1) {
							setSelected(prevIndex);
							refresh();
						}
					} else {
						pendingScroll = 1;
					}
				}
				break;
		}
		// Action 1 reports the selected item's return value; action 0 reports the raw key.
		if (action != -1) {
			hasResult = true;
			resultBuffer[0] = action;
			if (action == 1) {
				int index = selectedIndex;
				resultBuffer[1] = itemReturnValues[index];
				return;
			}
			resultBuffer[1] = key;
		}
		return;
	}
	/**
	 * Selects an item and restarts its marquee. When content overflows, it scrolls so the item
	 * sits in the middle rows of the page, in whole lineHeight steps clamped to the top and the
	 * last full page.
	 */
	public final void setSelected(int index) {
		selectedIndex = index;
		selScrollSaved = 0;
		selScrollX = 0;
		// Direction 0 first moves the marquee down toward -25, so the text pauses before it starts
		// scrolling.
		selScrollDir = 0;
		if (totalHeight > viewportHeight) {
			int scrollLine = scrollOffset / lineHeight;
			int lastLine = totalHeight / lineHeight;
			int itemLine = itemBounds[(index * 4) + 1] / lineHeight;
			scrollOffset = Math.min(
							Math.max(Math.min(Math.max(scrollLine, itemLine - (itemsPerPage >> 1)),
											itemLine - ((itemsPerPage - 1) >> 1)), 0),
							lastLine - itemsPerPage) * lineHeight;
		} else {
			scrollOffset = 0;
		}
		selScrollDir = 0;
		selScrollX = 0;
	}
}
