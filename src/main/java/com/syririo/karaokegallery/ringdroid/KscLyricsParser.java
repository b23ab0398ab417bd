/*
 * Reads a KSC karaoke file as text and keeps a KscLyricsLine for every "karaoke.add" line, along
 * with the song and singer names. The constructor must read, then parse, then patch the first
 * line, because the patch needs both the parsed lines and the song name. For playback, the caller
 * maps a time to a line index with getLineNumberFromCurPlayingTime. It then passes that index and
 * time to getDisWordsFromCurPlayingTime to get the words sung so far.
 */
package com.syririo.karaokegallery.ringdroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class KscLyricsParser {
	/**
	 * Holds lines in file order, and the index-based lookups rely on that order.
	 */
	private Vector<KscLyricsLine> lyricsLine = null;
	private int lyricsLineCount = 0;
	private String songName = null;// song name from the karaoke.songname line
	private String singerName = null; // singer name from the karaoke.singer line
	private String kscContentStr = null;
	private static final String LEGAL_SONGNAME_PREFIX = "karaoke.songname";// prefix of the song name line
	private static final String LEGAL_SINGERNAME_PREFIX = "karaoke.singer";// prefix of the singer name line
	/**
	 * Prepended to the song name to build the text that replaces the first line.
	 */
	private static final String SONG_PREFIX = "\u6b4c\u66f2\uff1a";// prefix of the replacement first lyrics line
	/**
	 * The first line is replaced only when its text equals this exact string.
	 */
	private static final String SONG_PREFIX_COMPANY_NAME = "\u84dd\u5929\u9601OK\u5427";
	
	public KscLyricsParser(String kscFileName, String charSet){
		lyricsLine = new Vector<KscLyricsLine>();
		kscContentStr = getKscFileStringFromFile(kscFileName, charSet);
		ParseKscLyrics(kscContentStr);
		setLyricsSongName();
	}
	
	public Vector getLyricsVector(){
		if(lyricsLine.isEmpty()){
			Log.e("KscLyricsParser", "Lyrics parsing failed!");
		}
		return lyricsLine;
	}
	public int getLyricsLineCount(){
		return lyricsLineCount;		
	}
	public String getSongName(){
		return songName == null ? "" : songName;
	}
	public String getSingerName(){
		return singerName == null ? "" : singerName;
	}
	/**
	 * Example with lines [1000,3000] and [5000,7000]: 2000 gives 0, and 4000 also gives 0 because
	 * a gap keeps the previous line. 8000 gives -1, as does any time when there are no lines.
	 */
	public int getLineNumberFromCurPlayingTime(int msec){
		int i;
		for (i=0;i<lyricsLine.size();i++){
			if((msec>=lyricsLine.get(i).getStartTime() && msec <=lyricsLine.get(i).getEndTime()) ||
			   (msec>lyricsLine.get(i).getEndTime()&&(i+1)<lyricsLine.size() && msec < lyricsLine.get(i+1).getStartTime()))
				return i;
		}		
		return  !lyricsLine.isEmpty() && msec < lyricsLine.get(lyricsLine.size()-1).getEndTime() ? 0 : -1;
	}
	public String getDisWordsFromCurPlayingTime(int lyricsLineNum, int msec){
		KscLyricsLine lyrLine = lyricsLine.get(lyricsLineNum);
		int sTime = lyrLine.getStartTime();
		int eTime = lyrLine.getEndTime();
		int elapseTime = sTime;
		int i;
		String displayLyrics = "";
		for(i=0;i<lyrLine.getWordsCount();i++){
			// Example with start 1000 and intervals 500,300,400 at msec 1600: word 0 is added and
			// elapse becomes 1500, word 1 is added and elapse becomes 1800, and word 2 is skipped.
			if(msec>elapseTime){
				elapseTime += lyrLine.wordsDisInterval[i];
				displayLyrics +=  lyrLine.lyricsWords[i];
			}		
		}
		return displayLyrics;
	}
	
	public String getLineLyrics(int lineNum){
		return lyricsLine.get(lineNum).getLyricsLine();
	}
	
	private void setLyricsSongName(){
		if(songName != null && !songName.isEmpty() && !lyricsLine.isEmpty()
				&& SONG_PREFIX_COMPANY_NAME.equals((lyricsLine.get(0).getLyricsLine()))){
			Log.i("KscLyricsParser", "Replace first line lyrics");
			String replaceLine = SONG_PREFIX + songName;
			lyricsLine.get(0).setLyricsLine(replaceLine);
			// The whole replacement text becomes word 0, so it appears at once after the first
			// interval.
			lyricsLine.get(0).lyricsWords[0] = replaceLine;			
			java.util.Arrays.fill(lyricsLine.get(0).lyricsWords, 1, lyricsLine.get(0).lyricsWords.length, "");
		}
	}
	private boolean ParseKscLyrics(String kscFileStr){
		String[] lineList = null;
		boolean isFinshedSongName = false;
		boolean isFinshedSingerName = false;
		// convertStreamToString ends every line with "\n", so this split yields the file's lines
		// with no line terminators.
		lineList = kscFileStr.split("\n");
		for(int i=0;i<lineList.length;i++){
			if (!isFinshedSongName && isLegalPrefix(LEGAL_SONGNAME_PREFIX, lineList[i])){
				songName = getValueFromLine(lineList[i]);
			}
			if (!isFinshedSingerName && isLegalPrefix(LEGAL_SINGERNAME_PREFIX, lineList[i])){
				singerName = getValueFromLine(lineList[i]);
			}
			// Lyrics lines are collected from anywhere in the file, and each one becomes a
			// separate entry.
			if (isLegalPrefix(KscLyricsLine.LEGAL_LYRICS_LINE_PREFIX, lineList[i])){
				KscLyricsLine line = new KscLyricsLine(lineList[i] );
				lyricsLine.addElement(line);
			}
		}
		lyricsLineCount = lyricsLine.size();
		return true;
	}
	
	private boolean isLegalPrefix(String prefix, String s){
		return s.toLowerCase().startsWith(prefix);
	}

	private String getValueFromLine(String line){
		// For example, "karaoke.songname := 'Title';" splits into three pieces and gives "Title".
		// A quote inside the value cuts it short.
		String[] s = line.split("'");
		return s.length>=3 ? s[1] : "";
	}
	
	private String convertStreamToString(InputStream is, String charset){  
        BufferedReader reader = null;
        try {
			reader = new BufferedReader(new InputStreamReader(is, charset));
		} catch (IOException e) {
			e.printStackTrace();
		}  
        StringBuilder sb = new StringBuilder();  
        String line = null;  
        try {  
            while ((line = reader.readLine()) != null) {  
                // readLine strips the line terminators, so a single "\n" is added back after each
                // line.
                sb.append(line + "\n");  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                // The stream is closed here even when reading fails, and the text read so far is
                // still returned.
                is.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        return sb.toString();
    }
	
	public String getKscFileStringFromFile(String filePath, String charset){
	    InputStream is;
        try {
            is = new FileInputStream(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be opened gives empty text, which leaves the parser with no lines
            // and with null names.
            return "";
        }
	   return convertStreamToString(is, charset);
    }  
	
}
