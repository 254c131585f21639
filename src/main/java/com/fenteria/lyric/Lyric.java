/*
 * Holds a parsed lyric: its sentences, the start time of the first one, an offset, and a
 * lyric-only length that is -1 until set.
 */
package com.fenteria.lyric;

import java.util.List;

public class Lyric {
	private boolean mIsLycx;
	private List<Sentence> mSentences;
	private int mTotalTimespan;
	private long mTimestamp;
	private int mOffset;
	
	public Lyric() {

		mTotalTimespan = -1; // 歌曲总时长，只包括歌词的时间长度，跟歌曲时间长度有差别
		
	}
	
	public boolean getIsLycx() {
		
		return mIsLycx;
	}
	
	public List<Sentence> getSentences() {
		
		return mSentences;
	}
	
	public int getTotalTimespan() {
		
		return mTotalTimespan;
	}
	
	public void setIsLycx(boolean isLycx) {
		
		mIsLycx = isLycx;
	}
	
	/**
	 * Appends an empty sentence, timestamped at the last sentence's end, to the given list itself
	 * as a closing marker; mTimestamp takes the first sentence's start, or 0 for a null or empty
	 * list.
	 */
	public void setSentences(List<Sentence> sentences) {
		
		mSentences = sentences;
		if(mSentences != null && !mSentences.isEmpty()){
			mTimestamp = mSentences.get(0).getTimestamp();
			Sentence sentence = new Sentence();
			sentence.setTimestamp(mSentences.get(mSentences.size() -1).getTimeEnd());
			mSentences.add(sentence);
		}else{
			mTimestamp = 0;
		}
	}
	
	public void setTotalTimespan(int totalTimespan) {
		
		mTotalTimespan = totalTimespan;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int mOffset) {
		this.mOffset = mOffset;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
}
