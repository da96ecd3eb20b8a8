package com.lanbemex.duosim2;

/**
 * Mutable holder for a card's activation, queen flag, slot counts and preload status, with
 * getters, setters and a multi-line toString for logging.
 */
public class CardInfo {
	
	/**
	 * NOPRELOAD, PRELOADKING and PRELOADQUEEN are the named values preloadStatus can take once it
	 * has been set.
	 */
	public static final int NOPRELOAD = 0;
	public static final int PRELOADKING = 1;
	public static final int PRELOADQUEEN = 2;
    
    private boolean activated;
    private boolean isQueen;
    private int usedSlot;
    private int totalSlot;
    private int currentUsedSlot;
    private int preloadStatus;
    
	/**
	 * Every numeric field starts at -1, outside any real count and unlike the three preload
	 * constants, so a reader can tell "not yet filled in" apart from a real zero.
	 */
	public CardInfo() {
		setActivated(false);
		setQueen(false);
		setUsedSlot(-1);
		setTotalSlot(-1);
		setCurrentUsedSlot(-1);
		setPreloadStatus(-1);
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public int getUsedSlot() {
		return usedSlot;
	}

	public void setUsedSlot(int usedSlot) {
		this.usedSlot = usedSlot;
	}

	public int getTotalSlot() {
		return totalSlot;
	}

	public void setTotalSlot(int totalSlot) {
		this.totalSlot = totalSlot;
	}

	public int getCurrentUsedSlot() {
		return currentUsedSlot;
	}

	public void setCurrentUsedSlot(int currentUsedSlot) {
		this.currentUsedSlot = currentUsedSlot;
	}

	public boolean isQueen() {
		return isQueen;
	}

	public void setQueen(boolean isQueen) {
		this.isQueen = isQueen;
	}

	public int getPreloadStatus() {
		return preloadStatus;
	}

	public void setPreloadStatus(int preloadStatus) {
		this.preloadStatus = preloadStatus;
	}
    
	@Override
	public String toString() {
		return 	"Activated: " + activated + "\n" +
				"SetQueen: " + isQueen + "\n" +
				"UsedSlot: " + usedSlot + "\n" +
				"TotalSlot: " + totalSlot + "\n" +
				"CurrentUsedSlot: " + currentUsedSlot + "\n" +
				"PreloadStatus: " + preloadStatus;
	}
}
