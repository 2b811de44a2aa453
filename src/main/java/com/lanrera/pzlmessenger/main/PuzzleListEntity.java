package com.lanrera.pzlmessenger.main;

import java.io.Serializable;

/**
 * Serializable so it can travel as an intent extra between activities. The setters store values as
 * given, with no checks.
 */
public class PuzzleListEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Middle of the three grid types 3, 4 and 5 the screens offer; the list dialog derives 3 and 5
     * as this value minus and plus one.
     */
    public static final int DEFAULT_SPLIT = 4;
    public static final boolean DEFAULT_HINT = false;
    /**
     * Slot index 0 to 11, the suffix of the preference keys the list screen reads.
     */
    private int puzzleId;
    private String puzzleName;
    /**
     * Grid type; the shown screens only ever set 3, 4 or 5.
     */
    private int type;
    private boolean hint;
    private String message;
    private boolean myPuzzle;
    /**
     * True only for placeholders built for an empty slot in the user's own list.
     */
    private boolean newPuzzle;
    private boolean htmlflg;

    /**
     * @return the puzzleId
     */
    public int getPuzzleId() {
        return puzzleId;
    }

    /**
     * @param puzzleId the puzzleId to set
     */
    public void setPuzzleId(int puzzleId) {
        this.puzzleId = puzzleId;
    }

    /**
     * @return the puzzleName
     */
    public String getPuzzleName() {
        return puzzleName;
    }

    /**
     * @param puzzleName the puzzleName to set
     */
    public void setPuzzleName(String puzzleName) {
        this.puzzleName = puzzleName;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the hint
     */
    public boolean isHint() {
        return hint;
    }

    /**
     * @param hint the hint to set
     */
    public void setHint(boolean hint) {
        this.hint = hint;
    }

    /**
     * @return the myPuzzle
     */
    public boolean isMyPuzzle() {
        return myPuzzle;
    }

    /**
     * @param myPuzzle the myPuzzle to set
     */
    public void setMyPuzzle(boolean myPuzzle) {
        this.myPuzzle = myPuzzle;
    }

    /**
     * @return the newPuzzle
     */
    public boolean isNewPuzzle() {
        return newPuzzle;
    }

    /**
     * @param newPuzzle the newPuzzle to set
     */
    public void setNewPuzzle(boolean newPuzzle) {
        this.newPuzzle = newPuzzle;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the htmlflg
     */
    public boolean isHtmlflg() {
        return htmlflg;
    }

    /**
     * @param htmlflg the htmlflg to set
     */
    public void setHtmlflg(boolean htmlflg) {
        this.htmlflg = htmlflg;
    }
}
