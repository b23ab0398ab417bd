/*
 * Parses one "karaoke.add" lyrics line into its start and end times in milliseconds, its display
 * text, and parallel arrays of display words and per-word intervals. The constructor runs the
 * parse only when the line has the legal prefix, so any other input leaves every field at its
 * default. The parser fields are filled in a fixed order: times first, then the text, then the
 * intervals, which set the word count. Words are cut from the text before its bracket characters
 * are stripped.
 */
package com.syririo.karaokegallery.ringdroid;

import java.util.Vector;

class KscLyricsLine {
	/**
	 * Both times are in milliseconds and stay 0 when the line is not parsed or a time string is
	 * not 9 characters long.
	 */
	private int startTime = 0, endTime = 0;
	private String startTimeStr = null, endTimeStr = null;
	private String lineLyrics = null;
	private int wordsCount = 0;
	/**
	 * Parallel to wordsDisInterval. Both are sized by the interval count, not by how many words
	 * the text yields.
	 */
	public String[] lyricsWords = null;
	public int[] wordsDisInterval = null;
	private String orgLyriscLine = null;
	public static final String LEGAL_LYRICS_LINE_PREFIX = "karaoke.add";
	
	public KscLyricsLine(String lyriscLine){
		orgLyriscLine = new String(lyriscLine);
		// With no legal prefix the arrays stay null and wordsCount stays 0.
		if(isLegalLyricsLine(lyriscLine)){
			parseLyricsLine(lyriscLine);
		}
	}
	public int getStartTime(){
		return this.startTime;
	}
	public int getEndTime(){
		return this.endTime;
	}
	public int getWordsCount(){
		return wordsCount;
	}
	public String getLyricsLine(){
		return lineLyrics;
	}
	public void setLyricsLine(String newLyrics){
		lineLyrics = newLyrics;
	}
	
	private int getMilliSecondFromTime(String lineTime){
		int milliSecond = 0;
		// Expects "mm:ss.mmm" format. For example, "01:23.456" gives (1*60+23)*1000+456 = 83456;
		// any other length returns 0.
		if (lineTime.length()==9){
			Integer upDec = new Integer(0);
			Integer downDec = new Integer(0);
			Integer millsecDec = new Integer(0);
			upDec = Integer.valueOf(lineTime.substring(0, 2));
			downDec = Integer.valueOf(lineTime.substring(3, 5));
			millsecDec = Integer.valueOf(lineTime.substring(6, 9));
			milliSecond = (upDec*60+downDec)*1000+millsecDec;
		}
		return milliSecond;
	}
	
	public boolean isLegalLyricsLine(String lyricsLine){
		// Only the input is lowercased, so the match ignores case because the prefix is already
		// lowercase.
		return lyricsLine.toLowerCase().startsWith(LEGAL_LYRICS_LINE_PREFIX);
	}
	
