/*
 * One letter of titles: "B" gives id "b", title "B" and src "b".
 */
package com.welmelix.quabevik.tools.library;

/**
 * Represents one letter of announcement titles.
 */
public class LetterNode extends Announcement {    
    public LetterNode() {        
    }
    
    public LetterNode(LetterNode l) {
        super(l);
    }
    
    public LetterNode(String letter) {
        super(letter.toLowerCase(), letter, letter.toLowerCase());
    }
}