	// Whether the character lies in a CJK or punctuation Unicode block
	private boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}

	// Whether the string contains any such character
	private boolean isChinese(String strName) {
		char[] ch = strName.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			char c = ch[i];
			if (isChinese(c)) {
				return true;
			}
		}
		return false;
	}
	
	// Splits the line into display words: single CJK characters, "(...)" groups and "[...]" words
	private Vector<String> splitWordFromLyricsLine(String orgLyrics){
		Vector<String> words = new Vector<String>();
		String SubStr = "";
		// The "(" group flag starts a group. The group is emitted only when a CJK character
		// arrives after ")" has been seen, and that character becomes part of the group.
		boolean IsHeadWordStart = false;
		boolean IsHeadWordEnd = false;
		boolean IsEnWordStart = false;
		// Characters that are neither CJK nor brackets build up in SubStr and are emitted only
		// when "]" arrives.
		for (int i=0;i<orgLyrics.length();i++){
			if (isChinese(orgLyrics.charAt(i))){
				if(IsHeadWordStart){
					SubStr = SubStr + String.valueOf(orgLyrics.charAt(i));
					if (IsHeadWordEnd){
						words.add(SubStr);
						SubStr = "";
						IsHeadWordStart = false;
						IsHeadWordEnd = false;
					}
				}
				else{
					words.add(String.valueOf(orgLyrics.charAt(i)));
				}				
			}
			else {
				switch (orgLyrics.charAt(i)) {
				case '(':
					IsHeadWordStart = true;
					break;

				case ')':
					IsHeadWordEnd = true;
					break;
					
				case '[':
					IsEnWordStart = true;
					break;

				case ']':
					// For example, "[Hi]" adds the word "Hi". Two CJK characters that follow it
					// are each added as words of their own.
					words.add(SubStr);
					SubStr = "";
					IsEnWordStart = false;
					break;

				default:
					SubStr = SubStr + String.valueOf(orgLyrics.charAt(i));	
				}
			}
		}
		return words;
	}
	
	// Drops the grouping characters ( ) [ ]
	private String removeLyricsFormatChars(String orgLyrics){
		String ly = "";
		for(int i =0;i<orgLyrics.length();i++){
			switch (orgLyrics.charAt(i)) {
			case '(':
			case ')':
			case '[':
			case ']':
				break;
			default:
				ly = ly + String.valueOf(orgLyrics.charAt(i));
			}
		}
		return ly;
	}
	
	// Keeps only the CJK characters
	private String getChineseLyrics(String orgLyrics){
		String cnLyrics = "";
		for(int i =0;i<orgLyrics.length();i++){
			if (isChinese(orgLyrics.charAt(i))){
				cnLyrics = cnLyrics + String.valueOf(orgLyrics.charAt(i));
			}
		}
		return cnLyrics;
	}
	
	// Drops spaces, quotes, parentheses and semicolons
	private String removeIllegalChars(String s){
		String item = "";
		for (int i=0;i<s.length();i++){
			switch (s.charAt(i)) {
			case ' ':
			case ';':
			case '(':
			case ')':
			case '\'':
				break;
			default:
				item = item + String.valueOf(s.charAt(i));
				break;
			}
		}
		return item;
	}
	
	private boolean parseLyricsLine(String lyriscLine){
		boolean ParseStatus = false;
		int linePrefixLen = LEGAL_LYRICS_LINE_PREFIX.length();
		// The regex splits on the quoted-comma separators with any surrounding spaces. For
		// example, "('00:01.000', '00:03.500', '[Hi]ab', '500,300');" gives "('00:01.000",
		// "00:03.500", "[Hi]ab" and "500,300');".
		String[] lineField = lyriscLine.substring(linePrefixLen).split(" *' *, *' *");		
		if (lineField.length >= 4){
			// The first field still carries the opening "('", so it is cleaned before the time is
			// read. The end time only needs trimming.
			startTimeStr = removeIllegalChars(lineField[0]);
			startTime = getMilliSecondFromTime(startTimeStr);
			endTimeStr = lineField[1].trim();
			endTime = getMilliSecondFromTime(endTimeStr);
			lineLyrics = lineField[2].trim().replace("''", "'"); // a doubled quote stands for a single quote
			// The last field still carries the trailing "');", which removeIllegalChars strips
			// before the comma split.
			String[] intvl = removeIllegalChars(lineField[3]).split(",");
			wordsDisInterval = new int[intvl.length];
			lyricsWords = new String[intvl.length];
			wordsCount = intvl.length;
			// The split has to run on the raw text because it relies on the brackets that the next
			// line removes.
			Vector<String> ly = splitWordFromLyricsLine(lineLyrics);
			lineLyrics = removeLyricsFormatChars(lineLyrics);
			for(int i =0;i<intvl.length;i++){
				// A non-numeric interval makes parseInt throw, and that exception leaves the
				// constructor.
				wordsDisInterval[i]= Integer.parseInt(intvl[i].trim());
				// When the text yields fewer words than there are intervals, the remaining
				// lyricsWords entries are empty.
				lyricsWords[i] = i<ly.size() ? ly.get(i) : "";
			}
			ParseStatus = true;
		}
		
		return ParseStatus;
	}
}
